/*
 * Drives MainActivity under Robolectric against the test server started in setUp. Each test builds
 * the activity through start(), which waits for the client id to arrive, and then checks one part
 * of the opening screen. The intro pager is read through its page container and indicator dots. It
 * is moved either by clicking a dot or by a synthesized swipe, and settle() advances the main
 * looper and draws a frame so the scroll takes effect. Other tests turn the location providers off
 * to raise the prompt, press Back twice to exit, or tap the more button. MainActivity.mClientId is
 * static and shared across tests, so setUp empties it first.
 */
package com.elridex.ohbaba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.location.service.BestLocationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start: intro pages, the location prompt, Back to exit, the more button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The Robolectric application, used for granting permissions, reading shadows and checking
	 * shared preferences.
	 */
	private Application app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// Granted before any activity is built, so MainActivity starts with the phone-state
		// permission already held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A fresh data dir each test, so the client id must come from the server again
		MainActivity.mClientId = "";
	}

	/** Starts the app and waits for the client id bootstrap to end. */
	private MainActivity start() {
		// setup() runs create, start, post-create, resume and visible, so the layout exists before
		// the wait below.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The id arrives asynchronously. The test fails here if getUId() is still empty after the
		// 10000 limit, rather than failing later on an empty id.
		assertTrue(TestSupport.idleUntil(() -> !MainActivity.getUId().isEmpty(), 10000));
		// One more idle runs whatever was posted once the id arrived, before the caller looks at
		// views or dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Lets the pager's scroll run out and draws a frame (the scroll moves only when drawn). */
	private static void settle(MainActivity a) {
		// Three seconds of fake time let the posted scroll steps run. Drawing the decor view into
		// a bitmap of its own size then calls computeScroll, which is what moves the pager.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Returns a dialog that is still showing and whose message equals location_not_open_tip, or
	 * null. Matching on the text picks the location prompt out from any other dialog that was
	 * shown.
	 */
	private static Dialog locationDialog(Context c) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = (TextView) d.findViewById(android.R.id.message);
			if (d.isShowing() && msg != null
					&& c.getString(R.string.location_not_open_tip).equals(msg.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Synthesizes a drag at mid-height from 90% of the width: one down, eight moves each 10% of
	 * the width further left at 10 ms steps, and an up at 90 ms. For a 480-pixel view, x goes 432,
	 * 384, and so on down to 48.
	 */
	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, x = v.getWidth() * 0.9f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			x -= v.getWidth() * 0.1f;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void firstStartShowsIntroAndGetsClientId() {
		MainActivity a = start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.scrollRelativeLayout).getVisibility());
		ViewGroup pages = (ViewGroup) a.findViewById(R.id.myScroll);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.llayout);
		// There is one dot for every page but one, so a pager with 4 children has 3 dots.
		assertEquals(pages.getChildCount() - 1, dots.getChildCount());
		// The current page's indicator is the disabled one
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());
		assertEquals(0, pages.getScrollX());
		// Location is on here: no prompt
		assertNull(locationDialog(a));
	}

	@Test
	public void tappingIndicatorMovesToItsPage() {
		MainActivity a = start();
		ViewGroup pages = (ViewGroup) a.findViewById(R.id.myScroll);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.llayout);
		// Clicking the third dot must scroll to page index 2, that is, two page widths. The width
		// check makes sure this is not a trivial 0 == 0 match.
		dots.getChildAt(2).performClick();
		settle(a);
		assertEquals(2 * pages.getWidth(), pages.getScrollX());
		assertTrue(pages.getWidth() > 0);
		assertFalse(dots.getChildAt(2).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.scrollRelativeLayout).getVisibility());
	}

	@Test
	public void lastPageEndsIntroForGood() {
		MainActivity a = start();
		View pages = a.findViewById(R.id.myScroll);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.llayout);
		dots.getChildAt(2).performClick();
		settle(a);
		// A left swipe from the last indicated page goes past the end. This hides the intro
		// container and writes isFirst=false to ohbaba_sp.
		swipeLeft(pages);
		settle(a);
		assertEquals(View.GONE, a.findViewById(R.id.scrollRelativeLayout).getVisibility());
		assertFalse(app.getSharedPreferences("ohbaba_sp", Context.MODE_PRIVATE).getBoolean("isFirst", true));

		// A second launch reads the stored flag and leaves the intro hidden.
		MainActivity next = start();
		assertEquals(View.GONE, next.findViewById(R.id.scrollRelativeLayout).getVisibility());
	}

	@Test
	public void locationOffOffersLocationSettings() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers disabled, the prompt is expected on start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity a = start();
		Dialog d = locationDialog(a);
		assertNotNull(d);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		// The positive button closes the prompt and starts the location source settings screen for
		// a result.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
	}

	@Test
	public void backTwiceEndsAppAndStopsLocationService() {
		MainActivity a = start();
		// Marks location as running, so the second Back is expected to stop the service and reset
		// this flag.
		Ohbabad.ohbabaApp.locationFlag = true;
		// Back is sent as a down and up pair. The first press only shows the exit toast, and the
		// activity and service stay alive.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStoppedService());

		// A second press sent right after finishes the activity, kills the process and stops
		// BestLocationListener.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(BestLocationListener.class.getName(), stopped.getComponent().getClassName());
		assertFalse(Ohbabad.ohbabaApp.locationFlag);
	}

	@Test
	public void moreButtonAddsWall() {
		MainActivity a = start();
		ViewGroup parent = (ViewGroup) a.findViewById(R.id.main_parent);
		// The more button must add exactly one child to main_parent.
		int before = parent.getChildCount();
		a.findViewById(R.id.moreBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, parent.getChildCount());
	}
}
