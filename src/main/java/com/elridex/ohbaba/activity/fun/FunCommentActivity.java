/*
 * Posts a user comment on an item identified by fun_id and pro_id from the intent. The pen button
 * rejects blank text, shows a progress dialog, and starts ClientAdapter.funComment, keeping the
 * returned client in restClient. The callback clears restClient and dismisses the dialog, then
 * either toasts success and finishes, or toasts a network error. The dialog's cancel button
 * cancels the request only while restClient is still set.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.mobclick.android.MobclickAgent;

public class FunCommentActivity extends Activity implements View.OnClickListener {
	private Button backBtn;
	private Button commentBtn;
	private Button commentCount;
	private EditText et;
	/**
	 * Stays "" when the extra is missing; pro_id likewise stays 0.
	 */
	private String fun_id = "";
	private int pro_id;
	private ProgressDialog dialog;
	private RESTWebServiceClient restClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.fun_comment);
		et = (EditText) findViewById(R.id.comment_et);
		backBtn = (Button) findViewById(R.id.comment_back_btn);
		commentBtn = (Button) findViewById(R.id.comment_pen_btn);
		commentCount = (Button) findViewById(R.id.comment_count);
		backBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("fun_id")) {
				fun_id = bundle.getString("fun_id");
			}
			if (bundle.containsKey("pro_id")) {
				pro_id = bundle.getInt("pro_id");
			}
		}
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the remaining characters out of 140; it goes negative past 140, and
				// nothing blocks longer text.
				int num = 140 - s.length();
				commentCount.setText(String.valueOf(num));
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_back_btn:
			finish();
			break;
		case R.id.comment_pen_btn:
			comment();
			break;
		}
	}

	private void comment() {
		// Text such as "   " is rejected, but text that passes is sent untrimmed.
		if (et.getText().toString().trim().equals("")) {
			Ohbabad.ohbabaApp.showToast(getResources().getString(
					R.string.please_input_comment));
		} else {
			showProgressDialog();
			restClient = ClientAdapter.funComment(pro_id, fun_id,
					MainActivity.getUId(), et.getText().toString(),
					new RESTCallback() {
						@Override
						public void onFinished(String result) {
							// Cleared first, so a later tap on the dialog's cancel button does
							// nothing.
							restClient = null;
							if (dialog != null) {
								dialog.dismiss();
							}
							if (result != null) {
								Ohbabad.ohbabaApp.showToast(getResources()
										.getString(R.string.comment_success));
								finish();
							} else {
								Ohbabad.ohbabaApp.showToast(getResources()
										.getString(R.string.network_exception));
							}
						}
					});
		}
	}

	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.updating_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));
		// The back key cannot close the dialog; only the cancel button can, and only while a
		// request is pending.
		dialog.setCancelable(false);
		dialog.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (restClient != null) {
							dialog.dismiss();
							// Passing true asks the task to interrupt its thread if the request is
							// already running.
							restClient.cancel(true);
						}
					}
				});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
