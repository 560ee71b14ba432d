package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The session list's unread count: messages past the read position, which the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
	private boolean loadEnded;

	private static int unread(AppModelManager2 models, String sid) {
		// right after a login the list is read from the server first
		Screen.waitFor(() -> StandInLogin.listed(models, sid) != null);
		return StandInLogin.listed(models, sid).first.getUnreadCount();
	}

	@Test
	public void unreadCountsMessagesPastReadPositionUntilRead() {
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = StandInLogin.sendText(alice, 10003, "one");
		StandInLogin.sendText(alice, 10003, "two");
		assertEquals(0, unread(alice, sid));

		AppModelManager2 carol = StandInLogin.as("carol");
		assertTrue(unread(carol, sid) >= 2);
		carol.getSessionModel().updateSession(sid);
		Screen.waitFor(() -> unread(carol, sid) == 0);
		// the read position reached the server: a new login's models agree
		assertEquals(0, unread(StandInLogin.as("carol"), sid));
	}

	@Test
	public void listKeepsStoredCountsWhileServerUnreachable() {
		String sid = StandInLogin.sendText(StandInLogin.as("alice"), 10003, "three");
		NotificationDispatcher.register(this);
		AppModelManager2 carol = StandInLogin.as("carol");
		int unread = unread(carol, sid);
		assertTrue(unread > 0);
		Screen.waitFor(() -> loadEnded);
		loadEnded = false;
		// what AppSessionManager passes on when the device loses its network
		ApiManager.getInstance().setNetworkAvailable(false);
		try {
			Screen.waitFor(() -> {
				carol.getSessionModel().loadSessions();
				return loadEnded;
			});
			assertEquals(unread, unread(carol, sid));
		} finally {
			ApiManager.getInstance().setNetworkAvailable(true);
		}
	}

	@NotificationHandler(name = "kLoadSessionEnd")
	private void onLoadEnd() {
		loadEnded = true;
	}
}
