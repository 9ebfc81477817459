package com.elridex.ohbaba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What the detail tests share: toilets_3 answers stored as the list stores them, a toilet of one's own, the detail tab host. */
final class DetailSupport {
	private DetailSupport() {
	}

	/** The toilets_3 answer for a point. */
	static JSONObject nearby(double lat, double lon) throws Exception {
		// The city is fixed; a null answer means the call failed.
		String answer = TestSupport.call(cb -> ClientAdapter.getNearByToilet(lat, lon, "北京", cb));
		assertNotNull(answer);
		return new JSONObject(answer);
	}

	/** A toilet (or floor) of the answer by id, or null. */
	static JSONObject find(JSONObject answer, long id) throws Exception {
		JSONArray toilets = answer.getJSONArray("toilets");
		for (int i = 0; i < toilets.length(); i++) {
			if (toilets.getJSONObject(i).getLong("id") == id) {
				return toilets.getJSONObject(i);
			}
		}
		JSONArray places = answer.getJSONArray("places");
		for (int i = 0; i < places.length(); i++) {
			JSONArray floors = places.getJSONObject(i).getJSONArray("toilets");
			for (int j = 0; j < floors.length(); j++) {
				if (floors.getJSONObject(j).getLong("id") == id) {
					return floors.getJSONObject(j);
				}
			}
		}
		// Callers that go on to read fields from the result fail on null when the id is absent.
		return null;
	}

	/** Fetches toilets_3 at the point into the Toilet and SubToilet tables, as ToiletListActivity does. */
	static JSONObject fetch(Context c, double lat, double lon) throws Exception {
		JSONObject json = nearby(lat, lon);
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			Dao<Toilet, Long> toiletDao = helper.getToiletDao();
			Dao<SubToilet, Long> subToiletDao = helper.getSubToiletDao();
			// Empty both tables first, so they hold only this point's answer, as the list leaves
			// them.
			toiletDao.delete(toiletDao.queryForAll());
			subToiletDao.delete(subToiletDao.queryForAll());
			JSONArray a = json.getJSONArray("toilets");
			for (int i = 0; i < a.length(); i++) {
				Toilet toilet = new Toilet(a.optJSONObject(i), 0, 0);
				// Mainland toilets are stored with the Baidu coordinates OhbabaLocation derives
				// from the answer's lat and lon.
				if (toilet.getIsMainLand() == 1) {
					OhbabaLocation l = new OhbabaLocation();
					l.setmGoogleLocationLat(toilet.getLat());
					l.setmGoogleLocationLng(toilet.getLon());
					toilet.setLat(l.getmBaiduLocationLat());
					toilet.setLon(l.getmBaiduLocationLng());
				}
				toiletDao.create(toilet);
			}
			JSONArray b = json.getJSONArray("places");
			for (int j = 0; j < b.length(); j++) {
				// The last argument becomes the building's mId, which floors() queries by, so the
				// first place gets mId 1.
				new SubToilet(b.optJSONObject(j), subToiletDao, toiletDao, j + 1);
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return json;
	}

	/**
	 * Reports a toilet of one's own at a point (no paper, charged, no facility, no cubicle counts,
	 * crowd and health 1, no hours), fetches the point and returns the new toilet's id.
	 */
	static long ownToilet(Context c, double lat, double lon) throws Exception {
		// Putting the point in the description makes it unique per point; (33.0, 112.0) gives
		// "测试厕所33.0,112.0", which is matched below to find the new id.
		String desc = "测试厕所" + lat + "," + lon;
		assertNotNull(TestSupport.call(cb -> ClientAdapter.reportNewToilet(0, 0, 0, 0, desc, 0, lat, lon, null, null, 1, 1, 1,
				null, "", cb)));
		JSONArray toilets = fetch(c, lat, lon).getJSONArray("toilets");
		for (int i = 0; i < toilets.length(); i++) {
			if (desc.equals(toilets.getJSONObject(i).optString("description"))) {
				return toilets.getJSONObject(i).getLong("id");
			}
		}
		throw new AssertionError("reported toilet not found");
	}

	/** The local row of a toilet. */
	static Toilet row(Context c, long id) throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			return helper.getToiletDao().queryForId(id);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The local rows of a building's floors, in the order the floor pickers list them. */
	static List<SubToilet> floors(Context c, int mId) throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			return helper.getSubToiletDao().queryForEq("mId", mId);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Opens the detail tab host with the extras a list row of a toilet sends. */
	static ActivityController<TabToiletDetailActivity> open(Context c, long tid) {
		return Robolectric.buildActivity(TabToiletDetailActivity.class,
				new Intent(c, TabToiletDetailActivity.class).putExtra("tid", tid)).setup();
	}

	/** Opens the detail tab host with the extras the floor picker sends. */
	static ActivityController<TabToiletDetailActivity> openFloor(Context c, SubToilet floor, String name, int which) {
		return Robolectric.buildActivity(TabToiletDetailActivity.class,
				new Intent(c, TabToiletDetailActivity.class).putExtra("tid", floor.getId()).putExtra("tuyuan", "tuyuan")
						.putExtra("mId", floor.getmId()).putExtra("toiletName", name).putExtra("which", which))
				.setup();
	}

	/**
	 * The detail tab. Its dialogs are built on getParent(), which Robolectric's ShadowActivity answers
	 * from its own field, not from the parent the LocalActivityManager attached: set it to the host.
	 */
	static ToiletDetailActivity detail(ActivityController<TabToiletDetailActivity> host) {
		ToiletDetailActivity d = (ToiletDetailActivity) host.get().getLocalActivityManager()
				.getActivity(TabToiletDetailActivity.TAB1);
		shadowOf(d).setParent(host.get());
		return d;
	}

	/** Taps a row of the detail screen and returns the dialog it opens. */
	static AlertDialog tap(ToiletDetailActivity d, int rowId) {
		// Remember the last dialog so a dialog left over from an earlier tap is not taken for the
		// new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(rowId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The tap must open a new dialog that is showing, or the test fails here.
		assertTrue(dialog != null && dialog != before && dialog.isShowing());
		return dialog;
	}

	static void click(AlertDialog dialog, int id) {
		View v = dialog.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Presses OK and waits for the toast the answer brings. */
	static void ok(ToiletDetailActivity d, AlertDialog dialog, int okId, int toast) {
		// Count toasts before the click, so an earlier toast with the same text cannot satisfy the
		// wait.
		int shown = ShadowToast.shownToastCount();
		click(dialog, okId);
		// The answer comes back asynchronously; wait up to 10 s for a new toast.
		assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > shown, 10000));
		assertEquals(d.getString(toast), ShadowToast.getTextOfLatestToast());
		// Both success and failure answers close the dialog.
		assertFalse(dialog.isShowing());
	}

	static void ok(ToiletDetailActivity d, AlertDialog dialog, int okId) {
		ok(d, dialog, okId, R.string.modify_successful);
	}

	/** Ends the tab host as Back does, so its tabs clear the statics they share. */
	static void close(ActivityController<TabToiletDetailActivity> host) {
		// Skipping this leaves statics, such as ToiletDetailActivity.picUrl and
		// HouseMapActivity.zoomBitmap, set for the next test.
		host.pause().stop().destroy();
	}
}
