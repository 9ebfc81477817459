package com.elridex.ohbaba.util.scroll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The intro pager: snapping, dragging and flinging settle on a page and report it. */
@RunWith(RobolectricTestRunner.class)
public class MyScrollLayoutTest {

	/**
	 * The width of one page; page n settles at scrollX n * W, so page 1 is at 480.
	 */
	private static final int W = 480;

	private MyScrollLayout pager;
	private final List<Integer> pages = new ArrayList<>();

	@Before
	public void setUp() {
		pager = new MyScrollLayout(RuntimeEnvironment.getApplication(), null);
		for (int i = 0; i < 3; i++) {
			pager.addView(new View(RuntimeEnvironment.getApplication()));
		}
		// The pager must be measured and laid out first, or every child would have left 0 and
		// every snap would end at 0.
		pager.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, W, 800);
		// Collects each page the pager reports, in order.
		pager.setOnViewChangeListener(pages::add);
	}

	/** Lets the Scroller's animation run out and applies its end position. */
	private int settle() {
		// Moving the main looper's clock on by 5 s takes any scroll animation past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		pager.computeScroll();
		return pager.getScrollX();
	}

	@Test
	public void snapMovesToThePage() {
		assertEquals(W, pager.getChildAt(1).getLeft());
		pager.snapToScreen(1);
		assertEquals(W, settle());
		assertEquals(List.of(1), pages);
	}

	private void swipe(float fromX, float toX, long millis) {
		// The event times start from the current uptime, so each swipe takes the given number of
		// milliseconds.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_MOVE, toX, 300, 0));
		// the finger rests before lifting, so only a quick swipe has speed left
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + (millis > 100 ? 300 : 5), MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void dragSettlesOnTheNearestPageAndFlingTurnsOnePage() {
		// slow drag under half a page springs back
		swipe(400, 250, 1000);
		assertEquals(0, settle());
		// slow drag past half a page goes on
		swipe(400, 100, 1000);
		assertEquals(W, settle());
		// a short quick swipe to the right turns back one page
		swipe(100, 160, 40);
		assertEquals(0, settle());
		// no dragging before the first page
		swipe(100, 400, 1000);
		assertEquals(0, settle());
		// Each gesture reports a page, even one that stays put: spring back 0, then 1, back 0,
		// blocked 0.
		assertEquals(List.of(0, 1, 0, 0), pages);
	}
}
