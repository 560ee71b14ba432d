package im.xinda.youdu.ui.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.activities.CaptureQrcodeActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.EnterpriseAppActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.LoginActivityTest;
import im.xinda.youdu.ui.activities.MainActivity;

/** What the user sees of pushed messages and notices outside the chat: notifications, the launcher badge, the notice bar, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class AppNotifierTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set by onGroup once the server confirms the group created in the mention test; null until
	 * then.
	 */
	private String group;

	/** A launcher that shows badges (it listens to BADGE_COUNT_UPDATE); the shade starts empty, as the app clears it when the user comes back to it. */
	@Before
	public void badgeLauncher() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
		AppNotifier.getInstance().clearAllNotifications();
	}

	@After
	public void close() {
		Screen.closeAll();
	}

	static String text(String words) {
		// The content is the app's own text-message JSON, which sendAs hands to the server as the
		// message content.
		return JSON.toJSONString(MessageModel2.buildTextMessage(words));
	}

	/** The notification whose text is this, once posted. */
	private Notification posted(String text) {
		Screen.waitFor(() -> find(text) != null);
		return find(text);
	}

	private Notification find(String text) {
		// String.valueOf turns a missing text into "null", so notifications without text are
		// skipped instead of throwing; the first match wins.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	private int badge() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Scans newest first: with broadcasts of count 1 and then 3, the result is 3; it is -1
		// when no badge broadcast was sent or the broadcast lacks the count.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
				return sent.get(i).getIntExtra("badge_count", -1);
		return -1;
	}

	@Test
	public void pushedMessagesAreNotifiedPerSessionAndATapOpensTheChat() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "lunch?");
		String carol = StandInLogin.sendText(alice, 10003, "call me");
		// In the background, each message is expected to be notified.
		Screen.appInForeground(false);

		StandInServer.get().sendAs("bob", bob, text("hi alice"));
		Notification first = posted("hi alice");
		assertEquals("Bob Li", first.extras.getString(Notification.EXTRA_TITLE));
		int badge = badge();
		assertTrue(badge >= 1);
		StandInServer.get().sendAs("bob", bob, text("are you there?"));
		// A second message in the same session replaces the first notification with a text built
		// from fs2_amount_content, the count 2 and the newest text.
		posted(app.getString(R.string.fs2_amount_content, "2", "are you there?"));
		long carols = StandInServer.get().sendAs("carol", carol, text("ok"));
		assertEquals("Carol Wang", posted("ok").extras.getString(Notification.EXTRA_TITLE));
		// Three messages in two sessions give two notifications, and a badge two above its value
		// after the first message.
		assertEquals("one notification a session", 2, shadowOf(nm).size());
		assertEquals(badge + 2, badge());

		// carol's message was read on another device
		StandInServer.get().readAs("alice", carol, carols);
		// readAs marks carol's message read on the server without this client asking, and the app
		// is expected to withdraw carol's notification.
		Screen.waitFor(() -> shadowOf(nm).size() == 1);

		// getSavedIntent is the intent inside the notification's PendingIntent; MainActivity
		// opened with it is expected to start the chat with bob.
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		Intent chat = shadowOf(Screen.open(MainActivity.class, tap)).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob, chat.getStringExtra("sessionId"));
	}

	/** After a login on the login screen, that screen makes way for the main screen: messages are notified from then on. */
	@Test
	public void aMessageAfterALoginOnTheLoginScreenIsNotified() {
		Screen.grantPermissions();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
		LoginActivity login = LoginActivityTest.typeAndTap(c.get(), "alice", "alice-pass");
		assertEquals("MainActivity", LoginActivityTest.started(login));
		assertTrue(login.isFinishing());
		c.pause().stop().destroy(); // the host ends the finished screen
		Screen.open(MainActivity.class, LoginActivityTest.last);
		// There is no StandInLogin handle here, so the model manager comes from AppRuntime after
		// the screen login.
		String bob = StandInLogin.sendText(AppRuntime.getModelManager(), 10002, "lunch?");
		Screen.appInForeground(false);
		StandInServer.get().sendAs("bob", bob, text("at noon"));
		assertEquals("Bob Li", posted("at noon").extras.getString(Notification.EXTRA_TITLE));
		assertTrue(badge() >= 1);
	}

	/** With contents hidden (the notification settings' switch, SettingJobsTest), an app in front posts nothing and a tap opens no chat. */
	@Test
	public void hiddenContentsAreNotPostedInFrontAndOpenNoChat() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "status?");
		alice.getCacheModel().setShowContent(false);
		Screen.appInForeground(true);
		StandInServer.get().sendAs("bob", bob, text("seen in the app"));
		Screen.settle();
		assertEquals(0, shadowOf(nm).size());

		Screen.appInForeground(false);
		StandInServer.get().sendAs("bob", bob, text("the secret plan"));
		Screen.waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// In the background one notification appears, titled with the app name rather than the
		// sender.
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Its intent carries an empty session id, and MainActivity opened with it is expected to
		// start no chat.
		assertEquals("", tap.getStringExtra("sessionId"));
		assertNull(Screen.follow(Screen.open(MainActivity.class, tap)));
		alice.getCacheModel().setShowContent(true);
	}

	@NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
	private void onGroup(int result, SessionInfo session) {
		// Only a result of 0 records the session; the handler is registered before createSession
		// so that the event cannot arrive before it.
		if (result == 0)
			group = session.getSessionId();
	}

	@Test
	public void aMentionShowsTheNoticeBarWhichOpensTheChatAtTheMessage() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		NotificationDispatcher.register(this);
		alice.getSessionModel().createSession(new ArrayList<>(Arrays.asList(10002L, 10003L)), "Trip");
		Screen.waitFor(() -> group != null);
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		Screen.appInForeground(true);

		JSONObject mention = MessageModel2.buildTextMessage("@Alice Chen tickets booked");
		mention.put("atUser", Arrays.asList(10001L));
		long msgId = StandInServer.get().sendAs("bob", group, mention.toJSONString());
		String notice = app.getString(R.string.fs_mentioned_you_click_to_see, "Bob Li");
		// Waits for the bar; the notification text is expected as the sender's name, a colon and
		// the message.
		Screen.waitFor(() -> Screen.find(main.getWindow().getDecorView(), notice) != null);
		// a mention is notified even while the app is in front
		posted("Bob Li: @Alice Chen tickets booked");

		assertTrue(Screen.click(main.getWindow().getDecorView(), notice));
		Intent open = shadowOf(main).getNextStartedActivity();
		// The bar's intent has action NOTICE_NOTIFICATION and the server's msgId, so the chat can
		// open at that message.
		assertEquals("NOTICE_NOTIFICATION", open.getAction());
		assertEquals(msgId, open.getLongExtra("msgId", 0));
		Intent chat = shadowOf(Screen.open(MainActivity.class, open)).getNextStartedActivity();
		assertEquals(group, chat.getStringExtra("sessionId"));
	}

	@Test
	public void shortcutsAndAppNotices() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Screen.open(MainActivity.class, new Intent());
		List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		// Three dynamic shortcuts are expected, with the scanner second.
		assertEquals(3, shortcuts.size());
		ShortcutInfo scan = shortcuts.get(1);
		assertEquals(app.getString(R.string.scan_it), scan.getShortLabel().toString());
		// the launcher opens the shortcut: the scanner comes up
		MainActivity fromLauncher = Screen.open(MainActivity.class, scan.getIntent());
		assertEquals(CaptureQrcodeActivity.class.getName(), shadowOf(fromLauncher).getNextStartedActivity().getComponent().getClassName());

		// Called first so that badge() reads a baseline before the notice arrives.
		AppNotifier.getInstance().refreshBadge();
		int badge = badge();
		StandInServer.get().appNotice("alice", "leave", 2, "2 leave requests wait for you");
		Screen.settle();
		// The main looper is also run one second ahead, so work it holds with a delay of up to one
		// second has run before the notification is looked for.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Notification n = posted("2 leave requests wait for you");
		assertEquals(EnterpriseAppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Leave Requests", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("the notices count on the launcher", badge + 2, badge());
	}
}
