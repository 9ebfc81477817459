// Stand-in for the Baidu map SDK's MKSearch: reverse geocoding through android.location.Geocoder, walking routes as a straight line.
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class MKSearch {
	// 没有找到结果
	private static final int NOT_FOUND = 100;

	private BMapManager mManager;
	private MKSearchListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mManager = manager;
		mListener = listener;
		return true;
	}

	/** Looks the point up off the main thread; the listener hears on the main thread. */
	public int reverseGeocode(final GeoPoint pt) {
		final Geocoder geocoder = new Geocoder(mManager.getContext());
		new Thread() {
			@Override
			public void run() {
				// Geocoder takes WGS-84, the point is BD-09
				double[] wgs = CoordinateConvert.baiduToWgs84(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6);
				MKAddrInfo info = null;
				try {
					List<Address> found = geocoder.getFromLocation(wgs[0], wgs[1], 1);
					if (found != null && found.size() > 0) {
						Address address = found.get(0);
						info = new MKAddrInfo();
						info.strAddr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
						info.addressComponents = new MKGeocoderAddressComponent();
						// A municipality such as 北京市 may come only as the admin area
						info.addressComponents.city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final MKAddrInfo res = info;
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onGetAddrResult(res, res != null ? 0 : NOT_FOUND);
					}
				});
			}
		}.start();
		return 0;
	}

	/** Answers one plan with one straight route from start to end; the cities are not needed. */
	public int walkingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
		final MKWalkingRouteResult res = new MKWalkingRouteResult(start, new MKRoutePlan(new MKRoute(start.pt, end.pt)));
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onGetWalkingRouteResult(res, 0);
			}
		});
		return 0;
	}
}
