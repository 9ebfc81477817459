/*
 * Robolectric tests of the toilet detail tab host as the list and the floor picker open it: the
 * detail tab's shown values, the rating dialog, the walking route tab, and the house map tab with
 * its zoom page. Data comes from the server's seed toilets near LAT and LON, from toilets reported
 * through DetailSupport.ownToilet, or from a building written straight into the local tables.
 * pickFloor and houseMap switch tabs with the host's radio buttons and then act on the tab
 * activity that the LocalActivityManager holds; picking a floor refills the same detail activity
 * instead of opening a new one. ToiletDetailActivity.picUrl and HouseMapActivity.zoomBitmap are
 * statics that the tabs share, so each host is closed before the next one opens.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A toilet's details as the list and the map open them: view, rate, walking route, house map and zoom. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	// the stand-in's seed toilets lie near this point; 62824 has a picture, the building 70001 two floors
	private static final double LAT = 39.98312, LON = 116.30731;
	/**
	 * The image_url written into the first floor of the building in the house map test; the house
	 * map tab loads its picture from here.
	 */
	private static final String FLOOR_PICTURE = "http://www.service.example/ohbaba/interface/floor/floor_70002.png";

	private Application app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void showsAToiletAndAFloorWhoseFloorPenRepicksTheFloor() throws Exception {
		// fetch stores the seed answer in the local tables the way the list does, and the returned
		// record is the reference the screen is compared against.
		JSONObject t = DetailSupport.find(DetailSupport.fetch(app, LAT, LON), 62824);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, 62824);
		ToiletDetailActivity d = DetailSupport.detail(host);
		ImageView picture = (ImageView) d.findViewById(R.id.pictureDesc);

		assertEquals(t.getString("name"), text(d, R.id.detail_name_txt));
		// The thanks line is built from the reporter's nick: "感谢" followed by the nick, then "上报".
		assertEquals("感谢" + t.getString("nick") + "上报", text(d, R.id.detail_thanks_txt));
		assertEquals(t.getString("description"), text(d, R.id.locationDesc));
		assertEquals(t.getString("time"), text(d, R.id.openDesc));
		assertEquals("男:" + t.getInt("male_cubicle_number") + "个 女:" + t.getInt("female_cubicle_number") + "个",
				text(d, R.id.chairDesc));
		assertEquals(d.getString(t.getBoolean("paper") ? R.string.have : R.string.not_have), text(d, R.id.paperDesc));
		// A single toilet shows the wc icon, while a building's floor shows the building icon.
		assertEquals(R.drawable.wc, shadowOf(((ImageView) d.findViewById(R.id.detail_type)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.VISIBLE, d.findViewById(R.id.detail_sos_btn).getVisibility());
		// A single toilet hides the floor pen, because it has no floors to pick from.
		assertEquals(View.GONE, d.findViewById(R.id.detail_pen_btn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.youhui).getVisibility());
		// the photo comes from the picture setting
		assertTrue(TestSupport.idleUntil(
				() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.picture, 10000));
		// The host is closed before a second one opens so that picUrl and the other shared statics
		// start empty.
		DetailSupport.close(host);

		// a building's first floor, with the extras of the floor picker
		List<SubToilet> floors = DetailSupport.floors(app, 1);
		assertEquals(2, floors.size());
		// The last argument, 0, is the index of the floor in the building's list, and it is passed
		// along as the "which" extra.
		host = DetailSupport.openFloor(app, floors.get(0), "某商场", 0);
		d = DetailSupport.detail(host);
		assertEquals("某商场", text(d, R.id.detail_name_txt));
		assertEquals("(一层)", text(d, R.id.locationDesc));
		assertEquals("男:3个 女:5个", text(d, R.id.chairDesc));
		assertEquals(d.getString(R.string.have), text(d, R.id.deformityDesc));
		assertEquals(R.drawable.building, shadowOf(((ImageView) d.findViewById(R.id.detail_type)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.GONE, d.findViewById(R.id.detail_sos_btn).getVisibility());
		// Showing a floor stores that floor's image_url in the static picUrl, which the house map
		// tab reads.
		assertEquals(floors.get(0).getImage_url(), ToiletDetailActivity.picUrl);

		// the pen lists the floors with the current one picked; the second refills the screen
		d.findViewById(R.id.detail_pen_btn).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.select_floor), shadowOf(picker).getTitle().toString());
		assertEquals("(二层)", shadowOf(picker).getItems()[1].toString());
		// Choosing item 1 refills the same screen with the second floor's values.
		shadowOf(picker).clickOnItem(1);
		assertEquals("(二层)", text(d, R.id.locationDesc));
		assertEquals("男:2个 女:3个", text(d, R.id.chairDesc));
		assertEquals(d.getString(R.string.not_have), text(d, R.id.paperDesc));
		assertEquals(d.getString(R.string.not_have), text(d, R.id.deformityDesc));
		assertEquals(floors.get(1).getImage_url(), ToiletDetailActivity.picUrl);

		// a correction goes to the floor now shown, here and at the stand-in; the first floor shows its own fee again
		AlertDialog fee = DetailSupport.tap(d, R.id.price_desc);
		DetailSupport.click(fee, R.id.price_btn1);
		DetailSupport.ok(d, fee, R.id.priceOK);
		// The correction is sent for 70003, the second floor now on screen, and the server stores
		// fee 1 for it.
		assertEquals(1, DetailSupport.find(DetailSupport.nearby(LAT, LON), 70003).getInt("fee"));
		// The local row of the first floor keeps fee 0, so the correction did not write to the
		// floor shown first.
		assertEquals(0, DetailSupport.floors(app, 1).get(0).getFee());
		pickFloor(host, d, 0);
		assertEquals(d.getString(R.string.not_charge), text(d, R.id.priceDesc));
		// picked again, the corrected floor shows its new fee
		pickFloor(host, d, 1);
		assertEquals(d.getString(R.string.charge), text(d, R.id.priceDesc));
		DetailSupport.close(host);
	}

	@Test
	public void gradeDialogRatesThroughRate3() throws Exception {
		long id = DetailSupport.ownToilet(app, 31.0, 112.0);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		ToiletDetailActivity d = DetailSupport.detail(host);
		assertEquals(d.getString(R.string.no_comment), text(d, R.id.commentDesc));

		// The grade dialog is opened by tapping the comment row.
		AlertDialog grade = DetailSupport.tap(d, R.id.comment);
		DetailSupport.click(grade, R.id.grade_btn2);
		DetailSupport.ok(d, grade, R.id.OK);
		String[] evaluations = d.getResources().getStringArray(R.array.massesEvaluation);
		// grade_btn2 is stored by the server as rating 4, and the line shows one rater followed by
		// massesEvaluation[3].
		assertEquals("1人评价，" + evaluations[3], text(d, R.id.commentDesc));
		JSONObject t = DetailSupport.find(DetailSupport.nearby(31.0, 112.0), id);
		assertEquals(4, t.getInt("rating"));
		assertEquals(1, t.getInt("rating_times"));
		DetailSupport.close(host);
	}

	@Test
	public void routeTabDrawsAWalkingRouteFromTheUserToTheToilet() throws Exception {
		long id = DetailSupport.ownToilet(app, 32.0, 112.0);
		Toilet row = DetailSupport.row(app, id);
		Location me = new Location("gps");
		// The user is placed 0.003 degrees north and 0.002 degrees west of the toilet through the
		// app-wide myLocation, which the route tab reads as the route's starting point.
		me.setLatitude(row.getLat() + 0.003);
		me.setLongitude(row.getLon() - 0.002);
		Ohbabad.ohbabaApp.myLocation = me;

		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		// The route radio button switches the host to TAB2, which holds the BaiduMapActivity.
		host.get().findViewById(R.id.radio_btn_line).performClick();
		BaiduMapActivity map = (BaiduMapActivity) host.get().getLocalActivityManager()
				.getActivity(TabToiletDetailActivity.TAB2);
		assertNotNull(map);
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// The route is computed after the tab opens, so the test idles until a RouteOverlay is
		// added, for at most 5000.
		assertTrue(TestSupport.idleUntil(() -> route(view) != null, 5000));
		MKRoute r = route(view).getRoute();
		// The route's points are integer micro-degrees, so the expected values come from
		// multiplying the degrees by 1e6 and truncating with the int cast.
		assertEquals((int) (me.getLatitude() * 1e6), r.getStart().getLatitudeE6());
		assertEquals((int) (me.getLongitude() * 1e6), r.getStart().getLongitudeE6());
		assertEquals((int) (row.getLat() * 1e6), r.getEnd().getLatitudeE6());
		assertEquals((int) (row.getLon() * 1e6), r.getEnd().getLongitudeE6());
		DetailSupport.close(host);
	}

	/**
	 * Returns the first RouteOverlay on the map, or null while none has been added yet.
	 */
	private static RouteOverlay route(MapView view) {
		for (Overlay o : view.getOverlays()) {
			if (o instanceof RouteOverlay) {
				return (RouteOverlay) o;
			}
		}
		return null;
	}

	@Test
	public void houseMapShowsTheShownFloorsPictureWhichATapZooms() throws Exception {
		// a building as the list stores it: the first floor with notice, picture, fee, counts and hours, the second bare
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			// The last argument stores this building under mId 9, which is the number
			// DetailSupport.floors queries with below.
			new SubToilet(new JSONObject("{\"id\":79001,\"name\":\"某大厦\",\"lat\":39.98,\"lon\":116.31,\"toilet_type\":1,"
					+ "\"toilets\":[{\"id\":79002,\"description\":\"(一层)\",\"adv_text\":\"欢迎\",\"fee\":1,\"male_cubicle_number\":4,"
					+ "\"female_cubicle_number\":6,\"time\":\"9:00-21:00\",\"image_url\":\"" + FLOOR_PICTURE + "\"},"
					+ "{\"id\":79003,\"description\":\"(二层)\"}]}"), helper.getSubToiletDao(), helper.getToiletDao(), 9);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		ActivityController<TabToiletDetailActivity> host = DetailSupport.openFloor(app,
				DetailSupport.floors(app, 9).get(0), "某大厦", 0);
		ToiletDetailActivity d = DetailSupport.detail(host);
		// Opening the house map tab for the first floor shows the housemap_warn toast.
		HouseMapActivity house = houseMap(host);
		assertEquals(house.getString(R.string.housemap_warn), ShadowToast.getTextOfLatestToast());
		ImageView image = (ImageView) house.findViewById(R.id.housemap_image);
		// The picture loads after the tab opens, so the test idles until the ImageView has a
		// drawable.
		assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null, 10000));
		// The loaded bitmap is also kept in the static zoomBitmap, and ZoomActivity shows it from
		// there.
		assertNotNull(HouseMapActivity.zoomBitmap);
		assertEquals(View.GONE, house.findViewById(R.id.noPic).getVisibility());

		// a tap opens the zoom page on the same picture
		image.performClick();
		// The tap starts ZoomActivity through the application, and the test builds that activity
		// from the same intent.
		Intent zoomIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(ZoomActivity.class.getName(), zoomIntent.getComponent().getClassName());
		ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class, zoomIntent).setup().get();
		assertNotNull(((ImageView) zoom.findViewById(R.id.imageView)).getDrawable());

		// the bare floor shows none of the first one's values, nor its picture
		pickFloor(host, d, 1);
		assertEquals(d.getString(R.string.not_charge), text(d, R.id.priceDesc));
		assertEquals(d.getString(R.string.unknown), text(d, R.id.chairDesc));
		assertEquals(d.getString(R.string.unknown), text(d, R.id.openDesc));
		assertEquals("", text(d, R.id.detail_thanks_txt));
		// The tab is switched to again so that the same HouseMapActivity instance reloads for the
		// floor now shown.
		houseMap(host);
		assertEquals(View.VISIBLE, house.findViewById(R.id.noPic).getVisibility());
		assertNull(image.getDrawable());
		// With no picture for the floor, zoomBitmap is cleared too, so the zoom page cannot show
		// the previous floor's picture.
		assertNull(HouseMapActivity.zoomBitmap);

		// back on the first floor its picture shows again, without the no-picture text
		pickFloor(host, d, 0);
		houseMap(host);
		assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null, 10000));
		assertEquals(View.GONE, house.findViewById(R.id.noPic).getVisibility());
		DetailSupport.close(host);
	}

	/**
	 * Switches the host to the house map tab and returns the activity the LocalActivityManager
	 * holds for TAB3.
	 */
	private static HouseMapActivity houseMap(ActivityController<TabToiletDetailActivity> host) {
		host.get().findViewById(R.id.radio_btn_housemap).performClick();
		return (HouseMapActivity) host.get().getLocalActivityManager().getActivity(TabToiletDetailActivity.TAB3);
	}

	private static void pickFloor(ActivityController<TabToiletDetailActivity> host, ToiletDetailActivity d, int floor) {
		// The pen is on the detail tab, so the host switches back to that tab before pressing it.
		host.get().findViewById(R.id.radio_btn_detail).performClick();
		d.findViewById(R.id.detail_pen_btn).performClick();
		// The floor picker is the latest dialog shown, and choosing an item refills the detail tab
		// with that floor.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(floor);
	}
}
