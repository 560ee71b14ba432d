package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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

/** J37: settings → language (RadioListActivity type 2). */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

	static Locale appLocale() {
		return RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
	}

	/** The option the list ticks. */
	static String ticked(Activity list) {
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.listView);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.radio_imageview).getVisibility() == View.VISIBLE)
				return Screen.text(rows.getChildAt(i));
		return null;
	}

	@Test
	public void traditionalChineseRestartsTheMainScreenInThatLocale() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity list = SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.language);
		assertEquals("English", ticked(list));
		assertTrue(Screen.click(list.getWindow().getDecorView(), "繁體中文"));
		assertEquals("繁體中文", ticked(list));
		assertTrue(Screen.click(list.getWindow().getDecorView(), "Save"));
		Screen.waitFor(list::isFinishing);

		Intent restart = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertEquals(new Locale("zh", "HK"), appLocale());
		assertEquals("traditional", StandInServer.get().settingOf("alice", "language"));
		Activity main = Screen.start(MainActivity.class, restart);
		assertEquals(new Locale("zh", "HK"), main.getResources().getConfiguration().getLocales().get(0));
		Activity settings = SettingJobsTest.openFromMe(R.string.setting);
		// the texts fall back to English here: the app name stands apart from the row's words
		assertTrue(Screen.text(settings).contains(settings.getString(R.string.app_name) + " " + settings.getString(R.string.self_start_up_guide)));
		Activity again = SettingJobsTest.tap(settings, R.string.language);
		assertEquals("繁體中文", ticked(again));
	}

	@Test
	public void languageStaysWhenTheServerCantBeReached() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Locale before = appLocale();
		Activity list = SettingJobsTest.tap(SettingJobsTest.openFromMe(R.string.setting), R.string.language);
		String option = "English".equals(ticked(list)) ? "简体中文" : "English";
		ApiManager.getInstance().setNetworkAvailable(false);
		try {
			assertTrue(Screen.click(list.getWindow().getDecorView(), option));
			assertTrue(Screen.click(list.getWindow().getDecorView(), "Save"));
			Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(list.getString(R.string.failed_to_modify_try_again_later)));
		} finally {
			ApiManager.getInstance().setNetworkAvailable(true);
			// back online: the client logs in again before the next test
			Screen.waitFor(() -> ApiManager.getInstance().getConnectState() == 3);
		}
		assertFalse(list.isFinishing());
		assertEquals(before, appLocale());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void savedLanguageNamesMapToTheThreeLanguages() {
		assertEquals(2, LanguageUtil.languageTypeOf("en_HK"));
		assertEquals(1, LanguageUtil.languageTypeOf("zh_TW"));
		assertEquals(1, LanguageUtil.languageTypeOf("zh_MO"));
		assertEquals(1, LanguageUtil.languageTypeOf("zh_Hant_CN"));
		assertEquals(0, LanguageUtil.languageTypeOf("zh_SG"));
		assertEquals("english", LanguageUtil.languageNameOf("en_US"));
		assertEquals("simplified", LanguageUtil.languageNameOf("zh_CN"));
	}
}
