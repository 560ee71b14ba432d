/*
 * Checks caller ID on carol's phone: when it is on and a colleague's number rings or is dialled,
 * an overlay window shows their name, number and department, and it is absent for unknown numbers
 * or when the switch is off. loggedInWithDirectory grants the phone feature and permissions,
 * allows overlays, logs carol in and browses the organisation so the local directory can answer
 * searches by mobile number. Phone-state and outgoing-call broadcasts go to the app's own package,
 * and overlayView looks for the overlay window among the views the window manager holds. Each test
 * reads the cached caller ID flag and taps the switch only when it is off, so it begins with
 * caller ID on whatever the cache held.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Colleague caller ID on carol's phone (stand-in directory: alice 13800000001 and bob 13800000002, Engineering). */
@RunWith(RobolectricTestRunner.class)
public class PhoneIdentifyJobTest {
	/**
	 * The application context that the broadcasts are sent through and the system services are
	 * taken from.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void callerIdShowsTheColleagueOnCalls() {
		AppModelManager2 models = loggedInWithDirectory();
		Activity settings = Screen.start(SettingActivity.class, new Intent());
		// The caller ID entry of the settings screen leads to the screen that holds the switch.
		Screen.click(settings.getWindow().getDecorView(), settings.getString(R.string.phone_identify));
		Activity identify = Screen.follow(settings);
		if (!models.getDataManager().getLocalCache().isPhoneIdentify())
			toggle(identify);
		// Turning the switch on shows a dialog saying caller ID is now open, and the cached flag
		// follows.
		assertTrue(dialogText().contains(identify.getString(R.string.caller_identification_is_open)));
		assertTrue(models.getDataManager().getLocalCache().isPhoneIdentify());
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.workbench));
		assertTrue("showing the workspace leaves caller ID on", models.getDataManager().getLocalCache().isPhoneIdentify());

		// The phone-state broadcast is sent and the looper idled before the ringing state is set,
		// and only after that step is the overlay awaited.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName()));
		Screen.idle();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		Screen.waitFor(() -> overlay().contains("Bob Li | 13800000002 | Engineering"));
		// The overlay's close button removes the window at once.
		overlayView().findViewById(R.id.float_window_close_imageview).performClick();
		assertEquals("closed", "", overlay());

		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000001"));
		Screen.waitFor(() -> overlay().contains("Alice Chen | 13800000001 | Engineering"));
		// Five seconds on the main looper after dialling are enough for the overlay to be gone.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("hidden 5 s after dialling", "", overlay());
	}

	@Test
	public void unknownNumbersAndMissingPermissions() {
		AppModelManager2 models = loggedInWithDirectory();
		Activity identify = Screen.start(PhoneIdentifyActivity.class, new Intent());
		if (!models.getDataManager().getLocalCache().isPhoneIdentify())
			toggle(identify);
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "13999999999"));
		// Pending work is run out, so an overlay for the unknown number would already be in the
		// window manager.
		Screen.settle();
		assertEquals("no colleague has the number", "", overlay());

		// the overlay permission is withdrawn in the system settings; the next screen turns caller ID off and says so
		ShadowSettings.setCanDrawOverlays(false);
		Activity settings = Screen.start(SettingActivity.class, new Intent());
		assertTrue(dialogText().contains(settings.getString(R.string.caller_identification_is_close)));
		assertFalse(models.getDataManager().getLocalCache().isPhoneIdentify());
		// That dialog's button leads back to the caller ID screen.
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.goto_setting));
		Activity again = Screen.follow(settings);
		assertTrue(again instanceof PhoneIdentifyActivity);

		// turning it on without the overlay permission asks to go to the settings and stays off
		toggle(again);
		// The dialog text is also the failure message, so a mismatch shows what the dialog said.
		assertTrue(dialogText(), dialogText().contains(again.getString(R.string.goto_setting)));
		assertFalse(models.getDataManager().getLocalCache().isPhoneIdentify());
	}

	@Test
	public void theSwitchTurnsCallerIdOffAndOn() {
		AppModelManager2 models = loggedInWithDirectory();
		Activity identify = Screen.start(PhoneIdentifyActivity.class, new Intent());
		if (!models.getDataManager().getLocalCache().isPhoneIdentify())
			toggle(identify);
		// A second tap turns caller ID off again.
		toggle(identify);
		assertFalse(models.getDataManager().getLocalCache().isPhoneIdentify());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName()));
		Screen.idle();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000001"));
		Screen.settle();
		// One extra second on the looper gives a late overlay time to appear before the check that
		// none did.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("switched off: no caller ID on calls", "", overlay());

		toggle(identify);
		assertTrue(models.getDataManager().getLocalCache().isPhoneIdentify());
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000001"));
		// After switching back on, dialling a colleague shows the overlay again.
		Screen.waitFor(() -> overlay().contains("Alice Chen | 13800000001 | Engineering"));
	}

	/** Logs in with the phone and overlay permissions granted; the user has browsed the organisation once, so the colleagues are in the local directory caller ID searches. */
	private AppModelManager2 loggedInWithDirectory() {
		// Reports telephony as a system feature and allows overlays before login; the waits below
		// end only once the organisation shows "Sales" and bob's mobile number resolves.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Screen.grantPermissions();
		ShadowSettings.setCanDrawOverlays(true);
		AppModelManager2 models = StandInLogin.as("carol");
		Activity org = Screen.start(DeptActivity.class, new Intent());
		Screen.waitFor(() -> Screen.text(org).contains("Sales")
				&& models.getDataManager().getOrgStore().searchUsersByMobile("13800000002") != null);
		return models;
	}

	/** Taps the switch of "colleague call phone identify". */
	private static void toggle(Activity identify) {
		// Taps the switch and runs pending work so the flag and any dialog are in place before the
		// caller checks them.
		identify.findViewById(R.id.list_group_text_item_switchview).performClick();
		Screen.idle();
	}

	/** The caller ID window, or null when none is up. */
	private View overlayView() {
		// The looper runs 100 ms first, so an overlay that is being added or removed has settled,
		// and the first view of the application-overlay window type is returned.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				return v;
		return null;
	}

	private String overlay() {
		View v = overlayView();
		// An empty string stands for "no overlay", which is why the tests compare with "".
		return v == null ? "" : Screen.text(v);
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty string is returned when no dialog was shown or the newest one has been closed.
		return d == null || !d.isShowing() ? "" : Screen.text(d.getWindow().getDecorView());
	}
}
