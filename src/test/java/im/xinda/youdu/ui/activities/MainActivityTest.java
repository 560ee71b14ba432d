/*
 * Tests MainActivity while logged in as alice: its four tabs and their pages, the unread badges,
 * how it routes notification and shortcut intents, and the Me tab's rows. startAsAlice logs in,
 * builds the activity through a Robolectric controller kept in a field, and settles pending work.
 * close tears that controller down after each test, so only one main screen listens to model
 * notifications. page reads the text of a tab's fragment from the ViewPager, and title reads the
 * toolbar's title.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;

/** The main screen behind the signature check, logged in as alice of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The tab views in index order, so TABS[i] is the tab that getCurrentTab reports as i.
	 */
	private static final int[] TABS = {R.id.main_tab_session, R.id.main_tab_contact, R.id.main_tab_work, R.id.main_tab_mine};

	private ActivityController<MainActivity> controller;

	private MainActivity startAsAlice(Intent intent) {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Screen.settle();
		return controller.get();
	}

	/** The screen goes, so its tabs stop answering the model's notifications (one main screen a process). */
	@After
	public void close() {
		// The controller is null when a test failed before startAsAlice built the screen.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static String page(MainActivity main, int tab) {
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		// The adapter's findFragment returns the fragment at a pager position, and that fragment's
		// view text is read.
		return Screen.text(((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, tab).getView());
	}

	private static String title(MainActivity main) {
		// The toolbar's first text is taken as the title.
		return Screen.texts(main.findViewById(R.id.toolbar)).get(0);
	}

	@Test
	public void loggedInStartShowsMainWithItsFourTabs() {
		MainActivity main = startAsAlice(new Intent());
		String[] labels = {main.getString(R.string.conversation), main.getString(R.string.contact),
				main.getString(R.string.workbench), main.getString(R.string.me)};
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) main.findViewById(TABS[i])).getText().toString());
		assertEquals(labels[0], title(main));
		// the session list as the model gives it: the assistant's session
		assertTrue(page(main, 0), page(main, 0).contains(MessageHelper.getSessionNameById("assistant-10000")));

		// shows[0] is null because the session page is checked separately and the loop starts at
		// tab 1.
		String[] shows = {null, "Stand-in Trading Co. | Engineering | Sales", "Stand-in Trading Co.", "Alice Chen | Engineering | " + main.getString(R.string.setting)};
		for (int i = 1; i < 4; i++) {
			Screen.click(main.findViewById(R.id.main_tab_ll), labels[i]);
			assertEquals(i, main.getCurrentTab());
			assertEquals(labels[i], title(main));
			assertTrue(page(main, i), page(main, i).contains(shows[i]));
		}
	}

	@Test
	public void sessionBadgeCountsUnreadMessagesAndTheMeTabShowsADot() {
		MainActivity main = startAsAlice(new Intent());
		// Calling StandInLogin.as again hands back alice's model manager, which is used to send
		// the message.
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = StandInLogin.sendText(alice, 10002, "hello bob");
		Screen.settle();
		TextView badge = main.findViewById(R.id.main_unread_session);
		// The badge is hidden at zero, so a hidden badge counts as 0 and the expected count
		// becomes before + 1.
		int before = badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
		StandInServer.get().sendAs("bob", sid, JSON.toJSONString(MessageModel2.buildTextMessage("hi alice")));
		Screen.waitFor(() -> badge.getVisibility() == View.VISIBLE && String.valueOf(before + 1).equals(badge.getText().toString()));

		// Counts above 99 show as "99+", for example 120 shows "99+", and 0 hides the badge.
		main.setUnread(MainActivity.TAB_SESSION, 120);
		assertEquals("99+", badge.getText().toString());
		main.setUnread(MainActivity.TAB_SESSION, 0);
		assertEquals(View.GONE, badge.getVisibility());
		TextView dot = main.findViewById(R.id.main_unread_mine);
		// The Me tab shows only a dot: it is visible with empty text even for a count of 3.
		main.setUnread(MainActivity.TAB_MINE, 3);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals("", dot.getText().toString());
	}

	@Test
	public void notificationAndShortcutIntentsOpenWhatTheyName() {
		MainActivity main = startAsAlice(new Intent("SHORTCUT_WORKER_NOTIFICATION"));
		assertEquals(MainActivity.TAB_WORK, main.getCurrentTab());
		// After handling, the intent's action is set to null, so a recreated screen won't act on
		// it again.
		assertNull("handled once", main.getIntent().getAction());
		ShadowActivity shadow = shadowOf(main);
		// Start requests from startup are cleared, so each getNextStartedActivity below pairs with
		// one onNewIntent.
		shadow.clearNextStartedActivities();

		main.onNewIntent(new Intent("NotificationService").putExtra("sessionId", "10001-10002"));
		assertEquals(MainActivity.TAB_SESSION, main.getCurrentTab());
		Intent chat = shadow.getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("10001-10002", chat.getStringExtra("sessionId"));

		main.onNewIntent(new Intent("NOTICE_NOTIFICATION").putExtra("sessionId", "10001-10002").putExtra("msgId", 7L));
		assertEquals(7L, shadow.getNextStartedActivity().getLongExtra("msgId", 0));

		main.onNewIntent(new Intent("SHORTCUT_SEARCH_NOTIFICATION"));
		assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		main.onNewIntent(new Intent("SHORTCUT_SCAN_NOTIFICATION"));
		assertEquals(CaptureQrcodeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// a pinned colleague opens only in the enterprise it was pinned in
		main.onNewIntent(new Intent("SHORTCUT_USER_NOTIFICATION").putExtra("buin", 1).putExtra("gid", 10002L));
		// buin 1 is not StandInLogin.BUIN, so the shortcut starts nothing.
		assertNull(shadow.getNextStartedActivity());
		main.onNewIntent(new Intent("SHORTCUT_USER_NOTIFICATION").putExtra("buin", StandInLogin.BUIN).putExtra("gid", 10002L));
		Intent user = shadow.getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(10002L, user.getLongExtra("gid", 0));
	}

	@Test
	public void meTabRowsOpenTheirScreens() {
		MainActivity main = startAsAlice(new Intent());
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.me));
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		View me = ((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, MainActivity.TAB_MINE).getView();
		shadowOf(main).clearNextStartedActivities();
		// rows of several groups under the profile head: each tap reaches its own group and row
		String[][] rows = {{main.getString(R.string.setting), SettingActivity.class.getName()},
				{main.getString(R.string.favorit), CollectionsActivity.class.getName()},
				{main.getString(R.string.file), FileBrowserActivity.class.getName()},
				{main.getString(R.string.about), AboutActivity.class.getName()},
				{"Alice Chen", ProfileActivity.class.getName()}};
		// Each row is found by its visible text, and the next started activity must be that row's
		// screen.
		for (String[] row : rows) {
			assertTrue(row[0], Screen.click(me, row[0]));
			assertEquals(row[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
