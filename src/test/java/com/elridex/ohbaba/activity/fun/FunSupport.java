package com.elridex.ohbaba.activity.fun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the fun tests share: a client of one's own, the fun tab host, tapping cells. */
final class FunSupport {
	private FunSupport() {
	}

	/** What a fun test starts from: the stand-in, and a client id of one's own. */
	static Application start() {
		TestSupport.startServer();
		client();
		return RuntimeEnvironment.getApplication();
	}

	/** A client id of one's own, as MainActivity leaves it. */
	static void client() {
		// The "8" prefix and nanoTime give a digits-only id that differs between tests, the form
		// ClientIdTest expects of a fetched one.
		MainActivity.mClientId = "8" + System.nanoTime();
	}

	/** The fun tab host, opened with the intent MainActivity's fun button sends. */
	static TabFunActivity tabs() {
		ActivityController<TabFunActivity> c = Robolectric.buildActivity(TabFunActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabFunActivity.class)).setup();
		return c.get();
	}

	/** The view of cell i of a grid or list, as the adapter makes it. */
	static View cell(AdapterView<?> v, int i) {
		// A null convertView makes the adapter build a fresh view each call, so the cell shows the
		// adapter's state now, e.g. an icon that arrived since the last call.
		return v.getAdapter().getView(i, null, v);
	}

	/** Taps cell i and returns the intent it sends, or null. */
	static Intent tap(AdapterView<?> v, int i) {
		v.performItemClick(cell(v, i), i, v.getAdapter().getItemId(i));
		// getNextStartedActivity removes the intent it returns, so each tap sees only its own
		// start; null means the tap started nothing, e.g. it showed a dialog instead.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the screen the intent names, as the app would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// An intent without an explicit component throws here, since getComponent() is then null.
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static String string(int id) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getString(id);
	}
}
