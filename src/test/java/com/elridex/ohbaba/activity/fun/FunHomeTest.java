/*
 * Tests for the fun tabs, reached from the main screen's fun button, and for the home tab's
 * program grid. The first test checks the grid's seven programs and their icons and the picture
 * tab buttons that switch tabs and swap their backgrounds. The second taps each program and checks
 * the intent it starts: the reader for type 0, a web page for type 1 and the list screen for the
 * list types. Cells are found by caption with at, so the checks do not depend on grid order.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.cell;
import static com.elridex.ohbaba.activity.fun.FunSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.network.ClientAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fun tab host and its home tab: the program grid, and a tap opening a program by its type. */
@RunWith(RobolectricTestRunner.class)
public class FunHomeTest {

	private Application app;

	@Before
	public void setUp() {
		// The server is started before any screen sends requests; the application comes from
		// Robolectric.
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	private static GridView grid(FunMainActivity a) {
		return (GridView) a.findViewById(R.id.fun_gridview);
	}

	/** The home tab once its grid is filled. */
	private static FunMainActivity home(TabFunActivity tabs) {
		// The home tab is the activity the tab host's LocalActivityManager keeps under TAB1;
		// loaded is waited on so its grid is filled before it is returned.
		FunMainActivity home = (FunMainActivity) tabs.getLocalActivityManager().getActivity(TabFunActivity.TAB1);
		TestSupport.loaded();
		return home;
	}

	private static int at(GridView g, String name) {
		// A linear search over every cell by its caption; a missing name fails the test with that
		// name instead of returning -1.
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			if (name.equals(text(cell(g, i), R.id.grid_text_item))) {
				return i;
			}
		}
		throw new AssertionError("no cell " + name);
	}

	private static int background(View v) {
		// The shadow records which drawable resource a background was made from, which is how the
		// chosen and unchosen tab images are told apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void funButtonOpensTheTabsAndTheGridShowsEveryProgramWithItsIcon() {
		// The permission is granted and the static client id is cleared before the main screen
		// starts, and the test then waits until getUId returns a non-empty id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity.mClientId = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSupport.idleUntil(() -> !MainActivity.getUId().isEmpty(), 10000));
		main.findViewById(R.id.squatFun).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TabFunActivity.class.getName(), intent.getComponent().getClassName());
		TabFunActivity tabs = Robolectric.buildActivity(TabFunActivity.class, intent).setup().get();

		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals(R.drawable.fun_smile_click, background(tabs.findViewById(R.id.btn_smile)));
		assertEquals(R.drawable.fun_liqi, background(tabs.findViewById(R.id.btn_magic)));
		GridView g = grid(home(tabs));
		assertEquals(7, g.getAdapter().getCount());
		String[] names = { "笑话", "网页精选", "推荐应用", "趣图", "冷段子", "图说", "谜语" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(cell(g, i), R.id.grid_text_item));
		}
		// the placeholder icon until each program's icon arrives
		assertTrue(TestSupport.idleUntil(() -> {
			for (int i = 0; i < names.length; i++) {
				Drawable d = ((ImageView) cell(g, i).findViewById(R.id.grid_image_item)).getDrawable();
				if (shadowOf(d).getCreatedFromResId() == R.drawable.dzlloading) {
					return false;
				}
			}
			return true;
		}, 15000));

		// the picture tabs switch the tab and show which one is chosen
		tabs.findViewById(R.id.btn_game).performClick();
		// The game button selects tab index 2 and swaps its own background to the chosen image and
		// the smile button's back to the plain one.
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof FunGameActivity);
		assertEquals(R.drawable.fun_smile, background(tabs.findViewById(R.id.btn_smile)));
		assertEquals(R.drawable.fun_game_click, background(tabs.findViewById(R.id.btn_game)));
		tabs.findViewById(R.id.btn_smile).performClick();
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals(R.drawable.fun_smile_click, background(tabs.findViewById(R.id.btn_smile)));
		assertEquals(R.drawable.fun_game, background(tabs.findViewById(R.id.btn_game)));
	}

	@Test
	public void aTapOpensTheProgramByItsType() {
		FunSupport.client();
		GridView g = grid(home(FunSupport.tabs()));

		// 0: read its items page by page
		Intent jokes = tap(g, at(g, "笑话"));
		assertEquals(FunContentActivity.class.getName(), jokes.getComponent().getClassName());
		assertEquals(0, jokes.getIntExtra("pro_type", -1));
		assertEquals(1, jokes.getIntExtra("pro_id", -1));
		assertEquals("笑话", jokes.getStringExtra("title"));
		assertEquals(0, jokes.getIntExtra("list_id", -1));

		// 1: a web page, the visit reported
		int before = Integer.parseInt(call(cb -> ClientAdapter.invokeWeb(2, cb)));
		Intent web = tap(g, at(g, "网页精选"));
		assertEquals(FunWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.service.example/page/web_2.html", web.getStringExtra("url"));
		assertEquals("网页精选", web.getStringExtra("title"));
		assertEquals(before + 2, Integer.parseInt(call(cb -> ClientAdapter.invokeWeb(2, cb))));

		// 3, 4 and 5: the program's list
		String[][] lists = { { "冷段子", "3", "5" }, { "趣图", "4", "4" }, { "图说", "5", "6" }, { "谜语", "3", "12" } };
		for (String[] l : lists) {
			Intent list = tap(g, at(g, l[0]));
			assertEquals(FunListActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(Integer.parseInt(l[1]), list.getIntExtra("pro_type", -1));
			assertEquals(Integer.parseInt(l[2]), list.getIntExtra("pro_id", -1));
			assertEquals(l[0], list.getStringExtra("title"));
		}
	}
}
