// Stand-in for the Baidu map SDK's MKPoiResult: the answer to a place search (never made here).
package com.baidu.mapapi;

public class MKPoiResult {
}
