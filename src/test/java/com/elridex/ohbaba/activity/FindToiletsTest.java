/*
 * Drives the find screens end to end under Robolectric: MainActivity's find button opens
 * TabToiletListActivity, whose tabs hold the nearby list, the Baidu map, the new-toilet form and
 * the squat-together screen. The tests read what each screen shows and what reaches the server
 * through ClientAdapter. Before each test, setUp calls TestSupport.startServer and fixes the
 * reverse-geocode answer through the AnswerGeocoder shadow. It also adds an orientation sensor and
 * creates the location service the app asked for, so a later fix reaches the app like a GPS
 * update. The package-private static helpers, which open the host, switch tabs, read rows, send
 * fixes and query nearby toilets, are shared with FindRulesTest.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.location.service.BestLocationListener;
import com.elridex.ohbaba.model.Comment;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Finding toilets through the tab host MainActivity opens: the nearby list, floors, the map, a new toilet, squatting together. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindToiletsTest.AnswerGeocoder.class, qualifiers = "w360dp-h800dp")
public class FindToiletsTest {

	// the stand-in's seed toilets lie near the first point (WGS-84), a lone one near the second
	static final double LAT = 39.98312, LON = 116.30731;
	static final double SH_LAT = 31.2304, SH_LON = 121.4737;
	/**
	 * Seed names in order of distance from LAT, LON; the first test keeps only these names from
	 * the screen before comparing, so other toilets may sit between them.
	 */
	static final List<String> SEED_BY_DISTANCE = Arrays.asList("肯德基(中关村店)", "某商场", "麦当劳(海淀店)", "地铁站厕所", "公共厕所");

	/** Answers every reverse geocode with one address (ShadowGeocoder keeps its answer per instance); keeps the point asked. */
	@Implements(Geocoder.class)
	public static class AnswerGeocoder {
		/**
		 * Static, so a test may swap it mid-test, as the first test does before moving to the
		 * second point.
		 */
		static Address answer;
		/**
		 * The point of the latest call, overwritten by each one.
		 */
		static double[] asked;

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present lets code that checks isPresent go on to geocode.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			asked = new double[] { lat, lon };
			// max is ignored; each call gets a new mutable list holding the same Address object.
			return new ArrayList<Address>(Arrays.asList(answer));
		}
	}

	Application app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// a helper an earlier test left open would hand on its database; these screens get their own
		OpenHelperManager.setHelper(null);
		app = RuntimeEnvironment.getApplication();
		AnswerGeocoder.answer = address("北京市", "海淀区中关村大街27号");
		// The shadow SensorManager offers no orientation sensor until one is added; the first test
		// later sends its compass event through it.
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		startLocationService(app);
	}

	/** Robolectric only records the service the app starts: creates it as the system would. */
	static void startLocationService(Application app) {
		// getNextStartedService takes the oldest recorded start off the queue, so the assertion
		// fails if that start was not BestLocationListener.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BestLocationListener.class.getName(), service.getComponent().getClassName());
		// Runs create and then onStartCommand with flags 0 and start id 0, in the order the system
		// calls them.
		Robolectric.buildService(BestLocationListener.class, service).create().startCommand(0, 0);
	}

	static Address address(String city, String line) {
		// Locality and admin area both get the city, so whichever the app reads yields it.
		Address a = new Address(Locale.CHINA);
		a.setAdminArea(city);
		a.setLocality(city);
		a.setAddressLine(0, line);
		return a;
	}

	/** A gps fix (WGS-84). */
	static void fix(Application app, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Accuracy is 10 m, and the wall time and elapsed time are both now, so the fix's age is
		// near zero by either clock.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the listeners registered on the GPS provider; settle
		// then runs the main-thread work that follows.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}

	/** Runs the main looper a little, frames included. */
	/** Sends the form again and waits for its success toast. */
	static void submit(NewToiletActivity form) {
		// Clearing toasts first keeps a success toast from an earlier submit from ending the wait
		// at once.
		ShadowToast.reset();
		form.findViewById(R.id.new_finish_input).performClick();
		// Fails after 15000 ms without the report_success toast.
		assertTrue(TestSupport.idleUntil(
				() -> form.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()), 15000));
	}

	static void settle() {
		// Advances the main looper clock by 100 ms and runs whatever comes due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The tab host as the find button opens it. */
	static ActivityController<TabToiletListActivity> openHost(Application app) {
		// setup() runs create, start, postCreate and resume and makes the activity visible; the
		// controller is returned so tests can later pause, stop and destroy the host.
		return Robolectric.buildActivity(TabToiletListActivity.class, new Intent(app, TabToiletListActivity.class)).setup();
	}

	/** Selects a tab with its radio button and returns the tab's activity. */
	static Activity tab(TabToiletListActivity host, int radio, String tag) {
		// The radio click switches the tab; settle lets the tab's activity be created before it is
		// fetched by tag.
		host.findViewById(radio).performClick();
		settle();
		return host.getLocalActivityManager().getActivity(tag);
	}

	static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.toiletList);
	}

	/** Waits until the list shows the rows of a new answer. */
	static void awaitRows(ListView rows, Object before) {
		// Compares by identity: with before null, any first adapter ends the wait, and with the
		// old adapter only a replacement does; a refresh into the same adapter would time out
		// after 15000 ms.
		assertTrue(TestSupport.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter() != before, 15000));
		settle();
	}

	/** One text of each row on the screen. */
	static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Only rows laid out on screen are children, so rows scrolled out of view are not read.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return out;
	}

	static int row(ListView list, String name) {
		// Fails with the missing name as its message.
		int i = texts(list, R.id.toilet_item_name).indexOf(name);
		assertTrue(name, i >= 0);
		return i;
	}

	static void tapRow(ListView list, int i) {
		// Passes the laid-out child, its position and the adapter's id for it, as a real tap
		// would.
		list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		settle();
	}

	/** The toilets_3 answer at a point, as the app asks for it. */
	static JSONObject nearby(double lat, double lon) throws Exception {
		// Makes the app's nearby call through ClientAdapter with the literal string "null" as its
		// third argument; TestSupport.call waits for the answer, whose text is parsed as JSON.
		return new JSONObject(call(cb -> ClientAdapter.getNearByToilet(lat, lon, "null", cb)));
	}

	/** The toilets of an answer with this description. */
	static List<JSONObject> described(JSONObject answer, String description) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray a = answer.getJSONArray("toilets");
		for (int i = 0; i < a.length(); i++) {
			// optString gives an empty string for a toilet without a description, so an empty
			// description would match those toilets.
			if (description.equals(a.getJSONObject(i).optString("description"))) {
				out.add(a.getJSONObject(i));
			}
		}
		return out;
	}

	/** The marker an overlay item was given (the stand-in keeps it private: no caller reads it). */
	static Drawable marker(OverlayItem item) throws Exception {
		// getDeclaredField finds only a field declared on OverlayItem itself; if the field were
		// renamed this would throw NoSuchFieldException.
		Field f = OverlayItem.class.getDeclaredField("mMarker");
		f.setAccessible(true);
		return (Drawable) f.get(item);
	}

	@Test
	public void nearbyToiletsListedByDistanceAndRefreshed() {
		// With mClientId emptied, the wait below ends only once MainActivity has a user id again.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity.mClientId = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the start's own wait (the client id) ends before the list's wait is looked at
		assertTrue(TestSupport.idleUntil(() -> !MainActivity.getUId().isEmpty() && !waiting(), 10000));
		main.findViewById(R.id.findToilet).performClick();
		// The host is built from the find button's own intent, so it opens with whatever
		// MainActivity put in it.
		Intent find = shadowOf(main).getNextStartedActivity();
		assertEquals(TabToiletListActivity.class.getName(), find.getComponent().getClassName());
		TabToiletListActivity host = Robolectric.buildActivity(TabToiletListActivity.class, find).setup().get();
		Activity list = host.getLocalActivityManager().getCurrentActivity();
		ListView rows = rows(list);
		// Before any fix arrives, the list shows its wait.
		assertTrue(waiting());

		fix(app, LAT, LON);
		awaitRows(rows, null);
		assertFalse(waiting());
		List<String> names = texts(rows, R.id.toilet_item_name);
		// retainAll keeps screen order, so equality proves the seed toilets appear in this order
		// even with others between them.
		names.retainAll(SEED_BY_DISTANCE);
		assertEquals(SEED_BY_DISTANCE, names);
		int last = -1;
		// At this point every distance is whole metres under a kilometre, and none may be smaller
		// than the one above it.
		for (String length : texts(rows, R.id.toilet_item_length)) {
			assertTrue(length, length.matches("\\d+米"));
			int m = Integer.parseInt(length.replace("米", ""));
			assertTrue(m >= last);
			last = m;
		}
		View kfc = rows.getChildAt(row(rows, "肯德基(中关村店)"));
		assertEquals(R.drawable.kfc, shadowOf(((ImageView) kfc.findViewById(R.id.toilet_item_type)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.GONE, list.findViewById(R.id.toiletList_tip).getVisibility());

		// the compass turns each row's arrow toward its toilet
		assertEquals(R.drawable.arrow,
				shadowOf(((ImageView) kfc.findViewById(R.id.toilet_item_arrow)).getDrawable()).getCreatedFromResId());
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An orientation event with azimuth 30 turns each row's arrow into a BitmapDrawable that
		// no longer comes from the arrow resource.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 30, 0, 0 }).build());
		for (int i = 0; i < rows.getChildCount(); i++) {
			Drawable arrow = ((ImageView) rows.getChildAt(i).findViewById(R.id.toilet_item_arrow)).getDrawable();
			assertTrue(arrow instanceof BitmapDrawable);
			assertNotEquals(R.drawable.arrow, shadowOf(arrow).getCreatedFromResId());
		}

		// refresh after moving: a new fetch at the new place, where fewer than three toilets show the tip
		AnswerGeocoder.answer = address("上海市", "黄浦区人民大道");
		fix(app, SH_LAT, SH_LON);
		// The current adapter is kept, so awaitRows waits for the refresh's replacement and not
		// the one already shown.
		Object before = rows.getAdapter();
		list.findViewById(R.id.list_refresh_btn).performClick();
		assertTrue(waiting());
		awaitRows(rows, before);
		assertFalse(waiting());
		// The refreshed rows hold the toilet near the new point and none of the Beijing seed
		// toilets.
		assertTrue(texts(rows, R.id.toilet_item_name).contains("人民广场公厕"));
		assertFalse(texts(rows, R.id.toilet_item_name).contains("某商场"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.toiletList_tip).getVisibility());
	}

	@Test
	public void withoutFixWaitEndsInCachedListAndToast() throws Exception {
		// A toilet written straight to the cache, for the list to fall back on when no fix comes.
		Toilet cached = new Toilet();
		cached.setId(1);
		cached.setName("上次的厕所");
		cached.setDistance(120);
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// Old rows are deleted first, so this toilet is the only one cached.
		helper.getToiletDao().delete(helper.getToiletDao().queryForAll());
		helper.getToiletDao().create(cached);
		OpenHelperManager.releaseHelper();

		ActivityController<TabToiletListActivity> find = openHost(app);
		ListView rows = rows(find.get().getLocalActivityManager().getCurrentActivity());
		assertTrue(waiting());
		// Still waiting at 29 s and done by 31 s: the no-fix wait ends between those two marks of
		// looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(waiting());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(waiting());
		// The timeout shows the network_exception toast and then the cached toilet at 120米.
		assertEquals(app.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("上次的厕所"), texts(rows, R.id.toilet_item_name));
		assertEquals(Arrays.asList("120米"), texts(rows, R.id.toilet_item_length));
		// the map opens on the cached toilet, still without a fix
		MapView map = (MapView) tab(find.get(), R.id.radio_btn_map, TabToiletListActivity.TAB2).findViewById(R.id.bmapView);
		// Overlay 1 holds the marks, and it has one for the single cached toilet.
		assertEquals(1, ((BaiduMapActivity.OverItemT) map.getOverlays().get(1)).size());

		// leaving while still waiting: no wait ends on the closed screens, no fix reaches them
		ShadowToast.reset();
		// The first host is closed mid-wait, and a second is opened and closed at once; 31 s later
		// neither has shown a toast or left a receiver for location updates.
		find.pause().stop().destroy();
		openHost(app).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(MainActivity.CURRENT_LOCATION_UPDATE)).isEmpty());
	}

	@Test
	public void mapMarksEveryToiletWithItsTypeAndTapOpensDetails() throws Exception {
		TabToiletListActivity host = openHost(app).get();
		ListView rows = rows(host.getLocalActivityManager().getCurrentActivity());
		fix(app, LAT, LON);
		awaitRows(rows, null);

		Activity map = tab(host, R.id.radio_btn_map, TabToiletListActivity.TAB2);
		assertTrue(map instanceof BaiduMapActivity);
		List<Overlay> overlays = ((MapView) map.findViewById(R.id.bmapView)).getOverlays();
		// Scans every overlay and keeps the last OverItemT, so the check does not depend on an
		// index.
		BaiduMapActivity.OverItemT marks = null;
		for (Overlay o : overlays) {
			if (o instanceof BaiduMapActivity.OverItemT) {
				marks = (BaiduMapActivity.OverItemT) o;
			}
		}
		assertNotNull(marks);
		// One mark per listed toilet.
		assertEquals(rows.getAdapter().getCount(), marks.size());
		int kfc = -1, mall = -1;
		for (int i = 0; i < marks.size(); i++) {
			// A mark's title is its toilet id as text; the two ids looked for here are checked
			// against the kfc and shop marker drawables.
			String tid = marks.getItem(i).getTitle();
			if ("62825".equals(tid)) {
				kfc = i;
			} else if ("70001".equals(tid)) {
				mall = i;
			}
		}
		assertEquals(R.drawable.mark_kfc, shadowOf(marker(marks.getItem(kfc))).getCreatedFromResId());
		assertEquals(R.drawable.mark_shop, shadowOf(marker(marks.getItem(mall))).getCreatedFromResId());

		// Tapping a single toilet's mark opens its details with its own tid and no tuyuan extra.
		marks.onTap(kfc);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(TabToiletDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(62825L, detail.getLongExtra("tid", 0));
		assertFalse(detail.hasExtra("tuyuan"));

		// a building opens its first floor
		marks.onTap(mall);
		// The building's mark opens details with tuyuan set and tid 70002, a floor's id rather
		// than the building's 70001.
		detail = shadowOf(app).getNextStartedActivity();
		assertEquals("tuyuan", detail.getStringExtra("tuyuan"));
		assertEquals(70002L, detail.getLongExtra("tid", 0));
	}

	@Test
	public void newToiletWithPhotoIsStoredAndListed() throws Exception {
		double lat = 23.1291, lon = 113.2644;
		// The form fills its address field from this line once a fix is geocoded.
		AnswerGeocoder.answer = address("广州市", "越秀区中山五路219号");
		TestSupport.mediaScan();
		TabToiletListActivity host = openHost(app).get();
		ListView rows = rows(host.getLocalActivityManager().getCurrentActivity());
		fix(app, lat, lon);
		awaitRows(rows, null);

		NewToiletActivity form = (NewToiletActivity) tab(host, R.id.radio_btn_report, TabToiletListActivity.TAB3);
		// Waits up to 5000 ms for the geocoded address to arrive.
		assertTrue(TestSupport.idleUntil(() -> ((EditText) form.findViewById(R.id.new_edit_address)).getText().length() > 0, 5000));
		assertEquals("越秀区中山五路219号", ((EditText) form.findViewById(R.id.new_edit_address)).getText().toString());
		String desc = "门诊楼一层" + System.nanoTime();
		((EditText) form.findViewById(R.id.new_edit_detailaddress)).setText(desc);
		((android.widget.Spinner) form.findViewById(R.id.new_spinner_toilet_type)).setSelection(9);
		// Type index 9 comes back below as toilet_type 10, and the click turns paper on.
		form.findViewById(R.id.new_isPaper).performClick();
		((EditText) form.findViewById(R.id.new_manNum)).setText("2");
		((EditText) form.findViewById(R.id.new_womanNum)).setText("3");
		settle();

		// a cancelled camera is not cropped, a crop with no picture keeps the button
		TextView pic = (TextView) form.findViewById(R.id.new_picBtn);
		pic.performClick();
		// A cancelled camera result starts no crop.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(form).getNextStartedActivityForResult());
		pic.performClick();
		// A camera OK with no data still starts the crop; the crop's result has empty extras and
		// no data bitmap, so the button keeps its 拍照 text.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Intent noPicture = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(noPicture, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
		assertEquals("拍照", pic.getText().toString());

		// the camera, then the crop
		pic.performClick();
		// This click's toast is checked, and its camera intent must carry an output target.
		assertEquals(app.getString(R.string.open_camera), ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera's OK starts the crop; the crop returns a 200 by 250 bitmap as data, which
		// clears the button text and becomes its background.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals("", pic.getText().toString());
		assertTrue(pic.getBackground() instanceof BitmapDrawable);

		// The report's wait shows until the success toast arrives.
		form.findViewById(R.id.new_finish_input).performClick();
		assertTrue(waiting());
		assertTrue(TestSupport.idleUntil(() -> app.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertFalse(waiting());

		// Exactly one toilet at the point has this description, and it carries a pic.
		List<JSONObject> stored = described(nearby(lat, lon), desc);
		assertEquals(1, stored.size());
		JSONObject t = stored.get(0);
		assertEquals(10, t.getInt("toilet_type"));
		assertTrue(t.getBoolean("paper"));
		assertEquals(2, t.getInt("male_cubicle_number"));
		assertEquals(3, t.getInt("female_cubicle_number"));
		assertTrue(t.has("pic"));

		// a second report from the same screen, the paper switched off and no new photo
		form.findViewById(R.id.new_isPaper).performClick();
		String second = "门诊楼二层" + System.nanoTime();
		((EditText) form.findViewById(R.id.new_edit_detailaddress)).setText(second);
		submit(form);
		JSONObject again = described(nearby(lat, lon), second).get(0);
		assertFalse(again.getBoolean("paper"));
		assertFalse(again.has("pic"));

		// the nearby list shows it after a refresh
		Activity list = tab(host, R.id.radio_btn_beside, TabToiletListActivity.TAB1);
		// The adapter is kept so awaitRows waits for the refreshed one.
		Object before = rows.getAdapter();
		list.findViewById(R.id.list_refresh_btn).performClick();
		awaitRows(rows, before);
		// The name the server gave the reported toilet appears in the refreshed list.
		assertTrue(texts(rows, R.id.toilet_item_name).contains(t.getString("name")));
	}

	@Test
	public void squattingTogetherShowsCountAndCommentsInTurn() throws Exception {
		// a toilet of one's own with two comments, the first with a reply
		double lat = 22.5431, lon = 114.0579;
		String desc = "同蹲测试" + System.nanoTime();
		// The toilet is reported straight through ClientAdapter under MainActivity's user id and
		// is found again by its unique description.
		assertNotNull(call(cb -> ClientAdapter.reportNewToilet(0, 0, 0, 0, desc, 0, lat, lon, null, null, 0, 1, 1,
				null, MainActivity.getUId(), cb)));
		long tid = described(nearby(lat, lon), desc).get(0).getLong("id");
		assertNotNull(call(cb -> ClientAdapter.comment(tid, "先到一步", "", 1, null, cb)));
		// The first comment's id is fetched so the second comment can answer it.
		JSONObject first = new JSONObject(call(cb -> ClientAdapter.getComments(tid, 1, cb))).getJSONArray("comments")
				.getJSONObject(0);
		String firstId = first.getString("id");
		// Passing firstId makes this a reply; it appears later as the first comment's one message,
		// not as a comment of its own in the rotation.
		assertNotNull(call(cb -> ClientAdapter.comment(tid, "我也在", "", 2, firstId, cb)));
		assertNotNull(call(cb -> ClientAdapter.comment(tid, "后来居上", "", 1, null, cb)));

		ActivityController<TabToiletListActivity> find = openHost(app);
		TabToiletListActivity host = find.get();
		Activity squat = tab(host, R.id.radio_btn_td, TabToiletListActivity.TAB4);
		assertTrue(squat instanceof CommonSquatActivity);
		TextView title = (TextView) squat.findViewById(R.id.mapTitle);
		// Any count of people is accepted in the title.
		assertTrue(TestSupport.idleUntil(() -> title.getText().toString().matches("全国有\\d+人正在与你同蹲"), 15000));
		TextView said = (TextView) squat.findViewById(R.id.pop_couponInfo);
		// the first comment, as each next one, comes five seconds after the list
		TestSupport.idleUntil(() -> false, 2000);
		assertFalse("后来居上".equals(said.getText().toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After five more seconds the newest comment, 后来居上, shows first.
		assertTrue(TestSupport.idleUntil(() -> "后来居上".equals(said.getText().toString()), 15000));
		// The pop-up is the grandparent of the comment text.
		View pop = (View) said.getParent().getParent();
		assertEquals(View.VISIBLE, pop.getVisibility());
		String who = ((TextView) squat.findViewById(R.id.pop_title)).getText().toString();
		// Both top-level comments share one author, so the first comment's nick and avatar
		// describe the one shown.
		assertTrue(who, who.startsWith("来自") && who.endsWith("的" + first.getString("cnick") + "说："));
		// the avatar "head_body.png" of the one who said it
		String[] avatar = first.getString("avatar").replace(".png", "").split("_");
		// Avatar parts are 1-based: an avatar 3_5.png picks tou[2] for the head and shen[4] for
		// the body.
		assertEquals(SetPersonalActivity.tou[Integer.parseInt(avatar[0]) - 1],
				shadowOf(((ImageView) squat.findViewById(R.id.avatar_head)).getDrawable()).getCreatedFromResId());
		assertEquals(SetPersonalActivity.shen[Integer.parseInt(avatar[1]) - 1],
				shadowOf(((ImageView) squat.findViewById(R.id.avatar_body)).getDrawable()).getCreatedFromResId());

		// five seconds later the next comment
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Newest first: 后来居上 shows, then 先到一步.
		assertEquals("先到一步", said.getText().toString());

		// the arrow opens its replies
		squat.findViewById(R.id.poparrow).performClick();
		// The arrow hands on the comment shown: the toilet id, the comment id and the Comment
		// itself with its one reply.
		Intent replies = shadowOf(app).getNextStartedActivity();
		assertEquals(ToiletCommentListActivity.class.getName(), replies.getComponent().getClassName());
		assertEquals(tid, replies.getLongExtra("tid", 0));
		assertEquals(first.getLong("id"), replies.getLongExtra("cid", 0));
		Comment comment = (Comment) replies.getSerializableExtra("comment");
		assertEquals("先到一步", comment.getmContent());
		assertEquals(1, comment.getMessages().size());
		assertEquals("我也在", comment.getMessages().get(0).getmContent());

		// the find screens closed, a new fix still reaches the app
		find.pause().stop().destroy();
		// With the find screens closed, a fix still updates the app's myLocation, to within 0.01
		// degree.
		fix(app, 23.0, 113.0);
		assertEquals(23.0, Ohbabad.ohbabaApp.myLocation.getLatitude(), 0.01);
	}
}
