/*
 * Tests sharing against the test server, with token rows cleared around each test. sharePicture
 * opens the first picture of the fun list, waits for its image and captures the FunAuthActivity
 * intent. linkFrom links one target by tapping it and signing in through AuthActivity while the
 * screen is stopped, then checks the target's chosen background. Posts are verified through
 * SignInSupport.Log, whose line() waits for a printed line holding the expected parts; the MMS
 * test reads the composer intent instead. The SOS and comment tests set up a toilet through
 * DetailSupport and also check that the background send threads end.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.loaded;
import static com.elridex.ohbaba.activity.SignInSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.fun.FunAuthActivity;
import com.elridex.ohbaba.activity.fun.FunContentActivity;
import com.elridex.ohbaba.activity.fun.FunListActivity;
import com.elridex.ohbaba.model.WeiboAccessToken;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Sharing: a fun picture to the linked accounts or by MMS, the SOS from a toilet, a comment shared. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends SignInSupport.CleanRows {

	@Before
	public void setUp() {
		// zoomDrawable is static and marks a loaded picture. Resetting it keeps an earlier test's
		// picture from satisfying this test's wait.
		FunContentActivity.zoomDrawable = null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		// Builds whichever activity the intent names, so captured intents run without a class
		// known in advance. The cast is unchecked, so a wrong T fails only at the caller.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The first picture of 趣图, opened from its list as the fun tab does; returns the share screen's intent. */
	private Intent sharePicture() throws Exception {
		// These extras open the list as the fun tab would. loaded() is called before the grid is
		// read.
		ActivityController<FunListActivity> list = open(new Intent(app, FunListActivity.class).putExtra("pro_type", 4)
				.putExtra("title", "趣图").putExtra("pro_id", 4));
		loaded();
		AdapterView<?> grid = (AdapterView<?>) list.get().findViewById(R.id.funpiclist_grideview);
		// performItemClick needs a child view, so the adapter builds one for position 0, which is
		// passed along with its item id.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		ActivityController<FunContentActivity> content = open(next());
		// The share button is tapped only once zoomDrawable is set, that is, once the picture has
		// arrived, with a 15000 limit.
		assertTrue(TestSupport.idleUntil(() -> FunContentActivity.zoomDrawable != null, 15000));
		content.get().findViewById(R.id.fun_share).performClick();
		Intent share = next();
		assertEquals(FunAuthActivity.class.getName(), share.getComponent().getClassName());
		// the next picture, shared before it arrives, goes without the first one
		content.get().findViewById(R.id.fun_next).performClick();
		content.get().findViewById(R.id.fun_share).performClick();
		Intent none = next();
		assertNull(none.getStringExtra("imageUrl"));
		assertEquals(View.GONE, open(none).get().findViewById(R.id.comment_pic).getVisibility());
		return share;
	}

	/** Waits for a toast of each string. */
	private void toasts(int... ids) {
		for (int id : ids) {
			String s = app.getString(id);
			// Each string is awaited in turn with its own 15000 limit. Order does not matter,
			// because showedToast looks at every toast shown so far.
			assertTrue("no toast " + s, TestSupport.idleUntil(() -> ShadowToast.showedToast(s), 15000));
		}
	}

	/** Taps a share target that is not linked: it opens AuthActivity, which links it; back, it is chosen. */
	private void linkFrom(ActivityController<? extends Activity> screen, int target, String type, int chosen) throws Exception {
		// Tapping a target that is not linked starts AuthActivity with the service name in the
		// type extra.
		screen.get().findViewById(target).performClick();
		Intent auth = next();
		assertEquals(type, auth.getStringExtra("type"));
		screen.pause().stop();
		signIn(auth);
		screen.restart().start().resume();
		// After coming back, the target's background must be the chosen drawable, for example
		// sinaweibose for comment_sina.
		assertEquals(chosen, shadowOf(screen.get().findViewById(target).getBackground()).getCreatedFromResId());
	}

	private static String escaped(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	@Test
	public void aFunPictureIsSharedWithItsPictureToEveryLinkedAccount() throws Exception {
		ActivityController<FunAuthActivity> share = open(sharePicture());
		FunAuthActivity a = share.get();
		String text = ((EditText) a.findViewById(R.id.comment_et)).getText().toString();
		// The prefilled text ends in the four-character tag @噢粑粑. The QQ post replaces that tag
		// with @ohbaba, while Sina and Renren keep the text whole.
		assertTrue(text.endsWith("@噢粑粑"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.comment_pic).getVisibility());
		linkFrom(share, R.id.comment_sina, "sina", R.drawable.sinaweibose);
		linkFrom(share, R.id.comment_qq, "qq", R.drawable.tencentweibose);
		linkFrom(share, R.id.comment_renren, "renren", R.drawable.renrenweibose);

		try (SignInSupport.Log log = new SignInSupport.Log()) {
			a.findViewById(R.id.comment_pen_btn).performClick();
			toasts(R.string.tencent_publish_success, R.string.sina_publish_success, R.string.renren_publish_success);
			// Dropping the last four characters removes the tag, which leaves the body that the QQ
			// post carries.
			String body = text.substring(0, text.length() - 4);
			log.line("qq /api/t/add_pic", escaped(body + "@ohbaba"), "with a picture of");
			log.line("sina /statuses/upload.json", escaped(text), "with a picture of");
			// The Renren feed names the picture by its server address, fun_4401.jpg, while the QQ
			// and Sina lines report an uploaded picture.
			log.line("renren feed.publishFeed", escaped(text), "image http://www.service.example/ohbaba/interface/fun/fun_4401.jpg");
		}
		// Once all three sends have reported, the share screen closes itself.
		assertTrue(a.isFinishing());
	}

	@Test
	public void theMmsButtonHandsTheTextAndPictureToTheComposer() throws Exception {
		ActivityController<FunAuthActivity> share = open(sharePicture());
		FunAuthActivity a = share.get();
		String text = ((EditText) a.findViewById(R.id.comment_et)).getText().toString();
		a.findViewById(R.id.comment_message).performClick();
		Intent mms = next();
		assertEquals(Intent.ACTION_SEND, mms.getAction());
		assertEquals("com.android.mms.ui.ComposeMessageActivity", mms.getComponent().getClassName());
		// The subject is the text without its tag. The stream is the file fun_4401.jpg under the
		// app's image path.
		assertEquals(text.substring(0, text.length() - "@噢粑粑".length()), mms.getStringExtra("subject"));
		assertEquals(Uri.parse("file://" + Ohbabad.ohbabaApp.getImagePath() + "/fun_4401.jpg"),
				mms.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(shadows = FindToiletsTest.AnswerGeocoder.class)
	public void sosFromAToiletPostsTheCallForPaperWithThePositionToSina() throws Exception {
		// The shadowed geocoder returns this address and records the coordinates it was asked
		// about.
		FindToiletsTest.AnswerGeocoder.answer = FindToiletsTest.address("北京市", "海淀区学院路");
		long tid = DetailSupport.ownToilet(app, 39.9712, 116.3021);
		JSONObject toilet = DetailSupport.find(DetailSupport.nearby(39.9712, 116.3021), tid);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		DetailSupport.detail(host).findViewById(R.id.detail_sos_btn).performClick();
		// SOS looks the address up in the background, so the test waits until an activity has been
		// started.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		// the address is looked up at the toilet itself
		assertEquals(39.9712, FindToiletsTest.AnswerGeocoder.asked[0], 1e-4);
		assertEquals(116.3021, FindToiletsTest.AnswerGeocoder.asked[1], 1e-4);
		ActivityController<FunAuthActivity> sos = open(next());
		FunAuthActivity a = sos.get();
		assertEquals("求厕纸", ((TextView) a.findViewById(R.id.comment_title_tv)).getText().toString());
		String text = ((EditText) a.findViewById(R.id.comment_et)).getText().toString();
		// The text must begin with the geocoded street, followed by the toilet's description from
		// the server.
		assertTrue(text, text.startsWith("我在海淀区学院路" + toilet.getString("description") + "的"));
		linkFrom(sos, R.id.comment_sina, "sina", R.drawable.sinaweibose);
		// refused first, then sent again from the same screen
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		WeiboAccessToken t = SignInSupport.tokens(app, "sina").get(0);
		String issued = t.getAccessToken();
		// An access token the server never issued makes the first send fail with
		// sina_publish_failed. The issued token is then put back for the second send.
		SignInSupport.setToken(app, t, "revoked");
		a.findViewById(R.id.comment_pen_btn).performClick();
		toasts(R.string.sina_publish_failed);
		SignInSupport.setToken(app, t, issued);

		try (SignInSupport.Log log = new SignInSupport.Log()) {
			a.findViewById(R.id.comment_pen_btn).performClick();
			toasts(R.string.sina_publish_success);
			String line = log.line("sina /statuses/update.json", escaped(text), " at lat=");
			// The line ends with " at lat=<lat> long=<lon>". The text after " at lat=" (8
			// characters) is split on " long=" to give the two numbers.
			String[] at = line.substring(line.indexOf(" at lat=") + 8).split(" long=");
			// back from Baidu to Google coordinates (the app takes the offset at the Baidu point: some 13 m off)
			assertEquals(toilet.getDouble("lat"), Double.parseDouble(at[0]), 2e-4);
			assertEquals(toilet.getDouble("lon"), Double.parseDouble(at[1].trim()), 2e-4);
		}
		// each send's thread ends once its toasts are over
		List<Thread> sends = new ArrayList<Thread>();
		// A new thread counts as a send if any frame of its stack belongs to FunAuthActivity or
		// one of its inner classes. Exactly two must be found, one for the refused send and one
		// for the accepted one.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				if (!before.contains(e.getKey()) && f.getClassName().startsWith(FunAuthActivity.class.getName())) {
					sends.add(e.getKey());
					break;
				}
			}
		}
		assertEquals(2, sends.size());
		// Fake time is advanced by 8 seconds, after which each send thread is joined for up to
		// 5000 ms and must have ended.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		for (Thread s : sends) {
			s.join(5000);
			assertFalse(s.isAlive());
		}
		DetailSupport.close(host);
	}

	@Test
	public void aCommentWithSharingOnIsPostedToTheLinkedAccounts() throws Exception {
		long tid = DetailSupport.ownToilet(app, 39.9716, 116.3025);
		ActivityController<TabToiletDetailActivity> host = DetailSupport.open(app, tid);
		// The menban radio button shows tab TAB4, whose comment button starts CommentActivity.
		host.get().findViewById(R.id.radio_btn_menban).performClick();
		Activity tab = host.get().getLocalActivityManager().getActivity(TabToiletDetailActivity.TAB4);
		loaded();
		tab.findViewById(R.id.comment_btn).performClick();
		ActivityController<CommentActivity> comment = open(next());
		// Only QQ and Renren are linked, so the post must not reach Sina, as checked after the log
		// lines.
		linkFrom(comment, R.id.comment_qq, "qq", R.drawable.tencentweibose);
		linkFrom(comment, R.id.comment_renren, "renren", R.drawable.renrenweibose);

		// nanoTime makes the text unique, so the log match cannot hit a line from an earlier post.
		String text = "clean and quiet " + System.nanoTime();
		((EditText) comment.get().findViewById(R.id.comment_et)).setText(text);
		try (SignInSupport.Log log = new SignInSupport.Log()) {
			comment.get().findViewById(R.id.comment_pen_btn).performClick();
			// The comment itself must succeed, as well as both shares.
			toasts(R.string.comment_success, R.string.tencent_publish_success, R.string.renren_publish_success);
			log.line("qq /api/t/add ", text + "@ohbaba");
			log.line("renren status.set", text);
			assertFalse(ShadowToast.showedToast(app.getString(R.string.sina_publish_success)));
		}
		// the thread that shared it ends
		String sync = CommentActivity.class.getName() + "$";
		assertTrue(TestSupport.idleUntil(() -> Thread.getAllStackTraces().values().stream()
				.noneMatch(t -> Arrays.stream(t).anyMatch(f -> f.getClassName().startsWith(sync))), 10000));
		DetailSupport.close(host);
	}
}
