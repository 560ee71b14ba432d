/*
 * Tests LoginActivity's SMS code login against StandInServer. askCode fills in a mobile and
 * requests a code, lastCode takes the six digits from the server's last outgoing SMS, and
 * deliverSms puts that SMS into the device's SMS provider so the login screen can fill the code in
 * by itself. A mobile with several enterprises shows the picker, and choosing one sends the code;
 * that enterprise may then ask for a password on VerifyPasswordActivity. An unknown mobile or a
 * refused enterprise ends in an error dialog with no screen started.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;

/** A mobile number and the SMS code the server sends; a mobile with several enterprises opens the picker. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {
	/**
	 * Value for the _id column, pre-incremented on each delivery; it is static, so ids keep rising
	 * across the tests in this class.
	 */
	private static int smsId;

	/** The phone receives the server's last SMS to mobile: the host keeps it in its SMS store and tells the observers. */
	static void deliverSms(Activity a, String mobile) {
		// The loop keeps overwriting, so text ends as the body of the last outbox entry to mobile,
		// or null if there is none.
		String text = null;
		for (String[] sms : StandInServer.get().smsOutbox())
			if (sms[0].equals(mobile))
				text = sms[1];
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList("_id", "address", "body", "date", "read"));
		c.setResults(new Object[][]{{++smsId, "1069070707", text, System.currentTimeMillis(), 0}});
		// The cursor answers queries on the SMS URI, and the change notification below prompts the
		// app's observer to read it.
		shadowOf(a.getContentResolver()).setCursor(Uri.parse("content://sms/"), c);
		a.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
	}

	static String lastCode() {
		List<String[]> out = StandInServer.get().smsOutbox();
		// The regex keeps the first six-digit run: "\D*" takes the non-digits before it and ".*"
		// drops the rest, so "Your code is 123456." gives "123456"; a body with no six-digit run
		// is returned unchanged.
		return out.get(out.size() - 1)[1].replaceAll("\\D*(\\d{6}).*", "$1");
	}

	/** Switches the login screen to the SMS form, types the mobile and asks for a code. */
	static LoginActivity askCode(String mobile) {
		Screen.grantPermissions();
		LoginActivity login = Screen.start(LoginActivity.class, new Intent());
		Screen.click(login.getWindow().getDecorView(), login.getString(R.string.login_with_sms_verification_code));
		((EditText) login.findViewById(R.id.app_login_mobile)).setText(mobile);
		login.findViewById(R.id.login_sms_code_second_button).performClick();
		return login;
	}

	static View picker(LoginActivity login) {
		View picker = login.findViewById(R.id.fragment_enterprise_fl);
		// The picker appears only after the server answers with several enterprises, so its
		// visibility is polled.
		Screen.waitFor(() -> picker.getVisibility() == View.VISIBLE);
		Screen.idle();
		return picker;
	}

	@Test
	public void oneEnterpriseLogsInWithTheCodeFilledIn() {
		int sent = StandInServer.get().smsOutbox().size();
		LoginActivity login = askCode("13800000002");
		Screen.waitFor(() -> StandInServer.get().smsOutbox().size() > sent);
		// Right after the request, the resend label shows a countdown from 60.
		assertTrue(Screen.text(login).contains(login.getString(R.string.fs_resend, "60")));
		assertFalse("no code typed yet", login.findViewById(R.id.app_login_button).isEnabled());
		deliverSms(login, "13800000002");
		EditText code = login.findViewById(R.id.app_login_sms_code);
		// The code is filled in by the app from the delivered SMS, not typed; the wait ends as
		// soon as the field holds any text.
		Screen.waitFor(() -> code.length() > 0);
		assertEquals(lastCode(), code.getText().toString());
		login.findViewById(R.id.app_login_button).performClick();
		assertEquals("MainActivity", LoginActivityTest.started(login));
		assertEquals(10002, CurrentUser.getGid());
	}

	@Test
	public void severalEnterprisesOpenThePickerThenThePassword() {
		LoginActivity login = askCode("13800000003");
		View picker = picker(login);
		// The picker lists each enterprise followed by the account this mobile has there.
		assertEquals("Enterprise name | Harbour Logistics Ltd. | Carol Wang(cwang) | Stand-in Trading Co. | Carol Wang(carol)",
				Screen.text(picker));
		int sent = StandInServer.get().smsOutbox().size();
		Screen.click(picker, "Stand-in Trading Co.");
		Screen.waitFor(() -> StandInServer.get().smsOutbox().size() > sent);
		// Choosing an enterprise hides the picker and makes the server send a new code.
		assertEquals(View.GONE, picker.getVisibility());
		((EditText) login.findViewById(R.id.app_login_sms_code)).setText(lastCode());
		login.findViewById(R.id.app_login_button).performClick();
		assertEquals("VerifyPasswordActivity", LoginActivityTest.started(login));
		// The verify screen is started by hand with LoginActivityTest.last, the intent the login
		// screen last started.
		Activity verify = Screen.start(VerifyPasswordActivity.class, LoginActivityTest.last);
		assertEquals(String.join(" | ", verify.getString(R.string.login_confirm), "Stand-in Trading Co.", "Carol Wang(carol)",
				verify.getString(R.string.please_fill_in_psw), verify.getString(R.string.login)), Screen.text(verify));
		((EditText) verify.findViewById(R.id.verify_password)).setText("carol-wrong");
		verify.findViewById(R.id.verify_button).performClick();
		// A wrong password shows the server's error in a dialog and leaves the verify screen open
		// for another try.
		assertEquals("Login failed | incorrect account or password | Confirm", LoginActivityTest.dialogText());
		((EditText) verify.findViewById(R.id.verify_password)).setText("carol-pass");
		verify.findViewById(R.id.verify_button).performClick();
		assertEquals("MainActivity", LoginActivityTest.started(login));
		assertTrue(verify.isFinishing());
		assertEquals(10003, CurrentUser.getGid());
	}

	@Test
	public void unknownMobileAndEnterpriseServedElsewhereAreRefused() {
		LoginActivity login = askCode("13900000009");
		assertEquals(login.getString(R.string.failed_to_get_verfication_code) + " | no account with this mobile | " + login.getString(R.string.confirm),
				LoginActivityTest.dialogText());
		// After the refusal the request button is enabled again, so it can be pressed for another
		// number.
		assertTrue(login.findViewById(R.id.login_sms_code_second_button).isEnabled());
		login = askCode("13800000003");
		Screen.click(picker(login), "Harbour Logistics Ltd.");
		assertEquals(login.getString(R.string.failed_to_get_verfication_code) + " | enterprise not served here | " + login.getString(R.string.confirm),
				LoginActivityTest.dialogText());
		// Neither refusal starts any screen.
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}
