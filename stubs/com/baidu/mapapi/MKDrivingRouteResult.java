// Stand-in for the Baidu map SDK's MKDrivingRouteResult: the answer to a driving route search (never made here).
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
