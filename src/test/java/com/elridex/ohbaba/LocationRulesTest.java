package com.elridex.ohbaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridex.ohbaba.location.DynamicDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coordinate frames and bearings that the list, the map and the arrows rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

	@Test
	public void bearingsRunClockwiseFromNorth() {
		// Arguments are start latitude, start longitude, end latitude, end longitude. One degree
		// east along 30N gives 90.
		assertEquals(90f, DynamicDirection.calculateAngle(30f, 100f, 30f, 101f), 0.5f);
		// Going from 31N to 30N while moving one degree east points between east and south, so the
		// bearing is strictly between 90 and 180.
		float southEast = DynamicDirection.calculateAngle(31f, 100f, 30f, 101f);
		assertTrue(southEast > 90f && southEast < 180f);
		assertEquals(180f, DynamicDirection.calculateAngle(31f, 100f, 30f, 100f), 0.5f);
		assertEquals(270f, DynamicDirection.calculateAngle(30f, 101f, 30f, 100f), 0.5f);
		// Equal longitudes take the western branch: due north is 360, not 0
		assertEquals(360f, DynamicDirection.calculateAngle(30f, 100f, 31f, 100f), 0.5f);
	}

	@Test
	public void longitudeSlicesUseLatitudesBetweenThePoints() {
		// The same one-degree step taken at each latitude gives the two bounds that the
		// mixed-latitude slices must fall between.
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
