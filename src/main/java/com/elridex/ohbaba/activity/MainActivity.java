/*
 * Main menu screen that also obtains the client id the app uses. On first launch it shows
 * swipeable guide pages with indicator dots until the last page is reached, then saves a flag so
 * they stay hidden. A background thread looks for a stored client id; if none exists it posts a
 * message so the main-thread handler shows a progress dialog and asks the server, and the reply is
 * stored in the static mClientId and the database before further messages close the dialog or
 * report a network error. The buttons open the toilet list, settings and fun screens, and a second
 * back press stops the location service and ends the process.
 */
package com.elridex.ohbaba.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.es.controller.ExchangeDataService;
import com.es.view.ExchangeViewManager;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.fun.TabFunActivity;
import com.elridex.ohbaba.location.service.BestLocationListener;
import com.elridex.ohbaba.model.ClientId;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.scroll.MyScrollLayout;
import com.elridex.ohbaba.util.scroll.OnViewChangeListener;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.sql.SQLException;
import java.util.List;

public class MainActivity extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener,
		OnViewChangeListener {

	public static String UPDATE_TOILET_LIST = "com.elridex.ohbaba.UPDATE_TOILET_LIST";

	public static String CURRENT_LOCATION_UPDATE = "com.elridex.ohbaba.CURRENT_LOCATION_UPDATE";

	public static String NEARBY_LIST_UPDATE = "com.elridex.ohbaba.NEARBY_LIST_UPDATE";

	/** Stage for client id requesting */
	private static final int CLIENT_ID_REQUESTING = 1;

	/** Stage for client id received */
	private static final int CLIENT_ID_OBTAINED_FROM_REMOTE = 2;

	/** Stage for getting client id faield */
	private static final int CLIENT_ID_UNAVAILABLE = 3;

	private static final int CLIENT_ID_HASSAVED = 4;

	private static final int RECOMMENDATION = 5;

	private static final int HIDEMM = 6;

	/** Client Id. */
	public static String mClientId = "";

	/** More button */
	private ImageView more = null;

	/** Find the toilet button */
	private Button find = null;

	/** Set the button */
	private Button set = null;

	/** squat fun button */
	private Button fun = null;

	/** Loading Prompts box */
	private ProgressDialog dialog = null;

	/** Message handler */
	private Handler handler = null;

	/** DB Helper. */
	private DatabaseHelper dbHelper = null;

	/** Update version dialog. */
	private AlertDialog updateDialog;

	/** Press the back key counter */
	private int backPressCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);

		setContentView(R.layout.main);
		MobclickAgent.update(this);

		initScrollLayout();

		// Prompts only when neither the "gps" nor the "network" location provider is enabled.
		if (!isLocationServiceAvailable()) {
			setLocationConfig();
		}

		// dbHelper and handler must both be set before the lookup thread below starts, because
		// getClientId uses both of them.
		dbHelper = getHelper();

		// Initialize message handler
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean result = true;

				// CLIENT_ID_REQUESTING shows the progress dialog and starts the request; the two
				// result messages close that dialog. Any other code returns false, meaning the
				// message is not handled here.
				switch (msg.what) {
				/** requesting */
				case CLIENT_ID_REQUESTING:
					startWaiting();
					requestClientId();
					break;
				case CLIENT_ID_OBTAINED_FROM_REMOTE:
					stopWaiting();
					break;
				case CLIENT_ID_UNAVAILABLE: {
					stopWaiting();
					displayError();
				}
					break;
				default:
					result = false;
				}

				return result;
			}
		});

		// Look up the client id off the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; it touches the UI only by sending a message to
				// handler.
				getClientId();
			}
		}, "Get client id").start();

		// Main page more button
		more = (ImageView) findViewById(R.id.moreBtn);

		// Root view the exchange view is added to when the more button is pressed.
		final ViewGroup parent = (ViewGroup) findViewById(R.id.main_parent);

		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExchangeDataService service = new ExchangeDataService();
				ExchangeViewManager viewMgr = new ExchangeViewManager(MainActivity.this, service);
				viewMgr.addView(parent, 7, new String[] {});
			}
		});

		// Main page find the toilet button
		find = (Button) findViewById(R.id.findToilet);
		find.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TabToiletListActivity.class));

				MobclickAgent.onEvent(MainActivity.this, "find_toilets");
			}
		});

		// Main page, set up button
		set = (Button) findViewById(R.id.settingBtn);
		set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TabSetActivity.class));
			}
		});

		// Main page, funny button
		fun = (Button) findViewById(R.id.squatFun);
		fun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TabFunActivity.class));

				MobclickAgent.onEvent(MainActivity.this, "fun");
			}
		});

	}

	// for scrollScreen
	private MyScrollLayout scrollLayout;
	private ImageView[] mImageViews;
	private int mViewCount;
	private int mCurSel;

	private boolean isFirst;

	private RelativeLayout scrollRelativeLayout;

	private void initScrollLayout() {

		SharedPreferences sp = getSharedPreferences("ohbaba_sp", Context.MODE_PRIVATE);
		// The flag defaults to true, so the guide shows on every launch until onViewChange reaches
		// the last page and stores false.
		isFirst = sp.getBoolean("isFirst", true);

		scrollRelativeLayout = (RelativeLayout) findViewById(R.id.scrollRelativeLayout);

		scrollLayout = (MyScrollLayout) findViewById(R.id.myScroll);

		if (isFirst) {
			scrollRelativeLayout.setVisibility(View.VISIBLE);
		}

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llayout);
		// One dot per guide page except the last; the last page only ends the guide. E.g. 4 pages
		// give 3 dots tagged 0, 1 and 2, and reaching page 3 hides everything.
		mViewCount = scrollLayout.getChildCount();

		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount - 1; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			// The tag holds the page index that onClick reads to jump to that page.
			mImageViews[i].setTag(i);
		}
		mCurSel = 0;
		// A disabled dot marks the current page; setCurPoint moves that state.
		mImageViews[mCurSel].setEnabled(false);
		scrollLayout.setOnViewChangeListener(this);
	}

	// end for


	/**
	 * check location service is available
	 * 
	 * @return <code>true</code> if available
	 */
	public boolean isLocationServiceAvailable() {
		// if not open location service, tip to user
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// True when either the GPS or the network provider is on.
		return lm.isProviderEnabled("gps") || lm.isProviderEnabled("network");
	}

	/**
	 * resume function
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Open the location service
	 */
	private void setLocationConfig() {
		AlertDialog.Builder buidler = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.tip))
				.setMessage(getResources().getString(R.string.location_not_open_tip))
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// Opens the system location settings so the user can turn a
								// provider on.
								startActivityForResult(intent, 0);
							}
						});

		buidler.show();
	}

	/**
	 * Obtain the client id, if exists in the local database, just get the local else obtain
	 * from remote service
	 */
	private void getClientId() {

		/** in local database */
		try {
			// Uses the first stored row; a message is sent only when the table is empty. An
			// SQLException is only printed, so mClientId stays empty and no request is made.
			Dao<ClientId, Long> dao = dbHelper.getClientIdDao();
			List<ClientId> list = dao.queryForAll();

			/**
			 * If local database has the client id, use it directly, if not, send a message for
			 * obtaining clinet id
			 */
			if (list.size() > 0) {
				ClientId clientId = list.get(0);
				mClientId = clientId.getUid();
			} else {

				// If not in the database

				Message msg = handler.obtainMessage(CLIENT_ID_REQUESTING);
				handler.sendMessage(msg);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * send and request for getting client id from remote service
	 */
	private void requestClientId() {
		// Get the device ID
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// Device id, channel resource and app version are sent with the request; versionCode stays
		// empty when the package lookup fails.
		String ch = getResources().getString(R.string.channel);

		// get the current version code
		String versionCode = "";
		try {
			versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A non-empty reply is saved and reported as obtained; an empty or null reply only sends
		// CLIENT_ID_UNAVAILABLE, leaving mClientId unchanged.
		ClientAdapter.getClientId(versionCode,deviceId,ch, new RESTCallback() {

			@Override
			public void onFinished(String result) {
				if (!TextUtils.isEmpty(result)) {
					mClientId = result;

					ClientId clientid = new ClientId();
					clientid.setUid(mClientId);

					try {

						Dao<ClientId, Long> dao = dbHelper.getClientIdDao();
						// Deleting the old rows keeps at most one client id stored, which
						// getClientId reads as the first row.
						if (dao.countOf() > 0) {
							dao.delete(dao.queryForAll());
						}
						dao.create(clientid);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					Message msg = handler.obtainMessage(CLIENT_ID_OBTAINED_FROM_REMOTE);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(CLIENT_ID_UNAVAILABLE);
					handler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	protected void onRestart() {
		// Returning from another screen restarts the two-press exit count, so one more back press
		// only shows the tip again.
		backPressCount = 0;
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {

		// Removes any pending post of runnable so it cannot send RECOMMENDATION after the screen
		// has stopped.
		handler.removeCallbacks(runnable);

		super.onStop();
	}

	/**
	 * Start Loading Prompts box
	 */
	private void startWaiting() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * End Loading Prompts box
	 */
	private void stopWaiting() {
		// Only reached through the handler after CLIENT_ID_REQUESTING, which always runs
		// startWaiting first, so dialog is set by then.
		dialog.dismiss();
	}

	/**
	 * Show network exceptions prompt popup
	 */
	private void displayError() {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Get client id
	 * 
	 * @return client id
	 */
	public static String getUId() {
		// Empty until a stored or newly requested client id has been loaded.
		return mClientId;
	}

	/**
	 * Press the back key to exit the program
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first press shows the exit tip; the second stops the BestLocationListener
			// service, clears locationFlag, finishes and kills the process, so no third press is
			// counted.
			backPressCount++;
			if (backPressCount == 1) {
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getResources().getString(
								R.string.exit_tip), Toast.LENGTH_SHORT).show();
			} else if (backPressCount == 2) {
				stopService(new Intent(MainActivity.this, BestLocationListener.class));
				Ohbabad.ohbabaApp.locationFlag = false;
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		// Returns false for every key, this one included, so the event is never marked as consumed
		// here.
		return false;
	}

	private void setCurPoint(int index) {
		// Ignores an index outside the page range or equal to the current page, so the disabled
		// marker is moved only on a real change.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
	}

	@Override
	public void onClick(View v) {
		// The tag set in initScrollLayout; the dot and the page move together.
		int pos = (Integer) (v.getTag());
		setCurPoint(pos);
		scrollLayout.snapToScreen(pos);
	}

	@Override
	public void onViewChange(int view) {
		// Reaching the last page hides the guide and saves isFirst as false, so it is skipped on
		// the next launch.
		if (view == mViewCount - 1) {
			scrollLayout.setVisibility(View.GONE);
			scrollRelativeLayout.setVisibility(View.GONE);
			SharedPreferences sp = getSharedPreferences("ohbaba_sp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isFirst", false);
			editor.commit();
		} else {
			setCurPoint(view);
		}
	}

	/**
	 * Posts RECOMMENDATION to handler when it runs; onStop removes any pending post of it.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(RECOMMENDATION);
		}
	};

}
