/*
 * Switches the fun tab host to its magic items and games grids with their picture buttons, checks
 * each grid's two labels and late-arriving icons, then taps cells: a magic item starts its
 * installed package or asks to download it, and a game is counted and opens the web screen without
 * its bars.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.cell;
import static com.elridex.ohbaba.activity.fun.FunSupport.open;
import static com.elridex.ohbaba.activity.fun.FunSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.network.ClientAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The magic items tab (partner apps to start or download) and the games tab. */
@RunWith(RobolectricTestRunner.class)
public class FunTabsTest {

	@Before
	public void setUp() {
		// Runs before every test, so each starts with a fresh client id from FunSupport.client.
		FunSupport.start();
	}

	/** The grid of a tab, chosen by its picture button, once loaded. */
	private static GridView tab(int button, String tag, int grid) {
		TabFunActivity tabs = FunSupport.tabs();
		// The click comes before loaded(), so the chosen tab's activity is started before the wait
		// for loading begins.
		tabs.findViewById(button).performClick();
		TestSupport.loaded();
		// The grid belongs to the tab's own activity, kept by the host's LocalActivityManager
		// under the tag, not to the host's view tree.
		return (GridView) tabs.getLocalActivityManager().getActivity(tag).findViewById(grid);
	}

	/**
	 * True once the cell's image view holds a drawable; icons are filled in after the labels, so
	 * the tests poll for them for up to 15 seconds.
	 */
	private static boolean iconed(GridView g, int i) {
		return ((ImageView) cell(g, i).findViewById(R.id.grid_image_item)).getDrawable() != null;
	}

	@Test
	public void magicItemsListAndATapStartsAnInstalledOneOrDownloadsIt() {
		// Only the first item is installed, and only with a MAIN filter, without the LAUNCHER
		// category.
		ComponentName torch = PartnerAppTest.install("com.example.torch", "com.example.torch.Torch", false);
		GridView g = tab(R.id.btn_magic, TabFunActivity.TAB2, R.id.fun_magic_gridview);
		assertEquals(2, g.getAdapter().getCount());
		assertEquals("手电筒", text(cell(g, 0), R.id.grid_text_item));
		assertEquals("计时器", text(cell(g, 1), R.id.grid_text_item));
		assertTrue(TestSupport.idleUntil(() -> iconed(g, 0) && iconed(g, 1), 15000));

		assertEquals(torch, tap(g, 0).getComponent());

		// The second item is not installed, so the tap starts no activity and shows a confirm
		// dialog instead.
		assertNull(tap(g, 1));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载计时器？\n是否现在下载？",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		Notification n = PartnerAppTest.download(confirm);
		// The finished notification's intent points at the downloaded file magic_2.apk in a
		// download folder.
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getData().getPath().endsWith("/download/magic_2.apk"));
	}

	@Test
	public void gamesListAndATapReportsThePlayAndOpensTheGameWithoutBrowserBars() throws Exception {
		GridView g = tab(R.id.btn_game, TabFunActivity.TAB3, R.id.fun_game_gridview);
		assertEquals(2, g.getAdapter().getCount());
		assertEquals("连连看", text(cell(g, 0), R.id.grid_text_item));
		assertEquals("方块", text(cell(g, 1), R.id.grid_text_item));
		assertTrue(TestSupport.idleUntil(() -> iconed(g, 0) && iconed(g, 1), 15000));

		int before = Integer.parseInt(call(cb -> ClientAdapter.invokeGame(1, cb)));
		Intent play = tap(g, 0);
		assertNotNull(play);
		// The reading after the tap must be exactly two above the one before, e.g. 5 then 7; both
		// readings go through invokeGame(1) as well.
		assertEquals(before + 2, Integer.parseInt(call(cb -> ClientAdapter.invokeGame(1, cb))));
		assertEquals("http://www.service.example/page/game_1.html", play.getStringExtra("url"));
		FunWebViewActivity game = open(play);
		assertEquals("http://www.service.example/page/game_1.html",
				shadowOf((WebView) game.findViewById(R.id.fun_wv)).getLastLoadedUrl());
		// A game opens without the title bar and bottom bar that a web program shows.
		assertEquals(View.GONE, game.findViewById(R.id.wvRelativeLayout).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.wv_bottom_layout).getVisibility());
	}
}
