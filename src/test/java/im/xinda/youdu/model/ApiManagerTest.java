/*
 * Logs accounts in through StandInLogin and checks what the models receive. A login fails with
 * code 1 for a wrong password and with 302 for a wrong enterprise. A text sent by one account
 * shows up in the other account's session list with a nonzero unread count. Loading a department
 * node posts kExpandUIDepartmentInfoSuccess carrying the node's users.
 */
package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The app's calls through ApiManager to the stand-in server (stubs/host), as the screens make them. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
	/**
	 * Set by onExpanded when the dispatcher delivers the node; the test polls until it is
	 * non-null.
	 */
	private UiDepartmentInfo expanded;

	@Test
	public void loginSucceedsOnlyWithRightPasswordAndEnterprise() {
		StandInLogin wrong = StandInLogin.attempt("alice", StandInLogin.BUIN, "bob-pass");
		assertEquals(Integer.valueOf(1), wrong.failCode);
		// Enterprise 1 differs from StandInLogin.BUIN, so even the right password fails, with 302.
		assertEquals(Integer.valueOf(302), StandInLogin.attempt("alice", 1, "alice-pass").failCode);

		AppModelManager2 models = StandInLogin.as("alice");
		assertTrue(CurrentUser.isLoggedIn());
		assertEquals(10001, models.getAccountInfo().getGid());
		assertEquals("Alice Chen", models.getAccountInfo().getChsName());
	}

	@Test
	public void messageReachesOtherUsersSession() {
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = StandInLogin.sendText(alice, 10002, "hello bob");

		AppModelManager2 bob = StandInLogin.as("bob");
		// Each login through as gives its own AppModelManager2.
		assertNotSame(alice, bob);
		// bob's sessions and their messages come from the server after his login: the list shows the row once they landed
		Screen.waitFor(() -> StandInLogin.listed(bob, sid) != null && "hello bob".equals(MessageHelper.getDetailText(StandInLogin.listed(bob, sid).second)));
		// listed returns the session paired with its latest message.
		Pair<SessionInfo, MessageInfo> row = StandInLogin.listed(bob, sid);
		assertEquals(10001, row.first.getPeerGid());
		assertTrue(row.first.getUnreadCount() > 0);
	}

	@Test
	public void departmentExpandsFromStoredOrganisation() {
		AppModelManager2 alice = StandInLogin.as("alice");
		// Registering the test lets onExpanded receive the expand notification.
		NotificationDispatcher.register(this);
		alice.getOrgModel().loadDeptNode(0, 1, true);
		Screen.waitFor(() -> expanded != null);
		List<String> names = new ArrayList<>();
		for (UISimpleUserInfo u : expanded.getUsers())
			names.add(u.getName());
		// The message holds the names found, so a failure shows them.
		assertTrue(names.toString(), names.contains("Alice Chen") && names.contains("Bob Li") && names.size() == 2);
	}

	@NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
	private void onExpanded(int entId, UiDepartmentInfo node, boolean changed) {
		expanded = node;
	}
}
