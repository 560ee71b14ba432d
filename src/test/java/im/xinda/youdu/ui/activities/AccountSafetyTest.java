package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.widget.YDFormView;

/** Account safety from the settings screen: change the password at the stand-in, list the devices and wipe another. */
@RunWith(RobolectricTestRunner.class)
public class AccountSafetyTest {
	/**
	 * With no rows the helper stops on the account-safety screen. Each row's text is tapped and
	 * the screen that tap started is followed, so rows must be given in navigation order.
	 */
	private static Activity open(String account, int... rows) {
		Screen.grantPermissions();
		StandInLogin.as(account);
		Activity screen = Screen.start(SettingActivity.class, new Intent());
		Screen.click(screen.getWindow().getDecorView(), screen.getString(R.string.account_safety));
		screen = Screen.follow(screen);
		for (int row : rows) {
			assertTrue(Screen.click(screen.getWindow().getDecorView(), screen.getString(row)));
			screen = Screen.follow(screen);
		}
		return screen;
	}

	private static void fill(Activity screen, String old, String pass, String confirm) {
		// Form items 0, 1 and 2 take the old password, the new one and its confirmation, in that
		// order.
		YDFormView form = screen.findViewById(R.id.modify_ydformview);
		form.getFormItem(0).setText(old);
		form.getFormItem(1).setText(pass);
		form.getFormItem(2).setText(confirm);
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneNoLonger() {
		Activity safety = open("carol");
		String shown = Screen.text(safety);
		// The safety screen shows the enterprise number 707070 and carol's phone number as the
		// server reports them.
		assertTrue(shown, shown.contains("707070") && shown.contains("13800000003"));
		Screen.click(safety.getWindow().getDecorView(), safety.getString(R.string.modify_psw));
		Activity modify = Screen.follow(safety);
		// The button stays disabled until the form is filled, and it enables once all three fields
		// hold text.
		assertFalse(modify.findViewById(R.id.modify_button).isEnabled());
		fill(modify, "carol-pass", "carol-new1", "carol-new1");
		assertTrue(modify.findViewById(R.id.modify_button).isEnabled());
		modify.findViewById(R.id.modify_button).performClick();
		// The latest dialog right after the tap is the loading dialog; its closing means the
		// server has answered the change.
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		Screen.waitFor(() -> !loading.isShowing());
		// The old password now fails with code 1 and the new one logs in. These attempts also
		// switch the logged-in user.
		assertEquals(Integer.valueOf(1), StandInLogin.attempt("carol", StandInLogin.BUIN, "carol-pass").failCode);
		assertEquals(null, StandInLogin.attempt("carol", StandInLogin.BUIN, "carol-new1").failCode);
	}

	@Test
	public void mismatchedNewPasswordsAndAWrongOldOneAreRefused() {
		Activity modify = open("bob", R.string.modify_psw);
		fill(modify, "bob-pass", "bob-new1", "bob-new2");
		modify.findViewById(R.id.modify_button).performClick();
		// The mismatch is read without waiting, so it is refused on the tap itself, before any
		// server call.
		assertEquals(modify.getString(R.string.new_psws_is_different), Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));

		fill(modify, "not-bob", "bob-new1", "bob-new1");
		modify.findViewById(R.id.modify_button).performClick();
		// A wrong old password is refused only by the server, so the test waits for that answer.
		Screen.waitFor(() -> Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(modify.getString(R.string.wrong_psw_please_enter_again_or_contact_admin)));
		// Neither refused change altered the password, so bob's original one still logs in.
		assertEquals(null, StandInLogin.attempt("bob", StandInLogin.BUIN, "bob-pass").failCode);
	}

	@Test
	public void devicesListsThisPhoneAndWipesAnother() {
		// A second device is signed in for alice at the server before she logs in, so the devices
		// list has another entry to wipe.
		StandInServer.get().signInElsewhere("alice", 3, "phone-2");
		Activity devices = open("alice", R.string.devices_list);
		Screen.waitFor(() -> Screen.text(devices).contains(devices.getString(R.string.current_device)));
		assertTrue(Screen.click(devices.getWindow().getDecorView(), devices.getString(R.string.wipe_data)));
		Screen.waitFor(() -> Screen.text(devices).contains(devices.getString(R.string.wipe_command_sent)));
		// opened again, the list comes from the server
		Activity again = Screen.start(DevicesActivity.class, new Intent());
		Screen.waitFor(() -> Screen.text(again).contains(again.getString(R.string.current_device)));
		assertTrue(Screen.text(again).contains(again.getString(R.string.wipe_command_sent)));
		assertFalse(Screen.text(again).contains(again.getString(R.string.wipe_data)));
	}
}
