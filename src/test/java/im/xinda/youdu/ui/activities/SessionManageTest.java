/*
 * Exercises a group's detail and management screens, using helpers from ChatDetailTest to open
 * screens, answer pickers and press dialog buttons, and checks each change at StandInServer.
 * ChatDetailTest's tall setup runs before every test and Screen.closeAll after it. manage taps
 * group management on a chat detail screen and returns the screen that tap starts.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.ui.activities.ChatDetailTest.answer;
import static im.xinda.youdu.ui.activities.ChatDetailTest.detail;
import static im.xinda.youdu.ui.activities.ChatDetailTest.forResult;
import static im.xinda.youdu.ui.activities.ChatDetailTest.next;
import static im.xinda.youdu.ui.activities.ChatDetailTest.press;
import static im.xinda.youdu.ui.activities.ChatDetailTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Group management (rights, transfer through the member selector, dismiss), members, a session's wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SessionManageTest {
	@Before
	public void tall() {
		new ChatDetailTest().tall();
	}

	@After
	public void close() {
		Screen.closeAll();
	}

	static SessionManageActivity manage(ChatDetailActivity detail) throws Exception {
		Screen.click(root(detail), detail.getString(R.string.group_management));
		return next(detail);
	}

	@Test
	public void ownerSetsRightsAndHandsTheGroupOn() throws Exception {
		String sid = ChatDetailTest.group(StandInLogin.as("alice"));
		ChatDetailActivity detail = detail(sid);
		SessionManageActivity manage = manage(detail);
		ChatDetailTest.toggle(manage, R.string.allow_member_leaving).performClick();
		// After the toggle, the server is expected to hold "right" 3.
		Screen.waitFor(() -> StandInServer.get().sessionOf(sid).getIntValue("right") == 3);

		Screen.click(root(manage), manage.getString(R.string.transfer_this_group));
		Activity members = forResult(manage);
		Screen.click(root(members), "Bob Li");
		answer(manage, members);
		// The transfer asks for confirmation in a dialog.
		press(R.string.determine);
		Screen.waitFor(() -> StandInServer.get().sessionOf(sid).getLongValue("initiator") == 10002);
		Screen.waitFor(manage::isFinishing);
		// Once the group is handed to gid 10002, management closes and the detail screen no longer
		// offers exit_group.
		Screen.waitFor(() -> !Screen.text(detail).contains(detail.getString(R.string.exit_group)));
	}

	@Test
	public void ownerDismissesTheGroup() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		String sid = ChatDetailTest.group(alice);
		ChatDetailActivity detail = detail(sid);
		SessionManageActivity manage = manage(detail);
		Screen.click(root(manage), manage.getString(R.string.dismiss_group));
		// The dismissal is confirmed in a dialog first.
		press(R.string.determine);
		Screen.waitFor(() -> StandInServer.get().sessionOf(sid).getBooleanValue("destroyed"));
		Screen.waitFor(() -> manage.isFinishing() && detail.isFinishing());
		// the session leaves the local store after the screens close (DataManager.removeSessionAsync)
		Screen.waitFor(() -> StandInLogin.listed(alice, sid) == null);
	}

	@Test
	public void singleChatGrowsIntoAGroupAndTheOwnerRemovesAMember() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		ChatDetailActivity detail = detail(StandInLogin.sendText(alice, 10002, "hello bob"));
		// In a single chat, adding members opens the creator as a picker.
		detail.findViewById(R.id.group_member_add_imageview).performClick();
		SessionCreatorActivity picker = forResult(detail);
		Screen.click(root(picker), picker.getString(R.string.org_contact));
		Activity org = forResult(picker);
		Screen.waitFor(() -> Screen.click(root(org), "Sales"));
		Screen.waitFor(() -> Screen.click(root(org), "Carol Wang"));
		Screen.click(root(org), org.getString(R.string.determine) + "(1)");
		answer(picker, org);
		answer(detail, picker);
		// Adding carol makes the chat a group of 3; the session id is read from the detail screen
		// after the change.
		Screen.waitFor(() -> Screen.text(detail).contains(detail.getString(R.string.group_detail) + "(3)"));
		String sid = detail.sessionInfo.getSessionId();
		assertEquals(Arrays.asList(10001L, 10002L, 10003L), StandInServer.get().sessionOf(sid).getJSONArray("member").toJavaList(Long.class));

		detail.findViewById(R.id.group_member_remove_imageview).performClick();
		Activity members = forResult(detail);
		Screen.click(root(members), "Carol Wang");
		// The toolbar text button confirms the removal.
		members.findViewById(R.id.toolbar_text_button).performClick();
		answer(detail, members);
		Screen.waitFor(() -> StandInServer.get().sessionOf(sid).getJSONArray("member").size() == 2);
		Screen.waitFor(() -> Screen.text(detail).contains(detail.getString(R.string.group_detail) + "(2)"));
	}

	@Test
	public void perSessionWallpaperIsPickedFromTheDefaults() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "hi");
		String carol = StandInLogin.sendText(alice, 10003, "hi");
		ChatDetailActivity detail = detail(bob);
		Screen.click(root(detail), detail.getString(R.string.current_session_background));
		Activity background = next(detail);
		Screen.click(root(background), background.getString(R.string.select_wallpaper));
		Activity wallpapers = next(background);
		android.support.v7.widget.RecyclerView grid = wallpapers.findViewById(R.id.setting_recyclerview);
		// The grid child at index 3 is picked, and the session's wallpaper is then stored as "3".
		grid.getChildAt(3).performClick();
		wallpapers.findViewById(R.id.toolbar_text_button).performClick();
		Screen.waitFor(() -> "3".equals(SettingJobsTest.wallpaper(alice, bob)));
		Screen.waitFor(() -> background.isFinishing() && detail.isFinishing());
		// Only the chat with bob changes; carol's chat keeps a different wallpaper.
		assertFalse("3".equals(SettingJobsTest.wallpaper(alice, carol)));
	}
}
