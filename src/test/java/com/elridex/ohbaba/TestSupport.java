package com.elridex.ohbaba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elridex.ohbaba.network.RESTCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the tests share: the stand-in server in this JVM, a bounded wait on the main looper, a request
 * answered, the loading dialog, the camera's media scan, texts and pictures of views.
 */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts stubs/standin once for the whole test JVM. */
	public static void startServer() {
		standin.StandInServer.start();
	}

	/** Runs the main looper until cond holds or millis pass; returns cond's last answer. */
	public static boolean idleUntil(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Idles before each check so cond sees the effects of pending main-thread work. A cond
			// that is already true still costs one idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			// The deadline is checked after cond, so one last check runs past the deadline before
			// false is returned.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The pause lets other threads (the server, background tasks) post to the looper
				// between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait the same way a timeout does.
				return false;
			}
		}
	}

	/** Runs one ClientAdapter call and waits for its answer (null when the stand-in refused). */
	public static String call(Consumer<RESTCallback> request) {
		// One-element arrays, because lambda captures must be effectively final.
		final String[] result = new String[1];
		final boolean[] done = new boolean[1];
		request.accept(r -> {
			result[0] = r;
			done[0] = true;
		});
		// done is kept apart from result, so a null answer still counts as answered.
		assertTrue("no answer", idleUntil(() -> done[0], 15000));
		return result[0];
	}

	/** Whether a (loading) dialog shows. */
	public static boolean waiting() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked. An older dialog still showing goes unseen.
		return d != null && d.isShowing();
	}

	/** Waits until the latest (loading) dialog is gone. */
	public static void loaded() {
		assertTrue("still loading", idleUntil(() -> !waiting(), 15000));
	}

	/** Registers the device's media provider, whose scan the platform asks for when a file:// photo output goes to the camera. */
	public static void mediaScan() {
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
	}

	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Every scan answers with this one fixed content Uri.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The resource a view's picture was made from. */
	public static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	public static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
