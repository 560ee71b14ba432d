package im.xinda.youdu;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.ui.activities.DefaultActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;

/**
 * The README's start example (run by name, not among the tests): Robolectric plays the host. It creates the
 * application and the launcher activity, follows the screens the app itself starts and prints what each one shows.
 * With -Dyoudu.user=NAME it also begins behind the signature check, at the login screen LaunchActivity would open,
 * logs in as that user of the stand-in server (password NAME-pass, see stubs/host/.../org.json) and shows
 * each tab of the main screen.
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
		if (screen instanceof MainActivity)
			printTabs((MainActivity) screen);
		else
			print(screen);
	}

	/** Prints the main screen's title and tab bar, then taps each tab and prints what its page shows. */
	private static void printTabs(MainActivity main) {
		System.out.println("[MainActivity] " + Screen.text(main.findViewById(R.id.toolbar)) + " | " + Screen.text(main.findViewById(R.id.main_tab_ll)));
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		int[] tabs = {R.id.main_tab_session, R.id.main_tab_contact, R.id.main_tab_work, R.id.main_tab_mine};
		for (int i = 0; i < tabs.length; i++) {
			TextView tab = main.findViewById(tabs[i]);
			tab.performClick();
			Screen.settle();
			View page = ((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, i).getView();
			System.out.println("[MainActivity: " + tab.getText() + " tab] " + Screen.text(page));
		}
	}

	private static void print(Activity a) {
		System.out.println("[" + a.getClass().getSimpleName() + "] " + Screen.text(a));
	}
}
