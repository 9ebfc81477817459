// Stand-in for the Baidu map SDK's MapController: moves and zooms nothing, as no map is drawn here.
package com.baidu.mapapi;

public class MapController {

	public void animateTo(GeoPoint point) {
	}

	public void setZoom(int zoom) {
	}
}
