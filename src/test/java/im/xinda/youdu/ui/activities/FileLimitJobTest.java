/*
 * Tests sending a file that exceeds the upload limit. After logging in and waiting for the upload
 * configuration, a 250 MB sparse file is placed on external storage and picked through the chat's
 * file card and the storage browser. The checks then confirm that the chat shows the over-size
 * notice, that no new message id appears, and that the last row is still the earlier text.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/**
 * A file over the server's upload limit (200 MB here) is not sent, and the chat says so. Apart from
 * ChatFileJobTest, as the card picker and the app's file paths outlive a test in its process.
 */
@RunWith(RobolectricTestRunner.class)
public class FileLimitJobTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	@Test
	public void fileOverTheUploadLimitIsNotSentAndTheChatSaysSo() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "the archive follows");
		// The upload configuration arrives after login, and the test waits for it before picking
		// the file.
		Screen.waitFor(() -> alice.getCacheModel().getVideoUploadConfig() != null);
		try (RandomAccessFile f = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "archive.zip"), "rw")) {
			// setLength makes the file 250 × 1024 × 1024 = 262,144,000 bytes without writing any
			// data, which is above the 200 MB limit.
			f.setLength(250L * 1024 * 1024);
		}
		ChatActivity chat = ChatActivityTest.openChat(bob);
		Activity card = ChatFileJobTest.more(chat, R.string.file);
		assertTrue(Screen.click(card.getWindow().getDecorView(), card.getString(R.string.sd_card)));
		Activity files = Screen.follow(card);
		assertTrue(Screen.click(files.getWindow().getDecorView(), "archive"));
		// The session's highest message id before picking is the baseline for showing that nothing
		// was sent.
		long before = ChatActivityTest.max(alice, bob);
		// The toolbar button confirms the selection, and the two back calls return through the
		// card to the chat.
		files.findViewById(R.id.toolbar_text_button).performClick();
		ChatFileJobTest.back(card, files);
		ChatFileJobTest.back(chat, card);
		String tooLarge = chat.getString(R.string.fs_file_sending_over_size, "200 MB");
		Screen.waitFor(() -> {
			// Each poll moves the main looper clock on by one second.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the notice comes a moment later
			return Screen.text(chat).contains(tooLarge);
		});
		// No message id was added, so the file was never sent.
		assertEquals(before, ChatActivityTest.max(alice, bob));
		assertTrue(ChatActivityTest.rows(chat).endsWith("the archive follows"));
	}
}
