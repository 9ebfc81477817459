/*
 * Shows the floor-map picture whose URL ToiletDetailActivity.picUrl holds, fetched with
 * ClientAdapter.downloadImage while a non-cancelable progress dialog with a Cancel button is up.
 * onResume compares that URL with lastPicUrl and reloads only when they differ; a null or empty
 * URL shows the noPic text instead. A successful download is kept in the static zoomBitmap, and
 * tapping the image then opens ZoomActivity. A failed download clears lastPicUrl so that the next
 * resume requests the picture again.
 */
package com.elridex.ohbaba.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.elridex.ohbaba.util.download.ImageDownloadAsyncTask;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

/**
 * Show a picture of the toilet
 *
 */
public class HouseMapActivity extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener{

	/**
	 * ImageView for showing the picture
	 */
	private ImageView imageView;

	/**
	 * Return to the previous page
	 */
	private Button back;
	
	/**
	 * Text shown in place of the image when there is no picture URL.
	 */
	private TextView noPic;
	
	/**
	 * URL of the picture last requested; empty means nothing is loaded or the last download
	 * failed, and either way the next onResume requests again.
	 */
	private String lastPicUrl = "";
	
	/**
	 * Kept so the dialog's Cancel button can cancel the running download.
	 */
	private ImageDownloadAsyncTask imagetask;
	
	/**
	 * Shown for the length of one download; both branches of the download callback dismiss it.
	 */
	private ProgressDialog dialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toilet_housemap);
		
		//////UI initialization//////
		imageView = (ImageView) findViewById(R.id.housemap_image);
		back = (Button) findViewById(R.id.housemap_back_btn);
		noPic = (TextView)findViewById(R.id.noPic);
		
		back.setOnClickListener(this);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// zoomBitmap stays null until a download succeeds, so a tap before then, or after
				// a failure, opens nothing.
				if(zoomBitmap!=null){
					startActivity(new Intent(HouseMapActivity.this,ZoomActivity.class));
				}
			}
		});
	}

	/**
	 * Static, so it is shared across the process; set only on a successful download and reset to
	 * null on reload, back press and destroy.
	 */
	public static Bitmap zoomBitmap = null;
	
	/**
	 * @param picUrl
	 * picture url
	 * Load picture
	 */
	private void showPicture(String picUrl){
		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.housemap_warn),
				Toast.LENGTH_SHORT).show();
		
		// Downloads lastPicUrl, which onResume set to picUrl just before this call; on a null
		// result lastPicUrl is cleared so returning to this screen retries.
		imagetask = ClientAdapter.downloadImage(lastPicUrl, new ImageCallback() {
			public void onFinished(Bitmap result) {
				if (result != null) {
					zoomBitmap = result;
					dialog.dismiss();
					imageView.setImageBitmap(result);
				} else {
					lastPicUrl = "";
					dialog.dismiss();
					Toast.makeText(HouseMapActivity.this,
							Ohbabad.ohbabaApp.getResources().getString(R.string.network_exception),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		String picUrl =ToiletDetailActivity.picUrl;
		// Only reload when the picture url has changed; the last floor's picture goes first
		if (picUrl == null || picUrl.equals("") || !lastPicUrl.equals(picUrl)) {
			// Clear the old floor's picture first so it never shows under the new URL while
			// loading.
			imageView.setImageDrawable(null);
			zoomBitmap = null;
			if (picUrl == null || picUrl.equals("")) {
				noPic.setVisibility(View.VISIBLE);
				lastPicUrl = "";
			} else {
				noPic.setVisibility(View.GONE);
				showProgressDialog();			
				// Recorded before the download starts, so resuming again with the same URL while
				// it loads does not start a second download.
				lastPicUrl =ToiletDetailActivity.picUrl;
				showPicture(lastPicUrl);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.housemap_back_btn:
			finish();
			break;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		zoomBitmap = null;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		zoomBitmap = null;
	}

	/**
	 * Popup loading Prompts box
	 */
	private void showProgressDialog(){
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		// imagetask is assigned in showPicture right after this dialog is shown, so it exists by
		// the time the button can be pressed.
		dialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				imagetask.cancel(true);
			}
		});
		dialog.show();
		
	}
}
