// Stand-in for the Baidu map SDK's MKTransitRouteResult: the answer to a transit route search (never made here).
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
