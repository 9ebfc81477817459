package com.elridex.ohbaba.activity.fun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.network.RESTCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

/** What the fun tests share: a client of one's own, the fun tab host, waiting for a request, tapping cells. */
final class FunSupport {
	private FunSupport() {
	}

	/** A client id of one's own, as MainActivity leaves it. */
	static void client() {
		MainActivity.mClientId = "8" + System.nanoTime();
	}

	/** The fun tab host, opened with the intent MainActivity's fun button sends. */
	static TabFunActivity tabs() {
		ActivityController<TabFunActivity> c = Robolectric.buildActivity(TabFunActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabFunActivity.class)).setup();
		return c.get();
	}

	/** Runs one ClientAdapter call and waits for its answer (null when the stand-in refused). */
	static String call(Consumer<RESTCallback> request) {
		final String[] result = new String[1];
		final boolean[] done = new boolean[1];
		request.accept(r -> {
			result[0] = r;
			done[0] = true;
		});
		assertTrue("no answer", TestSupport.idleUntil(() -> done[0], 15000));
		return result[0];
	}

	/** Waits until the latest (loading) dialog is gone. */
	static void loaded() {
		assertTrue("still loading", TestSupport.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		}, 15000));
	}

	/** The view of cell i of a grid or list, as the adapter makes it. */
	static View cell(AdapterView<?> v, int i) {
		return v.getAdapter().getView(i, null, v);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps cell i and returns the intent it sends, or null. */
	static Intent tap(AdapterView<?> v, int i) {
		v.performItemClick(cell(v, i), i, v.getAdapter().getItemId(i));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the screen the intent names, as the app would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static String string(int id) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getString(id);
	}
}
