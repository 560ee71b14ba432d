/*
 * Feeds the album screen from a ContentProvider registered under MediaStore.AUTHORITY. Its rows
 * come from two static lists, which gallery() clears before each test and photo() adds to. photo()
 * writes a real image file, so each entry has actual bytes and dimensions. One test walks from the
 * chat to the album, the gallery preview and back, using ChatFileJobTest's result helpers, then
 * reads the sent message's JSON. The other opens the album with a limit of one and checks the
 * refusal hint and the count it returns.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Pictures picked in the album and previewed in the gallery are sent (as originals when chosen). */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** A photo of the device's gallery: a noisy picture (over the album's 20 KB floor) that the media store lists. */
	static File photo(String name, List<Object[]> store) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		// Seeding with the name's hash gives each file the same pixels on every run; random
		// colours compress poorly, so even 120x90 makes a large file.
		Random noise = new Random(name.hashCode());
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 90; y++)
				image.setRGB(x, y, noise.nextInt());
		// Names ending in .jpg are written as JPEG; every other name is written as PNG.
		ImageIO.write(image, name.endsWith(".jpg") ? "jpg" : "png", file);
		// MatrixCursor takes values by position, so this order must match the projection the album
		// queries with: path, a 1-based id, the album name, the length in bytes, and the
		// modification time in seconds.
		store.add(new Object[]{file.getPath(), store.size() + 1, "Camera", file.length(), file.lastModified() / 1000});
		return file;
	}

	/**
	 * Static because Robolectric builds the provider itself, and it reads these lists directly.
	 */
	static final List<Object[]> shot = new ArrayList<>();
	/** Videos as the media store lists them: path, id, size, album, time, type. */
	static final List<Object[]> filmed = new ArrayList<>();

	/** The device's media store, as the host's gallery app keeps it: the photos taken so far. */
	public static class MediaStoreHost extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Selection, arguments and sort order are ignored, so every row of the chosen list comes
		 * back; MatrixCursor.addRow throws if a row's length differs from the projection's column
		 * count.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(projection);
			// Only the images URI gets the photos; any other URI gets the video list.
			for (Object[] row : uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? shot : filmed)
				rows.addRow(row);
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static List<Object[]> gallery() {
		shot.clear();
		filmed.clear();
		// Registering under the media authority sends the app's resolver queries here; this must
		// happen before the album opens.
		Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY);
		return shot;
	}

	@Test
	public void picturePreviewedInGalleryIsSentAsOriginal() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "photos?");
		List<Object[]> store = gallery();
		photo("beach.png", store);
		photo("hill.png", store);
		ChatActivity chat = ChatActivityTest.openChat(bob);

		Activity album = ChatFileJobTest.more(chat, R.string.picture);
		GridView grid = album.findViewById(R.id.album_gridview);
		// The wait holds until both photos are shown; item 1 is the second photo, so the preview
		// shows "(2/2)".
		Screen.waitFor(() -> grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity gallery = Screen.follow(album);
		assertEquals("(2/2)", Screen.text(gallery.findViewById(R.id.toolbar)).split(" \\| ")[0]);
		gallery.findViewById(R.id.gallery_select).performClick();
		// The picture is selected first, then the original option is turned on, which sets isOrig
		// in the message.
		gallery.findViewById(R.id.gallery_original_ll).performClick();
		long before = ChatActivityTest.max(alice, bob);
		gallery.findViewById(R.id.toolbar_text_button).performClick();
		ChatFileJobTest.back(album, gallery);
		ChatFileJobTest.back(chat, album);
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		JSONObject sent = JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent());
		JSONObject image = sent.getJSONArray("text").getJSONObject(0).getJSONObject("img");
		assertEquals("hill.png", image.getString("name"));
		assertTrue(image.getBooleanValue("isOrig"));
		// The width of 120 is the pixel width that photo() drew.
		assertEquals(120, image.getIntValue("width"));
		Screen.waitFor(() -> chat.findViewById(R.id.img) != null);
	}

	@Test
	public void albumRefusesMoreThanItsLimit() throws Exception {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		List<Object[]> store = gallery();
		photo("dawn.png", store);
		photo("dusk.png", store);
		// The "size" extra caps the selection at one picture.
		Activity album = Screen.open(AlbumActivity.class, new Intent().putExtra("size", 1));
		GridView grid = album.findViewById(R.id.album_gridview);
		Screen.waitFor(() -> grid.getChildCount() == 2);
		grid.getChildAt(0).findViewById(R.id.album_gridview_item_selected).performClick();
		grid.getChildAt(1).findViewById(R.id.album_gridview_item_selected).performClick();
		// The second selection is refused, and the hint names the limit of "1".
		assertTrue(Screen.text(album).contains(album.getString(R.string.fs_select_picture_amount_hint, "1")));
		album.findViewById(R.id.toolbar_text_button).performClick();
		// The result reports one picture chosen.
		assertEquals(1, shadowOf(album).getResultIntent().getIntExtra("size", 0));
	}
}
