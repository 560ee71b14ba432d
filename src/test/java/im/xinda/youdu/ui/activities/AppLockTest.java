/*
 * Covers the app-lock code end to end. lockSetting logs in and walks settings, account safety and
 * the lock setting; setPassword switches it on and enters the code twice; returnOffline plays the
 * host sending the app away and back with the server cut; newPasswordAfterLogin follows a login
 * through the main screen into the code-creation screen. policy writes the enterprise requirement
 * into the config store. LoginActivityTest's started and its static last carry each started intent
 * from one step to the next.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.widget.SwitchView;

/** The app-lock ("safety") password: set it twice from the settings, unlock with it when the app returns offline, three wrong tries log out and the next login asks for a new one, switching it off clears it unless the server requires one. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	private static Activity lockSetting(String account) {
		Screen.grantPermissions();
		StandInLogin.as(account);
		Activity screen = Screen.start(SettingActivity.class, new Intent());
		Screen.click(screen.getWindow().getDecorView(), screen.getString(R.string.account_safety));
		screen = Screen.follow(screen);
		Screen.click(screen.getWindow().getDecorView(), screen.getString(R.string.safety_psw_setting));
		return Screen.follow(screen);
	}

	private static void type(Activity screen, String digits) {
		((EditText) screen.findViewById(R.id.pswEt)).setText(digits);
		Screen.idle();
	}

	private static Activity setPassword(Activity setting, String digits) {
		// Turning the switch on starts the code-creation screen; follow starts that screen from
		// the recorded intent.
		setting.findViewById(R.id.list_group_text_item_switchview).performClick();
		Activity create = Screen.follow(setting);
		type(create, digits);
		// After the first entry the title asks for the code again; the matching second entry then
		// finishes the screen.
		assertEquals(create.getString(R.string.please_renter_psw), ((android.widget.TextView) create.findViewById(R.id.tvTitle)).getText().toString());
		type(create, digits);
		assertTrue(create.isFinishing());
		return create;
	}

	/** The user leaves the app, the phone loses the server, the user comes back: the host's part. */
	private static Activity returnOffline(ActivityController<?> c) {
		// The process is marked as in the background before the pause and stop, and as in the
		// foreground again before the restart, so the app reads each move the way the host would
		// report it.
		Screen.appInForeground(false);
		c.pause().stop();
		Api.SetCloudDnsAddress("", "", 0);
		Screen.appInForeground(true);
		c.restart().resume();
		// peek leaves the started intent queued, so getNextStartedActivity below still returns it
		// for the assertion.
		Screen.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		CurrentUser.getInstance().applyCurrentServerSetting();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EnterPswActivity.class.getName(), next.getComponent().getClassName());
		return Screen.start(EnterPswActivity.class, next);
	}

	/** After the login tapped on this login screen the main screen asks for a new lock password. */
	private static Activity newPasswordAfterLogin(LoginActivity login) {
		// started names the screen that was started and leaves its intent in
		// LoginActivityTest.last, which the next line starts.
		assertEquals("MainActivity", LoginActivityTest.started(login));
		Activity main = Screen.start(MainActivity.class, LoginActivityTest.last);
		assertEquals("CreatePswActivity", LoginActivityTest.started(main));
		Activity create = Screen.start(CreatePswActivity.class, LoginActivityTest.last);
		// This title is the one shown when the lock is required by policy, not the one shown when
		// the user switches it on.
		assertEquals(create.getString(R.string.due_to_company_safety_policy_you_need_to_set_safety_psw), ((android.widget.TextView) create.findViewById(R.id.tvTitle)).getText().toString());
		return create;
	}

	@Test
	public void passwordSetTwiceUnlocksTheAppOnReturn() {
		Activity setting = lockSetting("alice");
		SwitchView toggle = setting.findViewById(R.id.list_group_text_item_switchview);
		assertFalse(toggle.isOpened());
		setPassword(setting, "135790");
		assertTrue(toggle.isOpened());

		// A separate controller is built so returnOffline can pause, stop, restart and resume it
		// like a real leave and return.
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
		Activity enter = returnOffline(c);
		assertTrue(Screen.text(enter).contains(enter.getString(R.string.safety_code_verification)));
		type(enter, "135790");
		assertTrue(enter.isFinishing());
		// The right code finishes the lock screen, starts MainActivity and keeps the user logged
		// in.
		assertEquals(MainActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
		assertTrue(CurrentUser.isLoggedIn());
	}

	@Test
	public void mismatchIsRefusedAndThreeWrongTriesClearTheLockAndLogOut() {
		Activity setting = lockSetting("bob");
		setting.findViewById(R.id.list_group_text_item_switchview).performClick();
		Activity create = Screen.follow(setting);
		// Two different codes are refused: the screen stays open, shows the setting title again
		// and stores no password, then a matching pair on the same screen succeeds.
		type(create, "111111");
		type(create, "222222");
		assertFalse(create.isFinishing());
		assertTrue(Screen.text(create).contains(create.getString(R.string.safety_psw_setting)));
		assertEquals("", AppRuntime.getModelManager().getDataManager().getLocalCache().getOfflinePassword());
		type(create, "246810");
		type(create, "246810");
		assertTrue(create.isFinishing());

		Activity enter = Screen.start(EnterPswActivity.class, new Intent());
		// The first two wrong codes leave the lock screen open; the third finishes it, logs out
		// and marks the user locked.
		type(enter, "000000");
		type(enter, "246811");
		assertFalse(enter.isFinishing());
		type(enter, "999999");
		assertTrue(enter.isFinishing());
		Activity login = Screen.follow(enter);
		assertTrue(login instanceof LoginActivity);
		// The login screen's dialog says a new code must be set after logging in, and the stored
		// code is already cleared.
		assertEquals(login.getString(R.string.wrong_psw_limit_setup_new_psw_after_login), Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
		assertEquals("", AppRuntime.getModelManager().getDataManager().getLocalCache().getOfflinePassword());
		assertTrue(CurrentUser.getInstance().isLocked());
		assertFalse(CurrentUser.isLoggedIn());

		// Logging in again lifts the lock, and the main screen sends the user straight to creating
		// a new code.
		Activity renew = newPasswordAfterLogin(LoginActivityTest.typeAndTap((LoginActivity) login, "bob", "bob-pass"));
		assertFalse(CurrentUser.getInstance().isLocked());
		type(renew, "864200");
		type(renew, "864200");
		assertTrue(renew.isFinishing());
		// The new code is checked through the file model, which confirms it was stored.
		assertTrue(AppRuntime.getModelManager().getFileModel().checkOfflinePassword("864200"));
	}

	/** The enterprise's policy that requires the lock, as an administrator sets it at the server. */
	private static void policy(String required) {
		// The write runs on its own thread and join waits for it, so the policy is in place before
		// the next tap reads it.
		Thread t = new Thread(() -> AppRuntime.getModelManager().getDataManager().getConfigStore().set("offlinePswEnable", required));
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void switchingOffClearsUnlessTheServerRequiresIt() {
		Activity setting = lockSetting("carol");
		setPassword(setting, "135246");
		SwitchView toggle = setting.findViewById(R.id.list_group_text_item_switchview);
		policy("true");
		// While the policy requires a code, switching off is refused with a notice, and confirming
		// it leaves the switch on.
		toggle.performClick();
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(setting.getString(R.string.unable_to_turn_off_due_to_safety_policy), Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), setting.getString(R.string.determine));
		assertTrue(toggle.isOpened());

		policy("false");
		// Without the policy, switching off warns that the code will be cleared; confirming turns
		// the switch off and empties the stored code.
		toggle.performClick();
		Screen.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(setting.getString(R.string.turn_off_safety_code_results_in_code_clearing), Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), setting.getString(R.string.determine));
		assertFalse(toggle.isOpened());
		assertEquals("", AppRuntime.getModelManager().getDataManager().getLocalCache().getOfflinePassword());

		// with no password while the policy requires one, the next login asks for it
		policy("true");
		// The policy is required again while no code is stored, so this login has to lead to the
		// code-creation screen.
		newPasswordAfterLogin(LoginActivityTest.typeAndTap("carol", "carol-pass"));
		policy("false");
	}
}
