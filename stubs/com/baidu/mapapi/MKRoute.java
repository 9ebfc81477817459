// Stand-in for the Baidu map SDK's MKRoute: one route, here a straight line from start to end.
package com.baidu.mapapi;

public class MKRoute {
	private GeoPoint mStart;
	private GeoPoint mEnd;

	MKRoute(GeoPoint start, GeoPoint end) {
		mStart = start;
		mEnd = end;
	}

	public GeoPoint getStart() {
		return mStart;
	}

	public GeoPoint getEnd() {
		return mEnd;
	}
}
