/*
 * Exercises SMSSendActivity: adding recipients from the organisation or by typed number, the rules
 * that enable the send button, the result screen after sending, and the dialogs shown for gateway
 * and permission errors, plus the SMS session reached from the main list. The open helper logs an
 * account in and starts the send screen for the session "sms-" plus a gid; pickColleagues and
 * typeNumber add recipients the way a user would. Outcomes are read both from the screen text and
 * from StandInServer's smsOutbox, whose entries hold the number at index 0 and the body at index
 * 1.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Enterprise SMS through the stand-in server's gateway (org.json: alice and bob may send, carol may not). */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
	@Test
	public void sendsToColleagueAndTypedNumbersAndListsTheResult() {
		Activity send = open("alice", 10001);
		pickColleagues(send, 10002L);
		typeNumber(send, "13912345678");
		// The five-digit number is accepted into the list but fails at sending, which gives the
		// single failure in the totals below.
		typeNumber(send, "12345");
		((EditText) send.findViewById(R.id.sms_edittext)).setText("Meeting at 3");
		// Recipients are listed in the order they were added: the colleague first, then the typed
		// numbers.
		assertTrue(Screen.text(send).contains("Bob Li | 13912345678 | 12345"));

		Screen.click(send.getWindow().getDecorView(), "Send");
		// Sending is asynchronous; the result screen can only be followed once the send screen has
		// started it.
		Screen.waitFor(() -> shadowOf(send).peekNextStartedActivity() != null);
		String result = Screen.text(Screen.follow(send));
		assertTrue(result, result.contains("Total | 3 | Success | 2 | Failure | 1"));
		assertTrue(result, result.contains("Bob Li | Success | 13912345678 | Success | 12345 | Failure"));
		List<String> sentTo = new ArrayList<>();
		for (String[] sms : StandInServer.get().smsOutbox())
			if (sms[1].contains("Meeting at 3"))
				sentTo.add(sms[0]);
		// Only two numbers appear in the outbox for this text, the colleague's mobile and the
		// valid typed one; the number that failed is not among them.
		assertEquals(Arrays.asList("13800000002", "13912345678"), sentTo);
	}

	/** The SMS session (an SMS sent before this login made it) lists its messages; its menu entry writes a new SMS and the result follows. */
	@Test
	public void smsSessionScreenWritesANewSms() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// A one-element array lets the callback lambda store the result code, since captured
		// locals must be effectively final; null means the callback has not run yet.
		Integer[] code = new Integer[1];
		alice.getMessageModel().sendSmsWithCallback("sms-10001", Arrays.asList("13800000002"), "Bob Li", "Earlier note", r -> code[0] = r.first);
		Screen.waitFor(() -> code[0] != null);
		// alice logs in again: her sessions come from the server
		StandInLogin.as("alice");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> Screen.text(list).contains("Earlier note"));
		// Clicks every visible row showing the earlier text, passing the row index as both
		// position and id.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screen.text(list.getChildAt(i)).contains("Earlier note"))
				list.performItemClick(list.getChildAt(i), i, i);
		Activity session = Screen.follow(main);
		assertTrue(session instanceof SystemAndBroadcastActivity);
		Screen.waitFor(() -> Screen.text(session).contains("Earlier note"));
		// the session's row and screen are titled as SMS
		assertTrue(Screen.text(list).contains(main.getString(R.string.sms_msg) + " | "));
		assertTrue(Screen.text(session).startsWith(main.getString(R.string.sms_msg) + " | "));

		// The options menu is read from the shadow and the item is chosen by its title, so its id
		// need not be known.
		Menu menu = shadowOf(session).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (session.getString(R.string.edit_sms_content).contentEquals(menu.getItem(i).getTitle()))
				shadowOf(session).clickMenuItem(menu.getItem(i).getItemId());
		Activity send = Screen.follow(session);
		assertTrue(send instanceof SMSSendActivity);
		typeNumber(send, "13912345678");
		((EditText) send.findViewById(R.id.sms_edittext)).setText("Parcel at the desk");
		Screen.click(send.getWindow().getDecorView(), send.getString(R.string.send));
		Screen.waitFor(() -> shadowOf(send).peekNextStartedActivity() != null);
		String result = Screen.text(Screen.follow(send));
		assertTrue(result, result.contains("13912345678 | " + send.getString(R.string.success)));
		Screen.closeAll();
	}

	@Test
	public void recipientListRules() {
		Activity send = open("alice", 10001);
		// The send button is the toolbar text button inside the actionSend view.
		View sendButton = send.findViewById(R.id.actionSend).findViewById(R.id.toolbar_text_button);
		// A number containing a dash is refused with an error text instead of being added.
		typeNumber(send, "139-1234");
		assertTrue(Screen.text(send).contains(send.getString(R.string.wrong_phone_num_enter_again)));
		pickColleagues(send, 10002L);
		// Typing the picked colleague's mobile again is refused as a duplicate, and the message
		// names the colleague who already has it.
		typeNumber(send, "13800000002");
		assertTrue(Screen.text(send).contains(send.getString(R.string.mobile_number_is_exist) + "(Bob Li)"));
		// The button needs at least one recipient and some text; here only the recipient is
		// present.
		assertFalse("no text yet", sendButton.isEnabled());
		((EditText) send.findViewById(R.id.sms_edittext)).setText("hello");
		assertTrue(sendButton.isEnabled());
		View recipients = send.findViewById(R.id.sms_user_recyclerview);
		// Clicking a recipient removes it, leaving only the list's "To:" label.
		Screen.click(recipients, "Bob Li");
		Screen.settle();
		assertEquals("[To:]", Screen.texts(recipients).toString());
		assertFalse("no recipient left", sendButton.isEnabled());
	}

	@Test
	public void gatewayCodesShowTheirMessages() {
		// The gateway is switched off for this send only and on again before the second account
		// tries.
		StandInServer.get().setSmsGateway(false);
		Activity send = open("alice", 10001);
		typeNumber(send, "13912345678");
		((EditText) send.findViewById(R.id.sms_edittext)).setText("hi");
		Screen.click(send.getWindow().getDecorView(), "Send");
		Screen.waitFor(() -> dialogText().contains(send.getString(R.string.sms_gateway_is_not_available)));
		// After a gateway error the send screen is still open.
		assertFalse(send.isFinishing());

		StandInServer.get().setSmsGateway(true);
		// The gateway is up again, so the dialog expected below comes from this account not being
		// allowed to send.
		Activity carols = open("carol", 10003);
		typeNumber(carols, "13912345678");
		((EditText) carols.findViewById(R.id.sms_edittext)).setText("hi");
		Screen.click(carols.getWindow().getDecorView(), "Send");
		Screen.waitFor(() -> dialogText().contains(carols.getString(R.string.no_permission_to_send_sms)));
	}

	private static Activity open(String account, long gid) {
		Screen.grantPermissions();
		StandInLogin.as(account);
		// The session id is "sms-" followed by the gid, for example "sms-10001".
		return Screen.start(SMSSendActivity.class, new Intent().putExtra("sessionId", "sms-" + gid));
	}

	/** The user opens the organisation in select mode and picks the colleagues. */
	private static void pickColleagues(Activity send, Long... gids) {
		send.findViewById(R.id.sms_user_add_imageview).performClick();
		// The started request is kept so the result below answers that same intent.
		Intent request = shadowOf(send).peekNextStartedActivity();
		Activity org = Screen.follow(send);
		// Waits until the organisation screen lists departments and the last requested user's
		// mobile is loaded; only the last gid in the list is checked.
		Screen.waitFor(() -> Screen.text(org).contains("Sales")
				&& AppRuntime.getModelManager().getOrgModel().getUser(gids[gids.length - 1]).getMobile() != null);
		// The selection goes back as the organisation screen's result, an ArrayList of Long under
		// SELECTED_GIDS.
		shadowOf(send).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("SELECTED_GIDS", new ArrayList<>(Arrays.asList(gids))));
		Screen.idle();
	}

	private static void typeNumber(Activity send, String number) {
		send.findViewById(R.id.sms_add_mobile_textview).performClick();
		// The number goes into the latest dialog shown, the one the add click just opened, and
		// dialog_one accepts it.
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.confirm_edittext)).setText(number);
		input.findViewById(R.id.dialog_one).performClick();
		Screen.idle();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives an empty string when no dialog was shown or the last one is closed, so a waitFor
		// on its content keeps polling.
		return d == null || !d.isShowing() ? "" : Screen.text(d.getWindow().getDecorView());
	}
}
