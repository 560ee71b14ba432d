/*
 * Drives the language setting through the screens a user touches, and checks that each choice
 * changes the app's strings, its locale and the value StandInServer keeps for the account. choose
 * walks Me, Setting and Language, picks an option, saves, and follows the restart into a fresh
 * MainActivity. sessionTab, sendButton and texts then read translated text from that screen, from
 * its first chat and from settings. The first test chains three choices in one process, so each
 * step starts from the locale the step before left. The offline test restores the network in a
 * finally block and waits for the client to reconnect.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.utils.LanguageUtil;

/** Settings → language (RadioListActivity type 2). */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

	/**
	 * Reads the application's configuration rather than an activity's, so it shows the locale the
	 * whole process runs with; only the first entry of the locale list counts.
	 */
	static Locale appLocale() {
		return RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
	}

	/** The option the list ticks. */
	static String ticked(Activity list) {
		// Each row marks its chosen state by making its radio_imageview visible. The first such
		// row's text is returned, and null comes back when no row shows the mark.
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.listView);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.radio_imageview).getVisibility() == View.VISIBLE)
				return Screen.text(rows.getChildAt(i));
		return null;
	}

	/** Me → Setting → Language → option → Save, as a user does; the main screen the app then restarts. */
	static Activity choose(String option) {
		Activity list = SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.language);
		// Checking the tick before saving proves that the click reached the row, and not only that
		// some matching text was found.
		assertTrue(Screen.click(list.getWindow().getDecorView(), option));
		assertEquals(option, ticked(list));
		assertTrue(Screen.click(list.getWindow().getDecorView(), list.getString(R.string.save)));
		// Saving finishes asynchronously, so the restart intent is only read after the list has
		// begun finishing.
		Screen.waitFor(list::isFinishing);
		Intent restart = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Masking with the flag checks only the CLEAR_TASK bit and ignores any other flags the
		// restart carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The new main screen is built from the restart intent itself, so it picks up the freshly
		// applied locale.
		return Screen.start(MainActivity.class, restart);
	}

	static String sessionTab(Activity main) {
		return ((TextView) main.findViewById(R.id.main_tab_session)).getText().toString();
	}

	/** Opens the first chat of the session list, types, and reads the send button. */
	static String sendButton(Activity main) {
		android.widget.ListView sessions = main.findViewById(R.id.message_session_listview);
		// This needs at least one laid-out session row, since getChildAt(0) is null on an empty
		// list.
		sessions.performItemClick(sessions.getChildAt(0), 0, 0);
		ChatActivity chat = Screen.open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
		ChatActivityTest.type(chat, "hi");
		String send = ((TextView) chat.findViewById(R.id.chat_send_button)).getText().toString();
		// Closing every screen keeps the chat from lying under the next choose call.
		Screen.closeAll();
		return send;
	}

	static java.util.List<String> texts(Activity a) {
		return Screen.texts(a.getWindow().getDecorView());
	}

	@Test
	public void eachLanguageShowsTheScreensInIt() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		// A fresh login starts in English, which the later steps change and finally restore.
		assertEquals("English", ticked(SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.language)));

		Activity main = choose("简体中文");
		assertEquals("会话", sessionTab(main));
		assertEquals("发送", sendButton(main));
		assertEquals(Locale.SIMPLIFIED_CHINESE, appLocale());
		assertEquals("simplified", StandInServer.get().settingOf("alice", "language"));
		assertTrue(texts(SettingJobsTest.openFromMe(R.string.setting)).contains("语言"));

		main = choose("繁體中文");
		assertEquals("會話", sessionTab(main));
		assertEquals("傳送", sendButton(main));
		// Traditional Chinese is checked as zh_HK on the main screen's own resources.
		assertEquals(new Locale("zh", "HK"), main.getResources().getConfiguration().getLocales().get(0));
		assertEquals("traditional", StandInServer.get().settingOf("alice", "language"));
		Activity settings = SettingJobsTest.openFromMe(R.string.setting);
		// the app name joins Chinese words without a space
		assertTrue(texts(settings).containsAll(java.util.Arrays.asList("語言", "Youdu自啟動設定指引")));
		assertEquals("繁體中文", ticked(SettingJobsTest.tap(settings, R.string.language)));

		main = choose("English");
		assertEquals("Conversations", sessionTab(main));
		assertEquals("Send", sendButton(main));
		assertEquals(Locale.US, appLocale());
		assertTrue(texts(SettingJobsTest.openFromMe(R.string.setting)).containsAll(java.util.Arrays.asList("Language", "Youdu Auto-start guide")));
	}

	@Test
	public void languageStaysWhenTheServerCantBeReached() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Locale before = appLocale();
		Activity list = SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.language);
		// Whichever option is not ticked is picked, so the save would be a real change.
		String option = "English".equals(ticked(list)) ? "简体中文" : "English";
		ApiManager.getInstance().setNetworkAvailable(false);
		try {
			assertTrue(Screen.click(list.getWindow().getDecorView(), option));
			assertTrue(Screen.click(list.getWindow().getDecorView(), list.getString(R.string.save)));
			// Success here means only that the failure dialog shows the failed_to_modify text.
			Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(list.getString(R.string.failed_to_modify_try_again_later)));
		} finally {
			ApiManager.getInstance().setNetworkAvailable(true);
			// back online: the client logs in again before the next test
			Screen.waitFor(() -> ApiManager.getInstance().getConnectState() == 3);
		}
		assertFalse(list.isFinishing());
		// After the failure the list stays open, the locale is unchanged and no restart was
		// requested.
		assertEquals(before, appLocale());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void savedLanguageNamesMapToTheThreeLanguages() {
		// Region alone does not decide the type. en_HK yields 2 as English does, zh_TW, zh_MO and
		// the Hant script yield 1, and zh_SG yields 0.
		assertEquals(2, LanguageUtil.languageTypeOf("en_HK"));
		assertEquals(1, LanguageUtil.languageTypeOf("zh_TW"));
		assertEquals(1, LanguageUtil.languageTypeOf("zh_MO"));
		assertEquals(1, LanguageUtil.languageTypeOf("zh_Hant_CN"));
		assertEquals(0, LanguageUtil.languageTypeOf("zh_SG"));
		assertEquals("english", LanguageUtil.languageNameOf("en_US"));
		assertEquals("simplified", LanguageUtil.languageNameOf("zh_CN"));
	}
}
