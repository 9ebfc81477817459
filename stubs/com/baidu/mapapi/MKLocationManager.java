// Stand-in for the Baidu map SDK's MKLocationManager: fixes from android.location (gps, network), handed on in BD-09.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager mManager;
	private Map<LocationListener, android.location.LocationListener> mRequests = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		removeUpdates(listener);
		android.location.LocationListener onFix = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				double[] bd = CoordinateConvert.wgs84ToBaidu(location.getLatitude(), location.getLongitude());
				Location baidu = new Location(location);
				baidu.setLatitude(bd[0]);
				baidu.setLongitude(bd[1]);
				listener.onLocationChanged(baidu);
			}
		};
		mRequests.put(listener, onFix);
		for (String provider : PROVIDERS) {
			// A device may lack one of them
			if (mManager.getAllProviders().contains(provider)) {
				mManager.requestLocationUpdates(provider, 0, 0, onFix, Looper.getMainLooper());
			}
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener onFix = mRequests.remove(listener);
		if (onFix != null) {
			mManager.removeUpdates(onFix);
		}
	}

	void removeAll() {
		for (android.location.LocationListener onFix : mRequests.values()) {
			mManager.removeUpdates(onFix);
		}
		mRequests.clear();
	}
}
