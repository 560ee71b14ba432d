package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** A video is held to the server's video limit (100 MB here), not to the larger file limit (200 MB). */
@RunWith(RobolectricTestRunner.class)
public class UploadLimitTest {
	private CommonConfig refusedBy;

	@NotificationHandler(name = "NOTIFICATION_FILE_TOO_LARGE")
	private void onTooLarge(String sessionId, CommonConfig config) {
		refusedBy = config;
	}

	@Test
	public void videoOverTheVideoLimitIsRefused() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "a long clip follows");
		// the limits come with the server's configuration after the login
		Screen.waitFor(() -> alice.getCacheModel().getVideoUploadConfig() != null);
		File clip = File.createTempFile("clip", ".mp4");
		try (RandomAccessFile f = new RandomAccessFile(clip, "rw")) {
			f.setLength(150L * 1024 * 1024);
		}
		NotificationDispatcher.register(this);
		alice.getMessageModel().sendVideoMessage(bob, clip.getPath());
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the notice is posted a moment later
			return refusedBy != null;
		});
		assertEquals(100, refusedBy.getValue());
	}
}
