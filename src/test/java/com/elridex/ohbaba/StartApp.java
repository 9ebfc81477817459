/*
 * Starts the server, grants READ_PHONE_STATE and builds MainActivity through setup, then waits
 * until a client id arrives. It prints every visible text of the window and of any dialog still
 * showing, and renders the decor view into a PNG. NATIVE graphics mode is what makes drawing onto
 * the Canvas produce real pixels.
 */
package com.elridex.ohbaba;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elridex.ohbaba.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, prints the texts on the screen and saves a screenshot to
 * target/start.png. Run by name (not part of the test run):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A non-empty getUId means the registration answer has come back; the wait is capped at 10
		// seconds, and its result is not asserted, so the output can show an empty id.
		TestSupport.idleUntil(() -> !MainActivity.getUId().isEmpty(), 10000);
		// One more idle runs whatever that answer posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		View root = a.getWindow().getDecorView();
		System.out.println("client id: " + MainActivity.getUId());
		System.out.println("texts on the screen:");
		print(root);
		if (a.findViewById(R.id.scrollRelativeLayout).isShown()) {
			System.out.println("(intro pages shown over the home screen: first start)");
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				System.out.println("dialog:");
				print(d.getWindow().getDecorView());
			}
		}

		// The size is taken from the root as laid out by setup; Bitmap.createBitmap throws when
		// either side is 0.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/start.png");
		// Creates target/ when it does not exist yet, so the stream can open.
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Walks depth-first and returns at the first view that is not shown; isShown is false whenever
	 * any ancestor is hidden, so a whole hidden subtree is skipped, and empty texts are left out.
	 */
	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
