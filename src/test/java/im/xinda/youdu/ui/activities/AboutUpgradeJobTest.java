package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/**
 * About, the version check against the server and the download of a newer version. The server keeps what a
 * test publishes, so the up-to-date check runs first; the download test runs first in the JVM (the apk folder is
 * fixed at the first start).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutUpgradeJobTest {

	/**
	 * A null or hidden dialog gives "", so callers can test contains on
	 * ShadowDialog.getLatestDialog() before any dialog has been shown.
	 */
	static String shown(Dialog d) {
		return d == null || !d.isShowing() ? "" : Screen.text(d.getWindow().getDecorView());
	}

	/** Waits (moving the clock) for the upgrade notification whose title contains title. */
	static Notification upgradeNotice(int titleRes) {
		// The title is read from the app's resources, so the match holds in whatever locale the
		// strings resolve to.
		String title = RuntimeEnvironment.getApplication().getString(titleRes);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Screen.waitFor(() -> {
			// The idle moves the looper clock 100 ms on each pass, so delayed posts of the
			// download run while waitFor keeps polling.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Notification n = shadowOf(nm).getNotification(-100);
			// The check is on the title, not on the notification merely being present, so an
			// earlier notice under the same id does not end the wait.
			return n != null && n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(title);
		});
		return shadowOf(nm).getNotification(-100);
	}

	/** Taps "check version" on the about screen and waits for the server's answer: the upgrade dialog or the hint. */
	static Activity check(Activity about) {
		// The condition accepts either outcome, so this helper serves both the up-to-date case and
		// the offer case; each caller asserts which one it got.
		Activity page = SettingJobsTest.tap(about, R.string.check_version);
		Screen.waitFor(() -> shown(ShadowDialog.getLatestDialog()).contains(page.getString(R.string.discover_the_new_version))
				|| Screen.text(page).contains(page.getString(R.string.already_latest_version)));
		return page;
	}

	/** The user downloads from the upgrade dialog; on mobile data the app asks first. */
	static void download() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.download)));
		Screen.idle();
		// The confirmation appears only when the app asks before a mobile-data download, so the
		// second tap runs only if its text is showing.
		if (shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.continue_download)))
			assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.continue_download)));
	}

	@Test
	public void aboutOffersAPublishedVersionAndDownloadsIt() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		Activity about = SettingJobsTest.openFromMe(R.string.about);
		assertTrue(Screen.text(about).contains("Youdu V1.0"));
		// This first check runs before anything is published, so the server must still report the
		// installed version as the latest.
		Activity page = check(about);
		assertTrue(Screen.text(page).contains(page.getString(R.string.already_latest_version)));
		page.finish();

		byte[] apk = new byte[300000];
		// A 300000-byte body of one repeated value lets the byte comparison below show that the
		// saved file is exactly what the server served.
		Arrays.fill(apk, (byte) 7);
		StandInServer.get().publishUpgrade("1.1", 2, "Faster sync", apk);
		check(about);
		Dialog offer = ShadowDialog.getLatestDialog();
		// Screen.text joins view texts with " | ", so joining the expected strings the same way
		// requires all three to appear in this order.
		assertTrue(shown(offer), shown(offer).contains(String.join(" | ", about.getString(R.string.discover_the_new_version),
				about.getString(R.string.fs_latest_feature, "Faster sync"), about.getString(R.string.download))));
		assertEquals(View.VISIBLE, about.findViewById(R.id.list_group_text_item_badge_imageview).getVisibility());
		download();

		Notification done = upgradeNotice(R.string.download_success);
		assertEquals(about.getString(R.string.fs_click_to_install, "1.1"), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		UpgradeInfo info = alice.getGroupModel().getLocalUpgradeInfo();
		assertTrue(info.isApkDownloaded());
		// Reads the file from the path the group model recorded and compares it with the published
		// bytes.
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(info.getApkPath())));
		// a second later the package installer opens
		Intent[] started = new Intent[1];
		Screen.waitFor(() -> {
			// Each pass moves the clock a second and consumes one started intent, stopping at the
			// first ACTION_VIEW, which is the install request.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return started[0] != null && Intent.ACTION_VIEW.equals(started[0].getAction());
		});
		Intent install = started[0];
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void unfetchablePackageEndsInARetryNotice() throws Exception {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		// The package is published and then withdrawn, so the offer still appears but fetching the
		// apk fails; its empty feature text makes the dialog show latest_feature_non.
		StandInServer.get().publishUpgrade("1.2", 3, "", new byte[10]);
		StandInServer.get().withdrawPackage("1.2");
		check(SettingJobsTest.openFromMe(R.string.about));
		assertTrue(shown(ShadowDialog.getLatestDialog()).contains(RuntimeEnvironment.getApplication().getString(R.string.latest_feature_non)));
		download();

		Notification failed = upgradeNotice(R.string.failed_to_download);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fs_download_again, "1.2"), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The saved intent is what tapping the failure notice sends: MainActivity with the version
		// name and the package url, so the download can start again.
		Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals("DOWNLOAD_APK_NOTIFICATION", retry.getAction());
		assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals("1.2", retry.getStringExtra("name"));
		assertTrue(retry.getStringExtra("url").endsWith("client-1.2.apk"));
	}
}
