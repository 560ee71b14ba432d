/*
 * Robolectric tests of WebActivity and its LaunchPermissionActivity subclass. Because the WebView
 * executes nothing, the tests play the page themselves. open starts the activity and stores it and
 * its WebView in web and view. youdu fetches the object registered as the "youdu" bridge, and
 * answer calls it and waits until the last loaded URL is a javascript: call of the expected
 * function; strip then pulls out that call's argument. Menu entries are clicked in the popup after
 * it is laid out by hand. Page-load and error events go through the shadow's WebViewClient, and
 * pageSource calls the private java_native bridge reflectively.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;
import im.xinda.youdu.ui.web.InteractWebBridge;
import im.xinda.youdu.utils.LanguageUtil;

/**
 * The in-app browser with the page's "youdu" bridge, and the self-start guide, logged in as alice.
 * Robolectric's WebView runs no page: the test plays the page, calling the bridge the WebView was given and reading
 * the javascript: URL the app answers with, and plays the engine's page-load callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityJobTest {
	private static final String LEAVE = "http://127.0.0.1:7080/apps/leave.html";

	/**
	 * web and view are set by open, or by the workspace test itself. answer and youdu read view,
	 * so one of those must run first.
	 */
	private WebActivity web;
	private WebView view;

	private static String page(WebView view) {
		// String.valueOf turns a null last URL into "null", so startsWith checks on it never
		// throw.
		return String.valueOf(shadowOf(view).getLastLoadedUrl());
	}

	/** The page as it answers: the bridge is called and the app's javascript: answer is awaited. */
	private String answer(String function, Runnable call) {
		// The bridge call runs first. The wait then matches only the prefix of the most recently
		// loaded URL, and the whole URL is returned.
		call.run();
		Screen.waitFor(() -> page(view).startsWith("javascript:" + function + "("));
		return page(view);
	}

	private InteractWebBridge youdu() {
		// The bridge is the object registered on the WebView under the name "youdu", cast to
		// InteractWebBridge.
		return (InteractWebBridge) shadowOf(view).getJavascriptInterface("youdu");
	}

	private void open(String url) {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		web = Screen.start(WebActivity.class, new Intent().putExtra("url", url).putExtra("title", "Leave Requests"));
		view = web.getCurrentWebView();
	}

	/** Taps an entry of the toolbar's "more" menu (a popup list). */
	private void menu(String entry) {
		assertTrue(Screen.click(web.findViewById(R.id.toolbar), web.getString(R.string.more)));
		// The popup's content view is measured and laid out at a fixed 480×800, so its entries
		// have a size before Screen.click searches them for the text.
		View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(entry, Screen.click(list, entry));
	}

	@Test
	public void anAppTappedInTheWorkspaceOpensItsPageWithAWorkingMenu() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		// An ActivityController is used here rather than Screen.start, so MainActivity can be
		// paused, stopped and destroyed once the web screen has been followed.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		Screen.settle();
		Screen.click(main.get().findViewById(R.id.main_tab_ll), main.get().getString(R.string.workbench));
		ViewPager pager = main.get().findViewById(R.id.main_viewpager);
		// The workspace fragment is found through the pager's adapter at MainActivity.TAB_WORK,
		// and the app's entry is clicked by its label.
		assertTrue(Screen.click(((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, MainActivity.TAB_WORK).getView(), "Leave Requests"));
		Screen.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		web = (WebActivity) Screen.follow(main.get());
		main.pause().stop().destroy();
		view = web.getCurrentWebView();
		assertEquals(LEAVE, page(view));
		assertEquals("Leave Requests", Screen.text(web.findViewById(R.id.toolbar)));

		// the page loads
		shadowOf(view).getWebViewClient().onPageStarted(view, LEAVE, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, LEAVE);
		Screen.idle();
		menu(web.getString(R.string.copy_link));
		assertEquals(LEAVE, ((ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(Screen.text(web).contains(web.getString(R.string.copy_successfully)));
		menu(web.getString(R.string.refresh));
		// The refresh entry must call reload exactly once.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		menu(web.getString(R.string.open_in_browser));
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(LEAVE, browser.getDataString());
		menu(web.getString(R.string.repost_to_workmate));
		Intent repost = shadowOf(web).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), repost.getComponent().getClassName());
		assertEquals(LEAVE, repost.getStringExtra("text"));
	}

	@Test
	public void theBridgeAnswersTokenAvatarLocationScanAndUserChooser() {
		open(LEAVE);
		// The token answer is a JSON object inside single quotes, passed to onGetYdToken.
		assertEquals("javascript:onGetYdToken('{\"token\":\"" + CurrentUser.getInstance().getHttpToken() + "\"}')",
				answer("onGetYdToken", () -> youdu().getYdToken()));
		// The avatar map for the requested gid 10002 holds an empty string.
		assertEquals("javascript:onGetUserAvatarResult('{\"avatars\":{\"10002\":\"\"}}')",
				answer("onGetUserAvatarResult", () -> youdu().getUserAvatar("{\"gids\":[10002]}")));

		// The location answer is built from the amap.location system property. The test sets it to
		// latitude, longitude and address, then reads latitude and address back from the JSON
		// answer.
		System.setProperty("amap.location", "39.9087,116.3975,Tiananmen, Beijing");
		JSONObject location = JSON.parseObject(strip(answer("onLocationChanged", () -> youdu().startLocation())));
		assertEquals(39.9087, location.getDoubleValue("latitude"), 1e-6);
		assertEquals("Tiananmen, Beijing", location.getString("address"));

		// The first scan starts CaptureQrcodeActivity. A second request while that scan is pending
		// starts nothing.
		youdu().scanQRCodeByYD(false);
		Screen.idle();
		Intent scan = shadowOf(web).getNextStartedActivity();
		assertEquals(CaptureQrcodeActivity.class.getName(), scan.getComponent().getClassName());
		youdu().scanQRCodeByYD(false);
		Screen.idle();
		assertEquals("one scan at a time", null, shadowOf(web).getNextStartedActivity());
		assertEquals("javascript:onScanQRCodeResult(true, 'https://standin.example/q?id=1')", answer("onScanQRCodeResult",
				() -> shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("content", "https://standin.example/q?id=1"))));
		// Once a result has come back, a new scan is allowed. A cancelled scan answers with false
		// as the first argument.
		youdu().scanQRCodeByYD(false);
		Screen.idle();
		Intent cancelled = shadowOf(web).getNextStartedActivity();
		assertTrue(answer("onScanQRCodeResult", () -> shadowOf(web).receiveResult(cancelled, Activity.RESULT_CANCELED, null))
				.startsWith("javascript:onScanQRCodeResult(false,"));

		// A maximum of 0 starts no chooser.
		youdu().openUserChooser(0, "[]", "[]");
		Screen.idle();
		assertEquals("nothing to choose", null, shadowOf(web).getNextStartedActivity());
		youdu().openUserChooser(3, "[10003]", "[10001]");
		Screen.idle();
		Intent chooser = shadowOf(web).getNextStartedActivity();
		assertEquals(DeptActivity.class.getName(), chooser.getComponent().getClassName());
		// The chooser is DeptActivity, and the requested maximum is carried as its maxSelect
		// extra.
		assertEquals(3, chooser.getIntExtra("maxSelect", 0));
		// bob's card, as the chooser showed him, is known to the app
		Screen.waitFor(() -> !AppRuntime.getModelManager().getOrgModel().getUser(10002).isFake());
		ArrayList<Long> picked = new ArrayList<>();
		picked.add(10002L);
		String chosen = answer("onUserChooserResult", () -> shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECTED_GIDS", picked)));
		// This answer's argument is an unquoted JSON array. It is cut from between the first "("
		// and the last ")" and parsed directly.
		JSONObject bob = JSON.parseArray(chosen.substring(chosen.indexOf('(') + 1, chosen.lastIndexOf(')'))).getJSONObject(0);
		assertEquals(10002L, bob.getLongValue("gid"));
		assertEquals("bob", bob.getString("account"));
		assertEquals("Bob Li", bob.getString("name"));
	}

	@Test
	public void filesGoUpToTheNetDiskAndComeBackAndAPageDownloadOpensInTheFileScreen() throws Exception {
		open(LEAVE);
		// The upload request carries a server type of 0 and a bucket id. The app then asks for a
		// source, and the "file" entry opens SDCardActivity.
		youdu().startUploadFile("{\"svrType\":0,\"bucketId\":\"disk-1\"}");
		Screen.idle();
		Screen.choose(web.getString(R.string.file));
		Intent picker = shadowOf(web).getNextStartedActivity();
		assertEquals(SDCardActivity.class.getName(), picker.getComponent().getClassName());
		File report = new File(web.getCacheDir(), "report.txt");
		Files.write(report.toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
		// The picker's result lists paths as a count in pathSize plus indexed extras; here there
		// is a single path0.
		shadowOf(web).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("pathSize", 1).putExtra("path0", report.getPath()));
		// The upload answer carries no fixed function prefix in this wait, only a state value of
		// 0. Its JSON must name the file and repeat the guid as fileId.
		Screen.waitFor(() -> page(view).contains("\"state\":0"));
		JSONObject uploaded = JSON.parseObject(strip(page(view)));
		assertEquals("report.txt", uploaded.getString("fileName"));
		String guid = uploaded.getString("fileGuid");
		assertEquals(guid, uploaded.getString("fileId"));

		String query = "{\"fileId\":[{\"FileId\":\"" + guid + "\",\"Name\":\"report.txt\"}]}";
		// Asking for the file's state by its id answers with a state of 1.
		assertTrue(answer("onGetFileStateResult", () -> youdu().getFileState(query)).contains("\"state\":1"));
		// The local copy is deleted before the download request, and the download's answer must
		// report state 0 and progress 100.
		assertTrue(report.delete());
		youdu().startDownloadFile("{\"svrType\":0,\"fileInfoList\":[{\"fileGuid\":\"" + guid + "\",\"fileName\":\"report.txt\"}]}");
		Screen.waitFor(() -> page(view).startsWith("javascript:onDownloadFileResult(") && page(view).contains("\"state\":0"));
		assertTrue(page(view).contains("\"progress\":100"));

		// a link the page offers as a download opens in the file screen, which fetches it from this machine
		String url = StandInServer.get().serveWebFile("minutes.txt", "meeting minutes".getBytes(StandardCharsets.UTF_8));
		// The content length of 15 is the byte length of "meeting minutes". The saved file's
		// length is waited on against that same figure.
		shadowOf(view).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=\"minutes.txt\"", "text/plain", 15);
		Screen.idle();
		Intent fileScreen = shadowOf(web).getNextStartedActivity();
		assertEquals(WebFileActivity.class.getName(), fileScreen.getComponent().getClassName());
		assertEquals("minutes.txt", fileScreen.getStringExtra("fileName"));
		Activity files = Screen.start(WebFileActivity.class, fileScreen);
		// Screen.text joins the toolbar's texts with " | ", and the first part is the file name.
		assertEquals("minutes.txt", Screen.text(files.findViewById(R.id.toolbar)).split(" \\| ")[0]);
		File saved = new File(FileUtils.webDir, "minutes.txt");
		Screen.waitFor(() -> saved.length() == 15);
		assertEquals("meeting minutes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aPageClosesItsWindowOrEndsWithAMobileBinding() {
		open(LEAVE);
		// A bind state of 1 leaves the window open, and only a state of 0 finishes it.
		youdu().sendMobileBindState("{\"state\":1}");
		Screen.idle();
		assertFalse("not bound yet", web.isFinishing());
		youdu().sendMobileBindState("{\"state\":0}");
		Screen.idle();
		assertTrue(web.isFinishing());

		// open builds a new activity and WebView. closeWindow finishes it without any idle in
		// between.
		open(LEAVE);
		youdu().closeWindow();
		assertTrue(web.isFinishing());
	}

	@Test
	public void aPageThatDoesNotLoadShowsTheErrorPage() {
		// An empty URL shows the error page straight away, with no load callbacks.
		open("");
		assertEquals(View.VISIBLE, web.findViewById(R.id.errorPageFL).getVisibility());

		open("http://127.0.0.1:7080/apps/missing.html?hideydmenu=1");
		// The error code -2 and its description are delivered before the page finishes, as a
		// failed load would report them.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", page(view));
		shadowOf(view).getWebViewClient().onPageFinished(view, page(view));
		Screen.idle();
		// After the failed load, the app loads a javascript: call to java_native.getSource. The
		// test then plays the page making that call with the error body.
		assertTrue(page(view).contains("window.java_native.getSource("));
		pageSource(shadowOf(view).getJavascriptInterface("java_native"), "<div>net::ERR_NAME_NOT_RESOLVED</div>");
		Screen.idle();
		assertEquals(View.VISIBLE, web.findViewById(R.id.errorPageFL).getVisibility());
		// The error message is formatted with the error code as text, "-2".
		assertTrue(Screen.text(web).contains(web.getString(R.string.fs_error_code, "-2")));
		// The hideydmenu=1 query parameter in the URL hides the toolbar's "more" entry.
		assertFalse("hideydmenu=1 hides the menu", Screen.text(web.findViewById(R.id.toolbar)).contains(web.getString(R.string.more)));

		// without a position the page hears that locating failed once the user declines the settings
		System.clearProperty("amap.location");
		youdu().startLocation();
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The dialog's button is found by the label written here, and clicking it sends a location
		// answer whose typeName is the text checked below.
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
		Screen.waitFor(() -> page(view).startsWith("javascript:onLocationChanged("));
		assertTrue(page(view), page(view).contains("\"typeName\":\"定位失败\""));
	}

	@Test
	public void selfStartGuideFromSettingsOpensTheGuideForTheDeviceAndMarksItShown() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity settings = Screen.start(SettingActivity.class, new Intent());
		// The settings row's label is the guide's string with the app name prefixed by
		// LanguageUtil.prefixAppName.
		assertTrue(Screen.click(settings.getWindow().getDecorView(), LanguageUtil.prefixAppName(settings.getString(R.string.self_start_up_guide))));
		web = (WebActivity) Screen.follow(settings);
		assertTrue(web instanceof LaunchPermissionActivity);
		assertEquals(View.GONE, web.findViewById(R.id.toolbar).getVisibility());
		// the guide is not fetched here (the test's WebView loads nothing); it is the page the WebView is given
		assertEquals("https://messenger.example/android_power/index.html?device=" + Build.MANUFACTURER.toLowerCase(Locale.ROOT),
				page(web.getCurrentWebView()));
		// Opening the guide also sets isFinishFirstLaunch in the LaunchInfo preferences.
		assertTrue(web.getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE).getBoolean("isFinishFirstLaunch", false));
	}

	/** The javascript call's argument: the text between the first "(" (and a quote) and the last ")". */
	private static String strip(String js) {
		// For example, "javascript:f('{…}')" gives "'{…}'", and the quotes are then stripped.
		// "javascript:f(true, 'x')" gives "true, 'x'", which is returned as it is because it does
		// not start with a quote.
		String arg = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
		return arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : arg;
	}

	/** The page calls java_native.getSource(body) (its bridge is a private class of WebActivity). */
	private static void pageSource(Object bridge, String html) {
		try {
			// getDeclaredMethod looks only at the bridge's own class, and setAccessible lets a
			// method of a private class be called.
			java.lang.reflect.Method m = bridge.getClass().getDeclaredMethod("getSource", String.class);
			m.setAccessible(true);
			m.invoke(bridge, html);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure, including an exception thrown inside getSource, becomes an
			// AssertionError and fails the test.
			throw new AssertionError(e);
		}
	}
}
