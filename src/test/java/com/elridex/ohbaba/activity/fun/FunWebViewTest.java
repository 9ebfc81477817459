/*
 * Opens FunWebViewActivity with the intent a web program sends and checks the Robolectric WebView:
 * the URL it loads, the title and both bars, the loading dialog, the history buttons and Back, and
 * the toast for an empty address.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.open;
import static com.elridex.ohbaba.activity.fun.FunSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.elridex.ohbaba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A web program in the browser screen: the page with the browser bars, their buttons, Back, a missing URL. */
@RunWith(RobolectricTestRunner.class)
public class FunWebViewTest {

	private static final String PAGE = "http://www.service.example/page/web_2.html";
	private static final String LINK = "http://www.service.example/page/game_1.html";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** The intent FunMainActivity sends for a web program. */
	private Intent web(String url) {
		// The screen reads both extras: url decides what loads, and title is shown in the top bar.
		return new Intent(app, FunWebViewActivity.class).putExtra("url", url).putExtra("title", "网页精选");
	}

	@Test
	public void thePageLoadsWithTheBrowserBarsAndTheirButtonsWalkTheHistory() throws Exception {
		FunWebViewActivity a = open(web(PAGE));
		WebView wv = (WebView) a.findViewById(R.id.fun_wv);
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
		assertEquals("网页精选", text(a.findViewById(R.id.wvRelativeLayout), R.id.wv_title_tv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.wvRelativeLayout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.wv_bottom_layout).getVisibility());
		// loading shows a dialog until the page has finished
		shadowOf(wv).getWebViewClient().onPageStarted(wv, PAGE, null);
		// The latest dialog is the loading one opened by onPageStarted.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, PAGE);
		assertFalse(loading.isShowing());

		// a link followed (the stand-in WebView keeps no history of its own), then back, forward,
		// refresh and stop
		shadowOf(wv).pushEntryToHistory(PAGE);
		// History now holds PAGE then LINK with LINK current, so the back button has one step to
		// take.
		shadowOf(wv).pushEntryToHistory(LINK);
		a.findViewById(R.id.wv_pre).performClick();
		assertEquals(PAGE, wv.getUrl());
		a.findViewById(R.id.wv_next).performClick();
		assertEquals(LINK, wv.getUrl());
		a.findViewById(R.id.wv_refresh).performClick();
		// Refresh is seen only as a reload call, since the URL does not change.
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		a.findViewById(R.id.wv_stop).performClick();
		// Stop keeps the current page, LINK.
		assertEquals(LINK, wv.getUrl());

		// Back walks the history first, then closes the screen
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// With history left, Back stepped from LINK to PAGE and the screen stays open.
		assertEquals(PAGE, wv.getUrl());
		assertFalse(a.isFinishing());
		// At PAGE there is nothing to go back to, so this Back finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aProgramWithoutAWebAddressSaysSo() throws Exception {
		FunWebViewActivity a = open(web(""));
		// An empty url is not handed to the WebView; a toast with not_have_this_url appears
		// instead.
		assertNull(shadowOf((WebView) a.findViewById(R.id.fun_wv)).getLastLoadedUrl());
		assertEquals(string(R.string.not_have_this_url), ShadowToast.getTextOfLatestToast());
	}
}
