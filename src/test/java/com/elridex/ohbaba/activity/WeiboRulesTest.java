/*
 * Robolectric tests that start the sign-in and share screens as real activities and check what
 * they do through their views, toasts and stored tokens. Each test builds its screen with auth or
 * share, which put the service type or the share extras on the launching intent. Stored tokens are
 * read back per service with tokens, and the app field comes from the SignInSupport.CleanRows base
 * class.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.activity.SignInSupport.browse;
import static com.elridex.ohbaba.activity.SignInSupport.page;
import static com.elridex.ohbaba.activity.SignInSupport.tokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.fun.FunAuthActivity;
import com.elridex.ohbaba.util.weibo.sina.SinaOAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules sign-in and sharing rest on: the OAuth replies, refused posts, the share text's length. */
@RunWith(RobolectricTestRunner.class)
public class WeiboRulesTest extends SignInSupport.CleanRows {

	/**
	 * Builds and runs setup on the sign-in screen for one service, named by the "type" extra, so
	 * the screen has loaded its first page before the test looks at it.
	 */
	private AuthActivity auth(String type) {
		return Robolectric.buildActivity(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("type", type))
				.setup().get();
	}

	private FunAuthActivity share(Intent extras) {
		// The caller passes only the extras; setClass points the same intent at FunAuthActivity,
		// so one helper serves every share case.
		return Robolectric.buildActivity(FunAuthActivity.class, extras.setClass(app, FunAuthActivity.class)).setup().get();
	}

	@Test
	public void requestTokensAreParsedAndRefusedStepsStoreNothing() throws Exception {
		// a verifier the service never gave: no token, the page stays
		AuthActivity a = auth("sina");
		// The oauth_token is read from the page the screen really loaded, so only the verifier is
		// wrong and the reply is refused for that reason alone.
		browse(a, SinaOAuth.oauth_callback + "?oauth_token=" + Uri.parse(page(a)).getQueryParameter("oauth_token")
				+ "&oauth_verifier=forged");
		assertFalse(a.isFinishing());
		assertEquals(0, tokens(app, "sina").size());

		// a Renren code the service never gave
		AuthActivity r = auth("renren");
		try (SignInSupport.Log log = new SignInSupport.Log()) {
			browse(r, "http://graph.renren.com/oauth/login_success.html?code=forged");
			log.line("graph.renren.com/oauth/token?", "code=forged");
		}
		// The condition is never true, so this simply runs the main looper for the full 1000 ms,
		// letting the token reply arrive before the checks that nothing was stored.
		TestSupport.idleUntil(() -> false, 1000);
		assertFalse(r.isFinishing());
		assertEquals(0, tokens(app, "renren").size());
	}

	@Test
	public void aRefusedPostIsReportedAsAFailure() throws Exception {
		// Each of the three services gets a token it does not know, so one tap on the pen button
		// posts to all three and each post is refused.
		SignInSupport.unknownToken(app, "sina");
		SignInSupport.unknownToken(app, "qq");
		SignInSupport.unknownToken(app, "renren");
		FunAuthActivity a = share(new Intent().putExtra("content", "refused"));
		try (SignInSupport.Log log = new SignInSupport.Log()) {
			a.findViewById(R.id.comment_pen_btn).performClick();
			// ShadowToast.showedToast matches any toast shown so far, so the three failures may
			// arrive in any order; each one gets up to 15 s.
			for (int id : new int[] { R.string.tencent_publish_failed, R.string.sina_publish_failed, R.string.renren_publish_failed }) {
				String s = app.getString(id);
				assertTrue(s, TestSupport.idleUntil(() -> ShadowToast.showedToast(s), 15000));
			}
			log.line("qq /api/t/add refused: unknown token revoked");
			log.line("sina /statuses/update.json refused: unknown token revoked");
			log.line("renren status.set refused: unknown session revoked");
		}
		assertFalse(a.isFinishing());
	}

	private static String text(FunAuthActivity a) {
		return ((EditText) a.findViewById(R.id.comment_et)).getText().toString();
	}

	private static String left(FunAuthActivity a) {
		return ((TextView) a.findViewById(R.id.comment_count)).getText().toString();
	}

	@Test
	public void aSharedTextIsCutTo140WithTheTagAndAnSosIsLeftAsItIs() {
		// "一二三四五六七八九十" is 10 characters, so long150 is 150 characters.
		String ten = "一二三四五六七八九十", long150 = ten.repeat(15);
		FunAuthActivity shortText = share(new Intent().putExtra("content", ten));
		// A short text gets the 4-character tag "@噢粑粑", giving 14 characters, and the count shows
		// 140 - 14 = 126 left.
		assertEquals(ten + "@噢粑粑", text(shortText));
		assertEquals("126", left(shortText));

		FunAuthActivity longText = share(new Intent().putExtra("content", long150));
		// A 150-character text is cut to 136 so that with the 4-character tag it is exactly 140,
		// leaving "0".
		assertEquals(long150.substring(0, 136) + "@噢粑粑", text(longText));
		assertEquals("0", left(longText));

		// With a "toilet" extra, even an empty one, the text is kept whole and untagged, so 150
		// characters leave 140 - 150 = -10.
		FunAuthActivity sos = share(new Intent().putExtra("toilet", "").putExtra("content", long150));
		assertEquals(long150, text(sos));
		assertEquals("-10", left(sos));
	}
}
