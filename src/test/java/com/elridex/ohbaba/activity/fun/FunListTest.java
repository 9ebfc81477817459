/*
 * Tests for the list screen in its two forms: a ListView with a "more" footer for types 3 and 5,
 * and a picture grid with a next-batch button for type 4. A tap on a row or a cell starts the
 * reader with the program's type and id and the tapped position as list_id. Loading and image
 * downloads run as AsyncTasks. The last test holds them in a list and runs them out of order, to
 * check that pictures of a batch that has already been replaced are dropped.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.cell;
import static com.elridex.ohbaba.activity.fun.FunSupport.open;
import static com.elridex.ohbaba.activity.fun.FunSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** A program's items as a list with a "more" footer (types 3 and 5) or a picture grid (type 4). */
@RunWith(RobolectricTestRunner.class)
public class FunListTest {

	private Application app;

	@Before
	public void setUp() {
		app = FunSupport.start();
	}

	/** The intent FunMainActivity sends for a list program. */
	private Intent list(int type, int id, String title) {
		return new Intent(app, FunListActivity.class).putExtra("pro_type", type).putExtra("title", title)
				.putExtra("pro_id", id);
	}

	private static int rows(ListView l) {
		// The footer counts as an adapter item, so it is taken off to leave data rows only.
		return l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	private static boolean pictured(View cell, int id) {
		// A cell counts as pictured once its ImageView has any drawable set.
		return ((ImageView) cell.findViewById(id)).getDrawable() != null;
	}

	@Test
	public void listsShowTheirItemsWithAMoreFooterAndATapOpensTheItem() throws Exception {
		FunListActivity a = open(list(5, 6, "图说"));
		TestSupport.loaded();
		assertEquals("图说", text(a.findViewById(android.R.id.content), R.id.funlist_title_tv));
		ListView l = (ListView) a.findViewById(R.id.funlist_listview);
		// The type 5 program has two items, so the footer sits at index 2, right after them.
		assertEquals(2, rows(l));
		assertEquals("指示牌", text(cell(l, 0), R.id.fun_listitem_name));
		assertEquals("前方五十米有厕所", text(cell(l, 0), R.id.fun_listitem_des));
		// type 5 rows show their small picture once it arrives
		assertEquals(View.VISIBLE, cell(l, 0).findViewById(R.id.fun_listitem_icon).getVisibility());
		assertTrue(TestSupport.idleUntil(() -> pictured(cell(l, 0), R.id.fun_listitem_icon)
				&& pictured(cell(l, 1), R.id.fun_listitem_icon), 15000));
		View footer = cell(l, 2);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("更多", text(footer, R.id.footer_text));

		// the next page (empty here) is added to the rows shown
		footer.performClick();
		TestSupport.loaded();
		assertEquals(2, rows(l));
		assertEquals("更多", text(cell(l, 2), R.id.footer_text));

		Intent item = tap(l, 1);
		assertEquals(FunContentActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(6, item.getIntExtra("pro_id", -1));
		assertEquals(5, item.getIntExtra("pro_type", -1));
		// list_id is the tapped row's position, here 1, and the reader opens at that item, "长队".
		assertEquals(1, item.getIntExtra("list_id", -1));
		assertEquals("图说", item.getStringExtra("title"));
		FunContentActivity content = open(item);
		assertEquals("长队", text(((ViewFlipper) content.findViewById(R.id.viewFlipper)).getCurrentView(), R.id.fun_title));

		// type 3 rows are text only
		FunListActivity jokes = open(list(3, 5, "冷段子"));
		TestSupport.loaded();
		ListView j = (ListView) jokes.findViewById(R.id.funlist_listview);
		assertEquals("冷", text(cell(j, 0), R.id.fun_listitem_name));
		// Type 3 rows hide both the icon and its background view.
		assertEquals(View.GONE, cell(j, 0).findViewById(R.id.fun_listitem_icon).getVisibility());
		assertEquals(View.GONE, cell(j, 0).findViewById(R.id.fun_listitem_bk).getVisibility());
	}

	@Test
	public void thePictureGridShowsItsPicturesAndOffersTheNextBatch() throws Exception {
		FunListActivity a = open(list(4, 4, "趣图"));
		TestSupport.loaded();
		assertEquals("趣图", text(a.findViewById(android.R.id.content), R.id.funlist_title_tv));
		GridView g = (GridView) a.findViewById(R.id.funpiclist_grideview);
		// The type 4 grid holds three pictures, and the wait is until the first and the last have
		// their images.
		assertEquals(3, g.getAdapter().getCount());
		assertTrue(TestSupport.idleUntil(() -> pictured(cell(g, 0), R.id.fun_grid_image_item)
				&& pictured(cell(g, 2), R.id.fun_grid_image_item), 15000));
		assertEquals("排队的鸭子", text(cell(g, 0), R.id.pic_text));

		Intent item = tap(g, 2);
		assertNotNull(item);
		assertEquals(4, item.getIntExtra("pro_type", -1));
		// The third cell gives list_id 2, and the reader opens at that picture, "门牌".
		assertEquals(2, item.getIntExtra("list_id", -1));
		FunContentActivity content = open(item);
		assertEquals("门牌", text(((ViewFlipper) content.findViewById(R.id.viewFlipper)).getCurrentView(), R.id.fun_title));

		// the next batch is page 2, empty for the stand-in's three pictures
		View next = a.findViewById(R.id.funpic_change_next);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		TestSupport.loaded();
		// The next batch asks for page 2, which is empty, so the grid is emptied rather than kept.
		assertEquals(0, g.getAdapter().getCount());
	}

	@Test
	public void aPictureOfTheLastBatchArrivingAfterTheNextOneIsDropped() throws Exception {
		// requests and downloads wait until the test runs them
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask goes into held instead of running, so the test decides when each request
		// or download runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		FunListActivity a = open(list(4, 4, "趣图"));
		// The first held task is the list request; running it and then idling the looper delivers
		// its result, which queues one download for each of the three pictures.
		held.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, held.size());
		// the next batch (empty) comes before the three pictures
		a.findViewById(R.id.funpic_change_next).performClick();
		held.remove(3).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The three downloads of the old batch run only now, and the empty grid afterwards shows
		// that their late results add no cells.
		while (!held.isEmpty()) {
			held.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((GridView) a.findViewById(R.id.funpiclist_grideview)).getAdapter().getCount());
	}
}
