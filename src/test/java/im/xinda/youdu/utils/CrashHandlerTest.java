package im.xinda.youdu.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/**
 * The crash handler the app installs at start reports an uncaught exception, with the day's log, to the feedback
 * service; off Wi-Fi the report waits for the next login on Wi-Fi. The handler then ends the process, which the test
 * leaves out (it calls the reporting part, handleException, as uncaughtException does first).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	static JSONObject crashReport(String text) {
		List<JSONObject> reports = StandInServer.get().reports();
		for (JSONObject r : reports)
			if ("/v3/api/jgstatisc/crash.feedback".equals(r.getString("path")) && r.getString("content").contains(text))
				return r;
		return null;
	}

	static CrashHandler installed() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue("installed at start", handler instanceof CrashHandler);
		return (CrashHandler) handler;
	}

	@Test
	public void aCrashIsReportedWithTheLogOverWifi() {
		// the phone's storage, where the app keeps its logs, is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screen.grantPermissions();
		StandInLogin.as("alice");
		wifi(true);
		// the app has been writing its log of the day
		Screen.waitFor(() -> LogUtils.getLogFilePath() != null && new File(LogUtils.getLogFilePath()).isFile());
		installed().handleException(new IllegalStateException("sync cursor closed", new IllegalArgumentException("row -1")));
		JSONObject report = crashReport("sync cursor closed");
		assertNotNull(report);
		assertTrue("the causes too", report.getString("content").contains("row -1"));
		assertEquals("707070 10001", report.getString("buin") + " " + report.getString("gid"));
		assertTrue("the day's log goes along", report.getJSONObject("files").getIntValue("file1") > 0);
	}

	@Test
	public void offWifiTheReportWaitsForTheNextLoginOnWifi() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		wifi(false);
		installed().handleException(new OutOfMemoryError("bitmap of 48 MB"));
		assertNull(crashReport("bitmap of 48 MB"));

		wifi(true);
		StandInLogin.as("alice");
		Screen.waitFor(() -> crashReport("bitmap of 48 MB") != null);
		StandInLogin.as("alice");
		Screen.settle();
		assertEquals("sent once", 1, StandInServer.get().reports().stream().filter(r -> r.getString("content") != null && r.getString("content").contains("bitmap of 48 MB")).count());
	}
}
