/*
 * Covers read receipts and the list of who read a message, the double-tap preview of a single
 * message, the links found in a message's text, and the scroll that a tap on a quote triggers. It
 * reuses row and menu from MessageActionsTest to find message rows and read a dialog's menu
 * entries. moreItem works the chat's "more" panel, receipt finds the label under a message, and
 * tap and clickSpan produce raw touches and link clicks. The receipt test switches between alice
 * and bob, closing every screen in between, and checks the server's receipt list as well as the
 * labels.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.ui.activities.MessageActionsTest.menu;
import static im.xinda.youdu.ui.activities.MessageActionsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.LocationInfo2;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.utils.ListItem;

/** Receipts and who read them, the single-message preview, and the links in a message. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinksTest {
	@After
	public void close() {
		// Every screen is closed after each test so that the next login starts from no open
		// activity.
		Screen.closeAll();
	}

	/** Taps the icon of an entry of the chat's "more" panel. */
	private static void moreItem(ChatActivity chat, int title) {
		// The label is found by its text and the icon is taken from the same cell; idling
		// afterwards lets the panel's response run before the caller continues.
		View label = Screen.find(chat.findViewById(R.id.chat_more_grid), chat.getString(title));
		((View) label.getParent()).findViewById(R.id.more_item_img).performClick();
		Screen.idle();
	}

	/** The receipt label under the message with this text. */
	private static TextView receipt(ChatActivity chat, String text) {
		// The receipt label is a sibling of the text view inside the message row.
		return ((View) row(chat, text).getParent()).findViewById(R.id.receipt);
	}

	@Test
	public void receiptMessageTurnsReadOnceTheOtherOpensTheChat() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "hello");
		ChatActivity chat = ChatActivityTest.openChat(bob);
		// Opens the "more" panel so that the receipt entry can be tapped to turn receipt mode on.
		chat.findViewById(R.id.chat_more_imageview).performClick();
		moreItem(chat, R.string.receipt_msg);
		// The finally block turns receipt mode off again even if a wait fails, reopening the panel
		// first when it is hidden.
		try {
			ChatActivityTest.type(chat, "please confirm");
			// Closes the panel before sending the typed line.
			chat.findViewById(R.id.chat_more_imageview).performClick();
			ChatActivityTest.send(alice, chat, bob);
			Screen.waitFor(() -> row(chat, "please confirm") != null);
			// Right after sending, the receipt label is visible and reads "unread".
			Screen.waitFor(() -> receipt(chat, "please confirm").getVisibility() == View.VISIBLE
					&& chat.getString(R.string.unread).equals(receipt(chat, "please confirm").getText().toString()));
		} finally {
			if (chat.findViewById(R.id.chat_more_grid).getVisibility() != View.VISIBLE)
				chat.findViewById(R.id.chat_more_imageview).performClick();
			moreItem(chat, R.string.cancel_receipt);
		}
		// The receipt message's id, matched below against the server's receipt list.
		long sent = ChatActivityTest.max(alice, bob);
		Screen.closeAll();

		// bob opens the chat from his session list and sees the message
		StandInLogin.as("bob");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		android.widget.ListView list = main.findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> Screen.text(list).contains("Alice Chen"));
		// Each list row showing "Alice Chen" gets an item click, with its position also passed as
		// the row id.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screen.texts(list.getChildAt(i)).contains("Alice Chen"))
				list.performItemClick(list.getChildAt(i), i, i);
		// The chat opened is the activity that the session list started.
		ChatActivity seen = Screen.open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
		Screen.waitFor(() -> row(seen, "please confirm") != null);
		// the server records bob as a reader of alice's message
		Screen.waitFor(() -> StandInServer.get().callAs("alice", YDURL.Message.ReceiptNew, new JSONObject())
				.getJSONArray("list").stream().anyMatch(r -> ((JSONObject) r).getLongValue("msgId") == sent));
		Screen.closeAll();

		StandInLogin.as("alice");
		ChatActivity again = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> row(again, "please confirm") != null
				&& again.getString(R.string.read).equals(receipt(again, "please confirm").getText().toString()));
		receipt(again, "please confirm").performClick();
		Activity status = Screen.follow(again);
		// The status screen lists one reader and no one unread, with Bob as the reader.
		Screen.waitFor(() -> Screen.text(status).contains(status.getString(R.string.read) + "(1) | " + status.getString(R.string.unread) + "(0) | Bob Li"));
	}

	private static void tap(View v) {
		// A DOWN and an UP at point (1, 1), 10 ms apart, make one tap; two calls in a row make a
		// double tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void clickSpan(TextView view, String content) {
		// Only ListItem spans are searched, and the first one whose content equals the given text
		// is clicked.
		for (ListItem span : ((Spanned) view.getText()).getSpans(0, view.length(), ListItem.class))
			if (span.content.equals(content)) {
				span.onClick(view);
				// links open after a short delay
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return;
			}
		// When no span matches, the test fails and names the text that was not turned into a link.
		throw new AssertionError("no link " + content);
	}

	@Test
	public void doubleTapPreviewsAndLinksOpenBrowserDialerSmsAndMail() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "links?");
		// The id of "links?", which is later quoted and also used as the start of the id range
		// checked below.
		long first = ChatActivityTest.max(alice, bob);
		String text = "see www.example.com, call 13800000002 or mail bob@standin.example";
		ChatActivityTest.sendAs("bob", bob, text);
		ChatActivity chat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> row(chat, text) != null);
		TextView message = (TextView) row(chat, text);

		// Two quick taps on the text open the single-message preview.
		tap(message);
		tap(message);
		Activity preview = Screen.follow(chat);
		assertTrue(Screen.text(preview).contains(text));

		clickSpan(message, "www.example.com");
		assertEquals("http://www.example.com", shadowOf(chat).getNextStartedActivity().getStringExtra("url"));
		clickSpan(message, "13800000002");
		// A phone number offers copy, call, SMS and save-contact in that order.
		assertEquals(Arrays.asList(ListItem.COPY, ListItem.CALL, ListItem.SMS, ListItem.SAVE_CONTACT), menu());
		Screen.choose(ListItem.CALL);
		Intent dial = shadowOf(chat).getNextStartedActivity();
		// Call opens the dialer with the number rather than placing the call.
		assertEquals(Intent.ACTION_DIAL + " tel:13800000002", dial.getAction() + " " + dial.getData());
		// The span is clicked a second time because choosing an entry closes the menu.
		clickSpan(message, "13800000002");
		Screen.choose(ListItem.SMS);
		Intent sms = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800000002", sms.getAction() + " " + sms.getData());
		clickSpan(message, "bob@standin.example");
		Screen.choose(ListItem.EMAIL);
		Intent mail = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " mailto:bob@standin.example", mail.getAction() + " " + mail.getData());

		// bob quotes alice's first message; the chat grows past the screen; tapping the quote brings it back into view
		LocationInfo2 quoted = new LocationInfo2();
		quoted.setSessionId(bob);
		quoted.setMsgId(first);
		quoted.setSender(10001);
		quoted.setSenderName("Alice Chen");
		quoted.setText("links?");
		// Eight filler lines push alice's first message far enough up that it is off screen once
		// the quote arrives.
		for (int i = 0; i < 8; i++)
			ChatActivityTest.sendAs("bob", bob, "filler " + i);
		// The quote is sent as a text with a reference to the first message and a mention of
		// 10001.
		StandInServer.get().sendAs("bob", bob, JSON.toJSONString(MessageModel2.buildTextMessageWithAt("about that", quoted, Pair.create(10001L, "Alice Chen"))));
		RecyclerView list = chat.findViewById(R.id.chat_recyclerview);
		Screen.waitFor(() -> list.findViewById(R.id.reference_content) != null);
		ChatAdapter rows = (ChatAdapter) list.getAdapter();
		// a burst is announced by its last message only; the ones before it are read too
		Screen.waitFor(() -> {
			// Eleven ids are expected in a row: first for "links?", first + 1 for the link text,
			// first + 2 to first + 9 for the fillers, and first + 10 for the quote.
			for (long id = first; id <= first + 10; id++)
				if (rows.indexOfId(id) < 0)
					return false;
			return true;
		});
		int index = rows.indexOfId(first);
		assertTrue(index >= 0);
		// Waits until the list has scrolled past the first message, so the scroll checked below is
		// really caused by the tap.
		Screen.waitFor(() -> chat.getFirstVisiblePosition() > index);
		list.findViewById(R.id.reference_content).performClick();
		Screen.idle();
		// Tapping the quote scrolls the list until the quoted message is the first visible row.
		assertEquals(index, chat.getFirstVisiblePosition());
	}
}
