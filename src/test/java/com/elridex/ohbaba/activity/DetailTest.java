package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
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

	private Application app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void showsAToiletAndAFloorWhoseFloorPenRepicksTheFloor() throws Exception {
		JSONObject t = DetailSupport.find(DetailSupport.fetch(app, LAT, LON), 62824);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, 62824);
		ToiletDetailActivity d = DetailSupport.detail(host);
		ImageView picture = (ImageView) d.findViewById(R.id.pictureDesc);

		assertEquals(t.getString("name"), text(d, R.id.detail_name_txt));
		assertEquals("感谢" + t.getString("nick") + "上报", text(d, R.id.detail_thanks_txt));
		assertEquals(t.getString("description"), text(d, R.id.locationDesc));
		assertEquals(t.getString("time"), text(d, R.id.openDesc));
		assertEquals("男:" + t.getInt("male_cubicle_number") + "个 女:" + t.getInt("female_cubicle_number") + "个",
				text(d, R.id.chairDesc));
		assertEquals(d.getString(t.getBoolean("paper") ? R.string.have : R.string.not_have), text(d, R.id.paperDesc));
		assertEquals(R.drawable.wc, shadowOf(((ImageView) d.findViewById(R.id.detail_type)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.VISIBLE, d.findViewById(R.id.detail_sos_btn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.detail_pen_btn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.youhui).getVisibility());
		// the photo comes from the picture setting
		assertTrue(TestSupport.idleUntil(
				() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.picture, 10000));
		DetailSupport.close(host);

		// a building's first floor, with the extras of the floor picker
		List<SubToilet> floors = DetailSupport.floors(app, 1);
		assertEquals(2, floors.size());
		host = DetailSupport.openFloor(app, floors.get(0), "某商场", 0);
		d = DetailSupport.detail(host);
		assertEquals("某商场", text(d, R.id.detail_name_txt));
		assertEquals("(一层)", text(d, R.id.locationDesc));
		assertEquals("男:3个 女:5个", text(d, R.id.chairDesc));
		assertEquals(d.getString(R.string.have), text(d, R.id.deformityDesc));
		assertEquals(R.drawable.building, shadowOf(((ImageView) d.findViewById(R.id.detail_type)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.GONE, d.findViewById(R.id.detail_sos_btn).getVisibility());
		assertEquals(floors.get(0).getImage_url(), ToiletDetailActivity.picUrl);

		// the pen lists the floors with the current one picked; the second refills the screen
		d.findViewById(R.id.detail_pen_btn).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.select_floor), shadowOf(picker).getTitle().toString());
		assertEquals("(二层)", shadowOf(picker).getItems()[1].toString());
		shadowOf(picker).clickOnItem(1);
		assertEquals("(二层)", text(d, R.id.locationDesc));
		assertEquals("男:2个 女:3个", text(d, R.id.chairDesc));
		assertEquals(d.getString(R.string.not_have), text(d, R.id.paperDesc));
		assertEquals(d.getString(R.string.not_have), text(d, R.id.deformityDesc));
		assertEquals(floors.get(1).getImage_url(), ToiletDetailActivity.picUrl);
		DetailSupport.close(host);
	}

	@Test
	public void gradeDialogRatesThroughRate3() throws Exception {
		long id = DetailSupport.ownToilet(app, 31.0, 112.0);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		ToiletDetailActivity d = DetailSupport.detail(host);
		assertEquals(d.getString(R.string.no_comment), text(d, R.id.commentDesc));

		AlertDialog grade = DetailSupport.tap(d, R.id.comment);
		DetailSupport.click(grade, R.id.grade_btn2);
		DetailSupport.click(grade, R.id.OK);
		assertTrue(TestSupport.idleUntil(
				() -> d.getString(R.string.modify_successful).equals(ShadowToast.getTextOfLatestToast()), 10000));
		String[] evaluations = d.getResources().getStringArray(R.array.massesEvaluation);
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
		me.setLatitude(row.getLat() + 0.003);
		me.setLongitude(row.getLon() - 0.002);
		Ohbabad.ohbabaApp.myLocation = me;

		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		host.get().findViewById(R.id.radio_btn_line).performClick();
		BaiduMapActivity map = (BaiduMapActivity) host.get().getLocalActivityManager()
				.getActivity(TabToiletDetailActivity.TAB2);
		assertNotNull(map);
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		assertTrue(TestSupport.idleUntil(() -> route(view) != null, 5000));
		MKRoute r = route(view).getRoute();
		assertEquals((int) (me.getLatitude() * 1e6), r.getStart().getLatitudeE6());
		assertEquals((int) (me.getLongitude() * 1e6), r.getStart().getLongitudeE6());
		assertEquals((int) (row.getLat() * 1e6), r.getEnd().getLatitudeE6());
		assertEquals((int) (row.getLon() * 1e6), r.getEnd().getLongitudeE6());
		DetailSupport.close(host);
	}

	private static RouteOverlay route(MapView view) {
		for (Overlay o : view.getOverlays()) {
			if (o instanceof RouteOverlay) {
				return (RouteOverlay) o;
			}
		}
		return null;
	}

	@Test
	public void houseMapLoadsTheFloorPictureWhichZoomMovesAndScales() throws Exception {
		DetailSupport.fetch(app, LAT, LON);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.openFloor(app,
				DetailSupport.floors(app, 1).get(0), "某商场", 0);
		host.get().findViewById(R.id.radio_btn_housemap).performClick();
		HouseMapActivity house = (HouseMapActivity) host.get().getLocalActivityManager()
				.getActivity(TabToiletDetailActivity.TAB3);
		assertEquals(house.getString(R.string.housemap_warn), ShadowToast.getTextOfLatestToast());
		ImageView image = (ImageView) house.findViewById(R.id.housemap_image);
		assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null, 10000));
		assertNotNull(HouseMapActivity.zoomBitmap);
		assertEquals(View.GONE, house.findViewById(R.id.noPic).getVisibility());

		// a tap opens the zoom page on the same picture
		image.performClick();
		Intent zoomIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(ZoomActivity.class.getName(), zoomIntent.getComponent().getClassName());
		ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class, zoomIntent).setup().get();
		ImageView zoomed = (ImageView) zoom.findViewById(R.id.imageView);
		assertNotNull(zoomed.getDrawable());
		float[] before = values(zoomed.getImageMatrix());
		// one finger drags by (50, 30)
		touch(zoomed, MotionEvent.ACTION_DOWN, 100, 100);
		touch(zoomed, MotionEvent.ACTION_MOVE, 150, 130);
		touch(zoomed, MotionEvent.ACTION_UP, 150, 130);
		float[] moved = values(zoomed.getImageMatrix());
		assertEquals(before[Matrix.MTRANS_X] + 50, moved[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.01);
		// two fingers spread from 100 to 200 apart: twice the size
		touch(zoomed, MotionEvent.ACTION_DOWN, 100, 100);
		touch(zoomed, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(zoomed, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		assertEquals(moved[Matrix.MSCALE_X] * 2, values(zoomed.getImageMatrix())[Matrix.MSCALE_X], 0.01);
		DetailSupport.close(host);

		// a toilet that is no floor has no house map
		host = DetailSupport.open(app, 62824);
		host.get().findViewById(R.id.radio_btn_housemap).performClick();
		house = (HouseMapActivity) host.get().getLocalActivityManager().getActivity(TabToiletDetailActivity.TAB3);
		assertEquals(View.VISIBLE, house.findViewById(R.id.noPic).getVisibility());
		DetailSupport.close(host);
	}

	private static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	/** One touch event with one or two fingers at the given x, y pairs. */
	private static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
