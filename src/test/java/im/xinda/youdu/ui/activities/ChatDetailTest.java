/*
 * Drives the chat detail screen under Robolectric against StandInServer. group() creates a
 * three-person session through the session model and waits for the creation notification. detail()
 * opens that chat's detail screen, and the small helpers find rows, switches and dialog buttons by
 * their visible text. Each test logs in with StandInLogin, builds its own group and acts through
 * the screen, then checks the server's session record or the local models. The Before hook makes
 * the screen taller, and the After hook closes every opened screen so the next test starts with
 * none.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.widget.SwitchView;

/** A chat's detail page: name, mute, sticky, announcement, clear history, leave, wallpaper; refusals. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailTest {
	/**
	 * Session id from the creation notification. It stays null until the notification arrives,
	 * which is what group() polls on, and it becomes an empty string when no session comes with
	 * it, so a failed creation still ends the wait.
	 */
	private String created;

	/**
	 * Called through NotificationDispatcher only while this instance is registered; the leading
	 * result code is ignored.
	 */
	@NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
	private void onCreated(int code, SessionInfo session) {
		created = session == null ? "" : session.getSessionId();
	}

	/** alice starts a group with bob and carol, as the session creator does. */
	static String group(AppModelManager2 alice) {
		// A fresh instance per call binds each wait to its own created field, so a group made
		// earlier cannot satisfy it.
		ChatDetailTest t = new ChatDetailTest();
		alice.getOrgModel().getUsers(Arrays.asList(10002L, 10003L));
		// Registering before createSession means a notification that arrives quickly is still
		// caught; registering after the call could miss it and the wait would never end.
		NotificationDispatcher.register(t);
		alice.getSessionModel().createSession(new ArrayList<>(Arrays.asList(10002L, 10003L)));
		Screen.waitFor(() -> t.created != null);
		// The dispatcher stops delivering to this throwaway instance, so later creations do not
		// reach it.
		NotificationDispatcher.unregister(t);
		return t.created;
	}

	@org.junit.Before
	public void tall() {
		// A height of 1200dp fits more of the detail page's rows on screen at once.
		org.robolectric.RuntimeEnvironment.setQualifiers("+h1200dp");
		Screen.grantPermissions();
	}

	@After
	public void close() {
		Screen.closeAll();
	}

	/** Opens the screen the activity started last (for a result: forResult), as the host does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// The activity class comes from the intent's component name, and the caller picks T; if T
		// does not match, the cast fails at the caller's assignment.
		return Screen.open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static <T extends Activity> T next(Activity from) throws Exception {
		// Robolectric removes the intent from the shadow's queue, so each call returns the next
		// screen that was started.
		return open(shadowOf(from).getNextStartedActivity());
	}

	static <T extends Activity> T forResult(Activity from) throws Exception {
		// Same as next(), but for screens started with startActivityForResult, whose intent sits
		// inside the returned record.
		return open(shadowOf(from).getNextStartedActivityForResult().intent);
	}

	/** The picker closed: its result goes back to the screen that asked. */
	static void answer(Activity from, Activity picker) {
		// The picker's own intent goes back with its result code and data, as onActivityResult
		// would receive them.
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The chat's detail button. */
	static ChatDetailActivity detail(String sessionId) throws Exception {
		// The member adapter fills in later, so the wait keeps callers from reading a detail page
		// that has no members yet.
		ChatActivity chat = ChatActivityTest.openChat(sessionId);
		shadowOf(chat).clickMenuItem(R.id.system_more);
		ChatDetailActivity detail = next(chat);
		Screen.waitFor(() -> detail.getChatMemberAdapter().getMembers() != null);
		return detail;
	}

	static SwitchView toggle(Activity a, int label) {
		// The label is found by its text, and the switch is looked up in the label's parent, so
		// the label must sit directly inside the row that holds the switch.
		View row = Screen.find(root(a), a.getString(label));
		return ((View) row.getParent()).findViewById(R.id.list_group_text_item_switchview);
	}

	static View dialog() {
		// The most recently shown dialog; press() and rename() assume it is the one just opened.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static void press(int button) {
		// Fails the test when no view in the dialog shows that button's text.
		assertTrue(Screen.click(dialog(), dialog().getContext().getString(button)));
	}

	static void rename(ChatDetailActivity detail, String name) {
		Screen.click(root(detail), detail.getString(R.string.group_name));
		Screen.find(dialog(), EditText.class).setText(name);
		press(R.string.determine);
	}

	@Test
	public void detailRenamesMutesAndPinsAndTheSessionListShowsIt() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = group(alice);
		ChatDetailActivity detail = detail(sid);
		rename(detail, "Launch team");
		// The server record is checked first, then the screen, where a row's texts are joined with
		// " | ", e.g. "Group name | Launch team".
		Screen.waitFor(() -> "Launch team".equals(StandInServer.get().sessionOf(sid).getString("title")));
		Screen.waitFor(() -> Screen.text(detail).contains(detail.getString(R.string.group_name) + " | Launch team"));

		// Both switches are clicked before one combined wait, so the muted cache and the sticky
		// flag must both be set.
		toggle(detail, R.string.msg_mute).performClick();
		toggle(detail, R.string.sticky_session).performClick();
		Screen.waitFor(() -> alice.getCacheModel().isSessionMuted(sid) && alice.getFileModel().isSticky(sid));

		// On the main list the renamed session must come first, and its session_tip view must be
		// visible.
		ListView list = Screen.open(MainActivity.class, new Intent()).findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> list.getChildAt(0) != null && Screen.text(list.getChildAt(0)).startsWith("Launch team"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.session_tip).getVisibility());
	}

	@Test
	public void ownerAnnouncesAndTheDetailShowsIt() throws Exception {
		ChatDetailActivity detail = detail(group(StandInLogin.as("alice")));
		Screen.click(root(detail), detail.getString(R.string.group_announcement));
		AnnouncementModifyActivity edit = next(detail);
		((EditText) edit.findViewById(R.id.announcement_title_modify_edittext)).setText("Friday");
		((EditText) edit.findViewById(R.id.announcement_content_modify_edittext)).setText("Demo at three");
		// The toolbar button only opens a confirmation dialog; the announcement is sent after
		// announce is pressed.
		edit.findViewById(R.id.toolbar_text_button).performClick();
		press(R.string.announce);
		Screen.waitFor(() -> Screen.text(detail).contains("Group announcement | Friday | Demo at three"));
		// The editor closes itself once the announcement is sent.
		assertTrue(edit.isFinishing());
	}

	@Test
	public void memberClearsTheHistoryAndLeaves() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = group(alice);
		alice.getMessageModel().sendText(sid, "before leaving");
		// A one-element array lets the callback set a flag that the wait below reads.
		boolean[] moved = new boolean[1];
		// Admin passes to 10002 before anything else happens.
		alice.getSessionModel().setSessionAdmin(sid, 10002, r -> moved[0] = r.first);
		Screen.waitFor(() -> moved[0]);
		ChatActivity chat = ChatActivityTest.openChat(sid);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).contains("before leaving"));
		shadowOf(chat).clickMenuItem(R.id.system_more);
		ChatDetailActivity detail = next(chat);

		Screen.click(root(detail), detail.getString(R.string.clear_history));
		// Only the local copy is cleared; the screen reports it, and the chat that is still open
		// behind it drops the message as well.
		Screen.choose(detail.getString(R.string.clear_all_msgs_in_session_locally));
		Screen.waitFor(() -> Screen.text(detail).contains(detail.getString(R.string.msgs_in_this_session_has_been_moved_locally)));
		Screen.waitFor(() -> !ChatActivityTest.rows(chat).contains("before leaving"));

		Screen.click(root(detail), detail.getString(R.string.exit_group));
		press(R.string.determine);
		// The server's member list must no longer contain 10001.
		Screen.waitFor(() -> !StandInServer.get().sessionOf(sid).getJSONArray("member").contains(10001L));
		// Leaving closes both the detail screen and the chat under it.
		Screen.waitFor(() -> detail.isFinishing() && chat.isFinishing());
		// the session leaves the local store after the screens close (DataManager.removeSessionAsync)
		Screen.waitFor(() -> StandInLogin.listed(alice, sid) == null);
	}

	@Test
	public void blankNameRefusedOthersRightsKeptAndOfflineMuteUndone() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = group(alice);
		ChatDetailActivity detail = detail(sid);
		rename(detail, "");
		// No wait is needed: a blank name is refused at once, before any server call.
		assertTrue(Screen.text(detail).contains(detail.getString(R.string.group_name_cannot_be_blank)));

		// bob owns it now and keeps the name to himself
		boolean[] done = new boolean[2];
		// Each call's callback flag is waited on before the next call starts, so the right is set
		// to 6 before admin moves to 10002.
		alice.getSessionModel().setSessionRight(sid, 6, r -> done[0] = r.first);
		Screen.waitFor(() -> done[0]);
		alice.getSessionModel().setSessionAdmin(sid, 10002, r -> done[1] = r.first);
		Screen.waitFor(() -> done[1]);
		rename(detail, "Mine now");
		// Once ownership has moved, a rename only brings up a dialog naming modify_group_name,
		// which determine dismisses.
		Screen.waitFor(() -> Screen.text(dialog()).contains(detail.getString(R.string.modify_group_name)));
		press(R.string.determine);

		// With the network off the mute request fails, and the switch must go back to off.
		ApiManager.getInstance().setNetworkAvailable(false);
		try {
			toggle(detail, R.string.msg_mute).performClick();
			Screen.waitFor(() -> Screen.text(detail).contains(detail.getString(R.string.fail_to_turn_on_mute_notificaiton)));
			assertFalse(toggle(detail, R.string.msg_mute).isOpened());
		} finally {
			// Restored in finally so a failed assertion does not leave later tests offline; the
			// wait holds until the connect state is back at 3.
			ApiManager.getInstance().setNetworkAvailable(true);
			Screen.waitFor(() -> ApiManager.getInstance().getConnectState() == 3);
		}
	}
}
