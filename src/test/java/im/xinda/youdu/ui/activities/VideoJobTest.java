/*
 * Robolectric test that sends a clip picked in the album and checks that the receiving side's
 * player gets the same bytes. The clip is written under external storage, added to
 * ChatMediaJobTest's filmed rows, and given metadata and a first frame so the app can read its
 * size, length and preview. The sender picks it in the album grid and sends it; the screens are
 * then closed. Logging in as the receiving account opens the same chat, and the tap on the video
 * is followed to the player. The final check compares the file the VideoView was given with the
 * original bytes.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** A clip picked in the album is sent; the other side's player gets it downloaded and decrypted. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {
	@After
	public void close() {
		Screen.closeAll();
		ShadowMediaMetadataRetriever.reset();
	}

	@Test
	public void clipFromAlbumIsSentAndPlaysOnTheOtherSide() throws Exception {
		Screen.grantPermissions();
		// the device's storage is mounted (the clip's preview picture is kept there)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "a clip follows");
		ChatMediaJobTest.gallery();
		File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4");
		clip.getParentFile().mkdirs();
		byte[] film = new byte[40 * 1024];
		// A seeded Random fills 40 KiB with the same bytes on every run. A byte-for-byte match at
		// the end therefore shows the clip was carried through intact.
		new Random(7).nextBytes(film);
		Files.write(clip.toPath(), film);
		// The fields in order are the path, 1, the byte length, the "Camera" bucket, the
		// last-modified time in seconds (milliseconds / 1000) and the MIME type.
		ChatMediaJobTest.filmed.add(new Object[]{clip.getPath(), 1, film.length, "Camera", clip.lastModified() / 1000, "video/mp4"});
		// the host's media framework reads the clip's size, length and first frame
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		ChatActivity chat = ChatActivityTest.openChat(bob);

		Activity album = ChatFileJobTest.more(chat, R.string.picture);
		GridView grid = album.findViewById(R.id.album_gridview);
		// The album loads asynchronously, and exactly one grid item is expected: the clip just
		// added.
		Screen.waitFor(() -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity gallery = Screen.follow(album);
		gallery.findViewById(R.id.gallery_select).performClick();
		// before is taken just before the send button is pressed, so only the message this send
		// creates can raise the maximum.
		long before = ChatActivityTest.max(alice, bob);
		gallery.findViewById(R.id.toolbar_text_button).performClick();
		// Backing out through the gallery and then the album returns each screen's result in turn
		// until the chat receives the selection.
		ChatFileJobTest.back(album, gallery);
		ChatFileJobTest.back(chat, album);
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		assertEquals(13, JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent()).getIntValue("msgType"));
		// Every screen is closed before the second login, so the receiver's chat is a fresh
		// activity.
		Screen.closeAll();

		StandInLogin.as("bob");
		// The receiver opens the chat under the same session id string that the sender used.
		ChatActivity bobChat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> bobChat.findViewById(R.id.video_img) != null);
		bobChat.findViewById(R.id.video_img).performClick();
		Activity player = Screen.follow(bobChat);
		VideoView screen = player.findViewById(R.id.videoView);
		// The player sets its video URI only once the clip is ready, so the test waits for it
		// before reading the file path out of that URI.
		Screen.waitFor(() -> shadowOf(screen).getVideoURIString() != null);
		File played = new File(Uri.parse(shadowOf(screen).getVideoURIString()).getPath());
		assertArrayEquals(film, Files.readAllBytes(played.toPath()));
	}
}
