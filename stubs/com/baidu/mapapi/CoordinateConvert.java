// Stand-in for the Baidu map SDK's CoordinateConvert: WGS-84 and GCJ-02 to Baidu BD-09 by the public formulas.
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {
	// Krasovsky 1940 ellipsoid, which GCJ-02 is built on
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static Bundle fromWgs84ToBaidu(GeoPoint pt) {
		return encode(wgs84ToBaidu(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6));
	}

	public static Bundle fromGcjToBaidu(GeoPoint pt) {
		return encode(gcjToBaidu(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6));
	}

	public static GeoPoint bundleDecode(Bundle b) {
		return new GeoPoint(b.getInt("lat"), b.getInt("lng"));
	}

	private static Bundle encode(double[] latlng) {
		Bundle b = new Bundle();
		b.putInt("lat", (int) Math.round(latlng[0] * 1e6));
		b.putInt("lng", (int) Math.round(latlng[1] * 1e6));
		return b;
	}

	/** {lat, lng} in degrees. */
	static double[] wgs84ToBaidu(double lat, double lng) {
		double[] gcj = wgs84ToGcj(lat, lng);
		return gcjToBaidu(gcj[0], gcj[1]);
	}

	/** The inverse of wgs84ToBaidu, to within a metre or two (one correction step). */
	static double[] baiduToWgs84(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gcjLat = z * Math.sin(theta);
		double gcjLng = z * Math.cos(theta);
		double[] back = wgs84ToGcj(gcjLat, gcjLng);
		return new double[] { 2 * gcjLat - back[0], 2 * gcjLng - back[1] };
	}

	static double[] gcjToBaidu(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	// Outside China GCJ-02 equals WGS-84.
	public static double[] wgs84ToGcj(double lat, double lng) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] { lat, lng };
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
