/*
 * Tests that go from posting comments through ClientAdapter to reading them on the comment list,
 * then writing one on the comment screen and seeing the list reload. The list screen and the
 * writing screen are driven by hand through their lifecycles, as they would be when one opens the
 * other and the user comes back. rows ignores the list's footer, so counts are of comments only,
 * and cell reads each shown row.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.image;
import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.cell;
import static com.elridex.ohbaba.activity.fun.FunSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.network.ClientAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Comments on a fun item: the list ten a page, writing one (an empty one refused), the list showing it. */
@RunWith(RobolectricTestRunner.class)
public class FunCommentTest {

	private Application app;

	@Before
	public void setUp() {
		app = FunSupport.start();
	}

	private static int rows(ListView l) {
		// A ListView with a footer wraps its adapter so that getCount includes the footer views;
		// subtracting them leaves the comment rows alone.
		return l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	@Test
	public void commentsListTenAPageAndAWrittenOneComesFirst() throws Exception {
		// The nickname and the "3_6" reported here are what the first cell's name, head and body
		// drawables are checked against below.
		assertNotNull(call(cb -> ClientAdapter.reportUserInfo(MainActivity.mClientId, "小蹲", "", "3_6", cb)));
		// Ten comments 趣评1..趣评10 are posted in order, so the newest, 趣评10, is expected at the top
		// and one full page is 10 rows.
		for (int i = 1; i <= 10; i++) {
			String c = "趣评" + i;
			assertNotNull(call(cb -> ClientAdapter.funComment(1, "5510", MainActivity.mClientId, c, cb)));
		}
		// as FunContentActivity's "look" button opens it
		ActivityController<LookCommentActivity> look = Robolectric.buildActivity(LookCommentActivity.class,
				new Intent(app, LookCommentActivity.class).putExtra("fun_id", "5510").putExtra("pro_id", 1)).setup();
		TestSupport.loaded();
		ListView l = (ListView) look.get().findViewById(R.id.funCommentList);
		assertEquals(10, rows(l));
		assertEquals("趣评10", text(cell(l, 0), R.id.comment_content));
		assertEquals("小蹲", text(cell(l, 0), R.id.nick_name));
		assertEquals(R.drawable.tou_3_weixiao, image(cell(l, 0), R.id.avatar_head));
		assertEquals(R.drawable.shen_6_shuai, image(cell(l, 0), R.id.avatar_body));

		look.get().findViewById(R.id.fun_pen_btn).performClick();
		// The pen button starts the writing screen instead of showing it inline; its intent is
		// captured to check the fun_id and pro_id it carries.
		Intent write = shadowOf(app).getNextStartedActivity();
		assertEquals("5510", write.getStringExtra("fun_id"));
		assertEquals(1, write.getIntExtra("pro_id", -1));
		// The list is paused and stopped the way it would be when the writing screen covers it, so
		// the restart later runs its reload.
		look.pause().stop();
		FunCommentActivity w = Robolectric.buildActivity(FunCommentActivity.class, write).setup().get();
		w.findViewById(R.id.comment_pen_btn).performClick();
		// Tapping send with an empty text only shows a toast and keeps the screen open.
		assertEquals(string(R.string.please_input_comment), ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
		((EditText) w.findViewById(R.id.comment_et)).setText("新的趣评");
		// Typing "新的趣评" (4 characters) updates the counter to 140 - 4 = 136 before anything is
		// sent.
		assertEquals("136", text(w.findViewById(android.R.id.content), R.id.comment_count));
		w.findViewById(R.id.comment_pen_btn).performClick();
		assertTrue(TestSupport.idleUntil(w::isFinishing, 10000));
		assertEquals(string(R.string.comment_success), ShadowToast.getTextOfLatestToast());

		// back on the list: page 1 again with the new comment first, page 2 behind the footer
		look.restart().start().resume();
		TestSupport.loaded();
		assertEquals("新的趣评", text(cell(l, 0), R.id.comment_content));
		View footer = cell(l, rows(l));
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		TestSupport.loaded();
		// Page 2 is added after page 1's rows, so its single comment, the oldest one 趣评1, is at
		// index 10.
		assertEquals("趣评1", text(cell(l, 10), R.id.comment_content));
		// coming back after 更多 starts again from page 1
		look.pause().stop().restart().start().resume();
		TestSupport.loaded();
		assertEquals(10, rows(l));
		assertEquals("新的趣评", text(cell(l, 0), R.id.comment_content));
	}
}
