/*
 * Covers SEND intents that LoginActivity receives from another app, once with text and once with a
 * file stream, both logged in and logged out. From the screen the login hands the share to, pick
 * works the SessionCreatorActivity picker, and for a department the organisation screen as well,
 * passing each result back to its caller innermost first. SessionCreatorTest.opened then gives the
 * chat the share opened, and shows opens that chat to check the content arrived. Tests run in
 * method-name order, and every screen is closed after each one.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.ui.activities.ChatDetailTest.answer;
import static im.xinda.youdu.ui.activities.ChatDetailTest.forResult;
import static im.xinda.youdu.ui.activities.ChatDetailTest.next;
import static im.xinda.youdu.ui.activities.ChatDetailTest.root;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Another app shares text or a file with the login screen (SEND); it goes to the session the user picks. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ShareIntoAppTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** The user picks a colleague where sharing asks for the target; returns the chat opened. */
	static String pick(Activity share, String dept, String name) throws Exception {
		SessionCreatorActivity picker = forResult(share);
		if (dept != null) {
			Screen.click(root(picker), picker.getString(R.string.org_contact));
			Activity org = forResult(picker);
			// Department and colleague rows load asynchronously, so each click is retried by
			// waitFor until a view with that text is found.
			Screen.waitFor(() -> Screen.click(root(org), dept));
			Screen.waitFor(() -> Screen.click(root(org), name));
			// The confirm label carries the number selected, so "(1)" only matches with exactly
			// one colleague chosen.
			Screen.click(root(org), org.getString(R.string.determine) + "(1)");
			answer(picker, org);
		} else {
			Screen.waitFor(() -> Screen.click(root(picker), name));
			Screen.click(root(picker), picker.getString(R.string.determine) + "(1)");
		}
		// Results return innermost first: the organisation screen answers the picker above, then
		// the picker answers the share screen here.
		answer(share, picker);
		return SessionCreatorTest.opened(share);
	}

	/** The chat the share opened shows what was sent. */
	static void shows(String sid, String text) {
		ChatActivity chat = ChatActivityTest.openChat(sid);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).contains(text));
	}

	@Test
	public void loggedInTheSharedTextGoesToTheColleaguePicked() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "hi");
		LoginActivity login = Screen.open(LoginActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "meeting notes"));
		// With no department, the colleague is picked from the picker's own list, and the chat the
		// share opens must be the one created just above.
		assertEquals(bob, pick(next(login), null, "Bob Li"));
		shows(bob, "meeting notes");
	}

	@Test
	public void loggedOutTheUserLogsInFirstThenTheFileIsSent() throws Exception {
		Screen.grantPermissions();
		im.xinda.youdu.model.ApiManager.getInstance().setAccountIsAuth(false); // no session (as after a logout)
		File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("quarterly numbers".getBytes());
		}
		LoginActivity login = Screen.open(LoginActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		Screen.click(root(login), login.getString(R.string.login_with_account));
		((EditText) login.findViewById(R.id.app_login_user)).setText("alice");
		((EditText) login.findViewById(R.id.app_login_password)).setText("alice-pass");
		login.findViewById(R.id.app_login_button).performClick();
		// The login screen finishing marks a successful login; only then is the pending share
		// carried on to the next screen.
		Screen.waitFor(() -> login.isFinishing());
		String carol = pick(next(login), "Sales", "Carol Wang");
		// The chat id is built from both users' ids: 10001 for the account that logged in and
		// 10003 for the colleague picked.
		assertEquals(SessionInfo.build(10001, 10003), carol);
		// A shared file shows in the chat as a row with its file name.
		shows(carol, "report.txt");
	}
}
