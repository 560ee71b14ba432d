/*
 * Starts conversations from the main screen's start conversation menu and checks which session
 * StandInServer holds and the chat receives. Screens opened for a result are reached with
 * forResult, and their results go back up the chain with answer, innermost screen first. opened
 * drains started intents until one targets ChatActivity and returns its session id.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.ui.activities.ChatDetailTest.answer;
import static im.xinda.youdu.ui.activities.ChatDetailTest.forResult;
import static im.xinda.youdu.ui.activities.ChatDetailTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** "start conversation" picks colleagues (org tree, recent contacts, groups) and opens the chat; the member cap. */
@RunWith(RobolectricTestRunner.class)
public class SessionCreatorTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** The main screen's "start conversation" menu entry. */
	static SessionCreatorActivity creator() throws Exception {
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		shadowOf(main).clickMenuItem(R.id.main_start_conversation);
		// next returns the activity that the menu click started.
		return ChatDetailTest.next(main);
	}

	static String opened(Activity from) {
		Intent[] chat = new Intent[1];
		// Started intents are consumed while waiting, so earlier starts such as pickers are
		// skipped.
		Screen.waitFor(() -> (chat[0] = shadowOf(from).getNextStartedActivity()) != null
				&& chat[0].getComponent().getClassName().equals(ChatActivity.class.getName()));
		return chat[0].getStringExtra("sessionId");
	}

	@Test
	public void colleaguesPickedInTheOrgTreeGetAGroupAndItsChatOpens() throws Exception {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		SessionCreatorActivity creator = creator();
		Screen.click(root(creator), creator.getString(R.string.org_contact));
		Activity org = forResult(creator);
		// Engineering opens within the same screen, while Platform, a sub-department, starts its
		// own picker for a result.
		Screen.waitFor(() -> Screen.click(root(org), "Engineering"));
		Screen.waitFor(() -> Screen.click(root(org), "Bob Li"));
		Screen.click(root(org), "Platform");
		Activity platform = forResult(org);
		Screen.waitFor(() -> Screen.click(root(platform), "Carol Wang"));
		// The count on the confirm label includes picks made on the parent screen: bob and carol
		// make 2.
		Screen.click(root(platform), org.getString(R.string.determine) + "(2)");
		// Results return from platform to org, then from org to creator.
		answer(org, platform);
		answer(creator, org);
		String sid = opened(creator);
		// The new group holds the creator and both picks, in gid order.
		assertEquals(Arrays.asList(10001L, 10002L, 10003L), StandInServer.get().sessionOf(sid).getJSONArray("member").toJavaList(Long.class));
		assertTrue(creator.isFinishing());
	}

	@Test
	public void aRecentContactGetsASingleChatAndAnExistingGroupOpensAsItIs() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		// Sending a message makes bob a recent contact on the creator's first page.
		String bob = StandInLogin.sendText(alice, 10002, "hi");
		SessionCreatorActivity creator = creator();
		Screen.waitFor(() -> Screen.click(root(creator), "Bob Li"));
		Screen.click(root(creator), creator.getString(R.string.determine) + "(1)");
		// A single pick opens the existing single chat instead of a new group.
		assertEquals(bob, opened(creator));

		String group = StandInServer.get().createEnterpriseGroup("Launch team", "alice", "bob", "carol");
		SessionCreatorActivity again = creator();
		Screen.click(root(again), again.getString(R.string.all_groups));
		Activity groups = forResult(again);
		Screen.waitFor(() -> Screen.click(root(groups), "Launch team"));
		answer(again, groups);
		// An existing group opens under its own id, so no new session is made.
		assertEquals(group, opened(again));
	}

	@Test
	public void aFrequentDepartmentIsPickedWhole() throws Exception {
		Screen.grantPermissions();
		// Department 1 is made a frequent department before the creator opens.
		StandInLogin.as("alice").getFileModel().addFreqDept(1);
		SessionCreatorActivity creator = creator();
		Screen.click(root(creator), creator.getString(R.string.common_department));
		Activity favorites = forResult(creator);
		Screen.waitFor(() -> Screen.find(root(favorites), "Engineering") != null);
		((android.view.View) Screen.find(root(favorites), "Engineering").getParent()).findViewById(R.id.department_checkbox).performClick();
		// the user's own entry is fixed: only bob is picked
		Screen.click(root(favorites), creator.getString(R.string.confirm) + "(1)");
		answer(creator, favorites);
		// A single chat with 10002 is expected, its id built from both gids.
		assertEquals(im.xinda.youdu.datastructure.tables.SessionInfo.build(10001, 10002), opened(creator));
	}

	@Test
	public void theMemberCapRefusesOneMoreColleague() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		StandInLogin.sendText(alice, 10002, "hi");
		StandInLogin.sendText(alice, 10003, "hi");
		// a group one short of the cap (the creator counts): colleagues are added to it
		ArrayList<Long> members = new ArrayList<>();
		// Fixed gids from 20000 upward fill the group to cap minus 2; with the creator that is cap
		// minus 1, so picking bob reaches the cap (a cap of 100 fixes the 98 gids 20000 to 20097).
		for (long gid = 20000; members.size() < im.xinda.youdu.utils.AppUtils.getMaxSessionMembers() - 2; gid++)
			members.add(gid);
		SessionCreatorActivity picker = Screen.open(SessionCreatorActivity.class, new Intent()
				.putExtra("type", SessionCreatorActivity.SELECT_ONLY_USER).putExtra(SessionCreatorActivity.FIX_GIDS, members));
		Screen.waitFor(() -> Screen.click(root(picker), "Bob Li"));
		Screen.click(root(picker), "Carol Wang");
		// Once the cap is reached, the tip shows 0 more allowed and carol's tap is refused; the
		// screen text serves as the failure message.
		assertTrue(Screen.text(picker), Screen.text(picker).contains(picker.getString(R.string.fs_selection_limit, "0")));
		Screen.click(root(picker), picker.getString(R.string.determine) + "(1)");
		// Only bob comes back in SELECTED_GIDS; the fixed gids are not part of the result.
		assertEquals(Arrays.asList(10002L), shadowOf(picker).getResultIntent().getSerializableExtra(SessionCreatorActivity.SELECTED_GIDS));
	}
}
