/*
 * Walks through the server settings that the login screen opens. enterpriseSettings opens the
 * settings, picks the internal server from the mode list and passes that list's result back to the
 * settings by hand. saveAndLogin fills in the address, saves, follows to the login screen the save
 * starts and logs in with a password. waitWithClock advances the main looper's clock while
 * polling, so delayed posts can run. The last test picks an enterprise by its name instead of
 * typing an address.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.widget.YDFormView;

/** The server settings the login screen opens; login then uses what was saved. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingActivityTest {
	/** From the login screen to the server settings, switched to the enterprise's own server. */
	static Activity enterpriseSettings(Activity login) {
		Screen.click(login.getWindow().getDecorView(), login.getString(R.string.server_setting));
		Activity settings = Screen.follow(login);
		settings.findViewById(R.id.server_type_ll).performClick();
		Activity modes = Screen.follow(settings);
		// The mode list holds a title and the two modes.
		assertEquals(String.join(" | ", modes.getString(R.string.login_mode_select), modes.getString(R.string.free_server),
				modes.getString(R.string.internal_server)), Screen.text(modes));
		Screen.click(modes.getWindow().getDecorView(), modes.getString(R.string.internal_server));
		assertTrue(modes.isFinishing());
		// The result of the finishing modes screen reaches settings together with the intent that
		// started modes.
		shadowOf(settings).receiveResult(modes.getIntent(), shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
		// Lets the settings apply the chosen mode before the caller reads its screen.
		Screen.idle();
		return settings;
	}

	static Activity saveAndLogin(Activity settings, String host) {
		YDFormView form = settings.findViewById(R.id.modify_server_info_ydformview);
		// Item 0 is the external address field, which the settings text lists first.
		form.getFormItem(0).setText(host);
		settings.findViewById(R.id.modify_server_info_button).performClick();
		// The save starts the login screen only after delayed work runs, hence the clock-driven
		// wait.
		waitWithClock(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Activity login = Screen.follow(settings);
		((EditText) login.findViewById(R.id.app_login_user)).setText("alice");
		((EditText) login.findViewById(R.id.app_login_password)).setText("alice-pass");
		login.findViewById(R.id.app_login_button).performClick();
		return login;
	}

	static void waitWithClock(Callable<Boolean> condition) {
		Screen.waitFor(() -> {
			// Each poll moves the clock forward by 100 ms and runs whatever has become due.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	@Test
	public void savedServerIsTheOneLoginUses() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity login = Screen.start(LoginActivity.class, new Intent());
		Screen.click(login.getWindow().getDecorView(), login.getString(R.string.server_setting));
		Activity cloud = Screen.follow(login);
		// The free-server mode shows only the enterprise number, 707070.
		assertEquals(String.join(" | ", cloud.getString(R.string.server_setting_en_full), cloud.getString(R.string.login_mode), cloud.getString(R.string.free_server),
				cloud.getString(R.string.please_fill_in_server_info), cloud.getString(R.string.buin_str), "707070", cloud.getString(R.string.save)), Screen.text(cloud));
		// Save stays disabled until something is changed.
		assertFalse("nothing changed yet", cloud.findViewById(R.id.modify_server_info_button).isEnabled());

		Activity settings = enterpriseSettings(login);
		assertEquals(String.join(" | ", settings.getString(R.string.server_setting_en_full), settings.getString(R.string.more), settings.getString(R.string.login_mode),
				settings.getString(R.string.internal_server), settings.getString(R.string.please_fill_in_server_info), settings.getString(R.string.external_address),
				"127.0.0.1", settings.getString(R.string.port_str), "7080", settings.getString(R.string.add_internal_address), settings.getString(R.string.save),
				settings.getString(R.string.scan_qrcode_to_set)), Screen.text(settings));
		// The login cannot reach this host, but the save still keeps it as the setting's name.
		login = saveAndLogin(settings, "im.example.org");
		assertEquals("im.example.org", CurrentUser.getInstance().getServerSetting().name);
		// Two dialogs follow in order: the notice that the setting was saved and login is needed
		// again, then the failed login.
		assertEquals(String.join(" | ", login.getString(R.string.done_server_setting), login.getString(R.string.please_login_again),
				login.getString(R.string.determine)), LoginActivityTest.dialogText());
		assertEquals(String.join(" | ", login.getString(R.string.login_failed), login.getString(R.string.unable_to_connect_please_check_network_available),
				login.getString(R.string.confirm)), LoginActivityTest.dialogText());

		login = saveAndLogin(enterpriseSettings(login), "127.0.0.1");
		assertEquals("MainActivity", LoginActivityTest.started(login));
	}

	@Test
	public void searchByEnterpriseName() {
		Screen.grantPermissions();
		Activity settings = enterpriseSettings(Screen.start(LoginActivity.class, new Intent()));
		// The edit menu item opens a list dialog whose entry at position 1 is the search by
		// enterprise name.
		shadowOf(settings).clickMenuItem(R.id.action_edit);
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		assertEquals(settings.getString(R.string.search_with_ent_name), items.getItemAtPosition(1));
		items.performItemClick(null, 1, 0);
		Activity search = Screen.follow(settings);
		SearchView query = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.actionSearch).getActionView();
		query.setQuery("nobody", true);
		// An unknown name shows the no-result layout.
		waitWithClock(() -> search.findViewById(R.id.result_no_rl).getVisibility() == View.VISIBLE);
		assertTrue(Screen.text(search).endsWith("enterprise not found"));

		query.setQuery("Stand-in", true);
		ListView found = search.findViewById(R.id.listview);
		waitWithClock(() -> found.getCount() > 0);
		// Lets the list bind its rows before their text is read.
		Screen.idle();
		assertEquals("Stand-in Trading Co. | Enterprise No. 707070", Screen.text(found));
		Screen.click(found, "Stand-in Trading Co.");
		waitWithClock(() -> shadowOf(search).peekNextStartedActivity() != null);
		// Picking an enterprise starts the next screen with "logout" set to true.
		assertTrue(shadowOf(search).getNextStartedActivity().getBooleanExtra("logout", false));
		UserNameInfo saved = CurrentUser.getInstance().getServerSetting();
		assertEquals("707070 127.0.0.1 7080 Stand-in Trading Co.", saved.department + " " + saved.name + " " + saved.account + " " + saved.pinyin);
	}
}
