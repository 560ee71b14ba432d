package im.xinda.youdu.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.EnterpriseAppActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

/** The workspace tab and the app list, logged in as alice; the stand-in serves the apps of org.json. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobTest {
	/**
	 * Key under which the saved workspace is expected on the server. It is read with
	 * StandInServer.valueOf and parsed as a JSON array of entries that carry an appId.
	 */
	private static final String SHORTCUTS = "shortcut_group:1:10001";
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private AppModelManager2 alice;

	/** Logged in, the main screen open on the workspace tab; returns the tab's page. */
	private View openWorkspace() {
		Screen.grantPermissions();
		alice = StandInLogin.as("alice");
		return showWorkspace();
	}

	private View showWorkspace() {
		controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		main = controller.get();
		Screen.settle();
		// The tab is clicked by its label inside main_tab_ll, and the second settle lets the pager
		// switch and build the fragment.
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.workbench));
		Screen.settle();
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		// Assumes the pager's adapter is a FragmentPagerListAdapter; the returned view is the root
		// of the TAB_WORK fragment, which later clicks and text reads search.
		return ((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, MainActivity.TAB_WORK).getView();
	}

	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private Intent tap(View page, String app) {
		// Cleared first so that the intent returned is the one this tap started, not one left by
		// an earlier tap in the same test.
		shadowOf(main).clearNextStartedActivities();
		assertTrue(app, Screen.click(page, app));
		// The start can come after the click returns, for example once the server has opened the
		// Tasks session; peek waits without consuming, and getNext then takes the intent off the
		// queue.
		Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void workspaceShowsTheServedAppsAndOpensEachAsItsPayloadSays() {
		View page = openWorkspace();
		String shown = Screen.text(page);
		// Expected order: enterprise name, its notice, then the first served apps; the setting
		// tile must come last.
		assertTrue(shown, shown.startsWith("Stand-in Trading Co. | All-hands meeting on Friday | Leave Requests | Field Notes | "));
		assertTrue(shown, shown.contains("Expenses") && shown.contains("Tasks") && !shown.contains("Old Archive"));
		assertTrue(shown, shown.endsWith(main.getString(R.string.setting)));

		Intent web = tap(page, "Leave Requests");
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:7080/apps/leave.html", web.getStringExtra("url"));
		assertEquals("Leave Requests", web.getStringExtra("title"));

		Intent nativeApp = tap(page, "Field Notes");
		assertEquals("com.example.fieldnotes", nativeApp.getComponent().getPackageName());
		assertEquals("com.example.fieldnotes.NotesActivity", nativeApp.getComponent().getClassName());

		// the app's session is opened on the server first, and named after the app
		Intent chat = tap(page, "Tasks");
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("sysTaskAssistant-10001", chat.getStringExtra("sessionId"));
		assertEquals("Tasks", alice.getSessionModel().findSession("sysTaskAssistant-10001").getTitle());
	}

	@Test
	public void editModeRemovesAndAddsAppsAndSavesTheWorkspace() {
		View page = openWorkspace();
		// find gives the view holding the text; the loop climbs to its nearest long-clickable
		// ancestor, the tile, and fails with an exception if there is none.
		View tile = Screen.find(page, "Expenses");
		while (!tile.isLongClickable())
			tile = (View) tile.getParent();
		tile.performLongClick();
		Screen.idle();
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_ll).getVisibility());
		assertTrue(Screen.text(main.findViewById(R.id.toolbar)).contains(main.getString(R.string.finish)));

		// a tap in the workspace's group takes the app out; it waits in the enterprise group
		assertTrue(Screen.click(page, "Expenses"));
		// In edit mode the tapped app is expected to move to the end of the page text, after
		// Tasks.
		assertTrue(Screen.text(page), Screen.text(page).endsWith("Leave Requests | Field Notes | Tasks | Expenses"));
		assertTrue(Screen.click(main.findViewById(R.id.toolbar), main.getString(R.string.finish)));
		// String.valueOf turns an absent value into "null", so the poll never throws while the
		// server still lacks the new list.
		Screen.waitFor(() -> !String.valueOf(StandInServer.get().valueOf(SHORTCUTS)).contains("expenses"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_ll).getVisibility());
		assertFalse(Screen.text(page).contains("Expenses"));
		JSONArray saved = JSON.parseArray(StandInServer.get().valueOf(SHORTCUTS));
		assertEquals("leave", saved.getJSONObject(0).getString("appId"));

		// on the next start: "more" (the last tile) edits too; a tap in the enterprise group adds the app back, at the end
		close();
		page = showWorkspace();
		assertFalse(Screen.text(page).contains("Expenses"));
		assertTrue(Screen.click(page, main.getString(R.string.setting)));
		assertTrue(Screen.click(page, "Expenses"));
		assertTrue(Screen.click(main.findViewById(R.id.toolbar), main.getString(R.string.finish)));
		Screen.waitFor(() -> String.valueOf(StandInServer.get().valueOf(SHORTCUTS)).contains("expenses"));
		assertTrue(Screen.text(page), Screen.text(page).contains("Leave Requests | Field Notes | Tasks | Expenses | " + main.getString(R.string.setting)));
	}

	@Test
	public void appListShowsTheEnabledAppsAndOpensThem() {
		View page = openWorkspace();
		// tap captures the intent of the toolbar's application button, and Screen.start builds
		// EnterpriseAppActivity from it.
		Activity apps = Screen.start(EnterpriseAppActivity.class, tap(main.findViewById(R.id.toolbar), main.getString(R.string.application)));
		Screen.settle();
		String shown = Screen.text(apps);
		assertTrue(shown, shown.contains("Leave Requests | Field Notes | Expenses | Tasks"));
		assertFalse("a disabled app is not listed", shown.contains("Old Archive"));
		assertTrue(Screen.click(apps.getWindow().getDecorView(), "Expenses"));
		Intent web = shadowOf(apps).getNextStartedActivity();
		assertEquals("http://127.0.0.1:7080/apps/expenses.html", web.getStringExtra("url"));

		assertTrue(Screen.click(apps.findViewById(R.id.toolbar), apps.getString(R.string.more)));
		Screen.choose(apps.getString(R.string.how_to_add_ent_app));
		assertTrue(shadowOf(apps).getNextStartedActivity().getStringExtra("url").startsWith("http://127.0.0.1:7080/"));
	}

	@Test
	public void appNoticesCountOnTheirTileAndTheAppListButton() {
		View page = openWorkspace();
		View dot = main.findViewById(R.id.unread);
		assertEquals(View.GONE, dot.getVisibility());
		// A notice of count 3 for alice's leave app; the tile is expected to show the count after
		// the app name, and MainActivity's unread mark to appear.
		StandInServer.get().appNotice("alice", "leave", 3, "3 requests to approve");
		Screen.waitFor(() -> Screen.text(page).contains("Leave Requests | 3"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.unread).getVisibility());
	}

	@Test
	public void aDeskAppFillsTheWholeTabUntilItIsWithdrawn() {
		View page = openWorkspace();
		JSONArray apps = JSON.parseObject(readOrg()).getJSONObject("enterprise").getJSONArray("apps");
		// A copy of the list, so adding the desk app leaves apps as served for the restore below.
		JSONArray withDesk = (JSONArray) apps.clone();
		withDesk.add(JSON.parseObject("{\"appId\":\"sysHtmlDeskAssistant\",\"appName\":\"Desk\",\"sortId\":9,\"enable\":true,"
				+ "\"payload\":{\"url\":\"127.0.0.1:7080/desk/index.html?v=$appVer$\"}}"));
		StandInServer.get().publishApps(withDesk);
		WebView desk = page.findViewById(R.id.html_WebView);
		Screen.waitFor(() -> desk.getVisibility() == View.VISIBLE);
		Screen.waitFor(() -> shadowOf(desk).getLastLoadedUrl() != null);
		assertTrue(shadowOf(desk).getLastLoadedUrl(), shadowOf(desk).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:7080/desk/index\\.html\\?v=\\d+"));
		assertEquals(View.GONE, page.findViewById(R.id.slidingLayout).getVisibility());

		// Republishing the list without the desk app is expected to hide the WebView and bring
		// back the app layout.
		StandInServer.get().publishApps(apps);
		Screen.waitFor(() -> desk.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, page.findViewById(R.id.slidingLayout).getVisibility());
	}

	@Test
	public void anAppThatCannotStartFallsBackOrSaysSo() {
		openWorkspace();
		// an app the enterprise does not have gets no session from the server
		AppInfo unknown = new AppInfo();
		unknown.setAppId("ghost");
		shadowOf(main).clearNextStartedActivities();
		ActivityNavigator.openApp(main, unknown);
		Screen.waitFor(() -> Screen.text(main).contains(main.getString(R.string.failed_to_start_app_session)));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(null, alice.getSessionModel().findSession("ghost-10001"));

		// a native app that is not installed: its download page opens in the browser
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String apk = "http://127.0.0.1:7080/apps/fieldnotes.apk";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
		AppInfo notInstalled = alice.getFileModel().getApp("fieldnotes", false);
		ActivityNavigator.openApp(main, notInstalled);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(apk, download.getDataString());
		// The same app object without a download URL: nothing is opened and no intent is queued.
		notInstalled.setDownloadUrl("");
		ActivityNavigator.openApp(main, notInstalled);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
	}

	private static String readOrg() {
		try (java.io.InputStream in = StandInServer.class.getResourceAsStream("org.json") != null ? StandInServer.class.getResourceAsStream("org.json")
				: new java.io.FileInputStream("stubs/host/im/xinda/youdu/stubs/org.json")) {
			// The regex \A delimiter makes the whole stream one token, so next returns the entire
			// file decoded as UTF-8.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
