/*
 * Lets the user publish the text and optional picture passed in the intent to Sina, QQ and Renren
 * accounts whose tokens are stored in the local database, or hand that text to the system SMS/MMS
 * composer. onCreate reads the extras into fields, and onResume calls checkIsOAuth, which marks
 * each platform with a stored token as authorised and selected. Tapping a platform icon either
 * toggles its selection or opens AuthActivity for it. The pen button runs syncWeibo on a worker
 * thread, which posts to the selected platforms in the order QQ, Sina, Renren. Renren reports back
 * through handler on the main thread.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.AuthActivity;
import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.network.ErrorCode;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.weibo.WeiboAdapter;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.sql.SQLException;
import java.util.List;

public class FunAuthActivity extends OrmLiteBaseActivity<DatabaseHelper>
		implements View.OnClickListener {
	private Button backBtn;
	private TextView commentCount;
	private EditText commentEt;
	private ImageView sina, qq, renren;
	private Button commentPenBtn;
	private DatabaseHelper dbHelper = null;
	/**
	 * isX means a token of that type was found by checkIsOAuth. xClick means the platform is
	 * selected for posting; onClick toggles it only while isX is true.
	 */
	private boolean isSina = false, isQQ = false, isRenRen = false;
	private boolean sinaClick = false, qqClick = false, renrenClick = false;
	/**
	 * Set when the extras contain "toilet". It keeps the text free of the appended tag and makes
	 * the Sina post carry coordinates instead of a picture.
	 */
	private boolean isFromToilet = false;
	/**
	 * Holds [lat, lon] from the intent extras; it stays 0.0 for a missing key. getLatAndLng
	 * leaves it as it is and writes the converted point to googleLocation, so each post converts
	 * the same input.
	 */
	private double[] offsetLocation = new double[2];
	private double[] googleLocation = new double[2];// 转换后的坐标
	private TextView title;
	private ImageView iv;
	private String imageUrl;
	private String renrenPicUrl;
	private ImageButton message;
	/**
	 * Created in initWidget on the main thread, so Renren results sent from the callback are
	 * handled on the UI thread: 0 means success and finishes the activity, 1 means failure.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resizes the window when the keyboard opens, so the input and buttons stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.comment);
		// Must run before the extras are read, because the code below writes to title, commentEt
		// and iv.
		initWidget();
		Bundle bundle = getIntent().getExtras();
		title.setText(getResources().getString(R.string.weibo_title));
		if (bundle != null) {
			if (bundle.containsKey("toilet")) {
				title.setText("求厕纸");
				isFromToilet = true;
			}
			if (bundle.containsKey("lat")) {
				offsetLocation[0] = bundle.getDouble("lat");
			}
			if (bundle.containsKey("lon")) {
				offsetLocation[1] = bundle.getDouble("lon");
			}
			if (bundle.containsKey("content")) {
				String tempContent = bundle.getString("content").toString();
				// 136 plus the four-character tag gives 140, the limit shown by the counter. For
				// example, a 150-character text becomes its first 136 characters plus "@噢粑粑",
				// which is 140. With isFromToilet set, text of any length is kept unchanged.
				if (tempContent.length() <= 136) {
					if (!isFromToilet)
						tempContent = tempContent + "@噢粑粑";
				} else {
					if (!isFromToilet)
						tempContent = tempContent.substring(0, 136) + "@噢粑粑";
				}
				commentEt.setText(tempContent);
			}
			if (bundle.containsKey("imageUrl")) {
				imageUrl = bundle.getString("imageUrl");
				renrenPicUrl = bundle.getString("imageUrl");
				if (imageUrl != null) {
					imageUrl = imageUrl
							.substring(imageUrl.lastIndexOf("/") + 1);
				}
			}
		}
		// The preview is shown only when both an image name and the static bitmap from
		// FunContentActivity exist.
		if (imageUrl != null && FunContentActivity.zoomDrawable != null) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(FunContentActivity.zoomDrawable);
		}
		// syncWeibo and checkIsOAuth read the database through this helper. onResume follows
		// onCreate, so it is set before checkIsOAuth first runs.
		dbHelper = getHelper();

	}

	/**
	 * Converts the Baidu coordinates held in offsetLocation to Google
	 * coordinates, held in googleLocation.
	 */
	private void getLatAndLng() {
		OhbabaLocation ohbabaLocation = new OhbabaLocation();
		ohbabaLocation.setmBaiduLocationLat(offsetLocation[0]);
		ohbabaLocation.setmBaiduLocationLng(offsetLocation[1]);
		googleLocation[0] = ohbabaLocation.getmGoogleLocationLat();
		googleLocation[1] = ohbabaLocation.getmGoogleLocationLng();
	}

	private void initWidget() {
		sina = (ImageView) findViewById(R.id.comment_sina);
		qq = (ImageView) findViewById(R.id.comment_qq);
		renren = (ImageView) findViewById(R.id.comment_renren);
		commentEt = (EditText) findViewById(R.id.comment_et);
		message = (ImageButton) findViewById(R.id.comment_message);
		message.setVisibility(View.VISIBLE);
		commentCount = (TextView) findViewById(R.id.comment_count);
		commentPenBtn = (Button) findViewById(R.id.comment_pen_btn);
		backBtn = (Button) findViewById(R.id.comment_back_btn);
		title = (TextView) findViewById(R.id.comment_title_tv);
		iv = (ImageView) findViewById(R.id.comment_pic);
		sina.setOnClickListener(this);
		qq.setOnClickListener(this);
		renren.setOnClickListener(this);
		commentPenBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		message.setOnClickListener(this);
		commentEt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The counter shows 140 minus the length and goes negative past 140; nothing here
				// blocks longer text.
				int num = 140 - s.length();
				commentCount.setText(String.valueOf(num));
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					Ohbabad.ohbabaApp.showToast(getResources().getString(
							R.string.renren_publish_success));
					finish();
				} else if (msg.what == 1) {
					Ohbabad.ohbabaApp.showToast(getResources().getString(
							R.string.renren_publish_failed));
				}
				return false;
			}
		});
	}

	/**
	 * Queries the token table once per type. Each non-empty result sets both flags and shows the
	 * selected icon. Because it runs in onResume, a token saved in AuthActivity is picked up when
	 * the user comes back. A platform with no rows keeps whatever flags it already had.
	 */
	private void checkIsOAuth() {
		try {
			Dao<WeiboAccessToken, Integer> dao = dbHelper.getAccessTokenDao();
			List<WeiboAccessToken> listsina = dao.queryForEq("type", "sina");
			List<WeiboAccessToken> listqq = dao.queryForEq("type", "qq");
			List<WeiboAccessToken> listrenren = dao.queryForEq("type", "renren");
			if (listsina.size() > 0) {
				sina.setBackgroundResource(R.drawable.sinaweibose);
				isSina = true;
				sinaClick = true;
			}
			if (listqq.size() > 0) {
				qq.setBackgroundResource(R.drawable.tencentweibose);
				isQQ = true;
				qqClick = true;
			}
			if (listrenren.size() > 0) {
				renren.setBackgroundResource(R.drawable.renrenweibose);
				isRenRen = true;
				renrenClick = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_back_btn:
			finish();
			break;
		case R.id.comment_pen_btn:
			// At least one platform must be selected; otherwise only a tip is shown.
			if (!qqClick && !sinaClick && !renrenClick) {
				Ohbabad.ohbabaApp.showToast(getResources().getString(
						R.string.weibo_tip));
			} else {
				syncWeibo(commentEt.getText().toString());
			}
			break;
		case R.id.comment_sina:
			if (isSina) {
				if (sinaClick) {
					sina.setBackgroundResource(R.drawable.sinaweibo);
					sinaClick = false;
				} else {
					sina.setBackgroundResource(R.drawable.sinaweibose);
					sinaClick = true;
				}
			} else {
				// Without a token, this opens AuthActivity for "sina"; the next onResume re-reads
				// the tokens.
				Intent intent = new Intent();
				intent.putExtra("type", "sina");
				intent.setClass(this, AuthActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.comment_qq:
			if (isQQ) {
				if (qqClick) {
					qq.setBackgroundResource(R.drawable.tencentweibo);
					qqClick = false;
				} else {
					qq.setBackgroundResource(R.drawable.tencentweibose);
					qqClick = true;
				}
			} else {
				Intent intent = new Intent();
				intent.putExtra("type", "qq");
				intent.setClass(this, AuthActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.comment_renren:
			if (isRenRen) {
				if (renrenClick) {
					renren.setBackgroundResource(R.drawable.renrenweibo);
					renrenClick = false;
				} else {
					renren.setBackgroundResource(R.drawable.renrenweibose);
					renrenClick = true;
				}
			} else {
				Intent intent = new Intent();
				intent.putExtra("type", "renren");
				intent.setClass(this, AuthActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.comment_message:
			String content = commentEt.getText().toString();
			// strip the appended "@噢粑粑" tag
			if (content.endsWith("@噢粑粑")) {
				// Four is the length of "@噢粑粑", so only that trailing tag is cut.
				content = content.substring(0, content.length() - 4);
			}
			// With a picture, this sends ACTION_SEND to the stock MMS compose screen, attaching
			// the file found under the app image path by its name. Without one, it opens the SMS
			// composer with sms_body. Both name the component directly.
			if (imageUrl != null) {
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("compose_mode", false);
				it.putExtra("exit_on_sent", true);
				it.putExtra("subject", content);
				it.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://"
								+ Ohbabad.ohbabaApp.getImagePath()
								+ "/" + imageUrl));
				it.setType("image/png");
				it.setClassName("com.android.mms",
						"com.android.mms.ui.ComposeMessageActivity");
				startActivity(it);
			} else {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.putExtra("sms_body", content);
				it.setType("vnd.android-dir/mms-sms");
				it.setClassName("com.android.mms",
						"com.android.mms.ui.ComposeMessageActivity");
				startActivity(it);
			}
			// The activity closes right after handing the text to the composer.
			finish();
			break;
		}
	}

	private void syncWeibo(final String info) {
		new Thread(new Runnable() {
			public void run() {
				// Looper.prepare and the Looper.loop at the end give this thread a message queue,
				// so toasts and callbacks raised here can run. loop() blocks until the quit posted
				// before it, once the toasts shown from here (two short ones at most, in turn) are
				// over; the thread then ends.
				Looper.prepare();
				Dao<WeiboAccessToken, Integer> dao;
				try {
					dao = dbHelper.getAccessTokenDao();
					List<WeiboAccessToken> list;
					// Uses the first stored QQ token and swaps the Chinese tag for "@ohbaba"
					// before sending. hasPic mirrors whether imageUrl is set.
					if (qqClick) {
						list = dao.queryForEq("type", "qq");
						if (list.size() > 0) {
							WeiboAccessToken at = list.get(0);
							String token = at.getAccessToken();
							String tokenSecret = at.getAccessSecret();
							String content;
							if (info.contains("@噢粑粑")) {
								content = info.replace("@噢粑粑", "@ohbaba");
							} else {
								content = info;
							}
							boolean hasPic = false;
							if (imageUrl != null) {
								hasPic = true;
							}
							int code = WeiboAdapter.sendToQQ(token, tokenSecret,
									content, imageUrl, hasPic);
							if (code != ErrorCode.OK) {
								Ohbabad.ohbabaApp.showToast(getResources()
										.getString(R.string.tencent_publish_failed));
							} else {
								Ohbabad.ohbabaApp.showToast(getResources()
										.getString(
												R.string.tencent_publish_success));
								// finish() does not stop this thread, so the Sina and Renren steps
								// below still run.
								finish();
							}
						}
					}
					if (sinaClick) {
						list = dao.queryForEq("type", "sina");
						if (list.size() > 0) {
							WeiboAccessToken at = list.get(0);
							String token = at.getAccessToken();
							String tokenSecret = at.getAccessSecret();
							int code;
							boolean hasPic = false;
							if (imageUrl != null) {
								hasPic = true;
							}
							// Converts the intent coordinates via getLatAndLng and passes the
							// Google latitude and longitude as strings.
							if (isFromToilet) {
								String content = info;
								getLatAndLng();
								code = WeiboAdapter
										.sendToSina(
												token,
												tokenSecret,
												content,
												tokenSecret,
												String.valueOf(googleLocation[0]),
												String.valueOf(googleLocation[1]));
							} else {
								code = WeiboAdapter
										.sendToSina(token, tokenSecret, info,
												imageUrl, hasPic);
							}
							if (code != ErrorCode.OK) {
								Ohbabad.ohbabaApp.showToast(getResources()
										.getString(R.string.sina_publish_failed));
							} else {
								Ohbabad.ohbabaApp.showToast(getResources()
										.getString(
												R.string.sina_publish_success));
								finish();
							}
						}
					}
					// No token is read here; shareRenRen receives the helper and the full picture
					// URL. A non-null result counts as success.
					if (renrenClick) {
						String content = null;
						if (info.contains("ohbaba")) {
							content = info.replace("ohbaba", "噢粑粑");
						} else {
							content = info;
						}
						WeiboAdapter.shareRenRen(getHelper(), content,
								renrenPicUrl, new RESTCallback() {
									@Override
									public void onFinished(String result) {
										if (result != null) {
											handler.sendEmptyMessage(0);
										} else {
											handler.sendEmptyMessage(1);
										}
									}
								});
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// This Handler is bound to this thread's looper; the quit runs 7000 ms after all
				// requests have been started.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				}, 7000);
				Looper.loop();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the tokens each time the screen becomes visible, including after returning from
		// AuthActivity.
		checkIsOAuth();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		return dialog;
	}
}
