// Stand-in for the Baidu map SDK's MapController: keeps the map's centre and zoom.
package com.baidu.mapapi;

public class MapController {
	private GeoPoint mCenter;
	private int mZoom;

	public void animateTo(GeoPoint point) {
		mCenter = point;
	}

	public void setZoom(int zoom) {
		mZoom = zoom;
	}

	// Read back by tests; the app itself never asks
	public GeoPoint getCenter() {
		return mCenter;
	}

	public int getZoom() {
		return mZoom;
	}
}
