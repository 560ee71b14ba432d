/*
 * Signs a user in on StandInServer and adds more clients with signInElsewhere. It then checks how
 * ClientManagerActivity shows them: the single view for one client, the multi view for several.
 * Kicks are made through the screen and confirmed by calling kickClient again, which returns false
 * once that client is gone. The last test reaches the same screen from the main session list,
 * where a row appears while a PC is signed in and goes away once it is signed out.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The other logged-in clients of the account, as the stand-in lists them; kick one, mute this phone while they are online. */
@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {
	@Test
	public void listsTheOtherClientKicksItAndMutesThePhone() {
		Screen.grantPermissions();
		AppModelManager2 models = StandInLogin.as("alice");
		StandInServer.get().signInElsewhere("alice", 0, "pc-1");
		// Built with an ActivityController so the test can destroy the screen at the end.
		ActivityController<ClientManagerActivity> c = Robolectric.buildActivity(ClientManagerActivity.class, new Intent()).setup();
		ClientManagerActivity screen = c.get();
		View single = screen.findViewById(R.id.client_manage_single_view);
		Screen.waitFor(() -> single.getVisibility() == View.VISIBLE);
		assertTrue(Screen.text(screen).contains(screen.getString(R.string.windows_online)));

		// Reads the current setting first; the tap should flip it whichever way it starts.
		boolean remind = models.getCacheModel().isMobileRemindOn();
		screen.findViewById(R.id.single_client_mute_mobile_image_view).performClick();
		Screen.waitFor(() -> models.getCacheModel().isMobileRemindOn() != remind);
		// The mute icon tracks the old value: if remind was on before the tap, it is now off and
		// the icon is VISIBLE.
		assertEquals(remind ? View.VISIBLE : View.GONE, screen.findViewById(R.id.single_client_mute_icon_image_view).getVisibility());

		Screen.click(single, screen.getString(R.string.logout));
		Screen.waitFor(screen::isFinishing);
		// A second kick returning false shows the screen's logout already removed pc-1 at the
		// server.
		assertFalse("the PC is signed out at the server", StandInServer.get().kickClient("alice", "pc-1"));
		c.destroy();
	}

	@Test
	public void severalClientsAreListedAndAKickThatTheServerRefusesLeavesTheList() {
		Screen.grantPermissions();
		StandInLogin.as("bob");
		StandInServer.get().signInElsewhere("bob", 0, "pc-2");
		StandInServer.get().signInElsewhere("bob", 5, "mac-2");
		// Two other clients are signed in, so the multi view is expected rather than the single
		// one.
		ClientManagerActivity screen = Screen.start(ClientManagerActivity.class, new Intent());
		View multi = screen.findViewById(R.id.client_manage_multi_view);
		Screen.waitFor(() -> multi.getVisibility() == View.VISIBLE);
		assertTrue(Screen.text(multi).contains(screen.getString(R.string.windows_online)));

		// the Mac signs out by itself before the user taps it: the server refuses the kick
		StandInServer.get().kickClient("bob", "mac-2");
		Screen.click(multi, screen.getString(R.string.mac_online));
		Screen.waitFor(() -> Screen.text(screen).contains(screen.getString(R.string.failed_to_exit_try_again)));
		assertEquals(View.VISIBLE, multi.getVisibility());

		Screen.click(multi, screen.getString(R.string.windows_online));
		// With the PC gone, the multi view hides; the single view now shows the Mac, which stayed
		// listed after its refused kick.
		Screen.waitFor(() -> multi.getVisibility() == View.GONE);
		assertFalse(StandInServer.get().kickClient("bob", "pc-2"));
		assertTrue(Screen.text(screen.findViewById(R.id.client_manage_single_view)).contains(screen.getString(R.string.mac_online)));
	}

	/** The session tab shows a row while a PC of the account is online; it opens this screen, and signing the PC out takes it away. */
	@Test
	public void sessionTabRowOpensTheClientsAndGoesWhenThePcSignsOut() {
		Screen.grantPermissions();
		StandInLogin.as("carol");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.message_session_listview);
		String pc = main.getString(R.string.windows_online);
		// Settling first lets any late rows appear before absence is checked.
		Screen.settle();
		assertFalse(Screen.text(list).contains(pc));

		StandInServer.get().signInElsewhere("carol", 0, "pc-3");
		Screen.waitFor(() -> Screen.text(list).contains(pc));
		assertTrue(Screen.click(list, pc));
		ClientManagerActivity screen = (ClientManagerActivity) Screen.follow(main);
		View single = screen.findViewById(R.id.client_manage_single_view);
		Screen.waitFor(() -> single.getVisibility() == View.VISIBLE);
		assertTrue(Screen.text(single).contains(pc));

		Screen.click(single, screen.getString(R.string.logout));
		Screen.waitFor(screen::isFinishing);
		// The session list drops the row once the PC is signed out.
		Screen.waitFor(() -> !Screen.text(list).contains(pc));
		Screen.closeAll();
	}
}
