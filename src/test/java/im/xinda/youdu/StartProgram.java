package im.xinda.youdu;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.ui.activities.DefaultActivity;
import im.xinda.youdu.ui.activities.LoginActivity;

/**
 * The README's start example (run by name, not among the tests): Robolectric plays the host. It creates the
 * application and the launcher activity, follows the screens the app itself starts and prints what each one shows.
 * With -Dyoudu.user=NAME it also begins behind the signature check, at the login screen LaunchActivity would open,
 * and logs in as that user of the stand-in server (password NAME-pass, see stubs/host/.../org.json).
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
	@Test
	public void start() {
		Activity screen = Screen.start(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
		while (screen != null) {
			print(screen);
			screen = Screen.follow(screen);
		}
		String user = System.getProperty("youdu.user");
		if (user == null || user.isEmpty())
			return;
		System.out.println("-- behind the signature check, logging in as " + user);
		Screen.grantPermissions();
		Activity login = Screen.start(LoginActivity.class, new Intent());
		print(login);
		((EditText) login.findViewById(R.id.app_login_user)).setText(user);
		((EditText) login.findViewById(R.id.app_login_password)).setText(user + "-pass");
		login.findViewById(R.id.app_login_button).performClick();
		Screen.waitFor(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
		screen = Screen.follow(login);
		print(screen);
	}

	private static void print(Activity a) {
		System.out.println("[" + a.getClass().getSimpleName() + "] " + Screen.text(a));
	}
}
