/*
 * Lets the user pick an avatar from ten heads and ten bodies, edit a nickname and email, and
 * report them to the server. On create it shows the single PersonalSetting row stored in the local
 * database, or, if there is none, fetches the user's info from the server by the uid from
 * MainActivity, stores it and shows it. Arrow buttons step touIndex or shenIndex with wrap-around
 * and replace the name with the matching head and body labels. OK opens a progress dialog and
 * sends nick, email and a "head_body" code, saving locally only on a non-null result. The two
 * indices are shared by the click handlers, saveData and both network callbacks, which shift them
 * between 0-based and 1-based form.
 */
package com.elridex.ohbaba.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.PersonalSetting;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPersonalActivity extends OrmLiteBaseActivity<DatabaseHelper>
		implements View.OnClickListener {

	private Button touLeft;
	private Button touRight;
	private Button shenLeft;
	private Button shenRight;
	private Button back;
	private Button ok;

	private EditText name;
	private EditText email;

	private ImageView touPic;
	private ImageView shenPic;

	/**
	 * Head drawables. The index into this array is touIndex, which stays within 0..9 while the
	 * screen is shown.
	 */
	public final static int[] tou = { R.drawable.tou_1_miyan,
			R.drawable.tou_2_zhaoji, R.drawable.tou_3_weixiao,
			R.drawable.tou_4_manzu, R.drawable.tou_5_ku, R.drawable.tou_6_jiong,
			R.drawable.tou_7_deyi, R.drawable.tou_8_bishi,
			R.drawable.tou_9_nu, R.drawable.tou_10_yun };
	/**
	 * Body drawables. The index shenIndex works the same way as touIndex, so both arrays must keep
	 * exactly ten entries to match the wrap limits in onClick.
	 */
	public final static int[] shen = { R.drawable.shen_1_pao,
			R.drawable.shen_2_zhan, R.drawable.shen_3_cha,
			R.drawable.shen_4_bao, R.drawable.shen_5_matong,
			R.drawable.shen_6_shuai, R.drawable.shen_7_shengli,
			R.drawable.shen_8_xing, R.drawable.shen_9_neiji,
			R.drawable.shen_10_jiang };

	// 0~9
	private int touIndex = 0;
	/**
	 * touIndex and shenIndex are 0-based while the screen is shown. The server's avatar code and the
	 * stored PersonalSetting use 1-based numbers, so the code shifts by one at each boundary.
	 */
	private int shenIndex = 0;

	/**
	 * Labels from R.array.body and R.array.head, indexed by shenIndex and touIndex; onClick reads
	 * positions 0..9, so each array needs ten entries.
	 */
	private String[] shenString;
	private String[] touString;

	private DatabaseHelper dbHelper;

	/**
	 * Replaced by a new dialog on every showProgressDialog call; the callbacks dismiss whichever
	 * one is current.
	 */
	private ProgressDialog dialog;
	/**
	 * Set only while a report is in flight and cleared in its callback, so the dialog's cancel
	 * button acts only on a pending report.
	 */
	private RESTWebServiceClient restClient;

	// 头部 躯干 十个头，十个躯干。

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_setting);
		// Loaded before any click handler can index them.
		shenString = getResources().getStringArray(R.array.body);
		touString = getResources().getStringArray(R.array.head);
		initWidget();
		dbHelper = getHelper();
		// Index 0 pictures show until displayData or the server reply sets the stored ones.
		touPic.setImageResource(tou[0]);
		shenPic.setImageResource(shen[0]);
		displayData();
		touLeft.setOnClickListener(this);
		touRight.setOnClickListener(this);
		shenLeft.setOnClickListener(this);
		shenRight.setOnClickListener(this);
		ok.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	private void initWidget() {
		touLeft = (Button) findViewById(R.id.setting_tou_left);
		touRight = (Button) findViewById(R.id.setting_tou_right);
		shenLeft = (Button) findViewById(R.id.setting_shen_left);
		shenRight = (Button) findViewById(R.id.setting_shen_right);
		back = (Button) findViewById(R.id.setting_back_btn);
		ok = (Button) findViewById(R.id.setting_ok_btn);
		touPic = (ImageView) findViewById(R.id.tou_pic);
		shenPic = (ImageView) findViewById(R.id.shen_pic);
		name = (EditText) findViewById(R.id.setting_name);
		email = (EditText) findViewById(R.id.setting_email);

	}

	/**
	 * Shows the first stored row only; saveData keeps at most one, so there is nothing else to
	 * pick.
	 */
	private void displayData() {
		try {
			// 从本地数据库中取出
			Dao<PersonalSetting, Long> dao = dbHelper.getPersonalInfoDao();
			List<PersonalSetting> list = dao.queryForAll();
			PersonalSetting personal = null;
			if (list.size() > 0) {
				personal = list.get(0);
			}

			// 如果 没取到，进行初始化
			if (personal == null) {
				// Returns early because the server callback fills the views later, off this call.
				getDataAndDisplay();
				return;
			}
			touIndex = personal.getTouId();
			shenIndex = personal.getShenId();

			// Stored ids are 1-based: touId 3 becomes index 2, which shows tou_3; a stored 0
			// becomes -1 and is clamped to 0 below.
			touIndex -= 1;
			shenIndex -= 1;

			if (touIndex < 0) {
				touIndex = 0;
			}

			if (shenIndex < 0) {
				shenIndex = 0;
			}
			// 取到了数据
			name.setText(personal.getName());
			touPic.setImageResource(tou[touIndex]);
			shenPic.setImageResource(shen[shenIndex]);

			email.setText(personal.getEmail());

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_tou_left:
			// Wraps left past the first picture: index 0 becomes -1, then 9, the last of the ten.
			touIndex--;
			if (touIndex < 0) {
				touIndex = 9;
			}
			touPic.setImageResource(tou[touIndex]);
			// Each step overwrites whatever nickname was typed with the head label followed by the
			// body label.
			name.setText(touString[touIndex] + shenString[shenIndex]);
			break;
		case R.id.setting_shen_left:
			shenIndex--;
			if (shenIndex < 0) {
				shenIndex = 9;
			}
			shenPic.setImageResource(shen[shenIndex]);
			name.setText(touString[touIndex] + shenString[shenIndex]);
			break;
		case R.id.setting_tou_right:
			touIndex++;
			if (touIndex > 9) {
				touIndex = 0;
			}
			touPic.setImageResource(tou[touIndex]);
			name.setText(touString[touIndex] + shenString[shenIndex]);
			break;
		case R.id.setting_shen_right:
			shenIndex++;
			if (shenIndex > 9) {
				shenIndex = 0;
			}
			shenPic.setImageResource(shen[shenIndex]);
			name.setText(touString[touIndex] + shenString[shenIndex]);
			break;
		case R.id.setting_back_btn:
			this.finish();
			break;
		case R.id.setting_ok_btn:
			// The dialog is opened first so its cancel button exists before the request starts.
			showProgressDialog();
			reportData();
			break;
		default:
			break;
		}

	}

	/**
	 * Not cancelable by the back key; the cancel button dismisses only while restClient is set,
	 * which reportData does and getDataAndDisplay does not.
	 */
	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));
		dialog.setCancelable(false);
		dialog.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (restClient != null) {
							dialog.dismiss();
							restClient.cancel(true);
						}

					}
				});
		dialog.show();
	}

	private void reportData() {
		String uId = MainActivity.getUId();
		String nick = name.getText().toString();
		String mail = email.getText().toString();
		// touIndex and shenIndex stay 1-based until the callback runs. saveData stores them in that
		// form, and both callback branches shift them back afterwards.
		touIndex++;
		shenIndex++;
		// Example: touIndex 2 and shenIndex 0 become 3 and 1, giving the code "3_1".
		String picCode = touIndex + "_" + shenIndex;
		restClient = ClientAdapter.reportUserInfo(uId, nick, mail, picCode,
				new RESTCallback() {

					@Override
					public void onFinished(String result) {
						// Cleared first so a later cancel press does not target this finished
						// request.
						restClient = null;
						// A null result is treated as a network failure; nothing is saved and the
						// indices return to 0-based.
						if (result != null) {
							// Saved before the decrement because saveData stores the 1-based ids.
							saveData();
							touIndex--;
							shenIndex--;
							dialog.dismiss();
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.modify_successful),
									Toast.LENGTH_SHORT).show();
						} else {
							touIndex--;
							shenIndex--;
							dialog.dismiss();
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.network_exception),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	/**
	 * Keeps at most one PersonalSetting row by deleting all existing rows before inserting. The
	 * caller must have touIndex and shenIndex in 1-based form when this runs.
	 */
	private void saveData() {
		// 保存在本地数据库中
		try {
			Dao<PersonalSetting, Long> dao = dbHelper.getPersonalInfoDao();
			if (dao.countOf() > 0) {
				// Clearing every row keeps displayData's list.get(0) pointing at the newest
				// settings.
				dao.delete(dao.queryForAll());
			}
			PersonalSetting setting = new PersonalSetting();
			setting.setTouId(touIndex);
			setting.setShenId(shenIndex);
			setting.setName(name.getText().toString());
			setting.setEmail(email.getText().toString());
			dao.create(setting);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hold the fields of the latest server reply from getDataAndDisplay.
	 */
	private String uName;
	private String uEmail;
	private String uCode;

	/**
	 * Runs only when no local row exists; the server reply is saved so later visits read the
	 * database instead.
	 */
	private void getDataAndDisplay() {
		showProgressDialog();
		String uId = MainActivity.getUId();

		Log.e("UID", uId);
		// 通过uid来获取相关信息
		ClientAdapter.getUserInfo(uId, new RESTCallback() {

			@Override
			public void onFinished(String result) {
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);

						uName = obj.getString("nick");
						uEmail = obj.getString("email");
						uCode = obj.getString("avatar_code");

						// avatar_code uses the same "head_body" form reportData sends: "3_1" gives
						// touIndex 3 and shenIndex 1, still 1-based.
						String[] code = uCode.split("_");

						touIndex = Integer.parseInt(code[0]);
						shenIndex = Integer.parseInt(code[1]);

						name.setText(uName);
						// The literal text "null" is shown as an empty email.
						if (uEmail.equals("null")) {
							uEmail = "";
						}
						email.setText(uEmail);

						// Stored while the indices are still 1-based, matching what reportData
						// saves.
						saveData();

						// Back to 0-based for the arrays: 3 and 1 become 2 and 0; a code of 0 is
						// clamped to 0 below.
						touIndex--;
						shenIndex--;

						if (touIndex < 0) {
							touIndex = 0;
						}
						if (shenIndex < 0) {
							shenIndex = 0;
						}

						touPic.setImageResource(tou[touIndex]);
						shenPic.setImageResource(shen[shenIndex]);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// Runs whether or not the reply was usable, so the dialog opened at the start
				// always closes.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}
}
