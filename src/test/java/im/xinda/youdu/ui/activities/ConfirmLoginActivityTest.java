package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Confirm or refuse the desktop login whose QR code the phone scanned (the scanner opens this screen with ctype and uuid). */
@RunWith(RobolectricTestRunner.class)
public class ConfirmLoginActivityTest {
	static Activity scanned(int ctype, String uuid) {
		Screen.grantPermissions();
		// Logs in afresh on every call, so each scan starts from a logged-in state.
		StandInLogin.as("alice");
		return Screen.start(ConfirmLoginActivity.class, new Intent().putExtra("ctype", ctype).putExtra("uuid", uuid));
	}

	@Test
	public void confirmLetsTheDesktopIn() {
		String uuid = StandInServer.get().openQrLogin();
		Activity confirm = scanned(1, uuid);
		assertEquals(String.join(" | ", confirm.getString(R.string.login_confirm), confirm.getString(R.string.close), confirm.getString(R.string.login_to_windows),
				confirm.getString(R.string.login), confirm.getString(R.string.cancel_login)), Screen.text(confirm));
		confirm.findViewById(R.id.confirm_login_confirm_text_view).performClick();
		Screen.waitFor(confirm::isFinishing);
		// The recorded pair is the answer followed by the answering user's gid, 10001 for the
		// logged-in user.
		assertArrayEquals(new long[]{1, 10001}, StandInServer.get().qrLogin(uuid));
	}

	@Test
	public void refusedOrUsedCodes() {
		String uuid = StandInServer.get().openQrLogin();
		Activity refuse = scanned(2, uuid);
		// With ctype 2 the screen names the other desktop platform, where ctype 1 named Windows.
		assertTrue(Screen.text(refuse).contains(refuse.getString(R.string.login_to_mac)));
		refuse.findViewById(R.id.confirm_login_cancel_text_view).performClick();
		Screen.waitFor(refuse::isFinishing);
		assertArrayEquals(new long[]{2, 10001}, StandInServer.get().qrLogin(uuid));

		// The same code is scanned again after it was refused.
		Activity used = scanned(0, uuid);
		used.findViewById(R.id.confirm_login_confirm_text_view).performClick();
		// The server rejects the second answer; the screen shows the login-again notice instead of
		// finishing.
		Screen.waitFor(() -> Screen.text(used).contains(used.getString(R.string.login_again)));
		assertFalse(used.isFinishing());
		// ctype 7 finishes the screen as soon as it starts.
		assertTrue(scanned(7, uuid).isFinishing());
	}
}
