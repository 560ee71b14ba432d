package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Inviting colleagues (stand-in invitation setting: template, link, SMS allowed). */
@RunWith(RobolectricTestRunner.class)
public class InvitationJobTest {
	private static final String TEXT = "Join us on the company messenger: http://localhost/invite";

	@Test
	public void invitesPickedColleaguesBySmsAndDraftInTheirChat() {
		AppModelManager2 models = login();
		Activity about = Screen.start(AboutActivity.class, new Intent());
		Screen.waitFor(() -> Screen.text(about).contains(about.getString(R.string.invite_workmate)));
		Screen.click(about.getWindow().getDecorView(), about.getString(R.string.invite_workmate));
		Activity show = Screen.follow(about);
		assertTrue(Screen.text(show).contains(show.getString(R.string.select_existing_sessoin_or_start_new_one)));
		// An empty session id together with three gids asks for a new session with those members.
		Activity edit = pick(show, new Intent().putExtra("sessionId", "")
				.putExtra("SELECTED_GIDS", new ArrayList<>(Arrays.asList(10001L, 10002L, 10003L))));
		// The editor shows the template text and the link as separate items.
		assertTrue(Screen.text(edit), Screen.text(edit).contains(TEXT + " | http://localhost/invite"));

		// Ticks the free SMS option before sending.
		Screen.click(edit.getWindow().getDecorView(), edit.getString(R.string.send_free_msg_invitaion));
		Screen.click(edit.getWindow().getDecorView(), edit.getString(R.string.send));
		Screen.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		String sessionId = shadowOf(edit).peekNextStartedActivity().getStringExtra("sessionId");
		// The new session has the three picked members.
		assertEquals(3, models.getSessionModel().findSession(sessionId).getMemberCount());
		assertTrue(Screen.text(Screen.follow(edit)).contains(TEXT));
		// SMS reach two of the three picked gids.
		Screen.waitFor(() -> smsWith(TEXT).size() == 2);
		assertEquals(Arrays.asList("13800000002", "13800000003"), smsWith(TEXT));
	}

	@Test
	public void invitationIntoAnExistingChatNeedsText() {
		AppModelManager2 models = login();
		String chat = StandInLogin.sendText(models, 10002, "hi bob");
		Activity show = Screen.start(InvitationShowActivity.class, new Intent());
		Activity edit = pick(show, new Intent().putExtra("sessionId", chat));
		View send = edit.findViewById(R.id.actionSend).findViewById(R.id.toolbar_text_button);
		EditText text = edit.findViewById(R.id.etInvitation);
		// An empty text disables send, and any text enables it again.
		text.setText("");
		assertFalse(send.isEnabled());
		text.setText("Try the app: http://localhost/invite");
		assertTrue(send.isEnabled());
		send.performClick();
		Screen.idle();
		// peek leaves the intent queued, so Screen.follow can still open the chat.
		Intent next = shadowOf(edit).peekNextStartedActivity();
		assertEquals(chat, next.getStringExtra("sessionId"));
		assertTrue(Screen.text(Screen.follow(edit)).contains("Try the app: http://localhost/invite"));
		// Without the SMS option ticked, the outbox has nothing with this text.
		assertTrue("no SMS unless asked for", smsWith("Try the app").isEmpty());
	}

	@Test
	public void smsInvitationIntoAnExistingChatReachesItsMembers() {
		AppModelManager2 models = login();
		String chat = StandInLogin.sendText(models, 10002, "hi bob");
		Activity edit = pick(Screen.start(InvitationShowActivity.class, new Intent()), new Intent().putExtra("sessionId", chat));
		((EditText) edit.findViewById(R.id.etInvitation)).setText("Bob, the app: http://localhost/invite");
		Screen.click(edit.getWindow().getDecorView(), edit.getString(R.string.send_free_msg_invitaion));
		Screen.click(edit.getWindow().getDecorView(), edit.getString(R.string.send));
		Screen.waitFor(() -> !smsWith("Bob, the app").isEmpty());
		// In the existing two-person chat, one number receives the SMS.
		assertEquals(Arrays.asList("13800000002"), smsWith("Bob, the app"));
	}

	@Test
	public void withoutAnInvitationSettingTypingEnablesSend() {
		AppModelManager2 models = login();
		String chat = StandInLogin.sendText(models, 10002, "hi bob");
		// Without the setting endpoint, the editor starts empty and send stays disabled until text
		// is typed.
		StandInServer.get().withoutEndpoints(YDURL.Invitation.INVITATION_GET.getUrl());
		try {
			Activity edit = pick(Screen.start(InvitationShowActivity.class, new Intent()), new Intent().putExtra("sessionId", chat));
			View send = edit.findViewById(R.id.actionSend).findViewById(R.id.toolbar_text_button);
			EditText text = edit.findViewById(R.id.etInvitation);
			assertEquals("", text.getText().toString());
			assertFalse(send.isEnabled());
			text.getText().append("Try the app");
			assertTrue(send.isEnabled());
		} finally {
			StandInServer.get().withoutEndpoints();
		}
	}

	private static AppModelManager2 login() {
		Screen.grantPermissions();
		return StandInLogin.as("alice");
	}

	/** Taps "start invitation conversation"; the user picks in the session picker, which gives back the result. */
	private static Activity pick(Activity show, Intent picked) {
		Screen.click(show.getWindow().getDecorView(), show.getString(R.string.start_invitation_conversation));
		Intent request = shadowOf(show).getNextStartedActivity();
		// The request must target the session picker; its result is then fed back as the user's
		// choice.
		assertEquals(SessionCreatorActivity.class.getName(), request.getComponent().getClassName());
		shadowOf(show).receiveResult(request, Activity.RESULT_OK, picked);
		Activity edit = Screen.follow(show);
		// The show screen finishes once it hands off to the editor.
		assertTrue(show.isFinishing());
		return edit;
	}

	private static List<String> smsWith(String text) {
		List<String> to = new ArrayList<>();
		// Each outbox entry holds the number first and the text second; this returns the numbers
		// of entries whose text contains the given text, in send order.
		for (String[] sms : StandInServer.get().smsOutbox())
			if (sms[1].contains(text))
				to.add(sms[0]);
		return to;
	}
}
