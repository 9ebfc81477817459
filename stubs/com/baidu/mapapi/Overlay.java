// Stand-in for the Baidu map SDK's Overlay: something drawn over the map (draws nothing here).
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
