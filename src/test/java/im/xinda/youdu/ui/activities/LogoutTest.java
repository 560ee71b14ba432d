/*
 * Checks the two ways a logged-in session ends. The user can confirm logout in SettingActivity, or
 * the server can kick this device after the account signs in from another client. Each test logs
 * alice in through StandInLogin and drives a SettingActivity, and the kick targets the device id
 * that DeviceInfo reports for that activity. The third test pauses the screen before the kick, so
 * the notice has to wait until the screen resumes.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Logout from the settings screen, and the logout another client of the account pushes through the server. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	@Test
	public void logoutFromSettingsReturnsToLogin() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity settings = Screen.start(SettingActivity.class, new Intent());
		assertTrue(Screen.click(settings.getWindow().getDecorView(), settings.getString(R.string.logout)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The logout prompt is expected as the first text in the confirmation dialog.
		assertEquals(settings.getString(R.string.logout_prompt), Screen.texts(dialog.getWindow().getDecorView()).get(0));
		// cancel keeps the session
		Screen.click(dialog.getWindow().getDecorView(), settings.getString(R.string.cancel));
		assertTrue(CurrentUser.isLoggedIn());

		Screen.click(settings.getWindow().getDecorView(), settings.getString(R.string.logout));
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.determine));
		// Logout completes asynchronously, so the test waits for the start request before
		// following it.
		Screen.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Activity login = Screen.follow(settings);
		assertTrue(login instanceof LoginActivity);
		assertTrue(Screen.text(login).contains(login.getString(R.string.login)));
		// After logout the login screen is prefilled with the account that just left.
		assertEquals("the last account is filled in", "alice", ((EditText) login.findViewById(R.id.app_login_user)).getText().toString());
		assertFalse(CurrentUser.isLoggedIn());
	}

	@Test
	public void logoutPushedByAnotherClientShowsADialogThatOnlyLeadsToLogin() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity settings = Screen.start(SettingActivity.class, new Intent());
		StandInServer.get().signInElsewhere("alice", 0, "pc-of-alice");
		// kickClient reports whether it found alice's session on this device; only a true result
		// means the push was sent.
		assertTrue(StandInServer.get().kickClient("alice", DeviceInfo.getDeviceId(settings)));
		Screen.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("logged out by another client"));
		// The notice can't be dismissed by back or by an outside touch, and the session is already
		// cleared before the user confirms.
		dialog.onBackPressed();
		assertTrue("back does not close it", dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		assertFalse(CurrentUser.isLoggedIn());

		Screen.click(dialog.getWindow().getDecorView(), settings.getString(R.string.determine));
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Confirming starts LoginActivity with checkWipeList set to true.
		assertTrue(next.getBooleanExtra("checkWipeList", false));
	}

	@Test
	public void logoutPushedWhileInTheBackgroundIsShownOnReturn() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
		// Pausing leaves no foreground screen, so the kick can't show its notice yet.
		c.pause();
		Dialog before = ShadowDialog.getLatestDialog();
		StandInServer.get().signInElsewhere("alice", 5, "mac-of-alice");
		StandInServer.get().kickClient("alice", DeviceInfo.getDeviceId(c.get()));
		Screen.idle();
		// Identity comparison: the latest dialog is still the one from before the kick, so nothing
		// new was shown.
		assertTrue("no screen to show it on", ShadowDialog.getLatestDialog() == before);

		// On resume the pending notice appears as a new, showing dialog.
		c.resume();
		Screen.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != before && dialog.isShowing());
		assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("logged out by another client"));
	}
}
