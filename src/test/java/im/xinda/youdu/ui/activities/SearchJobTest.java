/*
 * Checks the search screens against data that the login and StandInServer set up. withIndex
 * publishes the organisation database before logging in, so the login downloads it; keep sends a
 * message and marks it favourite, waiting until both are queryable so that the results below are
 * deterministic. type opens the field and enters a keyword, then results and tip read the list
 * text and the empty-state tip for shows and the assertions. Results read as section titles and
 * rows joined by " | ", in the order the list shows them. Screen.closeAll runs after each test.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The search: every kind of result for a keyword, the no-result state, and the search index it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SearchJobTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** Logs in with the organisation database (the search index) published, as the login downloads it. */
	static AppModelManager2 withIndex(String account) {
		// Must come before the login, since the login is what fetches the database.
		StandInServer.get().publishOrgDatabase(true);
		Screen.grantPermissions();
		AppModelManager2 user = StandInLogin.as(account);
		// The login returns before the index is loaded, and a search before that point would find
		// no index.
		Screen.waitFor(() -> user.getOrgModel().isLoaded());
		return user;
	}

	/** A text to bob, kept as a favourite. */
	static void keep(AppModelManager2 user, String text, int count) {
		// Returns the id of the single chat with gid 10002.
		String bob = StandInLogin.sendText(user, 10002, text);
		// as on the screen a user keeps it from, the message is stored (and indexed) first
		Screen.waitFor(() -> {
			java.util.List<?> found = user.getDataManager().getGroupStore().queryRecent(text, 0, 1);
			return found != null && !found.isEmpty();
		});
		// getMaxMsgId is the text just sent, since the wait above made sure it is stored.
		user.getFileModel().addFavoriteMessage(bob, user.getSessionModel().findSession(bob).getMaxMsgId());
		// Favourites are counted by the text's first four characters, so count is the total number
		// of kept texts sharing that prefix: keeping "memo 1" to "memo 4" in turn waits for 1, 2,
		// 3 and then 4.
		Screen.waitFor(() -> user.getDataManager().getGroupStore().queryCollected(text.substring(0, 4), 0, 9).size() == count);
	}

	/** Waits until the list shows what is expected (the kinds come one after another). */
	static void shows(Activity search, String expected) {
		try {
			// If waitFor gives up with an AssertionError, the comparison below reports the
			// expected text against the actual one instead of a bare timeout.
			Screen.waitFor(() -> expected.equals(results(search)));
		} catch (AssertionError e) {
			assertEquals(expected, results(search));
		}
	}

	/** The user taps the search icon of the toolbar and types the keyword. */
	static void type(Activity search, String keyword) {
		View icon = search.findViewById(R.id.actionSearch);
		// The icon is clicked only while it is shown and is not already the SearchView; otherwise
		// the text goes straight into the field.
		if (icon.isShown() && !(icon instanceof android.support.v7.widget.SearchView))
			icon.performClick();
		((TextView) search.findViewById(R.id.search_src_text)).setText(keyword);
		// Lets the main looper run the search that the text change starts.
		Screen.idle();
	}

	static String results(Activity search) {
		return Screen.text(search.findViewById(R.id.search_recycler_view));
	}

	static String tip(Activity search) {
		// An empty string means the empty view is hidden, so tests can compare against "".
		return search.findViewById(R.id.search_empty_view).isShown() ? ((TextView) search.findViewById(R.id.emptyTip)).getText().toString() : "";
	}

	@Test
	public void keywordFromMainScreenFindsEachKindOrSaysNothingMatches() {
		AppModelManager2 alice = withIndex("alice");
		String group = StandInServer.get().createEnterpriseGroup("Sales sync", "alice", "bob", "carol");
		Screen.waitFor(() -> alice.getSessionModel().findSession(group) != null);
		keep(alice, "quarterly sales report", 1);

		MainActivity main = Screen.open(MainActivity.class, new Intent());
		shadowOf(main).clickMenuItem(R.id.main_search);
		SearchActivity search = Screen.open(SearchActivity.class, shadowOf(main).getNextStartedActivity());
		// Before any keyword is typed, the empty view shows the hint to search for more content.
		assertEquals(search.getString(R.string.search_more_content), tip(search));

		type(search, "sales");
		// Sections come in this order: groups, departments, history (the chat with bob holding the
		// message), then favourites.
		shows(search, search.getString(R.string.groups) + " | Sales sync | " + search.getString(R.string.departments) + " | Sales | "
				+ search.getString(R.string.history) + " | Bob Li | quarterly sales report | "
				+ search.getString(R.string.favorit) + " | Alice Chen | quarterly sales report");
		type(search, "leave");
		shows(search, search.getString(R.string.application) + " | Leave Requests");
		type(search, "zzqx");
		// "zzqx" matches nothing, so the tip shows search_no_result and the list stays empty.
		Screen.waitFor(() -> search.getString(R.string.search_no_result).equals(tip(search)));
		assertEquals("", results(search));

		// a found colleague opens his profile
		type(search, "carol");
		shows(search, search.getString(R.string.contact) + " | Carol Wang | " + search.getString(R.string.groups) + " | Sales sync | "
				+ search.getString(R.string.fs_contain, "Carol Wang"));
		assertTrue(Screen.click(search.findViewById(R.id.search_recycler_view), "Carol Wang"));
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		// The started profile carries the found colleague's gid, here 10003.
		assertEquals(10003L, profile.getLongExtra("gid", 0));
	}

	@Test
	public void withoutSearchIndexTheListOffersItsDownloadAndSearchesAgainOnceReady() {
		StandInServer.get().publishOrgDatabase(false);
		Screen.grantPermissions();
		AppModelManager2 bob = StandInLogin.as("bob");
		SearchActivity search = Screen.open(SearchActivity.class, new Intent());
		type(search, "zzqx");
		String offer = search.getString(R.string.no_search_index_click_to_download);
		// With no database published, the contact section offers the download as its only row.
		Screen.waitFor(() -> results(search).equals(search.getString(R.string.contact) + " | " + offer));

		assertTrue(Screen.click(search.findViewById(R.id.search_recycler_view), offer));
		Intent asked = shadowOf(search).getNextStartedActivity();
		Activity download = Screen.open(SearchIndexDownloadActivity.class, asked);
		View screen = download.getWindow().getDecorView();
		// the server has no organisation database yet: the download fails and may be tried again
		assertTrue(Screen.click(screen, download.getString(R.string.download)));
		Screen.waitFor(() -> Screen.text(download).contains(download.getString(R.string.search_index_data_download_failed_please_try_again)));
		// The failure dialog is dismissed so the download screen can be tapped again.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

		// The database is published now, so the retry succeeds and bob's org model becomes loaded.
		StandInServer.get().publishOrgDatabase(true);
		assertTrue(Screen.click(screen, download.getString(R.string.download_again)));
		Screen.waitFor(() -> Screen.text(download).contains(download.getString(R.string.index_database_download_finish)));
		assertTrue(bob.getOrgModel().isLoaded());
		assertTrue(Screen.click(screen, download.getString(R.string.finish)));
		Screen.waitFor(download::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());

		// The download's result is handed to the search, which reruns "zzqx" with the index and
		// now reports no result instead of the offer.
		shadowOf(search).receiveResult(asked, Activity.RESULT_OK, null);
		Screen.waitFor(() -> search.getString(R.string.search_no_result).equals(tip(search)));
	}

	@Test
	public void aDepartmentSearchesInItsPanelAndTheOverviewCutsAKindWithViewMore() {
		AppModelManager2 carol = withIndex("carol");
		// the department's own search shows the colleagues found in a panel over it
		DeptActivity dept = Screen.open(DeptActivity.class, new Intent().putExtra(DeptActivity.kDeptId, 1L));
		dept.findViewById(R.id.menu_user_search).performClick();
		TextView field = dept.findViewById(R.id.search_src_text);
		field.setText("b"); // typed a key at a time: the panel is added at the first one
		Screen.idle();
		field.setText("bob");
		View panel = dept.findViewById(R.id.dept_search_fl);
		// The panel lists only the department's members that match.
		Screen.waitFor(() -> Screen.text(panel).equals("Bob Li"));
		field.setText("zzqx");
		Screen.waitFor(() -> Screen.text(panel).equals(dept.getString(R.string.search_no_result)));

		// Each keep waits for i favourites, so all four are stored in order, with "memo 4" the
		// newest.
		for (int i = 1; i <= 4; i++)
			keep(carol, "memo " + i, i);
		SearchActivity search = Screen.open(SearchActivity.class, new Intent());
		type(search, "memo");
		String more = search.getString(R.string.view_more);
		// History folds the four messages into one row for the chat with a count of "4"; the
		// favourites overview shows three, newest first, followed by view_more.
		shows(search, search.getString(R.string.history) + " | Bob Li | " + search.getString(R.string.fs_amout_of_history, "4")
				+ " | " + search.getString(R.string.favorit) + " | Carol Wang | memo 4 | Carol Wang | memo 3 | Carol Wang | memo 2 | " + more);
		assertTrue(Screen.click(search.findViewById(R.id.search_recycler_view), more));
		Intent asked = shadowOf(search).getNextStartedActivity();
		// The view-more intent names the kind of result in searchType, and the search it opens
		// lists all four favourites.
		assertEquals("6.result_collection", asked.getStringExtra("searchType"));
		shows(Screen.open(SearchActivity.class, asked), search.getString(R.string.favorit)
				+ " | Carol Wang | memo 4 | Carol Wang | memo 3 | Carol Wang | memo 2 | Carol Wang | memo 1");

		// too few digits for a phone number; a whole mobile number finds its owner
		type(search, "1380");
		// Four digits only get the tip asking for a number of at least five digits.
		Screen.waitFor(() -> search.getString(R.string.please_enter_a_5_digit_phone_number_for_better_accuracy).equals(tip(search)));
		type(search, "13800000001");
		shows(search, search.getString(R.string.contact) + " | Alice Chen | " + search.getString(R.string.phone_num) + ": 13800000001");
	}
}
