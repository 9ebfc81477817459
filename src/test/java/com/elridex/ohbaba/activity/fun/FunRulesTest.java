package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.cell;
import static com.elridex.ohbaba.activity.fun.FunSupport.open;
import static com.elridex.ohbaba.activity.fun.FunSupport.string;
import static com.elridex.ohbaba.activity.fun.FunSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.model.Fun;
import com.elridex.ohbaba.model.FunGames;
import com.elridex.ohbaba.model.FunMagic;
import com.elridex.ohbaba.model.Program;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules the fun screens rest on: where paging stops, and what a failed request leaves on the screen. */
@RunWith(RobolectricTestRunner.class)
public class FunRulesTest {

	private Application app;

	@Before
	public void setUp() {
		app = FunSupport.start();
	}

	private static ViewFlipper flipper(FunContentActivity a) {
		return (ViewFlipper) a.findViewById(R.id.viewFlipper);
	}

	private Intent look(String funId) {
		return new Intent(app, LookCommentActivity.class).putExtra("fun_id", funId).putExtra("pro_id", 1);
	}

	@Test
	public void pagingStopsAtTheEndsOfWhatThereIs() throws Exception {
		// a list program's items are paged from what the list stored: no request at either end
		FunListActivity riddles = open(new Intent(app, FunListActivity.class).putExtra("pro_type", 3)
				.putExtra("title", "谜语").putExtra("pro_id", 12));
		TestSupport.loaded();
		FunContentActivity a = open(tap((AdapterView<?>) riddles.findViewById(R.id.funlist_listview), 0));
		// A request would open a loading dialog, so the latest dialog must still be this one after
		// both ends are reached.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.fun_pre).performClick();
		assertEquals(string(R.string.flipper_first_alert), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.fun_next).performClick();
		assertEquals(1, flipper(a).getDisplayedChild());
		a.findViewById(R.id.fun_next).performClick();
		assertEquals(string(R.string.flipper_last_alert), ShadowToast.getTextOfLatestToast());
		assertEquals(2, flipper(a).getChildCount());
		assertEquals(before, ShadowDialog.getLatestDialog());

		// a joke program asks for pages until one comes back empty
		FunContentActivity jokes = open(new Intent(app, FunContentActivity.class).putExtra("pro_type", 0)
				.putExtra("pro_id", 1).putExtra("title", "笑话").putExtra("list_id", 0));
		TestSupport.loaded();
		// Each round walks to the last child and taps next once. Page 2 adds one joke (11) and
		// page 3 comes back empty with the no_data toast.
		for (int page = 2; page <= 3; page++) {
			while (flipper(jokes).getDisplayedChild() < flipper(jokes).getChildCount() - 1) {
				jokes.findViewById(R.id.fun_next).performClick();
			}
			jokes.findViewById(R.id.fun_next).performClick();
			TestSupport.loaded();
		}
		assertEquals(11, flipper(jokes).getChildCount());
		assertEquals(string(R.string.no_data), ShadowToast.getTextOfLatestToast());

		// the comment footer shows only while there are more pages: each tap adds the next one
		assertNotNull(call(cb -> ClientAdapter.funComment(1, "5508", MainActivity.mClientId, "又一条评论", cb)));
		JSONObject first = new JSONObject(call(cb -> ClientAdapter.getfunCommentList(1, 1, "5508", cb)));
		int pages = first.getInt("page_total");
		JSONObject last = new JSONObject(call(cb -> ClientAdapter.getfunCommentList(pages, 1, "5508", cb)));
		LookCommentActivity comments = open(look("5508"));
		TestSupport.loaded();
		ListView l = (ListView) comments.findViewById(R.id.funCommentList);
		for (int p = 2; p <= pages; p++) {
			View footer = cell(l, l.getAdapter().getCount() - 1);
			assertEquals(View.VISIBLE, footer.getVisibility());
			footer.performClick();
			TestSupport.loaded();
		}
		// Every page but the last holds 10, e.g. 3 pages with 4 on the last give 24 rows. Once the
		// last page is in, the footer is gone.
		assertEquals(10 * (pages - 1) + last.getJSONArray("result").length(),
				l.getAdapter().getCount() - l.getFooterViewsCount());
		assertEquals(View.GONE, cell(l, l.getAdapter().getCount() - 1).getVisibility());
	}

	@Test
	public void aFailedRequestShowsWhatIsStoredOrSaysTheNetworkFailed() throws Exception {
		// a joke program the server no longer has: the stored items and the network toast
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			Dao<Fun, Integer> dao = helper.getFunDao();
			for (String title : new String[] { "存下的一", "存下的二" }) {
				Fun f = new Fun();
				f.setTitle(title);
				f.setContent(title);
				f.setProgramId(99);
				dao.create(f);
			}
			// a riddle list's stored row, and one of another program of its type
			for (int id : new int[] { 98, 5 }) {
				Fun f = new Fun();
				f.setTitle("存下的" + id);
				f.setProgramId(id);
				f.setPro_type(3);
				dao.create(f);
			}
		} finally {
			// Pairs with getHelper above, also on failure.
			OpenHelperManager.releaseHelper();
		}
		FunContentActivity a = open(new Intent(app, FunContentActivity.class).putExtra("pro_type", 0)
				.putExtra("pro_id", 99).putExtra("title", "旧节目").putExtra("list_id", 0));
		TestSupport.loaded();
		assertEquals(2, flipper(a).getChildCount());
		assertEquals("存下的一", text(flipper(a).getCurrentView(), R.id.fun_title));
		assertEquals(string(R.string.network_exception), ShadowToast.getTextOfLatestToast());
		// loading more fails too: the stored items are not added again
		a.findViewById(R.id.fun_next).performClick();
		a.findViewById(R.id.fun_next).performClick();
		TestSupport.loaded();
		assertEquals(2, flipper(a).getChildCount());
		assertEquals("存下的二", text(flipper(a).getCurrentView(), R.id.fun_title));

		// a load more cancelled before it is sent adds nothing, and the next one asks for the same page
		FunContentActivity jokes = open(new Intent(app, FunContentActivity.class).putExtra("pro_type", 0)
				.putExtra("pro_id", 1).putExtra("title", "笑话").putExtra("list_id", 0));
		TestSupport.loaded();
		while (flipper(jokes).getDisplayedChild() < flipper(jokes).getChildCount() - 1) {
			jokes.findViewById(R.id.fun_next).performClick();
		}
		// This executor drops every task, so the load more is never sent. The default executor is
		// restored before the cancel.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
		});
		jokes.findViewById(R.id.fun_next).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.network_cancel), ShadowToast.getTextOfLatestToast());
		assertEquals(10, flipper(jokes).getChildCount());
		// The cancelled page is asked for again and brings the page-2 joke.
		jokes.findViewById(R.id.fun_next).performClick();
		TestSupport.loaded();
		assertEquals("末班车", text(flipper(jokes).getCurrentView(), R.id.fun_title));

		// a list program the server no longer has: its own stored rows only
		FunListActivity list = open(new Intent(app, FunListActivity.class).putExtra("pro_type", 3)
				.putExtra("title", "旧谜语").putExtra("pro_id", 98));
		TestSupport.loaded();
		ListView rows = (ListView) list.findViewById(R.id.funlist_listview);
		// One stored row plus the footer: the type-3 row of program 5 is left out.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("存下的98", text(cell(rows, 0), R.id.fun_listitem_name));

		// comments of an unknown item: both toasts, no footer
		int toasts = ShadowToast.shownToastCount();
		LookCommentActivity look = open(look("1"));
		TestSupport.loaded();
		ListView l = (ListView) look.findViewById(R.id.funCommentList);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(string(R.string.no_comment_content), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, cell(l, 0).getVisibility());

		// a comment the server refuses: the screen stays with the text
		FunCommentActivity w = open(new Intent(app, FunCommentActivity.class).putExtra("fun_id", "1").putExtra("pro_id", 1));
		((EditText) w.findViewById(R.id.comment_et)).setText("发不出去");
		w.findViewById(R.id.comment_pen_btn).performClick();
		TestSupport.loaded();
		assertEquals(string(R.string.network_exception), ShadowToast.getTextOfLatestToast());
		// A refused comment keeps the screen open with its text, so it can be sent again.
		assertFalse(w.isFinishing());
		assertEquals("发不出去", ((EditText) w.findViewById(R.id.comment_et)).getText().toString());
	}

	/** Answers the request a screen keeps in its client field with reply (null: the request failed). */
	private static void answer(Object screen, String reply) {
		Object client = ReflectionHelpers.getField(screen, "client");
		((RESTCallback) ReflectionHelpers.getField(client, "callback")).onFinished(reply);
	}

	/** The caption of the last cell of a grid (the rows stored before this test come first). */
	private static String last(Activity a, int grid) {
		GridView g = (GridView) a.findViewById(grid);
		return text(cell(g, g.getAdapter().getCount() - 1), R.id.grid_text_item);
	}

	@Test
	public void aFailedOrUnreadableReplyKeepsTheStoredGamesMagicItemsAndPrograms() throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		try {
			FunGames game = new FunGames();
			game.setName("存下的游戏");
			helper.getFunGamesDao().create(game);
			FunMagic magic = new FunMagic();
			magic.setName("存下的法宝");
			helper.getFunMagicDao().create(magic);
			Program program = new Program();
			program.setName("存下的节目");
			helper.getProgramDao().create(program);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// requests wait for the answers the test gives
		ShadowPausedAsyncTask.overrideExecutor(r -> {
		});
		String unreadable = "<html>服务器维护中</html>";
		Intent games = new Intent(app, FunGameActivity.class);
		Intent magic = new Intent(app, FunMagicActivity.class);

		// games: a failed fetch says so, and the next visit's cancel shows the stored games
		answer(open(games), null);
		assertEquals(string(R.string.network_exception), ShadowToast.getTextOfLatestToast());
		FunGameActivity g = open(games);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.loaded();
		assertEquals("存下的游戏", last(g, R.id.fun_game_gridview));

		// magic items: an unreadable reply ends the loading, and the next visit shows the stored items
		answer(open(magic), unreadable);
		// An unreadable reply ends the loading state rather than leaving it waiting.
		assertFalse(TestSupport.waiting());
		assertEquals("存下的法宝", last(open(magic), R.id.fun_magic_gridview));

		// programs: an unreadable reply shows the stored ones
		FunMainActivity home = open(new Intent(app, FunMainActivity.class));
		// The home screen keeps its request in its own client field, so it is answered the same
		// way.
		answer(home, unreadable);
		assertEquals("存下的节目", last(home, R.id.fun_gridview));
	}
}
