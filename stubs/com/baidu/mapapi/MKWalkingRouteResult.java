// Stand-in for the Baidu map SDK's MKWalkingRouteResult: the answer to a walking route search.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
	private MKPlanNode mStart;
	private MKRoutePlan[] mPlans;

	MKWalkingRouteResult(MKPlanNode start, MKRoutePlan... plans) {
		mStart = start;
		mPlans = plans;
	}

	public MKRoutePlan getPlan(int i) {
		return mPlans[i];
	}

	public MKPlanNode getStart() {
		return mStart;
	}
}
