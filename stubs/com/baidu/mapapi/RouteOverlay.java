// Stand-in for the Baidu map SDK's RouteOverlay: keeps the route it is given and centres the map on its start.
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {
	private MapView mMapView;
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
		mMapView = mapView;
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	public void animateTo() {
		mMapView.getController().animateTo(mRoute.getStart());
	}

	/** The route drawn, for reading back. */
	public MKRoute getRoute() {
		return mRoute;
	}
}
