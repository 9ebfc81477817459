/*
 * Drives YouhuiActivity, which lists the coupons for the toilet type in its "toiletType" extra,
 * the popup a row opens, and LookYouhuiActivity, which lists saved YouhuiSave rows for its "type"
 * extra. setUp empties the YouhuiSave table, since the helper and its database can outlive a test.
 * Thumbnails arrive asynchronously, so the tests poll until every row has a bitmap before reading
 * pictures, and they compare bitmap widths and pixels rather than resource ids.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.YouhuiSave;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The coupons of a KFC or McDonald's: the list, a coupon at full size, saving it, the saved ones. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

	// the stand-in's seed toilets lie near this point; 62825 is a KFC, whose coupons are 31 and 32
	private static final double LAT = 39.98312, LON = 116.30731;

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// no saved coupons to begin with (the database helper can outlive a test)
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			Dao<YouhuiSave, Integer> dao = helper.getYouhuiSaveDao();
			dao.delete(dao.queryForAll());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	private static ListView list(ActivityController<?> c, int id) {
		return (ListView) c.get().findViewById(id);
	}

	private static int rows(ListView l) {
		// A list with no adapter yet counts as 0 rows.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	private static Bitmap bitmap(View v, int id) {
		// A row with no drawable yet yields null, so the thumbnail wait keeps polling.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** Waits until every row shows its thumbnail. */
	private static void thumbnails(ListView l, int n) {
		// The row count is checked again on every pass, so a wait that began before the list
		// filled cannot pass early.
		assertTrue(TestSupport.idleUntil(() -> {
			for (int i = 0; i < n; i++) {
				if (rows(l) != n || bitmap(row(l, i), R.id.youhui_item_type) == null) {
					return false;
				}
			}
			return true;
		}, 15000));
	}

	/** Taps a row and returns the popup it shows. */
	private PopupWindow tap(ListView l, int i) {
		// The position is passed as the id as well.
		l.performItemClick(row(l, i), i, i);
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return w;
	}

	/** Opens the coupons with the intent the coupon row of a KFC sends. */
	private ActivityController<YouhuiActivity> coupons() {
		// toiletType 4 is the value the coupon row of toilet 62825 sends, as the first test
		// asserts.
		ActivityController<YouhuiActivity> y = Robolectric.buildActivity(YouhuiActivity.class,
				new Intent(app, YouhuiActivity.class).putExtra("toiletType", 4)).setup();
		thumbnails(list(y, R.id.youhui_list), 2);
		return y;
	}

	private ActivityController<LookYouhuiActivity> saved(int type) {
		return Robolectric.buildActivity(LookYouhuiActivity.class,
				new Intent(app, LookYouhuiActivity.class).putExtra("type", type)).setup();
	}

	@Test
	public void couponRowListsCouponsWhoseSavedCopyIsShownAndDeleted() throws Exception {
		// The toilets near LAT and LON are fetched first, so 62825 is known before its details
		// open.
		DetailSupport.fetch(app, LAT, LON);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, 62825);
		ToiletDetailActivity d = DetailSupport.detail(host);
		d.findViewById(R.id.youhui).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(YouhuiActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("toiletType", -1));
		host.pause();

		ActivityController<YouhuiActivity> y = Robolectric.buildActivity(YouhuiActivity.class, open).setup();
		ListView coupons = list(y, R.id.youhui_list);
		thumbnails(coupons, 2);
		assertEquals("肯德基早餐优惠", text(row(coupons, 0), R.id.youhui_item_detail));
		assertEquals("有效期至:2030-12-31", text(row(coupons, 0), R.id.youhui_item_time));
		assertEquals("肯德基午餐优惠", text(row(coupons, 1), R.id.youhui_item_detail));

		// a tap shows the whole coupon, whose right half is the thumbnail; Save keeps it
		PopupWindow w = tap(coupons, 0);
		Bitmap whole = bitmap(w.getContentView(), R.id.popup_pic);
		// The thumbnail is half as wide as the whole coupon picture.
		assertEquals(whole.getWidth() / 2, bitmap(row(coupons, 0), R.id.youhui_item_type).getWidth());
		Button save = (Button) w.getContentView().findViewById(R.id.popup_save);
		// Index 2 is the right-hand compound drawable; it is null for a coupon not yet saved and
		// set for one already saved.
		assertNull(save.getCompoundDrawables()[2]);
		save.performClick();
		// Save closes the popup.
		assertTrue(!w.isShowing());

		y.get().findViewById(R.id.youhui_look).performClick();
		Intent look = shadowOf(app).getNextStartedActivity();
		assertEquals(LookYouhuiActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(4, look.getIntExtra("type", -1));
		y.pause();
		ActivityController<LookYouhuiActivity> s = Robolectric.buildActivity(LookYouhuiActivity.class, look).setup();
		ListView kept = list(s, R.id.look_youhui_list);
		thumbnails(kept, 1);
		assertEquals("肯德基早餐优惠", text(row(kept, 0), R.id.youhui_item_detail));
		assertEquals("有效期至:2030-12-31", text(row(kept, 0), R.id.youhui_item_time));
		w = tap(kept, 0);
		// The saved copy's popup hides Save, shows the full-width picture and closes on a tap on
		// its content.
		assertEquals(View.GONE, w.getContentView().findViewById(R.id.popup_save).getVisibility());
		assertEquals(whole.getWidth(), bitmap(w.getContentView(), R.id.popup_pic).getWidth());
		w.getContentView().performClick();
		assertTrue(!w.isShowing());

		// a long press asks, and the word deletes it
		kept.getOnItemLongClickListener().onItemLongClick(kept, row(kept, 0), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除", shadowOf(ask).getTitle().toString());
		ask.findViewById(R.id.alert_tv).performClick();
		assertEquals(0, rows(kept));
		s.pause().stop().destroy();
		s = saved(4);
		assertEquals(0, rows(list(s, R.id.look_youhui_list)));
		s.pause().stop().destroy();

		y.pause().stop().destroy();
		DetailSupport.close(host);
	}

	@Test
	public void aCouponDeletedBeforeThePicturesArriveLeavesTheOtherItsOwn() {
		ActivityController<YouhuiActivity> y = coupons();
		ListView l = list(y, R.id.youhui_list);
		// One pixel of the lunch coupon's thumbnail is kept, to tell its picture apart from
		// breakfast's later.
		int lunch = bitmap(row(l, 1), R.id.youhui_item_type).getPixel(0, 0);
		tap(l, 0).getContentView().findViewById(R.id.popup_save).performClick();
		tap(l, 1).getContentView().findViewById(R.id.popup_save).performClick();
		y.pause().stop().destroy();

		// the saved ones' pictures are held back until the first is deleted
		List<Runnable> held = new ArrayList<Runnable>();
		// While LookYouhuiActivity starts, AsyncTask work goes into held instead of running, and
		// passing null restores the executor, so the deletion happens before any picture loads.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<LookYouhuiActivity> s = saved(4);
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListView kept = list(s, R.id.look_youhui_list);
		kept.getOnItemLongClickListener().onItemLongClick(kept, row(kept, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_tv).performClick();
		// The held work runs only now, and the one remaining row must end up with the lunch
		// coupon's own text and pixel.
		held.forEach(Runnable::run);
		thumbnails(kept, 1);
		assertEquals("肯德基午餐优惠", text(row(kept, 0), R.id.youhui_item_detail));
		assertEquals(lunch, bitmap(row(kept, 0), R.id.youhui_item_type).getPixel(0, 0));
		s.pause().stop().destroy();
	}

	@Test
	public void aCouponSavedTwiceIsKeptOnceAndOnlyUnderItsType() {
		ActivityController<YouhuiActivity> y = coupons();
		tap(list(y, R.id.youhui_list), 0).getContentView().findViewById(R.id.popup_save).performClick();
		y.pause().stop().destroy();

		// a new list replaces the stored coupons, yet the saved one is still known by its id and type
		y = coupons();
		assertEquals(2, rows(list(y, R.id.youhui_list)));
		PopupWindow w = tap(list(y, R.id.youhui_list), 0);
		Button save = (Button) w.getContentView().findViewById(R.id.popup_save);
		assertNotNull(save.getCompoundDrawables()[2]);
		save.performClick();
		assertEquals("已经收藏了！", ShadowToast.getTextOfLatestToast());
		y.pause().stop().destroy();

		// Only one copy is kept under type 4, and type 5 has none.
		ActivityController<LookYouhuiActivity> kfc = saved(4);
		assertEquals(1, rows(list(kfc, R.id.look_youhui_list)));
		ActivityController<LookYouhuiActivity> mcd = saved(5);
		assertEquals(0, rows(list(mcd, R.id.look_youhui_list)));
		kfc.pause().stop().destroy();
		mcd.pause().stop().destroy();
	}
}
