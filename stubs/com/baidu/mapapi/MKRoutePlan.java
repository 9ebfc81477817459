// Stand-in for the Baidu map SDK's MKRoutePlan: one plan of a route search, holding its routes.
package com.baidu.mapapi;

public class MKRoutePlan {
	private MKRoute[] mRoutes;

	MKRoutePlan(MKRoute... routes) {
		mRoutes = routes;
	}

	public MKRoute getRoute(int i) {
		return mRoutes[i];
	}
}
