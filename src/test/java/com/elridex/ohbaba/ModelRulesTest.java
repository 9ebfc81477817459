/*
 * Checks how Toilet and SubToilet are built from the server's JSON and written through the ORMLite
 * DAOs of DatabaseHelper, and how ToiletTypeWithIcon maps integer codes to enum values and
 * drawables. The first test builds a Toilet directly. The second builds SubToilets, whose
 * constructor writes the building as a Toilet row and each entry of its "toilets" array as a
 * SubToilet row. The third walks every enum value. The database test takes the helper from
 * OpenHelperManager and releases it in finally, so the count of helper users drops back even when
 * an assert fails.
 */
package com.elridex.ohbaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.model.ToiletTypeWithIcon;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How toilets are read from the server's JSON, typed and ordered. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	@Test
	public void toiletFromJsonKeepsOnlyTypedValues() throws Exception {
		// The two trailing constructor arguments come back through getmType and getmId, 0 and 5
		// here, and "toilet_type" 7 is the code that yields METRO.
		Toilet t = new Toilet(new JSONObject("{\"id\":62824,\"name\":\"公共厕所\",\"lat\":30,\"lon\":116.313412,"
				+ "\"d\":152.4,\"toilet_type\":7}"), 0, 5);
		assertEquals(62824, t.getId());
		assertEquals("公共厕所", t.getName());
		// 30 is an Integer in JSON, taken as a number
		assertEquals(30, t.getLat(), 0);
		assertEquals(116.313412, t.getLon(), 1e-9);
		assertEquals(152.4, t.getDistance(), 1e-9);
		assertSame(ToiletTypeWithIcon.METRO, t.getType());
		// The JSON carries no "ml" key, and the toilet still reports 1.
		assertEquals(1, t.getIsMainLand());
		assertEquals(0, t.getmType());
		assertEquals(5, t.getmId());
	}

	@Test
	public void buildingWritesItsToiletAndFloorsUnderOneMId() throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		try {
			Dao<Toilet, Long> toiletDao = helper.getToiletDao();
			Dao<SubToilet, Long> subToiletDao = helper.getSubToiletDao();
			// Only the constructor's side effect matters: it writes the rows, and the object
			// itself is dropped; 3 is the mId that the building row and every floor row share.
			new SubToilet(new JSONObject("{\"id\":70001,\"name\":\"某商场\",\"lat\":39.9851,\"lon\":116.3099,"
					+ "\"toilet_type\":1,\"toilets\":[{\"id\":70002,\"description\":\"(一层)\"},"
					+ "{\"id\":70003,\"description\":\"(二层)\"}]}"), subToiletDao, toiletDao, 3);

			// The building is stored as a Toilet under its own JSON id, with mType 1 and the mId
			// passed in.
			Toilet building = toiletDao.queryForId(70001L);
			assertEquals(1, building.getmType());
			assertEquals(3, building.getmId());
			assertSame(ToiletTypeWithIcon.MALL, building.getType());
			// The building's point comes as Google and is kept as Baidu
			OhbabaLocation point = new OhbabaLocation();
			point.setmGoogleLocationLat(39.9851);
			point.setmGoogleLocationLng(116.3099);
			assertEquals(point.getmBaiduLocationLat(), building.getLat(), 1e-9);
			assertEquals(point.getmBaiduLocationLng(), building.getLon(), 1e-9);

			// Floors are found by the "mId" column, and comparing sets ignores the order the rows
			// come back in.
			List<SubToilet> floors = subToiletDao.queryForEq("mId", 3);
			HashSet<Long> ids = new HashSet<Long>();
			for (SubToilet floor : floors) {
				ids.add(floor.getId());
			}
			assertEquals(new HashSet<Long>(Arrays.asList(70002L, 70003L)), ids);

			// "ml" 0: the point is Baidu already and is kept as sent
			new SubToilet(new JSONObject("{\"id\":70101,\"lat\":22.3,\"lon\":114.2,\"ml\":0,\"toilet_type\":1,"
					+ "\"toilets\":[]}"), subToiletDao, toiletDao, 4);
			// With "ml" 0 the latitude and longitude are stored unchanged.
			building = toiletDao.queryForId(70101L);
			assertEquals(22.3, building.getLat(), 1e-9);
			assertEquals(114.2, building.getLon(), 1e-9);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void everyTypeCodeHasItsIconAndMarker() {
		// For each value, the code must map back to the same instance, and both the icon name and
		// its "mark_" variant must resolve to a drawable.
		for (ToiletTypeWithIcon type : ToiletTypeWithIcon.values()) {
			assertSame(type, ToiletTypeWithIcon.fromInteger(type.toInteger()));
			assertNotNull(ToiletTypeWithIcon.getDrawableByName(type.toIcon()));
			assertNotNull(ToiletTypeWithIcon.getDrawableByName("mark_" + type.toIcon()));
		}
		// codes are unique
		assertEquals(ToiletTypeWithIcon.values().length, ToiletTypeWithIcon.PUBLIC.getSize());
		assertNull(ToiletTypeWithIcon.fromInteger(13));
		assertEquals("other", ToiletTypeWithIcon.TUYUAN.toIcon());
		assertEquals("7", ToiletTypeWithIcon.METRO.toString());
	}
}
