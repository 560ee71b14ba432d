/*
 * Tests of MainActivity's contacts tab against StandInServer's organisation. contactsTabAs logs an
 * account in, builds and settles MainActivity and taps the contact tab. It keeps the controller so
 * close can tear the activity down after each test, and page reaches the pager's three fragment
 * views. Data arrives asynchronously, so checks wait on a view's gathered text with waitForText.
 * Tests change server state or long-press rows, then follow started activities into department,
 * user card, preview and favourite-department screens.
 */
package im.xinda.youdu.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.DeptPreviewActivity;
import im.xinda.youdu.ui.activities.FavoriteDepartmentActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

/**
 * The contacts tab browses the stand-in's organisation (Engineering: alice, bob and the
 * sub-department Platform with carol; Sales: carol), with online states, frequent users,
 * departments and enterprise groups; the department screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	/**
	 * Set by contactsTabAs; it stays null when a test fails before building the activity, which
	 * the guard in close relies on.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity contactsTabAs(String account) {
		Screen.grantPermissions();
		StandInLogin.as(account);
		controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = controller.get();
		Screen.settle();
		// The tab is chosen by its label text inside main_tab_ll, not by index.
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.contact));
		return main;
	}

	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Page 0 departments, 1 enterprise groups, 2 common contacts. */
	private static View page(MainActivity main, int index) {
		ViewPager pager = main.findViewById(R.id.contact_fragment_pager);
		// The adapter looks up the fragment the pager already holds at that index, and the
		// assertions read that fragment's root view.
		return ((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, index).getView();
	}

	private static String title(Activity a) {
		// String.valueOf turns a title that is not a String into text for the equality checks.
		return String.valueOf(((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle());
	}

	private static void waitForText(View root, String text) {
		try {
			Screen.waitFor(() -> Screen.text(root).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("shows: " + Screen.text(root), e);
		}
	}

	/** The user presses and holds the row showing text, then picks entry of the menu it opens. */
	private static void longPress(View root, String text, String entry) {
		View row = Screen.find(root, text);
		// The text may sit in a child of the row, so the loop climbs parents until one accepts
		// long clicks.
		while (!row.isLongClickable())
			row = (View) row.getParent();
		row.performLongClick();
		Screen.choose(entry);
	}

	@Test
	public void browsesTheOrganisationWithOnlineStatesAndOpensASubDepartment() {
		MainActivity main = contactsTabAs("alice");
		View org = page(main, 0);
		waitForText(org, "Stand-in Trading Co. | Engineering | Sales");

		Screen.click(org, "Engineering");
		// alice is signed in on this phone only: mobile online
		waitForText(org, "Engineering | Alice Chen | [" + main.getString(R.string.state_mobile_online) + "] | Engineer | Bob Li | [Offline] | Team lead | Platform");
		// Once bob signs in from another device, his row changes from Offline to PC online without
		// a reload.
		StandInServer.get().signInElsewhere("bob", 0, "pc-of-bob");
		waitForText(org, "Bob Li | [PC online] | Team lead");

		Screen.click(org, "Platform");
		// A sub-department tapped inside the tab opens DeptActivity instead of expanding in place.
		Activity dept = Screen.follow(main);
		assertTrue(dept instanceof DeptActivity);
		waitForText(dept.getWindow().getDecorView(), "Carol Wang | [Offline] | Liaison");
		assertEquals("Platform", ((TextView) dept.findViewById(R.id.tvCurrentDept)).getText().toString());
	}

	@Test
	public void frequentDepartmentsAndEnterpriseGroupsAfterAPullToRefresh() {
		MainActivity main = contactsTabAs("alice");
		View org = page(main, 0);
		waitForText(org, "Engineering");
		longPress(org, "Engineering", main.getString(R.string.add_to_common_department));
		waitForText(main.getWindow().getDecorView(), main.getString(R.string.add_to_common_department_success));

		View common = page(main, 2);
		Screen.click(common, main.getString(R.string.common_department));
		waitForText(common, main.getString(R.string.common_department) + " | Engineering");

		// The returned session id is polled on the session model, so the group is known locally
		// before the refresh.
		String group = StandInServer.get().createEnterpriseGroup("Launch team", "bob", "alice", "carol");
		Screen.waitFor(() -> AppRuntime.getModelManager().getSessionModel().findSession(group) != null);
		View groups = page(main, 1);
		// Until a refresh, the groups page still shows its empty text even though the session
		// exists.
		assertEquals(main.getString(R.string.empty_groups), Screen.text(groups));
		// Calls the refresh listener directly, as a pull would.
		new ContactFragment.RefreshListener().onRefreshBegin();
		waitForText(groups, "Launch team");

		// Removing the department is checked on the common page, which is left with no Engineering
		// row.
		longPress(org, "Engineering", main.getString(R.string.remove_from_common_department));
		waitForText(main.getWindow().getDecorView(), main.getString(R.string.remove_common_dept_success));
		Screen.waitFor(() -> !Screen.text(common).contains("Engineering"));
	}

	@Test
	public void aColleaguesDepartmentOpensAsAPreviewThatClimbsUp() {
		MainActivity main = contactsTabAs("carol");
		View org = page(main, 0);
		waitForText(org, "Engineering");
		Screen.click(org, "Engineering");
		waitForText(org, "Bob Li");
		Screen.click(org, "Bob Li");
		UserActivity card = (UserActivity) Screen.follow(main);
		// Retried because the card's department text appears only once the user's details load;
		// the click itself is the condition.
		Screen.waitFor(() -> Screen.click(card.getWindow().getDecorView(), "Team lead"));
		Activity preview = Screen.follow(card);
		assertTrue(preview instanceof DeptPreviewActivity);
		View list = preview.getWindow().getDecorView();
		waitForText(list, "Alice Chen | [Offline] | Engineer | Bob Li | [Offline] | Team lead | Platform");
		// The preview lists only real members and sub-departments, with no unspecified-group
		// entry.
		assertFalse(Screen.text(list).contains(preview.getString(R.string.unspecified_group)));
		assertEquals("Engineering", title(preview));
		Screen.click(list, "Platform");
		waitForText(list, "Platform | Carol Wang | [" + main.getString(R.string.state_mobile_online) + "] | Liaison");

		// back climbs to the enterprise instead of closing, then closes
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back climbs one level and keeps the activity open; only the back at the
		// enterprise level finishes it.
		preview.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitForText(list, "Sales");
		assertEquals("Stand-in Trading Co.", title(preview));
		assertFalse(preview.isFinishing());
		preview.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(preview.isFinishing());
	}

	@Test
	public void commonDepartmentsPickColleaguesForANewSession() {
		MainActivity main = contactsTabAs("alice");
		waitForText(page(main, 0), "Sales");
		longPress(page(main, 0), "Sales", main.getString(R.string.add_to_common_department));
		// The picker is opened only after the file model records the department as frequent, so it
		// has a row to list.
		Screen.waitFor(() -> AppRuntime.getModelManager().getFileModel().isFreqDept(2));
		// A plain activity serves as the caller whose result the picker sets.
		Activity creator = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityNavigator.openFavoriteDepartmentsForResult(creator, new ArrayList<>(), new ArrayList<>(Arrays.asList(10001L)), 10, 2);
		Activity favorites = Screen.follow(creator);
		assertTrue(favorites instanceof FavoriteDepartmentActivity);
		View list = favorites.getWindow().getDecorView();
		waitForText(list, "Sales");
		Screen.click(list, "Sales");
		waitForText(list, "Carol Wang");
		Screen.click(list, "Carol Wang");
		TextView confirm = favorites.findViewById(R.id.user_select_button);
		// The confirm label shows how many colleagues are picked: one tap gives "(1)".
		assertEquals(favorites.getString(R.string.confirm) + "(1)", confirm.getText().toString());
		confirm.performClick();
		assertTrue(favorites.isFinishing());
		// The result carries the picked user ids under SELECTED_GIDS, here carol's 10003, with
		// RESULT_OK.
		assertEquals(Arrays.asList(10003L), shadowOf(favorites).getResultIntent().getSerializableExtra("SELECTED_GIDS"));
		assertEquals(Activity.RESULT_OK, shadowOf(favorites).getResultCode());
	}
}
