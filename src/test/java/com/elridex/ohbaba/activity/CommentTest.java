/*
 * Drives a toilet's comment tab, the reply list of one comment and CommentActivity against the
 * server. Each test makes its own toilet through DetailSupport.ownToilet, sets
 * MainActivity.mClientId to a new client reported with a nickname and avatar code, and posts
 * comments directly through ClientAdapter. Only then does it open TabToiletDetailActivity and
 * reach the embedded ToiletCommentListActivity under TabToiletDetailActivity.TAB4. The static
 * fields mClientId and ToiletCommentListActivity.isLeaved are reset before and after each test, so
 * no test starts with another's values. The screens start one another through intents that the
 * tests take from the application shadow and replay with Robolectric.buildActivity.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.image;
import static com.elridex.ohbaba.TestSupport.loaded;
import static com.elridex.ohbaba.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.Comment;
import com.elridex.ohbaba.network.ClientAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A toilet's comment tab: the list, a comment's replies, writing a comment or a reply. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		ToiletCommentListActivity.isLeaved = false;
	}

	@After
	public void tearDown() {
		MainActivity.mClientId = "";
		ToiletCommentListActivity.isLeaved = false;
	}

	/** A toilet of one's own near this latitude, at a point no run has used. */
	private long own(double lat) throws Exception {
		// nanoTime % 1000000 divided by 1e8 moves the point by less than 0.01 degrees; for
		// example, lat 26.1 and a remainder of 123456 give 26.10123456, so each run gets a toilet
		// with no earlier comments.
		return DetailSupport.ownToilet(app, lat + (System.nanoTime() % 1000000) / 1e8, 103.1);
	}

	/** A client of one's own with this nickname and avatar code; the app then writes as it. */
	private static void client(String nick, String avatarCode) {
		// The "7" prefix plus nanoTime gives a new id on each call, and assertNotNull requires
		// that the server accepted the user info.
		MainActivity.mClientId = "7" + System.nanoTime();
		assertNotNull(TestSupport.call(cb -> ClientAdapter.reportUserInfo(MainActivity.mClientId, nick, "", avatarCode, cb)));
	}

	/** Posts n comments on a toilet, the last one newest; returns the newest's id. */
	private static long comments(long tid, String text, int n) throws Exception {
		// Comments are posted oldest first with suffixes 1 to n, so the newest reads text followed
		// by n; argument 1 with a null parent posts a top-level comment, while elsewhere 2 with a
		// comment id posts a reply.
		for (int i = 1; i <= n; i++) {
			String c = text + i;
			assertNotNull(TestSupport.call(cb -> ClientAdapter.comment(tid, c, "", 1, null, cb)));
		}
		// The first entry of page 1 is taken as the newest, which is the order the list tests
		// below also rely on.
		String page = TestSupport.call(cb -> ClientAdapter.getComments(tid, 1, cb));
		return new JSONObject(page).getJSONArray("comments").getJSONObject(0).getLong("id");
	}

	/** Opens the toilet's details and its comment tab, and waits for the first page. */
	private static ToiletCommentListActivity tab(ActivityController<TabToiletDetailActivity> host) {
		// A click on the radio button switches to the comment tab, and loaded waits for that tab's
		// loading dialog to close before rows are counted.
		host.get().findViewById(R.id.radio_btn_menban).performClick();
		ToiletCommentListActivity tab = (ToiletCommentListActivity) host.get().getLocalActivityManager()
				.getActivity(TabToiletDetailActivity.TAB4);
		loaded();
		return tab;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.toiletCommentList);
	}

	private static int rows(Activity a) {
		// The adapter count includes the footer views; with 10 comments and the "more" footer it
		// is 11, and this returns 10.
		return list(a).getAdapter().getCount() - list(a).getFooterViewsCount();
	}

	private static View row(Activity a, int i) {
		// Passing a null convertView makes the adapter build a new row on every call, so each call
		// shows the data as it is now.
		return list(a).getAdapter().getView(i, null, list(a));
	}

	/** The "more" footer, or null in reply mode. */
	private static View footer(Activity a) {
		ListView l = list(a);
		// The footer sits at the last adapter position.
		return l.getFooterViewsCount() == 0 ? null : l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
	}

	/** Taps a row and returns the intent it sends. */
	private Intent tap(Activity a, int i) {
		// getNextStartedActivity returns the intent the click sent and removes it from the
		// shadow's queue.
		list(a).performItemClick(row(a, i), i, list(a).getAdapter().getItemId(i));
		return shadowOf(app).getNextStartedActivity();
	}

	/** Writes text in CommentActivity started with this intent and posts it; returns the screen. */
	private static ActivityController<CommentActivity> write(Intent intent, String text) {
		ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class, intent).setup();
		((EditText) c.get().findViewById(R.id.comment_et)).setText(text);
		// The toast count is taken before the click, so a toast shown earlier cannot satisfy the
		// wait; the post also has to close its dialog before the wait ends.
		int toasts = ShadowToast.shownToastCount();
		c.get().findViewById(R.id.comment_pen_btn).performClick();
		assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts
				&& !ShadowDialog.getLatestDialog().isShowing(), 10000));
		return c;
	}

	@Test
	public void tabListsTenCommentsAPageWithAvatarsAndATapShowsTheReplies() throws Exception {
		// Eleven comments make page 1 show comments 11 to 2 with the footer, and the single reply
		// to the newest gives row 0 its count of 1.
		long tid = own(26.1);
		client("小蹲", "3_6");
		long newest = comments(tid, "评论", 11);
		assertNotNull(TestSupport.call(cb -> ClientAdapter.comment(tid, "回复一", "", 2, String.valueOf(newest), cb)));

		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		ToiletCommentListActivity tab = tab(host);
		assertEquals(10, rows(tab));
		assertEquals(View.VISIBLE, footer(tab).getVisibility());
		assertEquals("更多", text(footer(tab), R.id.footer_text));
		View first = row(tab, 0);
		assertEquals("小蹲", text(first, R.id.nick_name));
		assertEquals("评论11", text(first, R.id.comment_content));
		assertEquals("1", text(first, R.id.leave_message_count));
		assertEquals("评论2", text(row(tab, 9), R.id.comment_content));
		// the avatar code 3_6 gives the third head and the sixth body
		assertEquals(R.drawable.tou_3_weixiao, image(first, R.id.avatar_head));
		assertEquals(R.drawable.shen_6_shuai, image(first, R.id.avatar_body));

		Intent replies = tap(tab, 0);
		assertEquals(newest, replies.getLongExtra("cid", -1));
		assertEquals(tid, replies.getLongExtra("tid", -1));
		// The host is paused before the reply screen is built, as a platform start would pause it.
		host.pause();
		ActivityController<ToiletCommentListActivity> reply = Robolectric
				.buildActivity(ToiletCommentListActivity.class, replies).setup();
		ToiletCommentListActivity r = reply.get();
		// The title of the reply screen carries the reply count.
		assertEquals("留言(1)", ((TextView) r.findViewById(R.id.list_title_tv)).getText().toString());
		assertEquals(View.VISIBLE, r.findViewById(R.id.toiletCommentRelativeLayout).getVisibility());
		assertEquals("小蹲", ((TextView) r.findViewById(R.id.detail_name_txt)).getText().toString());
		assertEquals("评论11", ((TextView) r.findViewById(R.id.comment_content)).getText().toString());
		assertEquals(R.drawable.tou_3_weixiao, image(r.getWindow().getDecorView(), R.id.message_avatar_head));
		assertEquals(1, rows(r));
		assertEquals("回复一", text(row(r, 0), R.id.comment_content));
		reply.pause().stop().destroy();
		DetailSupport.close(host);
	}

	@Test
	public void penWritesACommentThatTheTabThenLists() throws Exception {
		long tid = own(26.3);
		client("写手", "2_2");
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		ToiletCommentListActivity tab = tab(host);
		// A new toilet starts with no rows.
		assertEquals(0, rows(tab));

		tab.findViewById(R.id.comment_btn).performClick();
		Intent pen = shadowOf(app).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), pen.getComponent().getClassName());
		assertEquals(tid, pen.getLongExtra("tid", -1));
		// No "cid" extra means the pen writes a top-level comment.
		assertFalse(pen.hasExtra("cid"));
		host.pause();
		ActivityController<CommentActivity> c = write(pen, "很干净");
		assertEquals("评论", ((TextView) c.get().findViewById(R.id.comment_title_tv)).getText().toString());
		assertEquals("137", ((TextView) c.get().findViewById(R.id.comment_count)).getText().toString());
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();

		// Resuming the host makes the tab load page 1 again, which now holds the new comment.
		host.resume();
		loaded();
		assertEquals(1, rows(tab));
		assertEquals("很干净", text(row(tab, 0), R.id.comment_content));
		assertEquals("写手", text(row(tab, 0), R.id.nick_name));
		DetailSupport.close(host);
	}

	@Test
	public void aPostTheStandInRefusesShowsTheNetworkToastAndStays() {
		client("写手", "1_1");
		// the intent the comment tab of a toilet the stand-in does not know sends
		ActivityController<CommentActivity> c = write(new Intent(app, CommentActivity.class).putExtra("tid", 1L), "有人吗");
		assertEquals(app.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
		assertFalse(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void pagingAddsThePageAfterTheLastAndStartsAgainOnResume() throws Exception {
		long tid = own(26.5);
		client("翻页", "1_1");
		comments(tid, "第", 11);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		ToiletCommentListActivity tab = tab(host);
		assertEquals(10, rows(tab));

		// a tap on the footer asks for page 2, which is the last: the footer goes
		View more = footer(tab);
		// The footer text changes at once on the tap, before the answer arrives; page 2 holds only
		// comment 1, so it is appended at row 10 and the footer is hidden.
		more.performClick();
		assertEquals("正在加载…", text(more, R.id.footer_text));
		assertTrue(TestSupport.idleUntil(() -> rows(tab) == 11, 10000));
		assertEquals("第1", text(row(tab, 10), R.id.comment_content));
		assertEquals(View.GONE, more.getVisibility());

		// leaving and coming back shows page 1 again, once
		host.pause();
		// After the resume the list holds only page 1 again, and the footer is visible.
		host.resume();
		loaded();
		assertEquals(10, rows(tab));
		assertEquals("第11", text(row(tab, 0), R.id.comment_content));
		assertEquals(View.VISIBLE, more.getVisibility());
		DetailSupport.close(host);
	}

	@Test
	public void replyModeWritesUnderTheCommentAndRefetchesItsReplies() throws Exception {
		long tid = own(26.7);
		client("楼主", "4_1");
		// The main comment is posted first and gets a reply; ten later comments push it to the
		// 11th place, which is page 2, row 10.
		long cid = comments(tid, "主评论", 1);
		assertNotNull(TestSupport.call(cb -> ClientAdapter.comment(tid, "沙发", "", 2, String.valueOf(cid), cb)));
		comments(tid, "后来", 10);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		ToiletCommentListActivity tab = tab(host);
		// the comment is the 11th, behind 更多
		footer(tab).performClick();
		assertTrue(TestSupport.idleUntil(() -> rows(tab) == 11, 10000));
		Intent replies = tap(tab, 10);
		host.pause();
		ActivityController<ToiletCommentListActivity> reply = Robolectric
				.buildActivity(ToiletCommentListActivity.class, replies).setup();
		ToiletCommentListActivity r = reply.get();
		// no paging footer, and replies show no reply count
		assertEquals(null, footer(r));
		assertEquals(View.GONE, row(r, 0).findViewById(R.id.leave_message_count).getVisibility());
		assertEquals(View.GONE, row(r, 0).findViewById(R.id.message_image).getVisibility());

		// the pen there writes a reply to this comment
		r.findViewById(R.id.comment_btn).performClick();
		Intent pen = shadowOf(app).getNextStartedActivity();
		assertEquals(cid, pen.getLongExtra("cid", -1));
		assertEquals(tid, pen.getLongExtra("tid", -1));
		reply.pause();
		// The client is switched before writing, so the reply is shown under a second nickname and
		// avatar.
		client("跟帖", "5_5");
		ActivityController<CommentActivity> c = write(pen, "板凳");
		assertEquals("留言", ((TextView) c.get().findViewById(R.id.comment_title_tv)).getText().toString());
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();

		// coming back refetches: the reply is under the comment, not a comment of the toilet
		reply.resume();
		loaded();
		assertEquals("留言(2)", ((TextView) r.findViewById(R.id.list_title_tv)).getText().toString());
		assertEquals(2, rows(r));
		assertEquals("板凳", text(row(r, 1), R.id.comment_content));
		assertEquals("跟帖", text(row(r, 1), R.id.nick_name));
		assertEquals(R.drawable.shen_5_matong, image(row(r, 1), R.id.avatar_body));
		// Writing a reply leaves the static isLeaved flag false.
		assertFalse(ToiletCommentListActivity.isLeaved);
		// Page 2 still holds just the main comment, so the reply was not added as a comment of the
		// toilet.
		JSONObject page = new JSONObject(TestSupport.call(cb -> ClientAdapter.getComments(tid, 2, cb)));
		assertEquals(1, page.getJSONArray("comments").length());
		// the screen off and on keeps the replies
		reply.pause().resume();
		assertEquals(2, rows(r));
		assertEquals("板凳", text(row(r, 1), R.id.comment_content));
		reply.pause().stop().destroy();

		// opened as the squat screen opens it, with no page: the refetched page 1 lacks the comment,
		// and the screen off and on still shows the replies it came with, not page 1's comments
		reply = Robolectric.buildActivity(ToiletCommentListActivity.class, new Intent(app, ToiletCommentListActivity.class)
				.putExtra("tid", tid).putExtra("cid", cid)
				.putExtra("comment", new Comment(page.getJSONArray("comments").getJSONObject(0)))).setup();
		ToiletCommentListActivity q = reply.get();
		q.findViewById(R.id.comment_btn).performClick();
		reply.pause();
		write(shadowOf(app).getNextStartedActivity(), "地板").pause().stop().destroy();
		reply.resume();
		loaded();
		reply.pause().resume();
		assertEquals(2, list(q).getCount());
		assertEquals("板凳", text(row(q, 1), R.id.comment_content));
		reply.pause().stop().destroy();
		DetailSupport.close(host);
	}

	@Test
	public void theTextNullFromTheServerShowsNothing() throws Exception {
		long tid = own(26.9);
		client("null", "1_1");
		comments(tid, "正常", 1);
		assertNotNull(TestSupport.call(cb -> ClientAdapter.comment(tid, "null", "", 1, null, cb)));
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		ToiletCommentListActivity tab = tab(host);
		assertEquals(2, rows(tab));
		assertEquals("", text(row(tab, 0), R.id.comment_content));
		assertEquals("", text(row(tab, 0), R.id.nick_name));
		assertEquals("正常1", text(row(tab, 1), R.id.comment_content));
		assertEquals("", text(row(tab, 1), R.id.nick_name));
		DetailSupport.close(host);
	}
}
