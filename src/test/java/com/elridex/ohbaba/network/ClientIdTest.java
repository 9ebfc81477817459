package com.elridex.ohbaba.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.model.ClientId;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The client id: asked of the stand-in at the first start, kept, and read back at the next. */
@RunWith(RobolectricTestRunner.class)
public class ClientIdTest {

	/** The wait dialogs shown so far. */
	private static List<Dialog> waits() {
		// Only ProgressDialogs count as waits; getShownDialogs also keeps dialogs already
		// dismissed, so the tally covers both starts.
		List<Dialog> waits = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				waits.add(d);
			}
		}
		return waits;
	}

	@Test
	public void firstStartGetsAnIdAndNextStartAsksForNone() throws Exception {
		TestSupport.startServer();
		// a helper an earlier test left open would hand on its database; this start has its own
		OpenHelperManager.setHelper(null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Empty, unlike FunSupport.client(), so this start has no id and must fetch one.
		MainActivity.mClientId = "";

		// the first start waits for the stand-in's id and keeps it
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// Done means one wait dialog, closed again, and an id set.
		assertTrue(TestSupport.idleUntil(() -> waits().size() == 1 && !waits().get(0).isShowing()
				&& MainActivity.mClientId.length() > 0, 20000));
		String cid = MainActivity.mClientId;
		// The id is the assertion message, so a failure shows the bad value.
		assertTrue(cid, cid.matches("\\d+"));
		List<ClientId> rows = first.get().getHelper().getClientIdDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals(cid, rows.get(0).getUid());
		// Destroyed before the next start, as a restart would do.
		first.pause().stop().destroy();

		// the next start reads it back, with no wait and no request
		MainActivity.mClientId = "";
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestSupport.idleUntil(() -> cid.equals(MainActivity.mClientId), 20000));
		// Still one wait dialog in total: the second start showed none.
		assertEquals(1, waits().size());
		// One row still: reading the id back does not store it again.
		assertEquals(1, next.get().getHelper().getClientIdDao().countOf());
	}
}
