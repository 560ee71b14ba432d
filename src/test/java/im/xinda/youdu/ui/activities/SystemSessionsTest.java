/*
 * Robolectric tests, run through the Screen helpers against StandInServer, for the system and
 * broadcast session rows, a notice's detail and muting, and an app session's detail page. notice
 * pushes an administrator message through the server. unread reads a row's unread count out of its
 * text. open taps a row and returns the screen the tap started, so the first test can compare each
 * row's count and the tab badge before and after a screen is read. close runs after every test and
 * closes every screen opened through Screen, so no activity carries over into the next test.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.ui.activities.ChatDetailTest.next;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.preview.MessageFragmentTest;
import im.xinda.youdu.ui.widget.SwitchView;

/** System and broadcast sessions (their lists and unread counts, a notice's detail and muting) and an app session's detail page. */
@RunWith(RobolectricTestRunner.class)
public class SystemSessionsTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** The administrator's message: a text with a title (and, for a broadcast, its receivers). */
	static void notice(String kind, String sender, String title, String text) {
		// The recipient account is fixed. Whether receivers is set depends on sender, not on kind:
		// a null sender gives a null receivers field, and any other sender gives a one-entry list.
		StandInServer.get().notice(kind, sender, "alice", JSON.toJSONString(MessageModel2.buildTextMessage(text)
				.fluentPut("title", title).fluentPut("receivers", sender == null ? null : Arrays.asList("Alice Chen"))));
	}

	@Test
	public void systemAndBroadcastMessagesAreListedAndTheBroadcastsMuted() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		notice("system", null, "Notice", "Maintenance tonight");
		notice("broadcast", "bob", "Lunch", "Team lunch on Friday");
		ListView list = main.findViewById(R.id.message_session_listview);
		// Notices arrive asynchronously, so this waits for both rows to show a positive count.
		// unread returns -1 while a row is missing, which keeps the condition false until both
		// rows exist.
		Screen.waitFor(() -> unread(main, list, R.string.system_msg) > 0 && unread(main, list, R.string.broadcast_msg) > 0);
		int system = unread(main, list, R.string.system_msg), broadcast = unread(main, list, R.string.broadcast_msg);
		// The counts and badge are captured once here, so the later waits can expect exact drops.
		// For example, a badge of 5 with 1 system and 1 broadcast notice should fall to 4 and then
		// to 3.
		int before = MessageFragmentTest.badge(main);
		SystemAndBroadcastActivity systemScreen = open(main, list, R.string.system_msg);
		Screen.waitFor(() -> Screen.text(systemScreen).contains("Maintenance tonight"));
		// the notices shown are read: their row and the tab badge count them no more
		Screen.waitFor(() -> unread(main, list, R.string.system_msg) == 0 && MessageFragmentTest.badge(main) == before - system);
		SystemAndBroadcastActivity broadcasts = open(main, list, R.string.broadcast_msg);
		// The expected text lists the notice body, then its title, then the receiver line
		// formatted with the receiver's display name.
		Screen.waitFor(() -> Screen.text(broadcasts).contains("Team lunch on Friday | Lunch | " + main.getString(R.string.fs_receiver_is, "Alice Chen")));
		// The sender line comes last and shows the sender account's display name, not its account
		// name.
		assertTrue(Screen.text(broadcasts).endsWith(main.getString(R.string.fs_sender_is, "Bob Li")));
		// the user taps the notice's title: its detail opens
		assertTrue(Screen.tap(broadcasts.getWindow().getDecorView(), "Lunch"));
		SystemMessageDetailActivity detail = next(broadcasts);
		assertTrue(Screen.text(detail).contains("Team lunch on Friday"));
		// Opening the detail marks the broadcast read. Both captured counts must now be gone from
		// the badge.
		Screen.waitFor(() -> unread(main, list, R.string.broadcast_msg) == 0 && MessageFragmentTest.badge(main) == before - system - broadcast);

		// Menu.FIRST is 1, so this clicks the menu item with id 2, which opens SilentActivity.
		shadowOf(broadcasts).clickMenuItem(android.view.Menu.FIRST + 1);
		SilentActivity silent = next(broadcasts);
		silent.findViewById(R.id.slient_switch_view).performClick();
		// Muting is per session: only the broadcast session's id turns muted, and the system
		// session's id stays unmuted.
		Screen.waitFor(() -> alice.getCacheModel().isSessionMuted("broadcast-10001"));
		assertFalse(alice.getCacheModel().isSessionMuted("system-10001"));
	}

	/** The count the row titled so shows before its title: 0 when it shows none. */
	private static int unread(MainActivity main, ListView list, int title) {
		// The trailing " | " keeps a title from matching a longer title that begins with the same
		// text.
		String name = main.getString(title) + " | ";
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = Screen.text(list.getChildAt(i));
			// A row that starts with the title has no count in front of it, so it reads as 0.
			if (row.startsWith(name))
				return 0;
			// Pattern.quote keeps any regex characters in the translated title literal. For
			// example, the text "3 | <title> | …" matches here, and the substring up to the first
			// space parses to 3.
			if (row.matches("\\d+ \\| " + Pattern.quote(name) + ".*"))
				return Integer.parseInt(row.substring(0, row.indexOf(' ')));
		}
		// Only the ListView's current child views are scanned, so a row that is not laid out also
		// gives -1.
		return -1;
	}

	/** The user taps the row titled so. */
	private static SystemAndBroadcastActivity open(MainActivity main, ListView list, int title) throws Exception {
		// contains rather than startsWith matches a row whether or not an unread count precedes
		// its title.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screen.text(list.getChildAt(i)).contains(main.getString(title) + " | "))
				list.performItemClick(list.getChildAt(i), i, i);
		// ChatDetailTest.next hands back the activity that the tap asked MainActivity to start.
		return next(main);
	}

	@Test
	public void muteThatDoesNotReachTheServerIsUndone() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		notice("system", null, "Notice", "Maintenance tonight");
		SilentActivity silent = Screen.open(SilentActivity.class, new Intent().putExtra("sessionId", "system-10001"));
		SwitchView toggle = silent.findViewById(R.id.slient_switch_view);
		// With the network marked unavailable, the mute request cannot complete. The switch must
		// then show the failure text and fall back to off.
		ApiManager.getInstance().setNetworkAvailable(false);
		try {
			toggle.performClick();
			Screen.waitFor(() -> Screen.text(silent).contains(silent.getString(R.string.fail_to_turn_on_mute_notificaiton)));
			assertFalse(toggle.isOpened());
		} finally {
			ApiManager.getInstance().setNetworkAvailable(true);
			// The network flag is restored in finally, and the test waits for getConnectState to
			// return 3, whether the assertions passed or not.
			Screen.waitFor(() -> ApiManager.getInstance().getConnectState() == 3);
		}
	}

	@Test
	public void appSessionDetailShowsTheIntroAndPinsTheApp() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// A one-element array lets the callback lambda store the session id, because captured
		// locals must be effectively final.
		String[] sid = new String[1];
		alice.getFileModel().getApp("sysTaskAssistant", true);
		alice.getSessionModel().openAppSession("sysTaskAssistant", s -> sid[0] = s.getSessionId());
		Screen.waitFor(() -> sid[0] != null);
		ChatActivity chat = ChatActivityTest.openChat(sid[0]);
		shadowOf(chat).clickMenuItem(R.id.system_more);
		ApplicationDetailsActivity detail = next(chat);
		// The detail page starts with its own title, followed by the app's name.
		assertTrue(Screen.text(detail).startsWith(detail.getString(R.string.application_detail) + " | Tasks | "));
		ChatDetailTest.toggle(detail, R.string.sticky_app).performClick();
		ChatDetailTest.toggle(detail, R.string.msg_mute).performClick();
		// Both toggles act asynchronously, so the test waits until the FileModel reports the
		// session sticky and the CacheModel reports it muted.
		Screen.waitFor(() -> alice.getFileModel().isSticky(sid[0]) && alice.getCacheModel().isSessionMuted(sid[0]));
	}
}
