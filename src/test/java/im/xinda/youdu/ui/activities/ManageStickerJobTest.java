/*
 * Follows custom stickers from a chat image's long-press menu into ManageStickerActivity. It
 * checks that reordering and deleting there change both the grid and the file model's list.
 * sendPicture writes one-colour PNGs that differ from each other and sends them as images, and
 * pictures finds their views in the chat rows. kept reads the saved sticker ids from the file
 * model's role list, and shown reads the ids that the manager's cells carry as tags. After each
 * action the test compares shown with kept as ordered lists, so the screen and the model must
 * agree on the order.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.adapter.StickerAdapter;

/** Custom stickers: kept from a chat image's menu, listed, reordered and deleted in the sticker manager. */
@RunWith(RobolectricTestRunner.class)
public class ManageStickerJobTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** A picture of one colour (so each is another file), sent to the chat through the message model. */
	static void sendPicture(AppModelManager2 models, String sessionId, int colour) throws IOException {
		// The file name holds the colour's int value, so Color.RED (-65536) writes pic-65536.png
		// and each colour gets its own file.
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "pic" + colour + ".png");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// This needs the session to exist already. Sending is done once the session's highest
		// message id grows past the value read here.
		long before = models.getSessionModel().findSession(sessionId).getMaxMsgId();
		models.getMessageModel().sendImageOrOriginal(sessionId, f.getPath(), false);
		Screen.waitFor(() -> models.getSessionModel().findSession(sessionId).getMaxMsgId() > before);
	}

	static List<String> kept(AppModelManager2 models) {
		List<String> ids = new ArrayList<>();
		for (FileRef ref : models.getFileModel().getRoleList())
			ids.add(ref.getFileId());
		return ids;
	}

	/** The stickers the manager shows, in order (each cell is tagged with its sticker). */
	static List<String> shown(ManageStickerActivity manager) {
		RecyclerView grid = manager.findViewById(R.id.recyclerView);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++)
			ids.add((String) grid.getChildAt(i).findViewById(R.id.manage_sticker_main).getTag());
		return ids;
	}

	static void tapCell(ManageStickerActivity manager, int position) {
		RecyclerView grid = manager.findViewById(R.id.recyclerView);
		grid.getChildAt(position).findViewById(R.id.manage_sticker_main).performClick();
		// Idling lets the selection update the move and delete controls before the test reads
		// them.
		Screen.idle();
	}

	@Test
	public void pictureKeptFromChatMenuShowsInManagerWhichReordersAndDeletes() throws IOException {
		Screen.grantPermissions();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "pictures");
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
		for (int colour : colours)
			sendPicture(alice, bob, colour);
		ChatActivity chat = Screen.open(ChatActivity.class, new Intent().putExtra("sessionId", bob));
		RecyclerView rows = chat.findViewById(R.id.chat_recyclerview);
		// Waits until all three images are laid out and visible.
		Screen.waitFor(() -> pictures(rows).size() == 3);
		for (int i = 0; i < 3; i++) {
			pictures(rows).get(i).performLongClick();
			Screen.choose(chat.getString(R.string.add_to_stickers));
			// A copy of i is needed because the lambda can only capture an effectively final
			// value.
			int count = i + 1;
			Screen.waitFor(() -> kept(alice).size() == count);
		}
		List<String> stickers = kept(alice);
		// the same picture again is refused with a tip
		pictures(rows).get(0).performLongClick();
		Screen.choose(chat.getString(R.string.add_to_stickers));
		Screen.waitFor(() -> Screen.text(chat).contains(chat.getString(R.string.add_sticker_exist)));
		// The refused duplicate leaves the kept ids and their order unchanged.
		assertEquals(stickers, kept(alice));

		// the sticker panel's first cell opens the manager
		chat.findViewById(R.id.chat_express_imageview).performClick();
		ViewPager pager = chat.findViewById(R.id.chat_express_viewpager);
		pager.setCurrentItem(5);
		Screen.idle();
		GridView grid = null;
		// Scans the pager's children for the page whose adapter is a StickerAdapter; if none is
		// found, grid stays null and the click fails.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((GridView) pager.getChildAt(i)).getAdapter() instanceof StickerAdapter)
				grid = (GridView) pager.getChildAt(i);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ManageStickerActivity manager = Screen.open(ManageStickerActivity.class, shadowOf(chat).getNextStartedActivity());
		assertEquals(stickers, shown(manager));
		TextView move = manager.findViewById(R.id.action_move);
		TextView delete = manager.findViewById(R.id.action_delete);
		// With nothing selected, the move control is disabled.
		assertFalse(move.isEnabled());

		// the third goes to the front
		tapCell(manager, 2);
		assertTrue(move.isEnabled());
		// The delete label carries the selection count through the fs_delete format.
		assertEquals(manager.getString(R.string.fs_delete, 1), delete.getText().toString());
		move.performClick();
		// Moving the third sticker to the front leaves the other two in order: [s2, s0, s1].
		List<String> moved = java.util.Arrays.asList(stickers.get(2), stickers.get(0), stickers.get(1));
		Screen.waitFor(() -> shown(manager).equals(moved) && kept(alice).equals(moved));
		assertFalse(move.isEnabled());

		// the first two are deleted
		tapCell(manager, 0);
		tapCell(manager, 1);
		assertEquals(manager.getString(R.string.fs_delete, 2), delete.getText().toString());
		delete.performClick();
		List<String> left = java.util.Collections.singletonList(stickers.get(1));
		Screen.waitFor(() -> shown(manager).equals(left) && kept(alice).equals(left));
		// Once the selection is gone, the label falls back to plain yddelete.
		assertEquals(manager.getString(R.string.yddelete), delete.getText().toString());
	}

	/** The chat rows' picture views, top down. */
	static List<android.view.View> pictures(RecyclerView rows) {
		List<android.view.View> found = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			android.view.View img = rows.getChildAt(i).findViewById(R.id.img);
			// Rows without an img view give null, and hidden images are skipped, so only shown
			// pictures are listed.
			if (img != null && img.isShown())
				found.add(img);
		}
		return found;
	}
}
