package com.elridex.ohbaba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** What the sign-in and sharing tests share: their setup, the browser's part of a sign-in, the token rows, the stand-in's log. */
final class SignInSupport {
	private SignInSupport() {
	}

	/** The page AuthActivity's WebView was told to load. */
	static String page(AuthActivity auth) {
		// Null if the WebView was never told to load a page.
		return shadowOf((WebView) auth.findViewById(R.id.auth)).getLastLoadedUrl();
	}

	/** The user approves on the sign-in page: the form posts back to the page, which redirects; returns where to. */
	static String approve(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the Location header is returned rather than fetched.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Closing the stream sends an empty POST body.
		c.getOutputStream().close();
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		c.disconnect();
		return location;
	}

	/** The WebView meets a URL: AuthActivity's client decides (the browser's part). */
	static void browse(AuthActivity auth, String url) {
		WebView web = (WebView) auth.findViewById(R.id.auth);
		// True means AuthActivity's client took the URL itself instead of letting the WebView load
		// it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	/**
	 * Runs AuthActivity as the intent starts it, approves on the stand-in's page and gives the redirect
	 * to the WebView's client; waits until the screen closes and returns it.
	 */
	static AuthActivity signIn(Intent intent) throws Exception {
		assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		String page = page(auth);
		assertNotNull("no sign-in page loaded", page);
		browse(auth, approve(page));
		// The screen closes once the token exchange ends; up to 15000 ms.
		assertTrue("sign-in did not end", TestSupport.idleUntil(auth::isFinishing, 15000));
		return auth;
	}

	/**
	 * Removes every token row and profile row. The database helper outlives a test while an activity
	 * holds it, so a test starts from the rows of an earlier one unless it clears them.
	 */
	static void clearRows(Context c) throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			// Rows are deleted through the DAO, so the open helper's database sees it.
			helper.getAccessTokenDao().delete(helper.getAccessTokenDao().queryForAll());
			helper.getPersonalInfoDao().delete(helper.getPersonalInfoDao().queryForAll());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** What the sign-in and sharing tests start from and end with: the stand-in, and no token rows. */
	public abstract static class CleanRows {
		Application app;

		@Before
		public void clearRowsFirst() throws Exception {
			// The server starts before any test code runs.
			TestSupport.startServer();
			app = RuntimeEnvironment.getApplication();
			// Cleared before each test too, since an earlier class may have left rows.
			clearRows(app);
		}

		/** Linked accounts would also share what later tests post. */
		@After
		public void clearRowsAfter() throws Exception {
			clearRows(app);
		}
	}

	/** The stored token rows of a type. */
	static List<WeiboAccessToken> tokens(Context c, String type) throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			return helper.getAccessTokenDao().queryForEq("type", type);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Stores a token row as AuthActivity does, for a token the stand-in never issued. */
	static void unknownToken(Context c, String type) throws Exception {
		WeiboAccessToken t = new WeiboAccessToken();
		t.setType(type);
		// nanoTime keeps each such token distinct from the others.
		t.setAccessToken("revoked" + System.nanoTime());
		t.setAccessSecret("secret");
		t.setSession_key("revoked" + System.nanoTime());
		t.setSaveTime(System.currentTimeMillis());
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			helper.getAccessTokenDao().create(t);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Gives a stored token row another access token: one the stand-in never issued is refused. */
	static void setToken(Context c, WeiboAccessToken t, String token) throws Exception {
		t.setAccessToken(token);
		DatabaseHelper helper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
		try {
			helper.getAccessTokenDao().update(t);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** What this JVM prints (the stand-in logs every post and follow on one line) while it is open. */
	static final class Log implements AutoCloseable {
		/**
		 * Captured when the Log is opened; close() puts it back, so nested Logs must close in
		 * reverse order.
		 */
		private final PrintStream old = System.out;
		private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

		Log() {
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public synchronized void write(int b) {
					old.write(b);
					seen.write(b);
				}

				@Override
				public synchronized void write(byte[] b, int off, int len) {
					old.write(b, off, len);
					seen.write(b, off, len);
				}
			}, true));
		}

		/** Waits until a printed line holds every part; returns that line. */
		String line(String... parts) {
			// A one-element array, since the lambda cannot assign a local.
			String[] found = new String[1];
			assertTrue("no log line with " + String.join(" ", parts), TestSupport.idleUntil(() -> {
				// The whole buffer is read on each poll, so any line printed since this Log opened
				// can match.
				for (String l : seen.toString().split("\n")) {
					boolean all = true;
					for (String p : parts) {
						all &= l.contains(p);
					}
					if (all) {
						found[0] = l;
						return true;
					}
				}
				return false;
			}, 15000));
			return found[0];
		}

		@Override
		public void close() {
			System.setOut(old);
		}
	}
}
