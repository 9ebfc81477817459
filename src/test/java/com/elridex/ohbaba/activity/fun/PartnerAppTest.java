/*
 * Registers a package with the Robolectric package manager, or leaves it out, then taps the
 * partner app cell on the fun home grid: an installed app is started and the start counted through
 * invokeLink(3), and a missing one goes through the confirm dialog to a download whose finished
 * notification holds the install intent.
 */
package com.elridex.ohbaba.activity.fun;

import static com.elridex.ohbaba.TestSupport.call;
import static com.elridex.ohbaba.TestSupport.text;
import static com.elridex.ohbaba.activity.fun.FunSupport.cell;
import static com.elridex.ohbaba.activity.fun.FunSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.util.download.DownloadFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** A partner app program (type 2): started when installed, else downloaded with a notification ending in the install. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppTest {

	@Before
	public void setUp() {
		FunSupport.start();
	}

	/** Installs a package whose activity answers MAIN, and LAUNCHER too when launcher is set. */
	static ComponentName install(String pkg, String activity, boolean launcher) {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The package alone gives the package manager nothing to resolve; the component and its
		// intent filter are added next.
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName c = new ComponentName(pkg, activity);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		// Without LAUNCHER the activity answers only MAIN, as the torch item in FunTabsTest is set
		// up.
		if (launcher) {
			f.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
		return c;
	}

	/** Confirms the download dialog and waits until the notification offers the install; returns it. */
	static Notification download(AlertDialog confirm) {
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestSupport.idleUntil(() -> {
			Notification n = shadowOf(nm).getNotification(DownloadFileManager.getNotificationId());
			// FLAG_AUTO_CANCEL is taken as the sign the notification reached its finished,
			// tap-to-install form; until then the loop keeps waiting, for up to 15 seconds.
			return n != null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0;
		}, 15000));
		return shadowOf(nm).getNotification(DownloadFileManager.getNotificationId());
	}

	private static GridView home() {
		// The home grid lives in the first tab's activity, reached through the host's
		// LocalActivityManager.
		FunMainActivity home = (FunMainActivity) FunSupport.tabs().getLocalActivityManager().getActivity(TabFunActivity.TAB1);
		TestSupport.loaded();
		return (GridView) home.findViewById(R.id.fun_gridview);
	}

	private static int partner(GridView g) {
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// Found by its label, so the test does not rely on where the home list puts the cell;
			// no match fails the test.
			if ("推荐应用".equals(text(cell(g, i), R.id.grid_text_item))) {
				return i;
			}
		}
		throw new AssertionError("no partner app program");
	}

	@Test
	public void anInstalledPartnerAppStartsAndTheStartIsReported() {
		ComponentName main = install("com.example.partner", "com.example.partner.MainActivity", true);
		int before = Integer.parseInt(call(cb -> ClientAdapter.invokeLink(3, cb)));
		GridView g = home();
		Intent start = tap(g, partner(g));
		assertEquals(main, start.getComponent());
		// The count must rise by exactly two between the readings, e.g. 4 to 6; both readings go
		// through invokeLink(3) as well as the tap.
		assertEquals(before + 2, Integer.parseInt(call(cb -> ClientAdapter.invokeLink(3, cb))));
	}

	@Test
	public void aMissingPartnerAppIsDownloadedWithProgressAndTheNotificationInstallsIt() throws Exception {
		GridView g = home();
		// With the package absent the tap starts no activity and shows the confirm dialog.
		assertNull(tap(g, partner(g)));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertEquals("下载推荐的应用？\n是否现在下载？",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

		Notification n = download(confirm);
		File apk = new File(Ohbabad.ohbabaApp.getDownloadPath(), "partner_3.apk");
		// The saved file must hold exactly the body served for /download/partner_3.apk, under that
		// file name in the app's download folder.
		assertEquals("stand-in package /download/partner_3.apk", new String(Files.readAllBytes(apk.toPath())));
		// The custom progress layout is inflated from the RemoteViews so its percentage text can
		// be read.
		View progress = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
		assertEquals("100%", text(progress, R.id.downloadProgress));
		assertEquals("下载完成", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("点击安装", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), new File(install.getData().getPath()).getAbsolutePath());
	}
}
