/*
 * Pins the display and input rules of the find screens under Robolectric. The first two tests work
 * from a local cache that each one empties and refills through the app's DatabaseHelper, then open
 * the tab host with app flags set so the nearby list reads that cache. They check how distances,
 * stars and the few-results tip are shown, and that a building's floor picker keeps the order its
 * floors arrived in while ComparatorFloors sorts by floor. The last test checks which inputs the
 * new-toilet form refuses and what it sends. Helpers and the geocoder shadow come from
 * FindToiletsTest.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.activity.FindToiletsTest.described;
import static com.elridex.ohbaba.activity.FindToiletsTest.nearby;
import static com.elridex.ohbaba.activity.FindToiletsTest.openHost;
import static com.elridex.ohbaba.activity.FindToiletsTest.rows;
import static com.elridex.ohbaba.activity.FindToiletsTest.settle;
import static com.elridex.ohbaba.activity.FindToiletsTest.submit;
import static com.elridex.ohbaba.activity.FindToiletsTest.tab;
import static com.elridex.ohbaba.activity.FindToiletsTest.tapRow;
import static com.elridex.ohbaba.activity.FindToiletsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.util.ComparatorFloors;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules the finding screens rest on: the distance texts, the floor pickers' order, the new-toilet form's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindToiletsTest.AnswerGeocoder.class, qualifiers = "w360dp-h800dp")
public class FindRulesTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// a helper an earlier test left open would hand on its database; these screens get their own
		OpenHelperManager.setHelper(null);
		app = RuntimeEnvironment.getApplication();
		// AnswerGeocoder keeps its answer in a static field, so each class sets the address it
		// expects; here every reverse geocode answers with a Xiamen street.
		FindToiletsTest.AnswerGeocoder.answer = FindToiletsTest.address("厦门市", "思明区中山路");
	}

	/** Empties the local toilet tables and gives them to fill (the helper outlives a test). */
	private void cache(Filler filler) throws Exception {
		// getHelper takes a reference that the finally block hands back with releaseHelper, so the
		// count stays balanced even when the filler throws.
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			Dao<Toilet, Long> toilets = helper.getToiletDao();
			Dao<SubToilet, Long> floors = helper.getSubToiletDao();
			// Both tables are cleared before filling, so rows from an earlier test never join the
			// expected list.
			toilets.delete(toilets.queryForAll());
			floors.delete(floors.queryForAll());
			filler.fill(toilets, floors);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	private interface Filler {
		void fill(Dao<Toilet, Long> toilets, Dao<SubToilet, Long> floors) throws Exception;
	}

	/**
	 * Builds an unsaved toilet with only the fields the rows read; the name is 厕所 followed by the
	 * id, so the expected names show the sort order directly.
	 */
	private static Toilet toilet(long id, double distance, int rating) {
		Toilet t = new Toilet();
		t.setId(id);
		t.setName("厕所" + id);
		t.setDistance(distance);
		t.setRating(rating);
		return t;
	}

	/** The nearby list as it opens with a fix and a fresh list: straight from the cache. */
	private ListView cachedList() {
		// Set before openHost, so the list created during setup already sees them; the second call
		// in the first test sets them again.
		Ohbabad.ohbabaApp.locationFlag = true;
		Ohbabad.ohbabaApp.hasNewToiletList = true;
		ListView rows = rows(openHost(app).get().getLocalActivityManager().getCurrentActivity());
		// Gives the list's posted work 100 ms of main-looper time before its rows are read.
		settle();
		return rows;
	}

	@Test
	public void distanceTextsOrderStarsAndTip() throws Exception {
		// Sorted by distance the rows go 2 (-3), 4 (0.4), 3 (999.9), 5 (1000), 1 (1234.5), 6
		// (12345.678); a negative distance sorts first and shows as 0米.
		cache((toilets, floors) -> {
			toilets.create(toilet(1, 1234.5, 3));
			toilets.create(toilet(2, -3, 0));
			toilets.create(toilet(3, 999.9, 5));
			toilets.create(toilet(4, 0.4, 1));
			toilets.create(toilet(5, 1000, 2));
			toilets.create(toilet(6, 12345.678, 4));
		});
		ListView rows = cachedList();
		assertEquals(Arrays.asList("厕所2", "厕所4", "厕所3", "厕所5", "厕所1", "厕所6"), texts(rows, R.id.toilet_item_name));
		// Below 1000 the metres are cut, not rounded: 999.9 gives 999米 and 0.4 gives 0米; from 1000
		// up the kilometres are cut to two decimals, so 12345.678 gives 12.34公里 rather than 12.35,
		// while exactly 1000 gives 1.0公里.
		assertEquals(Arrays.asList("0米", "0米", "999米", "1.0公里", "1.23公里", "12.34公里"),
				texts(rows, R.id.toilet_item_length));
		// rating 0 shows as one star
		assertEquals(Arrays.asList("★", "★", "★★★★★", "★★", "★★★", "★★★★"), texts(rows, R.id.toilet_item_star));
		// Six rows hide the tip, while the two-row cache below shows it; the tip is looked up in
		// the list's parent layout.
		assertEquals(View.GONE, ((View) rows.getParent()).findViewById(R.id.toiletList_tip).getVisibility());

		// A fresh cache and a second host; toilet 8 at 20 m comes before toilet 7 at 50 m.
		cache((toilets, floors) -> {
			toilets.create(toilet(7, 50, 0));
			toilets.create(toilet(8, 20, 0));
		});
		rows = cachedList();
		assertEquals(Arrays.asList("20米", "50米"), texts(rows, R.id.toilet_item_length));
		assertEquals(View.VISIBLE, ((View) rows.getParent()).findViewById(R.id.toiletList_tip).getVisibility());
	}

	@Test
	public void floorPickersKeepTheServerOrderOfOneBuilding() throws Exception {
		// A floor record with its id and description left as format slots; the mall lists its
		// floors as third, first, basement, out of floor order.
		String floor = "{\"id\":%d,\"description\":\"%s\",\"rating\":0,\"rating_times\":0,\"paper\":true,\"audited\":true,"
				+ "\"physically_handicapped\":false,\"male_cubicle_number\":1,\"female_cubicle_number\":1,\"fee\":0,"
				+ "\"crowded\":0,\"health\":0,\"fly\":0,\"time\":\"9:00-21:00\",\"ml\":1,\"city\":\"厦门\"}";
		JSONObject mall = new JSONObject("{\"id\":9000,\"name\":\"测试商场\",\"lat\":24.48,\"lon\":118.09,\"d\":100.0,"
				+ "\"toilet_type\":1,\"toilets\":[" + String.format(floor, 9003, "(三层)") + ","
				+ String.format(floor, 9001, "(一层)") + "," + String.format(floor, 9002, "(地下一层)") + "]}");
		JSONObject tower = new JSONObject("{\"id\":9100,\"name\":\"测试大厦\",\"lat\":24.49,\"lon\":118.09,\"d\":200.0,"
				+ "\"toilet_type\":3,\"toilets\":[" + String.format(floor, 9101, "(一层)") + "]}");
		// Both buildings and their floors are written through the SubToilet constructor, which is
		// given both DAOs; the mall's last argument, 1, comes back below as the mId extra.
		cache((toilets, floors) -> {
			new SubToilet(mall, floors, toilets, 1);
			new SubToilet(tower, floors, toilets, 2);
		});
		ListView rows = cachedList();
		// The mall's d of 100 puts it above the tower's 200.
		assertEquals(Arrays.asList("测试商场", "测试大厦"), texts(rows, R.id.toilet_item_name));

		// Tapping a building row opens a dialog that lists its floors.
		tapRow(rows, 0);
		ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The picker keeps the arrival order 三层, 一层, 地下一层, not a floor sort.
		assertEquals(3, picker.getAdapter().getCount());
		assertEquals("(三层)", picker.getAdapter().getItem(0).toString());
		assertEquals("(一层)", picker.getAdapter().getItem(1).toString());
		assertEquals("(地下一层)", picker.getAdapter().getItem(2).toString());
		// Choosing position 2 sends the basement: tid 9002, which 2, the mall's mId 1 and the
		// mall's name.
		picker.performItemClick(picker.getChildAt(2), 2, 2);
		Intent chosen = shadowOf(app).getNextStartedActivity();
		assertEquals(9002L, chosen.getLongExtra("tid", 0));
		assertEquals(2, chosen.getIntExtra("which", -1));
		assertEquals(1, chosen.getIntExtra("mId", 0));
		assertEquals("tuyuan", chosen.getStringExtra("tuyuan"));
		assertEquals("测试商场", chosen.getStringExtra("toiletName"));

		// the floor sort reads the floor before a bracket that follows it
		SubToilet[] sorted = new SubToilet[3];
		// The array is filled back to front, so the sort must reverse it to pass: 一层(东侧) starts
		// last and has to end first.
		String[] order = { "一层(东侧)", "(二层)", "(三层)" };
		for (int i = 0; i < 3; i++) {
			sorted[2 - i] = new SubToilet();
			sorted[2 - i].setDescription(order[i]);
		}
		Arrays.sort(sorted, new ComparatorFloors());
		for (int i = 0; i < 3; i++) {
			assertEquals(order[i], sorted[i].getDescription());
		}
	}

	@Test
	public void newToiletFormRefusesEmptyAddressAndSendsWhatItShows() throws Exception {
		double lat = 24.4798, lon = 118.0894;
		// This class's setUp does not create the location service, so the form test does it itself
		// before opening the host.
		FindToiletsTest.startLocationService(app);
		TabToiletListActivity host = openHost(app).get();
		NewToiletActivity form = (NewToiletActivity) tab(host, R.id.radio_btn_report, TabToiletListActivity.TAB3);
		EditText detail = (EditText) form.findViewById(R.id.new_edit_detailaddress);

		// no fix yet: refused with a toast, nothing sent
		detail.setText("一楼");
		// assertSame against the dialog kept here proves the refused click opened no new one.
		Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.new_finish_input).performClick();
		assertEquals(app.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());

		// no detail address: refused before anything is sent
		FindToiletsTest.fix(app, lat, lon);
		detail.setText("");
		before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.new_finish_input).performClick();
		// getError is null when no error is set; String.valueOf turns that into the text "null",
		// so the check fails instead of throwing.
		assertEquals(app.getString(R.string.item_not_null), String.valueOf(detail.getError()));
		assertSame(before, ShadowDialog.getLatestDialog());

		// limited hours: picking a start leaves only later ends
		Spinner start = (Spinner) form.findViewById(R.id.new_spinner_startTime);
		Spinner end = (Spinner) form.findViewById(R.id.new_spinner_endTime);
		// The hour spinners stay disabled while the all-day radio button is checked.
		assertFalse(start.isEnabled());
		form.findViewById(R.id.new_radioBtn_limitTime).performClick();
		assertTrue(start.isEnabled());
		assertFalse(((RadioButton) form.findViewById(R.id.new_radioBtn_noLimitTime)).isChecked());
		// Picking index 9, 09:00, leaves the end list nine entries shorter and opens it on 10:00,
		// the hour after the start.
		start.setSelection(9);
		settle();
		assertEquals("09:00", start.getSelectedItem().toString());
		assertEquals(app.getResources().getStringArray(R.array.endTime).length - 9, end.getAdapter().getCount());
		assertEquals("10:00", end.getSelectedItem().toString());

		((Spinner) form.findViewById(R.id.new_spinner_toilet_type)).setSelection(9);
		((Spinner) form.findViewById(R.id.new_spinner_toilet_health)).setSelection(4);
		((Spinner) form.findViewById(R.id.new_spinner_toilet_crowd)).setSelection(0);
		// After these clicks the report carries paper true and fee 1.
		form.findViewById(R.id.new_isPaper).performClick();
		form.findViewById(R.id.new_isCharge).performClick();
		// The nanoTime suffix makes the description unique, so described() finds only this report
		// among those at the point.
		String limited = "二楼" + System.nanoTime();
		detail.setText(limited);
		settle();
		// submit waits for the success toast, so the first report is stored before the form is
		// changed for the second.
		submit(form);

		// back to all day
		form.findViewById(R.id.new_radioBtn_noLimitTime).performClick();
		assertFalse(start.isEnabled());
		String allDay = "三楼" + System.nanoTime();
		detail.setText(allDay);
		submit(form);

		// Spinner positions come back one higher: type 9 as 10, health 4 as 5, crowd 0 as 1;
		// cubicle counts left blank arrive as 0.
		JSONObject answer = nearby(lat, lon);
		JSONObject t = described(answer, limited).get(0);
		assertEquals(10, t.getInt("toilet_type"));
		assertEquals(5, t.getInt("health"));
		assertEquals(1, t.getInt("crowded"));
		assertEquals("09:00-10:00", t.getString("time"));
		assertEquals(0, t.getInt("male_cubicle_number"));
		assertEquals(0, t.getInt("female_cubicle_number"));
		assertTrue(t.getBoolean("paper"));
		assertEquals(1, t.getInt("fee"));
		assertFalse(t.getBoolean("physically_handicapped"));
		// The all-day report's time is the app's open_allday string, not a range of hours.
		assertEquals(app.getString(R.string.open_allday), described(answer, allDay).get(0).getString("time"));
	}
}
