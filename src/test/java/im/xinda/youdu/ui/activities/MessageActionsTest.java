/*
 * Drives ChatActivity under Robolectric to check what a long press on a message offers and does,
 * how a recall reaches the receiver, and what happens to recalls and sends while the network is
 * off. Each test logs a user in through StandInLogin, seeds a session by sending a text, opens the
 * chat and then finds message rows by their visible text. The helpers row, menu and act locate a
 * row, read the entries of the newest dialog's list, and long-press a row then pick an entry by
 * its label. lastText reads the newest stored message of a session back from the message model, so
 * a test can check what the server accepted rather than only what the screen shows.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The long-press actions on a message: copy, favourite, repost, delete, recall, resend; and what fails without the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
	@After
	public void close() {
		// Every activity is closed after each test, so the next test does not find screens left
		// over from this one.
		Screen.closeAll();
	}

	/**
	 * Searches only inside the chat's message list; later waits compare the result with null, so a
	 * missing text is reported as null.
	 */
	static View row(ChatActivity chat, String text) {
		return Screen.find(chat.findViewById(R.id.chat_recyclerview), text);
	}

	static List<String> menu() {
		// The menu is read from the newest dialog's list, in adapter order, so callers compare it
		// against an exact ordered list of labels.
		ListView list = Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			entries.add(String.valueOf(list.getAdapter().getItem(i)));
		return entries;
	}

	/**
	 * The action is a string resource id and is resolved through the chat, so the label chosen
	 * matches the text the menu shows.
	 */
	private static void act(ChatActivity chat, String message, int action) {
		row(chat, message).performLongClick();
		Screen.choose(chat.getString(action));
	}

	private static String lastText(AppModelManager2 models, String sessionId) {
		// The session's highest message id is taken as the newest message; the range from max - 1
		// to max yields that single message as its first entry.
		long max = ChatActivityTest.max(models, sessionId);
		String content = models.getMessageModel().getMessagesRange(sessionId, max - 1, max)[0].getContent();
		// The content is expected to be JSON with a "text" array whose first part holds "txt", so
		// this helper only fits plain text messages; other content makes one of these lookups
		// return null and the chain throw.
		return JSON.parseObject(content).getJSONArray("text").getJSONObject(0).getString("txt");
	}

	@Test
	public void longPressCopiesFavouritesRepostsRecallsAndDeletes() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// Carol's session is seeded first only so that the repost further down has a second
		// session to send to.
		String carol = StandInLogin.sendText(alice, 10003, "for carol");
		String bob = StandInLogin.sendText(alice, 10002, "keep this");
		StandInLogin.sendText(alice, 10002, "take back");
		StandInLogin.sendText(alice, 10002, "drop this");
		ChatActivity chat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith("keep this | take back | drop this"));

		row(chat, "keep this").performLongClick();
		// For alice's own sent text the menu holds exactly these six entries in this order; any
		// added, removed or reordered entry fails here.
		assertEquals(Arrays.asList(chat.getString(R.string.ydcopy), chat.getString(R.string.repost), chat.getString(R.string.favorit),
				chat.getString(R.string.recall), chat.getString(R.string.yddelete), chat.getString(R.string.more)), menu());
		Screen.choose(chat.getString(R.string.ydcopy));
		assertEquals("keep this", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// Favouriting the same message twice must first report success and then report that it is
		// already a favourite, so a repeated favourite is not added again.
		act(chat, "keep this", R.string.favorit);
		Screen.waitFor(() -> Screen.text(chat).contains(chat.getString(R.string.add_to_favourites_success)));
		act(chat, "keep this", R.string.favorit);
		Screen.waitFor(() -> Screen.text(chat).contains(chat.getString(R.string.already_in_favorites)));

		act(chat, "keep this", R.string.repost);
		// The share screen is the activity the chat started from the repost entry.
		Activity share = Screen.follow(chat);
		// the session picker the share screen opens answers with carol's session
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("sessionId", carol));
		// The share screen's own result code and intent are handed back to the chat, as when that
		// screen finishes, and that result is what makes the chat send the repost.
		shadowOf(chat).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		// The repost counts only once it is stored as the newest message of carol's session.
		Screen.waitFor(() -> "keep this".equals(lastText(alice, carol)));
		assertTrue(Screen.text(chat).contains(chat.getString(R.string.sent)));

		// Deleting removes just that row; the two other lines stay in their order.
		act(chat, "drop this", R.string.yddelete);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith("keep this | take back"));

		act(chat, "take back", R.string.recall);
		// The recall notice is formatted with the word for "you", because alice recalled her own
		// line.
		String recalled = chat.getString(R.string.fs_recalled_a_msg, chat.getString(R.string.you));
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith("keep this | " + recalled));
	}

	/** Bob sends a line from his device; returns its msgId. */
	private static long bobSends(String sessionId, String text) {
		// The message body is the same JSON the app builds for a text message, so the app receives
		// it as an ordinary text from bob.
		return StandInServer.get().sendAs("bob", sessionId, JSON.toJSONString(MessageModel2.buildTextMessage(text)));
	}

	private static void bobRecalls(String sessionId, long msgId) {
		// The recall goes to the server as bob, naming the session and the id that bobSends
		// returned.
		StandInServer.get().callAs("bob", YDURL.Message.RevocationMessage, new JSONObject().fluentPut("sessionId", sessionId).fluentPut("msgId", msgId));
	}

	@Test
	public void receiverSeesTheRecallLaterOrAtOnce() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "are you there?");
		// while alice is away, bob sends two lines and takes the second back
		StandInLogin.as("carol");
		bobSends(bob, "here");
		bobRecalls(bob, bobSends(bob, "wrong chat"));
		StandInLogin.as("alice");
		// the session's row: one unread (the recalled line is not) and the recall as its last message
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		String recalled = main.getString(R.string.fs_recalled_a_msg, "Bob Li");
		ListView sessions = main.findViewById(R.id.message_session_listview);
		// The pattern lets other rows come before and after, accepts any single field between the
		// name and the notice, and quotes the notice so characters in the translated text are not
		// read as regex syntax.
		Screen.waitFor(() -> Screen.text(sessions).matches("(.* )?1 \\| Bob Li \\| [^|]+ \\| " + Pattern.quote(recalled) + "( .*)?"));
		ChatActivity chat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith("here | " + recalled));

		// in the open chat it shows at once
		long slip = bobSends(bob, "slip");
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith(recalled + " | slip"));
		bobRecalls(bob, slip);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith(recalled + " | " + recalled));
	}

	private static void leaveUnsent(AppModelManager2 models, String sessionId, JSONObject content) {
		// Builds a message row by hand with the failed state and saves it as unsent, so the chat
		// loads it as a line that never reached the server.
		MessageInfo left = new MessageInfo();
		left.setSessionId(sessionId);
		left.setSender(10001);
		left.setSendTime(System.currentTimeMillis());
		left.setContent(JSON.toJSONString(content));
		left.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
		models.getDataManager().saveUnsentMessage(left);
	}

	private static View state(ChatActivity chat, String message, int id) {
		// Climbs two levels from the text view to the whole message row, then finds a status view
		// such as the spinner or the warning icon; a change in how the row layout nests its views
		// breaks this lookup.
		return ((View) row(chat, message).getParent().getParent()).findViewById(id);
	}

	@Test
	public void withoutServerRecallFailsAndTextWaitsForTheNetwork() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "sent before");
		ChatActivity chat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).endsWith("sent before"));
		// The newest server id is read before going offline; it must stay the same until the
		// network returns.
		long before = ChatActivityTest.max(alice, bob);
		ApiManager.getInstance().setNetworkAvailable(false);
		// The finally block turns the network back on even when an assertion fails, so later tests
		// do not run offline.
		try {
			act(chat, "sent before", R.string.recall);
			// The recall is refused with a message and the line keeps its row instead of turning
			// into a notice.
			Screen.waitFor(() -> Screen.text(chat).contains(chat.getString(R.string.recall_failed)));
			assertTrue(ChatActivityTest.rows(chat).endsWith("sent before"));

			ChatActivityTest.type(chat, "while offline");
			chat.findViewById(R.id.chat_send_button).performClick();
			// The offline line shows its spinner, meaning it is still pending rather than marked
			// as failed.
			Screen.waitFor(() -> row(chat, "while offline") != null && state(chat, "while offline", R.id.loading).getVisibility() == View.VISIBLE);
			// Pending work is run out, so a send that went through while offline would have raised
			// the server id by now.
			Screen.settle();
			assertEquals(before, ChatActivityTest.max(alice, bob));
		} finally {
			ApiManager.getInstance().setNetworkAvailable(true);
		}
		// it is tried again until the server takes it
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) == before + 1 && "while offline".equals(lastText(alice, bob))
				&& state(chat, "while offline", R.id.loading).getVisibility() == View.GONE);
	}

	@Test
	public void messageLeftUnsentShowsFailedAndResendSendsIt() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "earlier");
		// what an earlier run of the app left unsent: a place and a line
		leaveUnsent(alice, bob, new JSONObject().fluentPut("msgType", 26).fluentPut("fileId", "map-left").fluentPut("title", "left here")
				.fluentPut("address", "1 Side Street").fluentPut("location", new JSONObject().fluentPut("lat", 31.23).fluentPut("lng", 121.47).fluentPut("zoom", 15)));
		leaveUnsent(alice, bob, MessageModel2.buildTextMessage("left unsent"));
		ChatActivity chat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> row(chat, "left unsent") != null && state(chat, "left unsent", R.id.warn).getVisibility() == View.VISIBLE);
		// The id is read after both unsent rows are on screen, so the final wait expects exactly
		// one new message, the resent text.
		long before = ChatActivityTest.max(alice, bob);

		// the place's resend icon is drawn 24 dp square, and a touch on it asks to resend
		View warn = state(chat, "left here", R.id.warn);
		// 24 dp in pixels, rounded: at density 1.0 this is 24 px, at 1.5 it is 36 px, and the
		// assertion expects that value for both width and height.
		int side = Math.round(24 * chat.getResources().getDisplayMetrics().density);
		assertEquals(side + "x" + side, warn.getWidth() + "x" + warn.getHeight());
		Screen.tap(warn);
		View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(Screen.text(ask).contains(chat.getString(R.string.resend_this_msg)));
		// click returns true only when a view with that label was found and clicked, so the
		// assertion also proves the cancel button exists.
		assertTrue(Screen.click(ask, chat.getString(R.string.cancel)));
		// the place is deleted again, so the other tests of this class find bob's chat as before
		((View) row(chat, "left here").getParent()).performLongClick();
		Screen.choose(chat.getString(R.string.yddelete));
		Screen.waitFor(() -> row(chat, "left here") == null);

		row(chat, "left unsent").performLongClick();
		// For a failed message, resend takes the second place in the menu.
		assertEquals(chat.getString(R.string.resend), menu().get(1));
		Screen.choose(chat.getString(R.string.resend));
		// Choosing resend opens a confirmation whose button carries the same label, and that
		// second click is what sends the line.
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.resend)));
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) == before + 1 && "left unsent".equals(lastText(alice, bob)));
		// The warning icon hides only once the line is stored on the server.
		Screen.waitFor(() -> state(chat, "left unsent", R.id.warn).getVisibility() == View.GONE);
	}
}
