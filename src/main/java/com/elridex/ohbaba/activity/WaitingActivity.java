/*
 * Keeps a screen up while BestLocationListener, started as a service, looks for a location. A
 * CURRENT_LOCATION_UPDATE broadcast carrying finish=true closes the screen, and any other one is
 * relayed as NEARBY_LIST_UPDATE.
 */
package com.elridex.ohbaba.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.elridex.ohbaba.location.service.BestLocationListener;

/**
 * 
 * 这个Activity只用来获取用户的地址
 * 
 */
public class WaitingActivity extends Activity {

	CurrentLocationUpdateReceiver locationReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (locationReceiver != null)
			unregisterReceiver(locationReceiver);

		locationReceiver = new CurrentLocationUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.CURRENT_LOCATION_UPDATE);
		registerReceiver(locationReceiver, filter);

		Intent i = new Intent(this, BestLocationListener.class);
		startService(i);
	}

	@Override
	protected void onDestroy() {
		// Left before the finish broadcast came: the receiver goes with the screen.
		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		super.onDestroy();
	}

	private class CurrentLocationUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to false, so a broadcast without it is relayed rather than
			// closing the screen.
			boolean isFinish = intent.getBooleanExtra("finish", false);
			if (isFinish) {
				if (locationReceiver != null) {
					unregisterReceiver(locationReceiver);
					locationReceiver = null;
				}
				finish();
			} else {
				// 通知附近厕所列表更新
				Intent i = new Intent(MainActivity.NEARBY_LIST_UPDATE);
				// The receiver stays registered after relaying, so each later update is relayed
				// again.
				sendBroadcast(i);
			}
		}
	}
}
