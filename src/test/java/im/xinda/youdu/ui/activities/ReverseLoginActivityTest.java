/*
 * Builds the handover token another app would send and checks that ReverseLoginActivity logs in
 * with it, switches accounts and rejects a reused key.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;

/** Another app hands over a token with the server and a login key; the app logs in with it. */
@RunWith(RobolectricTestRunner.class)
public class ReverseLoginActivityTest {
	static Intent token(String key) {
		// The JSON carries the enterprise number, host, port and key, and is Base64-encoded
		// URL-safe without line breaks.
		String json = "{\"buin\":707070,\"dnshost\":\"127.0.0.1\",\"dnsport\":7080,\"loginkey\":\"" + key + "\"}";
		return new Intent().putExtra("token", Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}

	static boolean startedMain(Activity a) {
		Intent i;
		// Drains every started intent and returns true once any of them is MainActivity; consumed
		// intents are gone for later calls.
		while ((i = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().endsWith(".MainActivity"))
				return true;
		return false;
	}

	@Test
	public void tokenLogsInWhateverAccountWasIn() {
		Screen.grantPermissions();
		String key = StandInServer.get().issueLoginKey("alice");
		Activity reverse = Screen.start(ReverseLoginActivity.class, token(key));
		assertTrue(Screen.text(reverse).contains(reverse.getString(R.string.fs_logining_please_wait, "Youdu")));
		Screen.waitFor(() -> startedMain(reverse));
		assertEquals(10001, CurrentUser.getGid());

		// A token for bob switches the account even though alice is logged in, moving the gid from
		// 10001 to 10002.
		Screen.start(ReverseLoginActivity.class, token(StandInServer.get().issueLoginKey("bob")));
		Screen.waitFor(() -> CurrentUser.isLoggedIn() && CurrentUser.getGid() == 10002);

		// alice's first key is refused when used a second time.
		Screen.start(ReverseLoginActivity.class, token(key));
		assertEquals("Login failed | login key not valid | Confirm", LoginActivityTest.dialogText());
	}
}
