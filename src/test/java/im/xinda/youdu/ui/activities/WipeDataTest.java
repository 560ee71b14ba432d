/*
 * Robolectric tests that trigger a device wipe through StandInServer on a phone with accounts
 * logged in, then check what follows: a dialog with the wipe message, a hop from the login screen
 * to WipeDataActivity, removal of the account's database file, and a return to a login screen with
 * no account filled in. The first two tests differ only in whether the app is in the background or
 * in front when the wipe arrives. The third wipes an account other than the signed-in one and
 * expects only that account's file gone and no screen change. afterWipe and sleepAndIdle advance
 * the looper clock and wall time between checks.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Another client of the account wipes this phone; it is logged out (at once, or when the app comes back), wipes the account's data before the next login and shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class WipeDataTest {

	@Test
	public void wipedWhileAwayTheAppLogsOutAndDeletesTheAccountsData() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		// The database file alice's login is expected to have created; asserting it exists first
		// is what gives the later checks that it is gone their meaning.
		File db = new File(FileUtils.dbDir, "buin_707070_user_10001");
		assertTrue(db.exists());
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
		// The app is marked as in the background before the activity is paused and stopped, so the
		// wipe arrives while no screen is in front.
		Screen.appInForeground(false);
		c.pause().stop();
		// True means the server accepted a wipe for this phone's own device id, which is read from
		// the activity's context.
		assertTrue(StandInServer.get().wipeDevice("alice", DeviceInfo.getDeviceId(c.get())));
		// Lets whatever the wipe sets off run in the background; the dialog is looked for only
		// after the restart and resume below.
		Screen.idle();
		Screen.appInForeground(true);
		c.restart().resume();
		Screen.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("this device was wiped"));
		Screen.click(dialog.getWindow().getDecorView(), c.get().getString(R.string.determine));
		Activity login = Screen.follow(c.get());
		// The login screen starts its next activity later rather than in onCreate, so the check
		// polls until an intent is queued on its shadow.
		Screen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Activity wipe = Screen.follow(login);
		assertTrue(wipe instanceof WipeDataActivity);
		assertTrue(Screen.text(wipe).contains(wipe.getString(R.string.updating)));
		// the wipe screen stays at least two seconds
		Screen.waitFor(() -> !db.exists());
		// Once the file is gone, 300 ms of wall time plus an idle pass still must not have moved
		// on from the wipe screen, because of its minimum showing time.
		sleepAndIdle();
		assertEquals(null, shadowOf(wipe).peekNextStartedActivity());
		Activity after = afterWipe(wipe);
		assertTrue(after instanceof LoginActivity);
		assertFalse(CurrentUser.isLoggedIn());
		assertFalse(db.exists());
		// the login form no longer offers the wiped account
		assertEquals("", ((EditText) after.findViewById(R.id.app_login_user)).getText().toString());
		// and still logs in to the same server
		assertEquals("MainActivity", LoginActivityTest.started(LoginActivityTest.typeAndTap((LoginActivity) after, "bob", "bob-pass")));
	}

	/**
	 * The same flow without leaving the foreground: the dialog is expected straight after the
	 * wipe, with no pause or restart of the screen.
	 */
	@Test
	public void wipedWhileInFrontTheLoginScreenWipesBeforeTheNextLogin() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		File db = new File(FileUtils.dbDir, "buin_707070_user_10001");
		assertTrue(db.exists());
		Screen.appInForeground(true);
		Activity settings = Screen.start(SettingActivity.class, new Intent());
		assertTrue(StandInServer.get().wipeDevice("alice", DeviceInfo.getDeviceId(settings)));
		Screen.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("this device was wiped"));
		Screen.click(dialog.getWindow().getDecorView(), settings.getString(R.string.determine));
		Activity login = Screen.follow(settings);
		assertTrue(login instanceof LoginActivity);
		Screen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Activity wipe = Screen.follow(login);
		assertTrue(wipe instanceof WipeDataActivity);
		Screen.waitFor(() -> !db.exists());
		assertTrue(afterWipe(wipe) instanceof LoginActivity);
		// afterWipe already took the one queued start, so an empty queue here shows the wipe
		// screen did not launch a second screen.
		assertEquals("one wipe", null, shadowOf(wipe).peekNextStartedActivity());
	}

	/** The screen the wipe screen opens once its wipe is done and it has shown long enough; the looper's clock moves on meanwhile. */
	private static Activity afterWipe(Activity wipe) {
		// Each poll moves the main looper's clock on by 100 ms, so the wipe screen's minimum
		// showing time passes in looper time rather than wall time.
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return shadowOf(wipe).peekNextStartedActivity() != null;
		});
		return Screen.follow(wipe);
	}

	/**
	 * Gives background work 300 ms of real time, then drains the looper. An interrupt becomes an
	 * AssertionError so the test fails instead of carrying on.
	 */
	private static void sleepAndIdle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Screen.idle();
	}

	@Test
	public void wipeOfAnotherAccountOnThisPhoneDeletesOnlyItsData() {
		Screen.grantPermissions();
		StandInLogin.as("carol");
		File carolDb = new File(FileUtils.dbDir, "buin_707070_user_10003");
		// Polled, not asserted, because the file may appear only after the login returns.
		Screen.waitFor(carolDb::exists);
		// bob logs in second, so he is the current user while carol's data is wiped.
		StandInLogin.as("bob");
		File bobDb = new File(FileUtils.dbDir, "buin_707070_user_10002");
		Screen.waitFor(bobDb::exists);
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
		Screen.appInForeground(false);
		c.pause().stop();
		// The wipe names carol, who is not signed in, on this same device id.
		assertTrue(StandInServer.get().wipeDevice("carol", DeviceInfo.getDeviceId(c.get())));
		Screen.appInForeground(true);
		c.restart().resume();
		Screen.waitFor(() -> !carolDb.exists());
		sleepAndIdle();
		// No screen started from settings means no logout dialog and no move to the login or wipe
		// screens.
		assertEquals(null, shadowOf(c.get()).peekNextStartedActivity());
		assertTrue(bobDb.exists());
		assertTrue(CurrentUser.isLoggedIn());
	}
}
