/*
 * Exercises LoginActivity from the typed account and password to the screen it starts next.
 * typeAndTap fills the account form and presses login. dialogText or started then read the
 * outcome, which is either a shown dialog or the next started activity; started keeps that
 * activity's intent in the static last so a test can check its extras. The methods run in name
 * order because emptyPasswordOrNoServerIsRefused resets the server setting and must come before
 * any successful login in this class.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.testing.Screen;

/** Account and password on the login screen LaunchActivity opens when logged out. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginActivityTest {
	/**
	 * Grants permissions, then starts a fresh LoginActivity with an empty intent before filling it
	 * in.
	 */
	static LoginActivity typeAndTap(String user, String password) {
		Screen.grantPermissions();
		return typeAndTap(Screen.start(LoginActivity.class, new Intent()), user, password);
	}

	public static LoginActivity typeAndTap(LoginActivity login, String user, String password) {
		// The result of this click is ignored, so the form works whether or not the screen is
		// already in account mode.
		Screen.click(login.getWindow().getDecorView(), login.getString(R.string.login_with_account));
		((EditText) login.findViewById(R.id.app_login_user)).setText(user);
		((EditText) login.findViewById(R.id.app_login_password)).setText(password);
		login.findViewById(R.id.app_login_button).performClick();
		return login;
	}

	/** The text of the dialog shown last, once it shows; the dialog is then closed. */
	static String dialogText() {
		// Waits until a dialog is actually showing, not merely created.
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String text = Screen.text(d.getWindow().getDecorView());
		// Dismissing means a later call will not pass its wait on this same dialog, since it is no
		// longer showing.
		d.dismiss();
		return text;
	}

	public static Intent last;

	/** The screen a asked the host to start next (taken off the host's list and kept in last), by simple name. */
	public static String started(android.app.Activity a) {
		Screen.waitFor(() -> {
			// Started intents without a component are thrown away, so only an explicit screen
			// start is returned.
			while (shadowOf(a).peekNextStartedActivity() != null && shadowOf(a).peekNextStartedActivity().getComponent() == null)
				shadowOf(a).getNextStartedActivity();
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		last = shadowOf(a).getNextStartedActivity();
		// The greedy regex strips everything up to the last dot, so
		// im.xinda.youdu.ui.activities.MainActivity becomes MainActivity.
		return last.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void loginOpensMain() {
		LoginActivity login = typeAndTap("alice", "alice-pass");
		assertTrue(Screen.text(login).contains("Stand-in Trading Co."));
		// Checked straight after the tap, before the login finishes and main is started.
		assertFalse("the form is locked while logging in", login.findViewById(R.id.app_login_user).isEnabled());
		assertEquals("MainActivity", started(login));
		assertTrue(last.getBooleanExtra("isLogin", false));
		assertEquals(10001, CurrentUser.getGid());
		assertTrue("the login screen makes way for main", login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheReasonAndUnlocksTheForm() {
		LoginActivity login = typeAndTap("alice", "alice-wrong");
		// The dialog's texts are read joined by " | ", so title, reason and button form a single
		// string.
		assertEquals("Login failed | incorrect account or password | Confirm", dialogText());
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertTrue(login.findViewById(R.id.app_login_user).isEnabled());
		assertTrue(login.findViewById(R.id.app_login_button).isEnabled());
	}

	@Test
	public void emptyPasswordOrNoServerIsRefused() { // runs before any login: no account to take the enterprise from {
		LoginActivity login = typeAndTap("alice", "");
		assertFalse(login.findViewById(R.id.app_login_button).isEnabled());
		assertEquals("Login failed | " + login.getString(R.string.fill_in_psw) + " | Confirm", dialogText());
		assertNull(shadowOf(login).peekNextStartedActivity());
		// With no server configured, the same valid login is sent to ServerSettingActivity, and
		// the account is kept in loginFailAccount.
		CurrentUser.getInstance().resetServerSetting();
		login = typeAndTap("alice", "alice-pass");
		assertEquals("ServerSettingActivity", started(login));
		assertEquals("alice", LoginActivity.loginFailAccount);
	}
}
