package com.elridex.ohbaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridex.ohbaba.location.DynamicDirection;
import com.elridex.ohbaba.location.OhbabaLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coordinate frames and bearings that the list, the map and the arrows rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

	@Test
	public void gpsPointComesBackThroughBaidu() {
		OhbabaLocation gps = new OhbabaLocation();
		gps.setmGPSLat(39.915);
		gps.setmGPSLng(116.404);
		double bdLat = gps.getmBaiduLocationLat();
		double bdLng = gps.getmBaiduLocationLng();
		// Baidu lies some hundreds of metres off the GPS point in Beijing
		assertTrue(Math.abs(bdLat - 39.915) > 0.003 && Math.abs(bdLng - 116.404) > 0.003);

		OhbabaLocation baidu = new OhbabaLocation();
		baidu.setmBaiduLocationLat(bdLat);
		baidu.setmBaiduLocationLng(bdLng);
		// The way back takes its offset at the Baidu point, not at the GPS point; BD-09's offset
		// changes by a few 1e-4 degree over that 0.01 degree, so the trip ends within some 50 m.
		assertEquals(39.915, baidu.getmGPSLat(), 5e-4);
		assertEquals(116.404, baidu.getmGPSLng(), 5e-4);

		// Google (GCJ-02) and GPS are shifted differently in China
		double[] fromGps = gps.converLatLng(new double[] { 39.915, 116.404 }, 0);
		double[] fromGoogle = gps.converLatLng(new double[] { 39.915, 116.404 }, 1);
		assertTrue(Math.abs(fromGps[0] - fromGoogle[0]) > 1e-3 || Math.abs(fromGps[1] - fromGoogle[1]) > 1e-3);
		assertEquals(bdLat - gps.getmGoogleLocationLat(), fromGoogle[0], 1e-4);
		double[] unknown = gps.converLatLng(new double[] { 39.915, 116.404 }, 2);
		assertEquals(0, unknown[0], 0);
		assertEquals(0, unknown[1], 0);
	}

	@Test
	public void bearingsRunClockwiseFromNorth() {
		assertEquals(90f, DynamicDirection.calculateAngle(30f, 100f, 30f, 101f), 0.5f);
		float southEast = DynamicDirection.calculateAngle(31f, 100f, 30f, 101f);
		assertTrue(southEast > 90f && southEast < 180f);
		assertEquals(180f, DynamicDirection.calculateAngle(31f, 100f, 30f, 100f), 0.5f);
		assertEquals(270f, DynamicDirection.calculateAngle(30f, 101f, 30f, 100f), 0.5f);
		// Equal longitudes take the western branch: due north is 360, not 0
		assertEquals(360f, DynamicDirection.calculateAngle(30f, 100f, 31f, 100f), 0.5f);
	}

	@Test
	public void longitudeSlicesUseLatitudesBetweenThePoints() {
		float at30 = DynamicDirection.calculateLngDistance(30f, 100f, 30f, 101f);
		float at40 = DynamicDirection.calculateLngDistance(40f, 100f, 40f, 101f);
		float northward = DynamicDirection.calculateLngDistance(30f, 100f, 40f, 101f);
		float southward = DynamicDirection.calculateLngDistance(40f, 100f, 30f, 101f);
		// A degree of longitude shrinks toward the pole, so slices taken between 30N and 40N
		// give a length between the two
		assertTrue(northward < at30 && northward > at40);
		assertTrue(southward < at30 && southward > at40);
	}
}
