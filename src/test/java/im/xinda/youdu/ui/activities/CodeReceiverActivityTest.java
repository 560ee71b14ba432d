/*
 * Sets a login check for one account on StandInServer, logs in through LoginActivityTest's
 * helpers, and starts the screen the login launched from the intent saved in
 * LoginActivityTest.last. The SMS test fills in the code through SmsLoginTest's delivery and
 * submits it. The web test calls the page's JavaScript bridge directly. Each login ends by
 * checking that MainActivity was started and that the signed-in gid is the account's.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.ui.web.InteractWebBridge;

/** The step an administrator may add to a password login: an SMS code (311) or binding a mobile on a web page (315/317). */
@RunWith(RobolectricTestRunner.class)
public class CodeReceiverActivityTest {
	@Test
	public void smsSecondStepFinishesTheLogin() {
		StandInServer.get().requireLoginCheck("bob", 311);
		// The outbox size is counted first, so the wait below sees only an SMS sent by this login.
		int sent = StandInServer.get().smsOutbox().size();
		LoginActivity login = LoginActivityTest.typeAndTap("bob", "bob-pass");
		assertEquals("CodeReceiverActivity", LoginActivityTest.started(login));
		Activity code = Screen.start(CodeReceiverActivity.class, LoginActivityTest.last);
		Screen.waitFor(() -> StandInServer.get().smsOutbox().size() > sent);
		// The screen reads in this order, with the resend countdown starting at 60.
		assertEquals(String.join(" | ", code.getString(R.string.sms_verification), code.getString(R.string.fs_sms_code_sent_to_phone, "0002"),
				code.getString(R.string.fill_in_code_received), code.getString(R.string.fs_resend, "60"), code.getString(R.string.login)), Screen.text(code));
		EditText field = code.findViewById(R.id.code_edittext);
		field.setText("000000");
		code.findViewById(R.id.code_submit).performClick();
		// A wrong code fails with a dialog, and the screen stays open for another try.
		assertEquals("Login failed | wrong verification code | Confirm", LoginActivityTest.dialogText());
		SmsLoginTest.deliverSms(code, "13800000002");
		// The delivered SMS fills in the field by itself; the wait holds until the text matches
		// the last code sent.
		Screen.waitFor(() -> field.getText().toString().equals(SmsLoginTest.lastCode()));
		code.findViewById(R.id.code_submit).performClick();
		assertEquals("MainActivity", LoginActivityTest.started(login));
		assertTrue(code.isFinishing());
		assertEquals(10002, CurrentUser.getGid());
	}

	/**
	 * Searches depth first and returns the first WebView found, or null when the tree has none.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		// The ViewGroup check in the loop condition means non-group views end the search without
		// any children being read.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	@Test
	public void mobileBindingPageThenTheLoginGoesOn() {
		StandInServer.get().requireLoginCheck("carol", 315);
		LoginActivity login = LoginActivityTest.typeAndTap("carol", "carol-pass");
		assertEquals("WebActivity", LoginActivityTest.started(login));
		// appver: the installed version (the manifest's versionCode)
		assertEquals("http://127.0.0.1:7080/v3/api/jgapp/openurl?redirect=http%3A%2F%2F127.0.0.1%3A7080%2Fv3%2Fhtml%2Fmobile%2Fbind%3Faccount%3Dcarol&devtype=mobile&appver=1",
				LoginActivityTest.last.getStringExtra("url"));
		Activity web = Screen.start(WebActivity.class, LoginActivityTest.last);
		// the page binds the mobile and tells the app through its bridge
		StandInServer.get().requireLoginCheck("carol", 0);
		((InteractWebBridge) shadowOf(webView(web.getWindow().getDecorView())).getJavascriptInterface("youdu"))
				.sendMobileBindState("{\"state\":0}");
		assertEquals("MainActivity", LoginActivityTest.started(login));
		assertTrue(web.isFinishing());
		assertEquals(10003, CurrentUser.getGid());

		// With 317 the bind page URL is used directly, without the openurl wrapper that 315 adds.
		StandInServer.get().requireLoginCheck("carol", 317);
		LoginActivity again = LoginActivityTest.typeAndTap("carol", "carol-pass");
		assertEquals("WebActivity", LoginActivityTest.started(again));
		assertEquals("http://127.0.0.1:7080/v3/html/mobile/bind?account=carol", LoginActivityTest.last.getStringExtra("url"));
	}
}
