/*
 * Tests TabSetActivity, the settings tab host, against the test server. CleanRows empties the
 * token and profile rows before and after each test. The personal-settings test gets a client id
 * from MainActivity and stores a profile on the server. It then opens settings from the main
 * screen's button and checks that the tab loads, edits and saves the profile, both on the server
 * and in one local row. The other tests run linkAndUnlink for each service. That method opens the
 * share tab and signs in through SignInSupport.signIn while the tab host is stopped. It then
 * checks for one token row and the linked views, unlinks, and checks that the row, the cookies and
 * the views are gone.
 */
package com.elridex.ohbaba.activity;

import static com.elridex.ohbaba.TestSupport.image;
import static com.elridex.ohbaba.activity.SignInSupport.signIn;
import static com.elridex.ohbaba.activity.SignInSupport.tokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.model.PersonalSetting;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The settings tab host: personal settings, and linking and unlinking Sina, QQ and Renren. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SignInSupport.CleanRows {

	/**
	 * Checks that the intent targets TabSetActivity and builds the activity with it, so an intent
	 * captured from another screen is opened as the app would open it.
	 */
	private static ActivityController<TabSetActivity> open(Intent intent) {
		assertEquals(TabSetActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TabSetActivity.class, intent).setup();
	}

	private static SetPersonalActivity personal(ActivityController<TabSetActivity> tabs) {
		// The personal tab is a child activity of the host, found by its tag through the
		// LocalActivityManager.
		return (SetPersonalActivity) tabs.get().getLocalActivityManager().getActivity("setting_personal");
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void personalSettingsFillFromTheServerChangeWithTheArrowsAndAreKept() throws Exception {
		// This is the same preparation as MainActivityTest.setUp: grant the permission and empty
		// the static client id so a new one is fetched.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity.mClientId = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSupport.idleUntil(() -> !MainActivity.getUId().isEmpty(), 10000));
		// The id is captured so the server calls below act on the same client the activity uses.
		String cid = MainActivity.getUId();
		// the server already knows this client's profile
		assertNotNull(TestSupport.call(cb -> ClientAdapter.reportUserInfo(cid, "蹲坑老张", "zhang@example.com", "3_6", cb)));

		// The settings button only starts TabSetActivity, so the captured intent is built into the
		// host by open().
		main.findViewById(R.id.settingBtn).performClick();
		ActivityController<TabSetActivity> tabs = open(shadowOf(app).getNextStartedActivity());
		SetPersonalActivity p = personal(tabs);
		// The tab fills its fields from the server asynchronously, so the name is waited for. The
		// avatar code 3_6 sent above shows as tou_3 and shen_6.
		assertTrue(TestSupport.idleUntil(() -> "蹲坑老张".equals(text(p, R.id.setting_name)), 10000));
		assertEquals("zhang@example.com", text(p, R.id.setting_email));
		assertEquals(R.drawable.tou_3_weixiao, image(p, R.id.tou_pic));
		assertEquals(R.drawable.shen_6_shuai, image(p, R.id.shen_pic));

		String[] head = app.getResources().getStringArray(R.array.head);
		String[] body = app.getResources().getStringArray(R.array.body);
		// The head's right arrow steps 3 to 4 and the body's left arrow steps 6 to 5. The name is
		// rebuilt from head[3] + body[4], the 0-based entries for head 4 and body 5.
		p.findViewById(R.id.setting_tou_right).performClick();
		p.findViewById(R.id.setting_shen_left).performClick();
		assertEquals(R.drawable.tou_4_manzu, image(p, R.id.tou_pic));
		assertEquals(R.drawable.shen_5_matong, image(p, R.id.shen_pic));
		assertEquals(head[3] + body[4], text(p, R.id.setting_name));
		((EditText) p.findViewById(R.id.setting_email)).setText("laozhang@example.com");

		// The save is confirmed by the modify_successful toast. It is then read back from the
		// server as avatar_code 4_5 and from the local table, which must hold exactly one row.
		p.findViewById(R.id.setting_ok_btn).performClick();
		String ok = app.getString(R.string.modify_successful);
		assertTrue(TestSupport.idleUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()), 10000));
		JSONObject server = new JSONObject(TestSupport.call(cb -> ClientAdapter.getUserInfo(cid, cb)));
		assertEquals("4_5", server.getString("avatar_code"));
		assertEquals(head[3] + body[4], server.getString("nick"));
		// getHelper is paired with releaseHelper in finally, so the OrmLite helper's use count
		// returns to where it was.
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		List<PersonalSetting> rows;
		try {
			rows = helper.getPersonalInfoDao().queryForAll();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		assertEquals(1, rows.size());
		assertEquals(4, rows.get(0).getTouId());
		assertEquals(5, rows.get(0).getShenId());
		assertEquals("laozhang@example.com", rows.get(0).getEmail());

		// the next open shows the kept row
		SetPersonalActivity again = personal(open(new Intent(app, TabSetActivity.class)));
		// A fresh host opened directly must show the saved row at once, with no wait as on the
		// first open.
		assertEquals(head[3] + body[4], text(again, R.id.setting_name));
		assertEquals("laozhang@example.com", text(again, R.id.setting_email));
		assertEquals(R.drawable.tou_4_manzu, image(again, R.id.tou_pic));
		assertEquals(R.drawable.shen_5_matong, image(again, R.id.shen_pic));
	}

	/**
	 * Opens the share tab, links the account through its button and AuthActivity, checks the tab shows
	 * it linked, then unlinks it; returns the token row the link stored.
	 */
	private WeiboAccessToken linkAndUnlink(String type, int linkBtn, int unlinkBtn, int linkedTv) throws Exception {
		// The share tab is chosen by clicking its radio button. Its activity is then the host's
		// current child activity.
		ActivityController<TabSetActivity> tabs = open(new Intent(app, TabSetActivity.class));
		tabs.get().findViewById(R.id.radio_share_setting).performClick();
		assertEquals("setting_share", tabs.get().getTabHost().getCurrentTabTag());
		SetShareActivity share = (SetShareActivity) tabs.get().getLocalActivityManager().getCurrentActivity();
		// The linked label and the unlink button start hidden, which depends on CleanRows having
		// emptied the token table.
		assertEquals(View.GONE, share.findViewById(linkedTv).getVisibility());
		assertEquals(View.GONE, share.findViewById(unlinkBtn).getVisibility());

		share.findViewById(linkBtn).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type, intent.getStringExtra("type"));
		// The host is paused and stopped around the sign-in and then restarted. Its resume
		// therefore has to reread the token rows, as it would when coming back from AuthActivity.
		tabs.pause().stop();
		signIn(intent);
		tabs.restart().start().resume();

		List<WeiboAccessToken> rows = tokens(app, type);
		assertEquals(1, rows.size());
		assertNotNull(rows.get(0).getAccessToken());
		assertEquals(View.VISIBLE, share.findViewById(linkedTv).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(unlinkBtn).getVisibility());

		// A cookie is set here so that unlinking can be seen to clear the cookies as well as the
		// row.
		CookieManager.getInstance().setCookie("http://api.t.sina.com.cn/", "login=1");
		share.findViewById(unlinkBtn).performClick();
		assertEquals(0, tokens(app, type).size());
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals(View.GONE, share.findViewById(linkedTv).getVisibility());
		assertEquals(View.GONE, share.findViewById(unlinkBtn).getVisibility());
		// Returns the row read before unlinking, so each caller can check what its service stored.
		return rows.get(0);
	}

	@Test
	public void linkSinaFollowsTheOfficialAccountAndUnlinks() throws Exception {
		try (SignInSupport.Log log = new SignInSupport.Log()) {
			// Linking Sina also follows a fixed user. The log must show that follow being made
			// with the new access token.
			WeiboAccessToken t = linkAndUnlink("sina", R.id.sina_auto_btn, R.id.sina_noauto_btn, R.id.isSinaAuto);
			assertNotNull(t.getAccessSecret());
			log.line("sina /friendships/create.json by " + t.getAccessToken(), "follow user_id=1234567890");
		}
	}

	@Test
	public void linkQQAndUnlink() throws Exception {
		WeiboAccessToken t = linkAndUnlink("qq", R.id.tencent_auto_btn, R.id.tencent_noauto_btn, R.id.isTencentAuto);
		assertNotNull(t.getAccessSecret());
	}

	@Test
	public void linkRenrenKeepsTheSessionAndUnlinks() throws Exception {
		WeiboAccessToken t = linkAndUnlink("renren", R.id.renren_auto_btn, R.id.renren_noauto_btn, R.id.isRenrenAuto);
		assertNotNull(t.getSession_key());
		// For Renren the row keeps a session key, and its access secret is the app's renren_secret
		// resource.
		assertEquals(app.getString(R.string.renren_secret), t.getAccessSecret());
	}
}
