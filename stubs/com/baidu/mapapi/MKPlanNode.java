// Stand-in for the Baidu map SDK's MKPlanNode: the start or end of a route search.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
