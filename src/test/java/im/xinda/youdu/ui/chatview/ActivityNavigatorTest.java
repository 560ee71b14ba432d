/*
 * One test calls ActivityNavigator's static openers and reads the intents Robolectric's shadows
 * record instead of launching screens: the target class, extras, flags and request code. Calls
 * from an activity are read from that activity's shadow. Calls with the Application or a null
 * context are read from the application's shadow. getNextStartedActivity removes each intent it
 * returns, so every check reads the intent of the call just before it.
 */
package im.xinda.youdu.ui.chatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.SearchActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.activities.UserActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityNavigatorTest {
	/**
	 * The comparisons with full class names hold only while the class is not under the component's
	 * package, because getShortClassName drops that prefix and a leading dot remains.
	 */
	private static String screen(Intent intent) {
		return intent.getComponent().getShortClassName();
	}

	@Test
	public void opensTheScreenItNamesWithTheExtrasThatScreenReads() {
		LoginActivity from = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowActivity started = shadowOf(from);

		// An ordinary session id leads to ChatActivity with the id in the sessionId extra and
		// FLAG_ACTIVITY_SINGLE_TOP set.
		ActivityNavigator.openChat(from, "10001-10002");
		Intent chat = started.getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), screen(chat));
		assertEquals("10001-10002", chat.getStringExtra("sessionId"));
		assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		// system, broadcast and SMS sessions have their own list screen
		for (String notice : new String[]{"system-10001", "broadcast-10001", "sms-10001"}) {
			ActivityNavigator.openChat(from, notice);
			assertEquals(SystemAndBroadcastActivity.class.getName(), screen(started.getNextStartedActivity()));
		}
		ActivityNavigator.openChatAtMessage(from, "10001-10002", 42L);
		assertEquals(42L, started.getNextStartedActivity().getLongExtra("msgId", 0));

		// The arguments map to gid 10002, request code 3 and deptId 7, read back from the extras
		// and from the IntentForResult.
		ActivityNavigator.openUserForResult(from, 10002L, 3, 7L);
		ShadowActivity.IntentForResult user = started.getNextStartedActivityForResult();
		assertEquals(UserActivity.class.getName(), screen(user.intent));
		assertEquals(3, user.requestCode);
		assertEquals(10002L, user.intent.getLongExtra("gid", 0));
		assertEquals(7L, user.intent.getLongExtra("deptId", 0));

		// the main screen gets the action and extras of the intent that led to it, but not MAIN
		ActivityNavigator.openMainWithIntent(from, new Intent("NotificationService").putExtra("sessionId", "10001-10002"));
		Intent main = started.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), screen(main));
		assertEquals("NotificationService", main.getAction());
		assertEquals("10001-10002", main.getStringExtra("sessionId"));
		// An ACTION_MAIN intent passes nothing on: the started intent has a null action.
		ActivityNavigator.openMainWithIntent(from, new Intent(Intent.ACTION_MAIN));
		assertNull(started.getNextStartedActivity().getAction());

		// from a context that is no activity, the screen opens in a new task
		Application app = RuntimeEnvironment.getApplication();
		// A null second argument leaves the searchType extra out entirely rather than setting it
		// to null.
		ActivityNavigator.openSearchWithKey(app, null, "bob");
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), screen(search));
		assertEquals("bob", search.getStringExtra("key"));
		assertFalse(search.hasExtra("searchType"));
		assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Even a null context yields an intent on the application's shadow, carrying logout=true
		// and FLAG_ACTIVITY_CLEAR_TASK.
		ActivityNavigator.openLogout(null);
		Intent logout = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), screen(logout));
		assertTrue(logout.getBooleanExtra("logout", false));
		assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
