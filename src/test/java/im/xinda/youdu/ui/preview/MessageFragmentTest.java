package im.xinda.youdu.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.MainActivity;

/** The sessions tab: rows newest first (sticky ones above), unread counts, mute, the tab badge, a tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	private static String row(ListView list, int i) {
		View v = list.getChildAt(i);
		return v == null ? "" : Screen.text(v);
	}

	private static String time(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.session_time)).getText().toString();
	}

	/** The count of the sessions tab's badge: 0 when hidden. */
	public static int badge(MainActivity main) {
		TextView badge = main.findViewById(R.id.main_unread_session);
		return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
	}

	/** bob writes to alice from his own device. */
	static void bobSends(String sessionId, String text) {
		StandInServer.get().sendAs("bob", sessionId, JSON.toJSONString(MessageModel2.buildTextMessage(text)));
	}

	@After
	public void close() {
		Screen.closeAll();
	}

	@Test
	public void arrivalMovesSessionUpCountsItAndTapOpensChat() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "hello bob");
		StandInLogin.sendText(alice, 10003, "hello carol");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> row(list, 0).startsWith("Carol Wang") && row(list, 1).startsWith("Bob Li"));
		int before = badge(main);

		bobSends(bob, "hi alice");
		Screen.waitFor(() -> row(list, 0).equals("1 | Bob Li | " + time(list, 0) + " | hi alice"));
		assertTrue(row(list, 1).startsWith("Carol Wang"));
		assertEquals(before + 1, badge(main));

		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = (ChatActivity) Screen.follow(main);
		Screen.waitFor(() -> Screen.text(chat).contains("hi alice"));
		// the open chat read the message: the count and the badge go back
		Screen.waitFor(() -> row(list, 0).startsWith("Bob Li") && badge(main) == before);
	}

	@Test
	public void stickyRowStaysOnTopAndMutedRowShowsDotOutsideBadge() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "to bob");
		StandInLogin.sendText(alice, 10003, "to carol");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> row(list, 0).startsWith("Carol Wang") && row(list, 0).endsWith("to carol"));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		Screen.choose(main.getString(R.string.sticky));
		Screen.waitFor(() -> row(list, 0).startsWith("Bob Li"));

		boolean[] muted = new boolean[1];
		alice.getCacheModel().setSessionMuted(bob, true, r -> muted[0] = r.first);
		Screen.waitFor(() -> muted[0]);
		int before = badge(main);
		bobSends(bob, "while muted");
		// the sticky row stays first; muted, it shows a dot and the count in words, not a count badge
		Screen.waitFor(() -> row(list, 0).contains(main.getString(R.string.fs_new_msg_amount, "1")));
		View muteRow = list.getChildAt(0);
		assertEquals(View.VISIBLE, muteRow.findViewById(R.id.session_tip).getVisibility());
		assertEquals(View.VISIBLE, muteRow.findViewById(R.id.session_unread_point).getVisibility());
		assertEquals(View.GONE, muteRow.findViewById(R.id.session_unread).getVisibility());
		assertEquals(before, badge(main));

		// undone, as the other tests of this class expect (the server keeps both settings)
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Screen.choose(main.getString(R.string.cancel_sticky));
		alice.getCacheModel().setSessionMuted(bob, false, r -> muted[0] = false);
		Screen.waitFor(() -> !muted[0] && !alice.getFileModel().isSticky(bob));
	}

	/** A new group and the file transfer session hold no message yet: no 1970 time, no empty "sender: ". */
	@Test
	public void sessionWithNothingToShowReadsItsActiveTimeAndNoMessages() {
		Screen.grantPermissions();
		StandInLogin.as("carol");
		StandInServer.get().createEnterpriseGroup("Ops crew", "carol", "bob");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> Screen.text(list).contains("Ops crew"));
		for (int i = 0; i < list.getChildCount(); i++) {
			assertTrue(row(list, i), !row(list, i).contains("1970") && !row(list, i).contains(" | : ") && !row(list, i).endsWith(": "));
			if (row(list, i).startsWith("Ops crew"))
				assertTrue(row(list, i), row(list, i).endsWith(main.getString(R.string.no_msgs_in_session)));
		}
	}
}
