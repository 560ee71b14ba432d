/*
 * One test checks that the Application Robolectric created is the same object YouduApp.getContext
 * and AppRuntime.appImpl return. It also checks that the model manager holds its session, message,
 * org, file and cache models. It then follows how AppRuntime tracks the resumed activity and
 * notifies activity callbacks as one screen is resumed, paused and resumed again.
 */
package im.xinda.youdu.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.utils.Callback;

/** YouduApp as the host creates it from the manifest, before every test. */
@RunWith(RobolectricTestRunner.class)
public class YouduAppTest {
	@Test
	public void appStartsWithItsModelsAndHandsTheScreenInFrontToTheRuntime() {
		YouduApp app = (YouduApp) RuntimeEnvironment.getApplication();
		assertSame(app, YouduApp.getContext());
		assertSame(app, AppRuntime.appImpl.getApplication());
		AppModelManager2 models = AppRuntime.getModelManager();
		assertNotNull(models.getSessionModel());
		assertNotNull(models.getMessageModel());
		assertNotNull(models.getOrgModel());
		assertNotNull(models.getFileModel());
		assertNotNull(models.getCacheModel());

		List<Activity> seen = new ArrayList<>();
		// Each activity the runtime reports is appended to seen.
		Callback<Activity> watcher = seen::add;
		AppRuntime.appImpl.addActivityCallback(watcher);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		assertSame(login.get(), AppRuntime.appImpl.getCurrentActivity());
		// Only the last entry is compared, because the callback may have heard of other screens or
		// of this one more than once.
		assertSame(login.get(), seen.get(seen.size() - 1));
		login.pause();
		// Pausing clears the current activity to null rather than keeping the last one.
		assertNull(AppRuntime.appImpl.getCurrentActivity());
		// a removed callback hears of no later screen
		AppRuntime.appImpl.removeActivityCallback(watcher);
		int heard = seen.size();
		login.resume();
		assertSame(login.get(), AppRuntime.appImpl.getCurrentActivity());
		// Resuming still restores the current activity, but the removed watcher adds nothing, so
		// the count stays where it was.
		assertEquals(heard, seen.size());
	}
}
