/*
 * Drives the settings screens reached from the main activity's "me" tab and checks what each
 * screen shows against what the account's models or StandInServer record afterwards. Each test
 * logs an account in through StandInLogin and then walks the screens with the static helpers:
 * openFromMe taps a row of that tab, tap follows further rows by their label, and switchOf finds a
 * row's switch through find, a recursive text search over the view tree. Where a setting must
 * persist, it is checked twice: on the model or server right away, and again on a freshly opened
 * screen. The network test turns the shared ApiManager back online in a finally block and waits
 * for its connect state before returning.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.preview.MineFragment;
import im.xinda.youdu.ui.widget.SwitchView;

/** New-message and conversation settings, chat font size and the global wallpaper, from the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	/** The user opens the "me" tab and taps one of its rows; returns the screen it opens. */
	static Activity openFromMe(int row) {
		MainActivity main = Screen.start(MainActivity.class, new Intent());
		assertTrue(Screen.click(main.getWindow().getDecorView(), main.getString(R.string.me)));
		// Only the MineFragment's view is searched for the row, and any other attached fragment is
		// skipped; each MineFragment found must contain the row or the assertion fails.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MineFragment)
				assertTrue(Screen.click(f.getView(), main.getString(row)));
		return Screen.follow(main);
	}

	/**
	 * Clicks whatever in from's window shows the string resource text and returns the activity
	 * that click started; the label is used as the assertion message, so a failing run names the
	 * row it could not find.
	 */
	static Activity tap(Activity from, int text) {
		assertTrue(from.getString(text), Screen.click(from.getWindow().getDecorView(), from.getString(text)));
		return Screen.follow(from);
	}

	/** The switch on the settings row titled title. */
	static SwitchView switchOf(Activity a, int title) {
		// Only the first TextView matching the title is used, and the switch is looked up in that
		// TextView's parent, so the switch must sit in the same row layout as its title; a later
		// row with the same title is never reached.
		for (TextView t : find(a.getWindow().getDecorView(), a.getString(title)))
			return (SwitchView) ((ViewGroup) t.getParent()).findViewById(R.id.list_group_text_item_switchview);
		throw new AssertionError("no row " + a.getString(title));
	}

	/**
	 * Depth-first search that collects every TextView whose text equals text exactly, in tree
	 * order (a parent before its children, children left to right); contentEquals compares by
	 * content against the CharSequence, so styled text still matches, and no match gives an empty
	 * list.
	 */
	static java.util.List<TextView> find(View v, String text) {
		java.util.List<TextView> out = new java.util.ArrayList<>();
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(find(((ViewGroup) v).getChildAt(i), text));
		return out;
	}

	@Test
	public void hiddenContentIsKeptAndNotificationsHideTheMessage() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// sendText returns the id of the chat with user 10002; it is kept so the server can later
		// deliver a message into that same chat.
		String bob = StandInLogin.sendText(alice, 10002, "hello bob");
		Activity alerts = tap(openFromMe(R.string.setting), R.string.new_msg_notification);
		SwitchView content = switchOf(alerts, R.string.system_notification_content_display);
		// Content display starts switched on for this login, so the single click below turns it
		// off.
		assertTrue(content.isOpened());
		content.performClick();
		// Sound is turned off too, so the reopened screen can prove that two switches were stored
		// while vibration, left untouched, stays on.
		switchOf(alerts, R.string.sound).performClick();
		Screen.idle();
		assertFalse(switchOf(alerts, R.string.system_notification_content_display).isOpened());
		// the server keeps the switch; the screen shows what was kept when opened again
		Screen.waitFor(() -> Boolean.FALSE.equals(StandInServer.get().settingOf("alice", "global_detail")));
		// The first screen is finished so the next one is a new instance that can only show what
		// was stored.
		alerts.finish();
		Activity again = tap(openFromMe(R.string.setting), R.string.new_msg_notification);
		assertFalse(switchOf(again, R.string.system_notification_content_display).isOpened());
		assertFalse(switchOf(again, R.string.sound).isOpened());
		assertTrue(switchOf(again, R.string.vibration).isOpened());

		// the phone is locked when bob writes: the notification names neither him nor the text
		Context app = RuntimeEnvironment.getApplication();
		// The keyguard is locked through its Robolectric shadow, so the app sees a locked device
		// when the message arrives; it is unlocked again on the last line of the test.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is pushed by the server as the other user into the chat created above, with
		// the JSON body that MessageModel2 builds for a text message.
		StandInServer.get().sendAs("bob", bob, JSON.toJSONString(MessageModel2.buildTextMessage("secret plan")));
		// Waits until any notification is posted; the first one in the list is then taken to be
		// this message's.
		Screen.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Youdu", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The notification text is passed as the failure message, so a leaked name or body shows
		// up in the report.
		assertFalse(text, text.contains("secret") || text.contains("Bob"));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
	}

	@Test
	public void conversationSettingsAndChatFontSize() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// Each switch is clicked once, so the assertions below imply earpiece playback started off
		// and automatic image download started on.
		Activity conversation = tap(openFromMe(R.string.setting), R.string.conversation_setting);
		switchOf(conversation, R.string.use_earpiece_to_play_voice).performClick();
		switchOf(conversation, R.string.img_msg_auto_download).performClick();
		// Checked straight after the clicks, with no idle or wait, so the switches must write
		// through to the cache model at once.
		assertTrue(alice.getCacheModel().isUseEarpiece());
		assertFalse(alice.getCacheModel().isAutoDownloadImage());
		// Screen.text puts " | " between the texts it collects, so this checks that the font size
		// row's label is directly followed by its current value, standard.
		assertTrue(Screen.text(conversation).contains(conversation.getString(R.string.font_size) + " | " + conversation.getString(R.string.standard)));

		Activity font = tap(conversation, R.string.font_size);
		((SeekBar) font.findViewById(R.id.seekBar)).setProgress(4);
		Screen.idle();
		// Progress 4 must give the extra large description, a preview at 21sp and a stored font
		// size of 4.
		assertEquals(font.getString(R.string.extra_large_font), ((TextView) font.findViewById(R.id.tvFontDescription)).getText().toString());
		TextView preview = find(font.getWindow().getDecorView(), font.getString(R.string.preview_font_size)).get(0);
		// getTextSize returns pixels, so the expected 21sp is converted with the current display
		// metrics; the 0.5 px tolerance absorbs rounding.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, font.getResources().getDisplayMetrics());
		assertEquals(px, preview.getTextSize(), 0.5f);
		assertEquals(4, alice.getCacheModel().getFontSize());
		font.finish();
		// The result is delivered by hand through the shadow and is RESULT_CANCELED, so the label
		// can only change if the settings screen re-reads the stored size when it gets the result
		// back.
		shadowOf(conversation).receiveResult(new Intent(conversation, FontSettingActivity.class), Activity.RESULT_CANCELED, null);
		Screen.idle();
		assertTrue(Screen.text(conversation).contains(conversation.getString(R.string.font_size) + " | " + conversation.getString(R.string.extra_large_font)));
	}

	/**
	 * Returns the wallpaper id, the first half of the session's background pair, or null when the
	 * session has no background; the Integer half is ignored.
	 */
	static String wallpaper(AppModelManager2 models, String sessionId) {
		android.util.Pair<String, Integer> p = models.getSessionModel().getSessionBackground(sessionId);
		return p == null ? null : p.first;
	}

	@Test
	public void globalWallpaperAppliesToEverySession() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "hello bob");
		String carol = StandInLogin.sendText(alice, 10003, "hello carol");
		// The second chat gets its own wallpaper "1" first, so the test can show that the global
		// choice leaves it alone until apply to all is confirmed.
		alice.getSessionModel().setSessionBackground(carol, "1", 0xe6);
		Screen.waitFor(() -> "1".equals(wallpaper(alice, carol)));

		Activity background = tap(tap(openFromMe(R.string.setting), R.string.conversation_setting), R.string.all_session_background);
		Activity wallpapers = tap(background, R.string.select_wallpaper);
		TextView confirm = (TextView) wallpapers.findViewById(R.id.toolbar_text_button);
		assertFalse("the wallpaper in place can't be confirmed again", confirm.isEnabled());
		android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) wallpapers.findViewById(R.id.setting_recyclerview);
		// Clicks the grid's third cell (index 2), which the wait below expects to set wallpaper
		// "2".
		grid.getChildAt(2).performClick();
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		assertTrue(wallpapers.isFinishing());
		Screen.waitFor(() -> "2".equals(wallpaper(alice, bob)));
		// The chat with its own wallpaper keeps "1"; the global choice reached only the chat
		// without one.
		assertEquals("1", wallpaper(alice, carol));

		// "apply to all sessions" drops the sessions' own wallpapers once confirmed
		assertTrue(Screen.click(background.getWindow().getDecorView(), background.getString(R.string.apply_all_session)));
		// The confirm button lives in the latest dialog's window, not the activity's, so the click
		// searches that dialog's decor view.
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), background.getString(R.string.confirm)));
		// Asserted without any wait, so the confirmation must overwrite the chat's own wallpaper
		// at once.
		assertEquals("2", wallpaper(alice, carol));
	}

	@Test
	public void hiddenContentSwitchesBackWhenTheServerCantBeReached() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity alerts = tap(openFromMe(R.string.setting), R.string.new_msg_notification);
		// The starting state is read rather than assumed, so the final check holds whichever way
		// the switch was stored.
		boolean before = switchOf(alerts, R.string.system_notification_content_display).isOpened();
		im.xinda.youdu.model.ApiManager.getInstance().setNetworkAvailable(false);
		try {
			switchOf(alerts, R.string.system_notification_content_display).performClick();
			// fs_please_check_network is a format string; filling it with an empty argument leaves
			// its fixed text, which is what the screen must contain.
			Screen.waitFor(() -> Screen.text(alerts).contains(alerts.getString(R.string.fs_please_check_network, "")));
			// After the failed request the switch must be back at the value it had before the
			// click.
			assertEquals(before, switchOf(alerts, R.string.system_notification_content_display).isOpened());
		} finally {
			im.xinda.youdu.model.ApiManager.getInstance().setNetworkAvailable(true);
			// back online: the client logs in again before the next test
			Screen.waitFor(() -> im.xinda.youdu.model.ApiManager.getInstance().getConnectState() == 3);
		}
	}
}
