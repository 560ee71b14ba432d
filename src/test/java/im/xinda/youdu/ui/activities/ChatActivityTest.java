/*
 * Exercises the chat screen through the same steps a user takes, with a logged-in test account
 * whose messages pass through StandInServer. The static helpers are shared with other tests:
 * openChat opens a chat for a session id, type appends to the input, send taps send and reads back
 * what was stored, and sendAs makes another account post into the session. The server's numbering
 * is the sync point throughout, because a rising highest message id is the sign that a send has
 * finished. The group field is filled only by the creation notification handler, so the group test
 * registers this instance before it creates the session.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.StickerAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

/** A chat: history, sending text (with @ and a quoted reply) and stickers, the other side's messages, read marks. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Session id of the group created in the mention test; it stays null until the creation
	 * notification arrives with result 0.
	 */
	private String group;

	@After
	public void close() {
		Screen.closeAll();
	}

	static ChatActivity openChat(String sessionId) {
		// The chat screen is chosen by the sessionId extra alone.
		return Screen.open(ChatActivity.class, new Intent().putExtra("sessionId", sessionId));
	}

	static EditText input(ChatActivity chat) {
		return chat.findViewById(R.id.chat_msg_edittext);
	}

	/** Types at the end of the input, as the keyboard does. */
	static void type(ChatActivity chat, String text) {
		// Appending to the Editable keeps what is already there, such as an inserted mention, and
		// fires the same text watchers as typing; the idle lets those watchers act, for example
		// opening the @ picker.
		input(chat).getText().append(text);
		Screen.idle();
	}

	static String rows(ChatActivity chat) {
		// The message list read as one string, rows joined in order with " | ", so tests check the
		// newest rows with endsWith.
		return Screen.text(chat.findViewById(R.id.chat_recyclerview));
	}

	static long max(AppModelManager2 models, String sessionId) {
		// The highest message id the session holds locally; it rises when the server has numbered
		// a new message, which is what send waits for.
		return models.getSessionModel().findSession(sessionId).getMaxMsgId();
	}

	/** Taps send and waits until the server numbered the message; returns its content as kept. */
	static JSONObject send(AppModelManager2 models, ChatActivity chat, String sessionId) {
		long before = max(models, sessionId);
		chat.findViewById(R.id.chat_send_button).performClick();
		Screen.waitFor(() -> max(models, sessionId) > before);
		// Example: with a highest id of 41 before the tap, the wait ends once it passes 41, the
		// range from 41 to 42 is read, and its first entry is taken as the message just sent and
		// its JSON content returned.
		MessageInfo sent = models.getMessageModel().getMessagesRange(sessionId, before, before + 1)[0];
		return JSON.parseObject(sent.getContent());
	}

	static void sendAs(String account, String sessionId, String text) {
		// The text is wrapped in the app's own text message format, so it arrives as a normal
		// incoming message.
		StandInServer.get().sendAs(account, sessionId, JSON.toJSONString(MessageModel2.buildTextMessage(text)));
	}

	@Test
	public void chatFromSessionsShowsHistorySendsReceivesAndReads() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "earlier");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.message_session_listview);
		// Waits until the session list has drawn the row for the earlier message before tapping
		// it; the chat then opens from the intent the main screen asked to start.
		Screen.waitFor(() -> list.getChildCount() > 0 && Screen.text(list.getChildAt(0)).startsWith("Bob Li"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = Screen.open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
		Screen.waitFor(() -> rows(chat).endsWith("earlier"));
		assertTrue(Screen.text(chat.findViewById(R.id.toolbar)).startsWith("Bob Li"));

		// The send button stays hidden while the input is empty.
		assertEquals(View.GONE, chat.findViewById(R.id.chat_send_button).getVisibility());
		type(chat, "hello there");
		assertEquals("hello there", send(alice, chat, bob).getJSONArray("text").getJSONObject(0).getString("txt"));
		Screen.waitFor(() -> rows(chat).endsWith("earlier | hello there"));
		// A successful send clears the input.
		assertEquals("", input(chat).getText().toString());

		sendAs("bob", bob, "got it");
		Screen.waitFor(() -> rows(chat).endsWith("hello there | got it"));
		// seen in the open chat, so the session has nothing unread
		Screen.waitFor(() -> StandInLogin.listed(alice, bob).first.getUnreadCount() == 0);
	}

	@Test
	public void groupMentionsPickedMemberAndReplyQuotesTheMessage() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// Registered before the session is created, so the success notification fills group, which
		// the wait below depends on.
		NotificationDispatcher.register(this);
		alice.getSessionModel().createSession(new ArrayList<>(Arrays.asList(10002L, 10003L)), "Team");
		Screen.waitFor(() -> group != null);
		sendAs("bob", group, "who joins?");
		ChatActivity chat = openChat(group);
		Screen.waitFor(() -> rows(chat).endsWith("Bob Li | who joins?"));
		long question = max(alice, group);

		// Long-pressing the bubble and choosing reply sets the quoted message, and the hint then
		// names the quoted sender.
		Screen.find(chat.findViewById(R.id.chat_recyclerview), "who joins?").performLongClick();
		Screen.choose(chat.getString(R.string.reply));
		assertEquals(chat.getString(R.string.reply) + " Bob Li", input(chat).getHint().toString());
		type(chat, "me");
		JSONObject reply = send(alice, chat, group);
		// The reply points at the question by its id and also mentions the quoted sender.
		assertEquals(question, reply.getJSONObject("reference").getLongValue("msgId"));
		assertEquals(Arrays.asList(10002L), reply.getJSONArray("atUser").toJavaList(Long.class));
		Screen.waitFor(() -> rows(chat).contains("\u201CBob Li "));

		// the picker names the members the organisation gives (known once it has been read after login)
		Screen.waitFor(() -> "Carol Wang".equals(MessageHelper.getNameOfGid(10003)));
		// Typing @ opens the member picker; its result is handed back to the chat by hand, and the
		// input then holds the picked name followed by a space.
		type(chat, "@");
		Activity picker = Screen.follow(chat);
		assertTrue(Screen.click(picker.getWindow().getDecorView(), "Carol Wang"));
		shadowOf(chat).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("@Carol Wang ", input(chat).getText().toString());
		type(chat, "see this");
		JSONObject mention = send(alice, chat, group);
		assertEquals(Arrays.asList(10003L), mention.getJSONArray("atUser").toJavaList(Long.class));
		assertEquals("Carol Wang", mention.getJSONArray("text").getJSONObject(0).getJSONArray("atList").getString(0));
		// The earlier reply was used up by its own send, so this message carries no reference.
		assertTrue(mention.getJSONObject("reference") == null);
	}

	@Test
	public void tappedStickerIsSentAsImage() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "look");
		// Writes fixed bytes to smile.png in the sticker folder and records that file as the
		// account's only custom sticker, so the panel lists it.
		File sticker = new File(FileUtils.getPathFor(FileUtils.PathType.Sticker), "smile.png");
		sticker.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(sticker)) {
			out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
		}
		FileRef ref = new FileRef();
		ref.setFileId(sticker.getName());
		List<FileRef> kept = new ArrayList<>(Arrays.asList(ref));
		alice.getDataManager().getLocalCache().setCustomStickers(kept);
		ChatActivity chat = openChat(bob);

		chat.findViewById(R.id.chat_express_imageview).performClick();
		android.support.v4.view.ViewPager pager = chat.findViewById(R.id.chat_express_viewpager);
		// The loop below finds the sticker page by its adapter type rather than by its index; if
		// several pages match, the last one wins.
		pager.setCurrentItem(5);
		Screen.idle();
		GridView stickers = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((GridView) pager.getChildAt(i)).getAdapter() instanceof StickerAdapter)
				stickers = (GridView) pager.getChildAt(i);
		GridView grid = stickers;
		// the first cell opens the sticker manager; the second is the kept sticker
		JSONObject image = null;
		long before = max(alice, bob);
		// Clicks the second cell and waits for the session's highest id to rise, then reads the
		// stored message the same way send does.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Screen.waitFor(() -> max(alice, bob) > before);
		image = JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent());
		// A msgType of 1 with isSticker 1 in the image part marks it as a sticker sent as an
		// image.
		assertEquals(1, image.getIntValue("msgType"));
		assertEquals(1, image.getJSONArray("text").getJSONObject(0).getJSONObject("img").getIntValue("isSticker"));
		Screen.waitFor(() -> chat.findViewById(R.id.img) != null);
	}

	@Test
	public void blankTextIsNotSent() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "only this");
		ChatActivity chat = openChat(bob);
		Screen.waitFor(() -> rows(chat).endsWith("only this"));
		long before = max(alice, bob);
		// Three spaces make the input non-empty, so the send is tried with text that is only
		// whitespace.
		type(chat, "   ");
		chat.findViewById(R.id.chat_send_button).performClick();
		Screen.settle();
		// The blank warning is shown, no new id appears and the list is unchanged.
		assertTrue(Screen.text(chat).contains(chat.getString(R.string.msg_cannot_be_blank)));
		assertEquals(before, max(alice, bob));
		assertTrue(rows(chat).endsWith("only this"));
	}

	@Test
	public void anotherChatOpenedOverThisOneStartsFromItsOwnInput() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "hi bob");
		String carol = StandInLogin.sendText(alice, 10003, "hi carol");
		// Built through a controller rather than Screen.open, so the same instance can be paused
		// and handed a new intent, as happens when a screen on top is reused.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("sessionId", bob)).setup();
		ChatActivity chat = controller.get();
		Screen.waitFor(() -> rows(chat).endsWith("hi bob"));
		type(chat, "half a thought");
		// the chat with carol is opened (as a tap on her notification does) while this screen is on top
		ActivityNavigator.openChat(chat, carol);
		// The intent the navigator asked to start is delivered to this same instance, which
		// switches it to the other session.
		controller.pause().newIntent(shadowOf(chat).getNextStartedActivity()).resume();
		Screen.waitFor(() -> rows(chat).endsWith("hi carol"));
		// The switched-to chat starts with an empty input, and the text typed before is kept as
		// the first session's draft.
		assertEquals("", input(chat).getText().toString());
		Screen.waitFor(() -> "half a thought".equals(alice.getSessionModel().getDraft(bob)));
		// The controller-built screen is taken down through its own lifecycle.
		controller.pause().stop().destroy();
	}

	@NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
	private void onGroupCreated(int result, SessionInfo session) {
		// Only a zero result counts as success; any other result leaves group null, so the test's
		// wait on it never succeeds.
		if (result == 0)
			group = session.getSessionId();
	}
}
