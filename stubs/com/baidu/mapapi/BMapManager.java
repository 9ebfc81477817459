// Stand-in for the Baidu map SDK's BMapManager: the key check always refuses; location and search still work.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	// 授权Key错误
	private static final int KEY_REFUSED = 300;

	private Context mContext;
	private MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mContext = context.getApplicationContext();
		mLocationManager = new MKLocationManager(mContext);
	}

	/** No key is valid here: the listener is told so at once, and nothing else is held back. */
	public boolean init(String key, MKGeneralListener listener) {
		listener.onGetPermissionState(KEY_REFUSED);
		return false;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	/** Ends every location request of this manager. */
	public void destroy() {
		mLocationManager.removeAll();
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}

	Context getContext() {
		return mContext;
	}
}
