/*
 * Robolectric tests that drive the correction dialogs of the toilet detail tab and check each
 * saved value in two places: the local ORMLite Toilet row and the toilets_3 answer of the server
 * that TestSupport.startServer runs. Four tests report their own toilet through
 * DetailSupport.ownToilet, each at a different latitude from 33.0 to 36.0, so that one test's
 * corrections cannot show up in another's answer; the fifth uses a toilet known only locally. Each
 * dialog's OK goes through DetailSupport.ok, which waits for the answer's toast before the next
 * step begins. Every test ends with DetailSupport.close so that the tabs' shared statics are
 * cleared before the next host opens.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.DetailSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Correcting a toilet from its details: each dialog writes the local row and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailCorrectTest {

	/**
	 * The Robolectric application, used as the Context for the database helper and for the intent
	 * that opens the tab host.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Each test sends its reports, corrections and toilets_3 queries to this server, so it
		// must be running before any of them.
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void eachDialogCorrectsTheLocalRowAndTheStandIn() throws Exception {
		// ownToilet reports the toilet and then fetches the point into the local tables, so the
		// returned server id also names a local row.
		long id = DetailSupport.ownToilet(app, 33.0, 112.0);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		ToiletDetailActivity d = DetailSupport.detail(host);

		AlertDialog dialog = DetailSupport.tap(d, R.id.location_desc);
		((EditText) dialog.findViewById(R.id.location_editText)).setText("北门左手");
		// The location dialog has no value shown on the screen to check here; its result is
		// checked only in the server record below.
		ok(d, dialog, R.id.locationOK);

		dialog = DetailSupport.tap(d, R.id.paper_desc);
		// paper_btn1 means "have": it shows R.string.have and is stored as hasPaper true.
		DetailSupport.click(dialog, R.id.paper_btn1);
		ok(d, dialog, R.id.paperOK);
		assertEquals(d.getString(R.string.have), text(d, R.id.paperDesc));

		dialog = DetailSupport.tap(d, R.id.sanitation_desc);
		// The grade buttons map button n to value n and to display entry n-1: health_btn4 is
		// stored as 4 and shows toiletHealth[3].
		DetailSupport.click(dialog, R.id.health_btn4);
		ok(d, dialog, R.id.healthOK);
		assertEquals(d.getResources().getStringArray(R.array.toiletHealth)[3], text(d, R.id.sanitationDesc));

		dialog = DetailSupport.tap(d, R.id.price_desc);
		// price_btn2 is the free choice: it shows not_charge and stores fee 0, while price_btn1
		// stores fee 1.
		DetailSupport.click(dialog, R.id.price_btn2);
		ok(d, dialog, R.id.priceOK);
		assertEquals(d.getString(R.string.not_charge), text(d, R.id.priceDesc));

		dialog = DetailSupport.tap(d, R.id.open_desc);
		// Nothing is changed in the hours dialog, and since all day is checked when it opens, OK
		// saves the open_allday text.
		ok(d, dialog, R.id.openOK);
		assertEquals(d.getString(R.string.open_allday), text(d, R.id.openDesc));

		dialog = DetailSupport.tap(d, R.id.crowd_desc);
		DetailSupport.click(dialog, R.id.crowd_btn4);
		ok(d, dialog, R.id.crowdOK);
		assertEquals(d.getResources().getStringArray(R.array.toiletCrowd)[3], text(d, R.id.crowdDesc));

		// The two counts are combined into one line of text, so 7 and 9 show as "男:7个 女:9个".
		dialog = DetailSupport.tap(d, R.id.chair_desc);
		((EditText) dialog.findViewById(R.id.dunwei_manNum)).setText("7");
		((EditText) dialog.findViewById(R.id.dunwei_womanNum)).setText("9");
		ok(d, dialog, R.id.dunweiOK);
		assertEquals("男:7个 女:9个", text(d, R.id.chairDesc));

		// facility_btn1 is stored as isPhysicallyHandicapped true and shows R.string.have.
		dialog = DetailSupport.tap(d, R.id.deformity_desc);
		DetailSupport.click(dialog, R.id.facility_btn1);
		ok(d, dialog, R.id.facilityOK);
		assertEquals(d.getString(R.string.have), text(d, R.id.deformityDesc));

		dialog = DetailSupport.tap(d, R.id.fly_desc);
		DetailSupport.click(dialog, R.id.fly_btn3);
		ok(d, dialog, R.id.flyOK);
		// The fly grade is shown as a picture rather than text, so the check compares the resource
		// id the drawable was created from: fly_btn3 gives fly03 and a stored fly of 3.
		assertEquals(R.drawable.fly03, shadowOf(((ImageView) d.findViewById(R.id.flyDesc)).getDrawable())
				.getCreatedFromResId());

		// The row is read once, after every dialog has saved, so it holds all the corrections
		// together.
		Toilet row = DetailSupport.row(app, id);
		assertTrue(row.getHasPaper());
		assertEquals(4, row.getSanitation());
		assertEquals(0, row.getFee());
		assertEquals(d.getString(R.string.open_allday), row.getTime());
		assertEquals(4, row.getCrowed());
		assertEquals(7, row.getMaleCubicleNumber());
		assertEquals(9, row.getFemaleCubicleNumber());
		assertTrue(row.getIsPhysicallyHandicapped());
		assertEquals(3, row.getFly());
		// the location goes to the server only
		assertEquals("测试厕所33.0,112.0", row.getDescription());

		// The server record is found by the same id; unlike the local row, its description carries
		// the location typed in the first dialog.
		JSONObject t = DetailSupport.find(DetailSupport.nearby(33.0, 112.0), id);
		assertEquals("北门左手", t.getString("description"));
		assertTrue(t.getBoolean("paper"));
		assertEquals(4, t.getInt("health"));
		assertEquals(0, t.getInt("fee"));
		assertEquals(d.getString(R.string.open_allday), t.getString("time"));
		assertEquals(4, t.getInt("crowded"));
		assertEquals(7, t.getInt("male_cubicle_number"));
		assertEquals(9, t.getInt("female_cubicle_number"));
		assertTrue(t.getBoolean("physically_handicapped"));
		assertEquals(3, t.getInt("fly"));
		DetailSupport.close(host);
	}

	/**
	 * The photo row runs a chain of two activities started for result, camera and then crop, and
	 * the cropped bitmap is uploaded as the toilet's picture.
	 */
	@Test
	public void photoFromCameraAndCropGoesToCi() throws Exception {
		long id = DetailSupport.ownToilet(app, 34.0, 112.0);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		ToiletDetailActivity d = DetailSupport.detail(host);
		// The shadow hands out the intents the activity started for a result and feeds results
		// back to it.
		ShadowActivity shadow = shadowOf(d);
		TestSupport.mediaScan();

		d.findViewById(R.id.picture_desc).performClick();
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers RESULT_OK with no data, and that answer alone is enough for the
		// activity to start the crop step.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries its bitmap in the "data" extra, as the activity reads it.
		Bitmap photo = Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The success toast shows only after the upload answer arrives, so the test idles the
		// looper until it appears, for at most 10000.
		assertTrue(TestSupport.idleUntil(
				() -> d.getString(R.string.modify_successful).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// assertSame proves that the ImageView shows the very bitmap the crop returned, not one
		// decoded again from a file.
		assertSame(photo, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.pictureDesc)).getDrawable()).getBitmap());

		JSONObject t = DetailSupport.find(DetailSupport.nearby(34.0, 112.0), id);
		// The server names the picture after the toilet id and a "_1.jpg" suffix: id 57 would give
		// "57_1.jpg".
		assertEquals(id + "_1.jpg", t.getString("pic"));
		DetailSupport.close(host);
	}

	@Test
	public void openingHoursAllDayOrLimited() throws Exception {
		long id = DetailSupport.ownToilet(app, 35.0, 112.0);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		ToiletDetailActivity d = DetailSupport.detail(host);
		String allDay = d.getString(R.string.open_allday);

		// all day is checked at first
		AlertDialog dialog = DetailSupport.tap(d, R.id.open_desc);
		Spinner start = (Spinner) dialog.findViewById(R.id.open_spinner_startTime);
		Spinner end = (Spinner) dialog.findViewById(R.id.open_spinner_endTime);
		// While all day is checked, the start spinner is disabled and its hour is not used.
		assertFalse(start.isEnabled());
		ok(d, dialog, R.id.openOK);
		assertEquals(allDay, text(d, R.id.openDesc));

		// limited: a start hour offers only the end hours after it
		dialog = DetailSupport.tap(d, R.id.open_desc);
		start = (Spinner) dialog.findViewById(R.id.open_spinner_startTime);
		end = (Spinner) dialog.findViewById(R.id.open_spinner_endTime);
		// Choosing the limited option enables the spinners.
		DetailSupport.click(dialog, R.id.open_radioBtn_limitTime);
		assertTrue(start.isEnabled());
		start.setSelection(8);
		// Idling runs the start spinner's selection listener, which rebuilds the end list before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Start index 8 is 08:00, and the end list begins with the hour after it, 09:00.
		assertEquals("09:00", end.getAdapter().getItem(0).toString());
		// Index 9 of that end list is 09:00 plus nine hours, which gives 18:00 and so the text
		// "08:00-18:00".
		end.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		ok(d, dialog, R.id.openOK);
		assertEquals("08:00-18:00", text(d, R.id.openDesc));
		// The same hours text is saved to the local row and to the server.
		assertEquals("08:00-18:00", DetailSupport.row(app, id).getTime());
		assertEquals("08:00-18:00", DetailSupport.find(DetailSupport.nearby(35.0, 112.0), id).getString("time"));

		// opened again, OK saves the all day it shows, not the last hours
		ok(d, DetailSupport.tap(d, R.id.open_desc), R.id.openOK);
		assertEquals(allDay, text(d, R.id.openDesc));
		assertEquals(allDay, DetailSupport.row(app, id).getTime());

		// limited, then all day again
		dialog = DetailSupport.tap(d, R.id.open_desc);
		DetailSupport.click(dialog, R.id.open_radioBtn_limitTime);
		// Switching back to all day disables the spinners again, so the hours picked a moment
		// earlier are not saved.
		DetailSupport.click(dialog, R.id.open_radioBtn_noLimitTime);
		ok(d, dialog, R.id.openOK);
		assertEquals(allDay, text(d, R.id.openDesc));
		assertEquals(allDay, DetailSupport.find(DetailSupport.nearby(35.0, 112.0), id).getString("time"));
		DetailSupport.close(host);
	}

	@Test
	public void cubicleCountsKeepTheStoredOneForABlankField() throws Exception {
		long id = DetailSupport.ownToilet(app, 36.0, 112.0);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, id);
		ToiletDetailActivity d = DetailSupport.detail(host);

		// both blank: refused before any request
		AlertDialog dialog = DetailSupport.tap(d, R.id.chair_desc);
		// With both count fields blank, OK shows a toast and leaves the dialog open without
		// sending anything.
		DetailSupport.click(dialog, R.id.dunweiOK);
		assertEquals(d.getString(R.string.please_input_a_item_at_least), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// The dialog is closed with Cancel so that the next tap opens a new one.
		DetailSupport.click(dialog, R.id.dunweiCancel);

		// men only: women stay unknown here and on the stand-in
		dialog = DetailSupport.tap(d, R.id.chair_desc);
		((EditText) dialog.findViewById(R.id.dunwei_manNum)).setText("3");
		// A blank women's field is stored as 0 and shown as female_unknown.
		ok(d, dialog, R.id.dunweiOK);
		assertEquals("男:3个 " + d.getString(R.string.female_unknown), text(d, R.id.chairDesc));
		Toilet row = DetailSupport.row(app, id);
		assertEquals(3, row.getMaleCubicleNumber());
		assertEquals(0, row.getFemaleCubicleNumber());
		JSONObject t = DetailSupport.find(DetailSupport.nearby(36.0, 112.0), id);
		assertEquals(3, t.getInt("male_cubicle_number"));
		assertEquals(0, t.getInt("female_cubicle_number"));

		// women only: the men's count just given is kept
		dialog = DetailSupport.tap(d, R.id.chair_desc);
		((EditText) dialog.findViewById(R.id.dunwei_womanNum)).setText("5");
		// The blank men's field now takes the stored 3 instead of 0, so the earlier count
		// survives.
		ok(d, dialog, R.id.dunweiOK);
		assertEquals("男:3个 女:5个", text(d, R.id.chairDesc));
		row = DetailSupport.row(app, id);
		assertEquals(3, row.getMaleCubicleNumber());
		assertEquals(5, row.getFemaleCubicleNumber());
		t = DetailSupport.find(DetailSupport.nearby(36.0, 112.0), id);
		assertEquals(3, t.getInt("male_cubicle_number"));
		assertEquals(5, t.getInt("female_cubicle_number"));
		DetailSupport.close(host);
	}

	@Test
	public void aRefusedOrEmptyCorrectionSaysSo() throws Exception {
		// a toilet the stand-in does not know
		Toilet unknown = new Toilet();
		// This id is created only in the local table, so the server has no record for it and
		// refuses corrections to it.
		unknown.setId(9900001);
		unknown.setName("本地厕所");
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		helper.getToiletDao().create(unknown);
		// Each getHelper is paired with a releaseHelper, as the DetailSupport helpers also do.
		OpenHelperManager.releaseHelper();
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, 9900001);
		ToiletDetailActivity d = DetailSupport.detail(host);

		// OK with nothing picked asks for a choice and keeps the dialog
		AlertDialog dialog = DetailSupport.tap(d, R.id.paper_desc);
		DetailSupport.click(dialog, R.id.paperOK);
		assertEquals(d.getString(R.string.please_select_a_item), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// the stand-in refuses: the failure toast, the local change stays
		DetailSupport.click(dialog, R.id.paper_btn1);
		// The overload that takes a toast id expects modify_failed here; the screen and local row
		// still show the new value, because the local save does not wait for the answer.
		ok(d, dialog, R.id.paperOK, R.string.modify_failed);
		assertEquals(d.getString(R.string.have), text(d, R.id.paperDesc));
		assertTrue(DetailSupport.row(app, 9900001).getHasPaper());

		// the grade dialog wants a grade; a refused rating says the network failed
		dialog = DetailSupport.tap(d, R.id.comment);
		// OK with no grade chosen shows the please_rating toast.
		DetailSupport.click(dialog, R.id.OK);
		assertEquals(d.getString(R.string.please_rating), ShadowToast.getTextOfLatestToast());
		DetailSupport.click(dialog, R.id.grade_btn5);
		// A refused rating shows network_exception rather than modify_failed, and the comment line
		// keeps no_comment.
		ok(d, dialog, R.id.OK, R.string.network_exception);
		assertEquals(d.getString(R.string.no_comment), text(d, R.id.commentDesc));

		// an empty location is not sent
		dialog = DetailSupport.tap(d, R.id.location_desc);
		// With the location field left empty, OK shows please_input_address and leaves the dialog
		// open.
		DetailSupport.click(dialog, R.id.locationOK);
		assertEquals(d.getString(R.string.please_input_address), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		DetailSupport.close(host);
	}
}
