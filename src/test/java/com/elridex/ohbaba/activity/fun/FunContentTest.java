/*
 * Tests that open the one-item-a-page reader in three ways: as a joke program, from a riddle list
 * and from a picture grid. The reader shows its items in a ViewFlipper. Buttons and horizontal
 * flings move between the children, and passing the last child asks for the next page. A picture
 * item hands its image to the zoom screen, which is checked for dragging, pinching and saving to a
 * file. Gestures are built from raw MotionEvents, and the main looper is run after each one so its
 * handlers have finished before the asserts.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.open;
import static com.elridex.ohbaba.activity.fun.FunSupport.string;
import static com.elridex.ohbaba.activity.fun.FunSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.network.ClientAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Reading a program one item a page: jokes with paging and likes, a riddle's answer, a picture's zoom. */
@RunWith(RobolectricTestRunner.class)
public class FunContentTest {

	private Application app;

	@Before
	public void setUp() {
		app = FunSupport.start();
	}

	/** The intent FunMainActivity sends for a program of type 0. */
	private Intent jokes() {
		// Type 0 reads items directly; list_id 0 is the position of the first item.
		return new Intent(app, FunContentActivity.class).putExtra("pro_type", 0).putExtra("pro_id", 1)
				.putExtra("title", "笑话").putExtra("list_id", 0);
	}

	/** The intent FunMainActivity sends for a list program. */
	private Intent list(int type, int id, String title) {
		return new Intent(app, FunListActivity.class).putExtra("pro_type", type).putExtra("title", title)
				.putExtra("pro_id", id);
	}

	private static ViewFlipper flipper(FunContentActivity a) {
		return (ViewFlipper) a.findViewById(R.id.viewFlipper);
	}

	private static String title(FunContentActivity a) {
		// Reads the title of the page the flipper is showing now, not of its first child.
		return text(flipper(a).getCurrentView(), R.id.fun_title);
	}

	private static void click(FunContentActivity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper lets any animation or posted work from the click finish before
		// the test reads the flipper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A horizontal fling across the screen, right to left when dx is negative. */
	private static void fling(FunContentActivity a, float dx) {
		long t = SystemClock.uptimeMillis();
		// The start x is picked so the whole move stays on screen: dx -300 goes from 400 to 100,
		// dx 300 from 50 to 350.
		float x = dx < 0 ? 400 : 50, y = 200;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves 10 ms apart, then the up at 50 ms, give the gesture detector a steady
		// horizontal velocity to read as a fling.
		for (int i = 1; i <= 5; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void jokesPageBySwipeAndButtonsLoadTheNextPageAtTheEndAndTakeALike() throws Exception {
		// Page 1 is fetched straight from the server first, so the like count and the first item's
		// content can be compared with what the screen shows.
		JSONArray page1 = new JSONObject(call(cb -> ClientAdapter.getJoke(1, 1, cb))).getJSONArray("result");
		int likes = page1.getJSONObject(0).getInt("ding");

		FunContentActivity a = open(jokes());
		TestSupport.loaded();
		assertEquals("笑话", text(a.findViewById(android.R.id.content), R.id.fun_title_tv));
		assertEquals(10, flipper(a).getChildCount());
		assertEquals("排队", title(a));
		assertEquals(page1.getJSONObject(0).getString("content"), text(flipper(a).getCurrentView(), R.id.fun_content));
		// Jokes have no answer button; it is hidden, not just empty.
		assertEquals(View.GONE, flipper(a).getCurrentView().findViewById(R.id.fun_button).getVisibility());
		assertEquals(string(R.string.funRemind), ShadowToast.getTextOfLatestToast());

		// Next moves to index 1, a right-to-left fling to 2, a left-to-right fling back to 1 and
		// previous to 0, so each way of paging is tried.
		click(a, R.id.fun_next);
		assertEquals("手纸", title(a));
		fling(a, -300);
		assertEquals("信号", title(a));
		fling(a, 300);
		click(a, R.id.fun_pre);
		assertEquals("排队", title(a));

		// the like is counted once; a second tap on the same page is refused
		click(a, R.id.fun_ding);
		// The reply to a like is a toast with the new total, here the count read before opening
		// plus one.
		assertTrue(TestSupport.idleUntil(() -> ("已有" + (likes + 1) + "人顶").equals(ShadowToast.getTextOfLatestToast()),
				10000));
		click(a, R.id.fun_ding);
		assertEquals(string(R.string.already_ding), ShadowToast.getTextOfLatestToast());

		// past the last item of page 1 comes page 2
		for (int i = 0; i < 9; i++) {
			click(a, R.id.fun_next);
		}
		assertEquals("约会", title(a));
		// Passing the last child loads page 2 and appends it to the flipper; page 2 holds one
		// joke, so there are 11 children and the reader lands on it.
		click(a, R.id.fun_next);
		TestSupport.loaded();
		assertEquals(11, flipper(a).getChildCount());
		assertEquals("末班车", text(flipper(a).getChildAt(10), R.id.fun_title));
		assertEquals("末班车", title(a));
		// page 3 is empty: the reader stays on the last joke
		click(a, R.id.fun_next);
		TestSupport.loaded();
		assertEquals("末班车", title(a));
	}

	@Test
	public void aRiddlesButtonShowsItsAnswer() throws Exception {
		FunListActivity riddles = open(list(3, 12, "谜语"));
		TestSupport.loaded();
		// tap returns the intent the list starts for row 1; the reader is opened from that intent,
		// as the list would open it.
		Intent item = tap((AdapterView<?>) riddles.findViewById(R.id.funlist_listview), 1);
		FunContentActivity a = open(item);
		assertEquals("谜语", text(a.findViewById(android.R.id.content), R.id.fun_title_tv));
		assertEquals("猜一物", title(a));
		View answer = flipper(a).getCurrentView().findViewById(R.id.fun_button);
		assertEquals(View.VISIBLE, answer.getVisibility());
		answer.performClick();
		// The answer is shown in a dialog whose custom view holds the answer text and an OK button
		// that dismisses it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("厕所", text(d.getWindow().getDecorView(), R.id.answer));
		d.findViewById(R.id.answerOK).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void aPictureLoadsAndItsZoomDragsPinchesAndSavesIt() throws Exception {
		FunListActivity pictures = open(list(4, 4, "趣图"));
		TestSupport.loaded();
		// Row 0 of the picture grid opens the reader at that picture.
		FunContentActivity a = open(tap((AdapterView<?>) pictures.findViewById(R.id.funpiclist_grideview), 0));
		ImageView pic = (ImageView) flipper(a).getCurrentView().findViewById(R.id.fun_pic);
		// The picture view is shown only once the image has downloaded, up to 15 s here, and the
		// fun_pro view is then hidden.
		assertTrue(TestSupport.idleUntil(() -> pic.getVisibility() == View.VISIBLE, 15000));
		assertEquals(View.GONE, flipper(a).getCurrentView().findViewById(R.id.fun_pro).getVisibility());
		pic.performClick();
		Intent zoom = shadowOf(app).getNextStartedActivity();
		assertEquals("http://www.service.example/ohbaba/interface/fun/fun_4401.jpg", zoom.getStringExtra("imageUrl"));

		FunZoomActivity z = open(zoom);
		ImageView image = (ImageView) z.findViewById(R.id.fun_zoom_imageView);
		// The zoom screen shows the very bitmap the reader kept in the static zoomDrawable field
		// rather than a new download, so assertSame checks identity, not equal pixels.
		assertSame(FunContentActivity.zoomDrawable, ((BitmapDrawable) image.getDrawable()).getBitmap());
		float[] start = values(image), moved, pinched;
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 130, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 130, 0));
		moved = values(image);
		// A one-finger drag from (100, 100) to (150, 130) shifts the image matrix's translation by
		// exactly 50 and 30.
		assertEquals(start[Matrix.MTRANS_X] + 50, moved[Matrix.MTRANS_X], 0.01);
		assertEquals(start[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.01);
		// two fingers 100 apart, then 200 apart: twice the size
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The second finger going down is encoded as ACTION_POINTER_DOWN with its pointer index,
		// 1, shifted into the action's index bits.
		image.dispatchTouchEvent(twoFingers(t + 40, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		image.dispatchTouchEvent(twoFingers(t + 50, MotionEvent.ACTION_MOVE, 200));
		pinched = values(image);
		// The fingers start 100 apart and move to 200 apart, so the scale grows by 200 / 100 = 2.
		assertEquals(moved[Matrix.MSCALE_X] * 2, pinched[Matrix.MSCALE_X], 0.01);

		z.findViewById(R.id.fun_zoom_save_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The file is saved under ROOTPATH/myimage, named after the last segment of the image URL.
		assertTrue(new File(Ohbabad.ROOTPATH + "/myimage/fun_4401.jpg").length() > 0);
		assertEquals("图片保存在根目录的/ohbaba/myimage", ShadowToast.getTextOfLatestToast());
		// Saving the same picture again finds the file already there and only reports that with a
		// toast.
		z.findViewById(R.id.fun_zoom_save_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("文件已经存在", ShadowToast.getTextOfLatestToast());
		// a picture of another kind is saved too
		FunZoomActivity gif = open(new Intent(zoom).putExtra("imageUrl", "http://www.service.example/pic/moving.gif"));
		gif.findViewById(R.id.fun_zoom_save_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(Ohbabad.ROOTPATH + "/myimage/moving.gif").length() > 0);
	}

	private static float[] values(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	/** Two fingers on a line at y 100, the first at x 100, the second dx to its right. */
	private static MotionEvent twoFingers(long t, int action, float dx) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[0].id = 0;
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = 100;
		c[0].y = 100;
		c[1].x = 100 + dx;
		c[1].y = 100;
		// Two pointers with ids 0 and 1, no meta or button state, precision 1 on both axes and
		// zero device, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
