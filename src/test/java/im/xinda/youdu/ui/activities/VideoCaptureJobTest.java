/*
 * Robolectric test that records a clip through VideoCaptureActivity opened from a chat and checks
 * that a message is sent. It registers a back camera and a low-quality camcorder profile so the
 * capture screen can open, and it calls the preview surface callbacks by hand. It then taps record
 * twice and confirms. The test writes bytes and media metadata for the returned path so the
 * metadata shadow can read them, returns the result to the chat and waits for a new message. close
 * also resets ShadowMediaMetadataRetriever, so entries registered here do not reach other tests.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** A clip recorded with the camera from the chat is confirmed and sent. */
@RunWith(RobolectricTestRunner.class)
public class VideoCaptureJobTest {
	@After
	public void close() {
		Screen.closeAll();
		ShadowMediaMetadataRetriever.reset();
	}

	@Test
	public void recordedClipIsConfirmedAndSent() throws Exception {
		Screen.grantPermissions();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device has a back camera
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is registered as back-facing, and the QUALITY_LOW profile below is also
		// registered under camera 0.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		// The createProfile arguments are: duration 60, QUALITY_LOW, MPEG-4 container, H.264 at
		// 192000 bit/s and 15 fps, 176×144, then AAC audio at 12200 bit/s, 8000 Hz, 1 channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(60, CamcorderProfile.QUALITY_LOW,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 15, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "film it");
		ChatActivity chat = ChatActivityTest.openChat(bob);
		ChatFileJobTest.tapMore(chat, R.string.camera);
		Screen.choose(chat.getString(R.string.video));
		Activity capture = Screen.follow(chat);
		assertTrue(capture instanceof VideoCaptureActivity);
		// the display gives the preview its surface
		SurfaceView preview = capture.findViewById(R.id.video_preview);
		// The preview SurfaceView gets no surface of its own here, so every callback the activity
		// registered on its holder is told directly that the surface exists.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		// the record icon is touched to start and again to stop
		Screen.tap(capture.findViewById(R.id.ivRecord));
		Screen.tap(capture.findViewById(R.id.ivRecord));
		assertTrue(Screen.click(capture.getWindow().getDecorView(), capture.getString(R.string.confirm)));
		// Confirming finishes the capture screen with a result intent whose videoPath extra names
		// the clip's file.
		String path = shadowOf(capture).getResultIntent().getStringExtra("videoPath");
		// what the camera recorded, as its media framework reads it
		byte[] film = new byte[30 * 1024];
		Files.write(new File(path).toPath(), film);
		// These entries are keyed by that exact path. They supply a 64×48 unrotated frame size, a
		// duration of 2000 ms and a frame at time 0.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// ChatActivityTest.max is read before and after, so a new message is detected. The message
		// just sent is then read as the range from before to before + 1.
		long before = ChatActivityTest.max(alice, bob);
		// Going back from the capture screen delivers its result to the chat, which then sends the
		// clip.
		ChatFileJobTest.back(chat, capture);
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		// The sent message's content must parse to JSON with msgType 13.
		assertEquals(13, JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent()).getIntValue("msgType"));
	}
}
