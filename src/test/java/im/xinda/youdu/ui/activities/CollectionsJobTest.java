package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.CollectAdapter;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;

/** Favourites: the list kept at the server, one shown in full, removing one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CollectionsJobTest {
	@After
	public void close() {
		// Called with no endpoints, the same way the finally blocks elsewhere undo a removal, so
		// the key-value endpoint cut off by the refusal test is back for the next test.
		StandInServer.get().withoutEndpoints();
		Screen.closeAll();
	}

	/**
	 * Writes the bytes to a file of that name in the app's cache directory, replacing any earlier
	 * file of the same name, and returns it so callers can pass its path to the send calls.
	 */
	static File file(String name, byte[] data) throws IOException {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** Sends through the message model (as the chat's input panel does) and keeps the message as the chat's menu does. */
	static void keep(AppModelManager2 models, String sessionId, Runnable send) {
		// The session's highest message id before sending is the baseline; the send counts as done
		// only once a larger id appears, because the wait below polls rather than blocking on the
		// send.
		long before = models.getSessionModel().findSession(sessionId).getMaxMsgId();
		send.run();
		Screen.waitFor(() -> models.getSessionModel().findSession(sessionId).getMaxMsgId() > before);
		// After the wait the new maximum is taken as the sent message's id, which holds only while
		// nothing else arrives in the session meanwhile.
		long msgId = models.getSessionModel().findSession(sessionId).getMaxMsgId();
		models.getFileModel().addFavoriteMessage(sessionId, msgId);
		// Waiting on the local cache means the next keep, or the list opened afterwards, already
		// sees this favourite.
		Screen.waitFor(() -> models.getDataManager().getLocalCache().hasFavMsg(sessionId, msgId));
	}

	/** Taps the row showing the text, as a finger on the list does. */
	static void tapRow(ListView list, String text) {
		// Only children that are laid out are searched, so the row must be on screen; the tall
		// h1200dp configuration lets the list lay out more rows at once.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screen.find(list.getChildAt(i), text) != null) {
				// The child index counts from the first visible row, so adding
				// getFirstVisiblePosition gives the adapter position; for example, child 2 with
				// first visible position 3 is position 5.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				Screen.idle();
				return;
			}
		// Reached only when no visible child contains the text.
		throw new AssertionError("no row shows " + text);
	}

	static List<Integer> kinds(CollectionsActivity favourites) {
		List<Integer> kinds = new ArrayList<>();
		// Reads the adapter's items rather than the row views, so the result reflects the data
		// even for rows that are not laid out.
		for (MessageItem item : ((CollectAdapter) ((ListView) favourites.findViewById(R.id.listView)).getAdapter()).getItems())
			kinds.add(item.getType());
		return kinds;
	}

	@Test
	public void meTabListsEachKindShowsOneAndRemovesIt() throws IOException {
		Screen.grantPermissions();
		// Reports external storage as mounted before the media sends below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "keep this text");
		// The text's id is taken straight after sendText, while it is still the session's newest,
		// so it can be checked in the cache after the menu tap.
		long text = alice.getSessionModel().findSession(bob).getMaxMsgId();
		// One fixture file per kind goes into the cache directory; the image bytes come from a
		// fixed Base64 string.
		String image = file("pic.png", Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)).getPath();
		String plan = file("plan.txt", "the plan".getBytes()).getPath();
		String voice = file("voice.amr", "#!AMR\n0000000000".getBytes()).getPath();
		// The clip is 2048 zero bytes; its duration, size and first frame exist only through the
		// shadow retriever entries that follow.
		String clip = file("clip.mp4", new byte[2048]).getPath();
		// the device's media framework knows the clip
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		// the text is kept from the chat's message menu, the others as that menu keeps them
		ChatActivity chat = Screen.open(ChatActivity.class, new Intent().putExtra("sessionId", bob));
		// The row may appear only after the chat has loaded, so the test waits for it before the
		// long press.
		Screen.waitFor(() -> Screen.find(chat.findViewById(R.id.chat_recyclerview), "keep this text") != null);
		Screen.find(chat.findViewById(R.id.chat_recyclerview), "keep this text").performLongClick();
		Screen.choose(chat.getString(R.string.favorit));
		// The text is kept through the menu; the remaining four go through keep in the order
		// image, file, voice, video, which fixes the newest-first order checked later.
		Screen.waitFor(() -> alice.getDataManager().getLocalCache().hasFavMsg(bob, text));
		keep(alice, bob, () -> alice.getMessageModel().sendImageOrOriginal(bob, image, false));
		keep(alice, bob, () -> alice.getMessageModel().sendFile(bob, plan));
		keep(alice, bob, () -> alice.getMessageModel().sendAudioMessage(bob, voice, 3));
		keep(alice, bob, () -> alice.getMessageModel().sendVideoMessage(bob, clip));

		MainActivity main = Screen.open(MainActivity.class, new Intent());
		// Switches to the Me tab, then takes that tab's fragment view from the pager adapter,
		// because the favourites entry is a view inside that fragment.
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.me));
		ViewPager pager = main.findViewById(R.id.main_viewpager);
		View me = ((FragmentPagerListAdapter) pager.getAdapter()).findFragment(pager, MainActivity.TAB_MINE).getView();
		assertTrue(Screen.click(me, main.getString(R.string.favorit)));
		// The click only records a start intent; Screen.open launches the favourites activity with
		// that intent.
		CollectionsActivity favourites = Screen.open(CollectionsActivity.class, shadowOf(main).getNextStartedActivity());
		// newest first: video, voice, file, image, text
		Screen.waitFor(() -> kinds(favourites).equals(Arrays.asList(9, 3, 2, 1, 0)));
		String list = Screen.text(favourites.findViewById(R.id.listView));
		// The voice row shows its length from the 3 passed to sendAudioMessage, the file row its
		// name, and the oldest entry, the text, comes last.
		assertTrue(list, list.contains("3" + favourites.getString(R.string.sec)) && list.contains("plan.txt") && list.endsWith("keep this text"));

		tapRow(favourites.findViewById(R.id.listView), "keep this text");
		// Tapping a row starts the detail screen, and its intent is taken here to open it.
		Intent asked = shadowOf(favourites).getNextStartedActivity();
		CollectDetailActivity detail = Screen.open(CollectDetailActivity.class, asked);
		// The detail text joins the sender's name, the message and the added-at label with the " |
		// " separator that Screen.text uses; the label is formatted with an empty argument in
		// place of the time.
		String shown = Screen.text(detail);
		assertTrue(shown, shown.contains(" | Alice Chen | ") && shown.contains(" | keep this text | "
				+ detail.getString(R.string.fs_add_favorite_at, "")));

		removeFromDetail(detail);
		Screen.waitFor(detail::isFinishing);
		// The detail screen finishes with RESULT_OK, and the list then loses only the text entry,
		// kind 0.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Screen.waitFor(() -> kinds(favourites).equals(Arrays.asList(9, 3, 2, 1)));
		assertFalse(Screen.text(favourites.findViewById(R.id.listView)).contains("keep this text"));
		// the server keeps four
		assertEquals(4, StandInServer.get().valueOf("10001/favMessages").split("msgId").length - 1);
	}

	/** The user opens the toolbar's "more" list and taps "remove". */
	private static void removeFromDetail(CollectDetailActivity detail) {
		assertTrue(Screen.click(detail.findViewById(R.id.toolbar), detail.getString(R.string.more)));
		// The popup's content view is not laid out by the test runtime, so it is measured and laid
		// out at 480 by 800 before the click can find the remove entry.
		View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(Screen.click(list, detail.getString(R.string.remove_fav)));
	}

	@Test
	public void aKeptChatRecordIsListedAndShownInFull() {
		Screen.grantPermissions();
		AppModelManager2 bob = StandInLogin.as("bob");
		String carol = StandInLogin.sendText(bob, 10003, "lunch at noon");
		long text = bob.getSessionModel().findSession(carol).getMaxMsgId();
		// Reposting the text into its own session produces a chat-record message, which keep marks
		// as a favourite; the list then holds a single entry of kind 8.
		keep(bob, carol, () -> bob.getMessageModel().repostMessagesTo(carol, new ArrayList<>(Arrays.asList(text)), carol));

		CollectionsActivity favourites = Screen.open(CollectionsActivity.class, new Intent());
		Screen.waitFor(() -> kinds(favourites).equals(Arrays.asList(8)));
		// The record's row shows a summary line of the sender's name, a colon and the text.
		tapRow(favourites.findViewById(R.id.listView), "Bob Li: lunch at noon");
		CollectDetailActivity detail = Screen.open(CollectDetailActivity.class, shadowOf(favourites).getNextStartedActivity());
		assertTrue(Screen.text(detail), Screen.text(detail).contains(" | Bob Li: lunch at noon"));
	}

	@Test
	public void aRemovalTheServerRefusesKeepsTheFavourite() {
		Screen.grantPermissions();
		AppModelManager2 carol = StandInLogin.as("carol");
		String alice = StandInLogin.sendText(carol, 10001, "carol's note");
		long msgId = carol.getSessionModel().findSession(alice).getMaxMsgId();
		carol.getFileModel().addFavoriteMessage(alice, msgId);
		Screen.waitFor(() -> carol.getDataManager().getLocalCache().hasFavMsg(alice, msgId));

		CollectionsActivity favourites = Screen.open(CollectionsActivity.class, new Intent());
		Screen.waitFor(() -> kinds(favourites).size() == 1);
		tapRow(favourites.findViewById(R.id.listView), "carol's note");
		CollectDetailActivity detail = Screen.open(CollectDetailActivity.class, shadowOf(favourites).getNextStartedActivity());
		// the server does not take the change: the favourite stays, and so does the screen
		StandInServer.get().withoutEndpoints(YDURL.Setting.KeyValueSet.getUrl());
		// Removal goes through the key-value endpoint that was cut off just above, so the request
		// fails.
		removeFromDetail(detail);
		// settle lets the failed request run its course, so the checks below see the final state
		// rather than one still in flight.
		Screen.settle();
		assertFalse(detail.isFinishing());
		// The list, the open detail screen and the local cache all still hold the favourite.
		assertEquals(1, kinds(favourites).size());
		assertTrue(carol.getDataManager().getLocalCache().hasFavMsg(alice, msgId));
	}
}
