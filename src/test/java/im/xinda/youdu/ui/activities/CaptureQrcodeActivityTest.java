/*
 * Drives the scanner screen end to end. holdUp puts a code in front of the host camera as a
 * preview frame, and pick hands back a picture path as if it were chosen in the album. Both build
 * the code with code() and then wait until the scanner either finishes or changes its visible
 * text, which is how each test knows the scan was acted on. The tests then check what followed: a
 * login confirmation recorded on the server, text shown or a link opened, a server setting saved
 * followed by a logout, or the wrong-code message with the screen left open.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Base64;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The scanner reads a QR code from the camera or a picture and acts on it as the code says. */
@RunWith(RobolectricTestRunner.class)
public class CaptureQrcodeActivityTest {
	/** The host has a back camera (the scanner opens it when it starts). */
	@Before
	public void hostCamera() {
		// Gives the shadow camera service one camera, id 0, before any test opens the scanner.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	@After
	public void close() {
		Screen.closeAll();
	}

	static BitMatrix code(String text) {
		// The writer's checked exception becomes an AssertionError, so callers need no throws
		// clause and a bad encode fails the test at once.
		try {
			// Asks for a 200 by 200 matrix, the size that holdUp and picture both lay out in their
			// pixel offsets.
			return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The host's back camera shows the code: the preview surface comes up and frames arrive until the screen acts. */
	static void holdUp(CaptureQrcodeActivity capture, String text) {
		BarcodeView view = capture.findViewById(R.id.capture_barcode_view);
		// The Camera object is needed below to check previewing and to push frames, so the helper
		// first waits until the view has one.
		Screen.waitFor(() -> view.getCameraInstance() != null && CameraAccess.getCamera(view.getCameraInstance()) != null);
		TextureView surface = Screen.find(view, TextureView.class);
		// When no surface texture exists yet, one is set and the listener is called by hand,
		// giving the view the callback that starts its preview; if a texture is already there this
		// step is skipped.
		if (surface.getSurfaceTexture() == null) {
			SurfaceTexture texture = new SurfaceTexture(0);
			surface.setSurfaceTexture(texture);
			surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
		}
		Camera camera = CameraAccess.getCamera(view.getCameraInstance());
		Screen.waitFor(() -> shadowOf(camera).isPreviewing());
		// a 640x480 NV21 frame: the code's dark modules in the middle of a white luminance plane
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Every byte starts white (255); the second fill sets the chroma part, from index 640*480
		// = 307200 up to the end at 460800, to 128, the neutral value, so only luminance carries
		// the picture.
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		BitMatrix m = code(text);
		// Dark modules are written as 0 into the luminance plane with the code offset 220 right
		// and 140 down, which centres it: (640-200)/2 = 220 and (480-200)/2 = 140, so module (0,0)
		// lands at index 140*640+220 = 89820.
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				if (m.get(x, y))
					frame[(140 + y) * 640 + 220 + x] = 0;
		// The current text is the baseline; a change in it, or the screen finishing, marks the
		// scan as handled.
		String before = Screen.text(capture);
		Screen.waitFor(() -> {
			// The same frame is pushed again on every poll until one is acted on; the short sleep
			// and the idle let the scanner's result reach the main thread before the check.
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(50);
			Screen.idle();
			return capture.isFinishing() || !Screen.text(capture).equals(before);
		});
	}

	/** A picture file showing the code, or no code at all when text is null. */
	static String picture(String text) throws Exception {
		// Builds a 240 by 240 white picture with the 200 by 200 code drawn at offset 20 on both
		// axes, leaving a 20 pixel white margin around it; with null text the loop stops at once
		// and the picture stays blank.
		Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffffffff);
		BitMatrix m = text == null ? null : code(text);
		for (int x = 0; m != null && x < 200; x++)
			for (int y = 0; y < 200; y++)
				b.setPixel(20 + x, 20 + y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		// Written as a lossless PNG in the app cache, so the path can be handed to the scanner
		// like an album pick.
		File f = File.createTempFile("pic", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	/** The user picks the picture in the album the scanner's "Picture" button opens. */
	static void pick(CaptureQrcodeActivity capture, String path) {
		// Menu.FIRST is 1, so this clicks the item with id 2, which the assert below shows starts
		// AlbumActivity for a result.
		shadowOf(capture).clickMenuItem(1 + android.view.Menu.FIRST);
		Intent album = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		// The album's answer is fed straight back: size 1 with path0 gives one picked picture.
		shadowOf(capture).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("size", 1).putExtra("path0", path));
		String before = Screen.text(capture);
		Screen.waitFor(() -> capture.isFinishing() || !Screen.text(capture).equals(before));
	}

	@Test
	public void scanningADesktopLoginCodeFromTheMeTabConfirmsIt() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		Screen.click(main.findViewById(R.id.main_tab_ll), main.getString(R.string.me));
		Screen.settle();
		assertTrue(Screen.click(main.findViewById(R.id.main_viewpager), main.getString(R.string.scan_it)));
		CaptureQrcodeActivity capture = (CaptureQrcodeActivity) Screen.follow(main);
		// Before any scan the screen shows only its title and the picture action.
		assertEquals(capture.getString(R.string.scan_it) + " | " + capture.getString(R.string.picture), Screen.text(capture));

		// The login code is opened on the server first, so the uuid inside the scanned JSON is one
		// the server knows.
		String uuid = StandInServer.get().openQrLogin();
		holdUp(capture, "{\"uuid\":\"" + uuid + "\",\"ctype\":1}");
		Activity confirm = Screen.follow(capture);
		assertEquals(String.join(" | ", confirm.getString(R.string.login_confirm), confirm.getString(R.string.close), confirm.getString(R.string.login_to_windows),
				confirm.getString(R.string.login), confirm.getString(R.string.cancel_login)), Screen.text(confirm));
		confirm.findViewById(R.id.confirm_login_confirm_text_view).performClick();
		Screen.waitFor(confirm::isFinishing);
		// Once the confirmation is tapped, the server's record for the uuid must equal the pair 1,
		// 10001.
		assertArrayEquals(new long[]{1, 10001}, StandInServer.get().qrLogin(uuid));
	}

	@Test
	public void picturesShowTextOpenLinksAndRefusePicturesWithoutACode() throws Exception {
		Screen.grantPermissions();
		CaptureQrcodeActivity capture = Screen.open(CaptureQrcodeActivity.class, new Intent());
		// A picture without a code must leave the scanner open with the wrong-code message;
		// decoding a file that does not exist gives null rather than an error.
		pick(capture, picture(null));
		assertFalse(capture.isFinishing());
		assertTrue(Screen.text(capture).endsWith(capture.getString(R.string.wrong_qrcode)));
		assertNull(im.xinda.youdu.model.ClientHelper.decodeQrCode(capture.getCacheDir() + "/no-such.png"));

		// A code holding plain text finishes the scanner with that text in its content extra and
		// opens a screen that shows it.
		pick(capture, picture("Meet at gate 4, 9:30"));
		assertTrue(capture.isFinishing());
		assertEquals("Meet at gate 4, 9:30", shadowOf(capture).getResultIntent().getStringExtra("content"));
		Activity shown = Screen.follow(capture);
		assertEquals("Meet at gate 4, 9:30", Screen.text(shown));

		CaptureQrcodeActivity again = Screen.open(CaptureQrcodeActivity.class, new Intent());
		// A link read from the camera starts a screen with the link in its url extra.
		holdUp(again, "https://standin.example/notice?id=7");
		Intent web = shadowOf(again).getNextStartedActivity();
		assertEquals("https://standin.example/notice?id=7", web.getStringExtra("url"));
	}

	@Test
	public void aServerCodeScannedInServerSettingsIsSavedAndLogsOut() {
		Screen.grantPermissions();
		StandInLogin.as("alice");
		Activity settings = ServerSettingActivityTest.enterpriseSettings(Screen.start(LoginActivity.class, new Intent()));
		Screen.click(settings.getWindow().getDecorView(), settings.getString(R.string.scan_qrcode_to_set));
		CaptureQrcodeActivity capture = (CaptureQrcodeActivity) Screen.follow(settings);

		// The scheme is right, but a server code whose JSON carries only a zero buin is refused
		// and the scanner stays open.
		holdUp(capture, "youdu_server://" + Base64.encodeToString("{\"buin\":0}".getBytes(), Base64.NO_WRAP));
		assertFalse("a code that is no server setting", capture.isFinishing());
		assertTrue(Screen.text(capture).endsWith(capture.getString(R.string.wrong_qrcode)));

		String server = "{\"buin\":707070,\"host\":\"localhost\",\"port\":7080,\"org\":\"Stand-in Trading Co.\"}";
		holdUp(capture, "youdu_server://" + Base64.encodeToString(server.getBytes(), Base64.NO_WRAP));
		Screen.waitFor(capture::isFinishing);
		UserNameInfo saved = CurrentUser.getInstance().getServerSetting();
		// The saved setting reuses UserNameInfo fields: buin, host, port and org come back in
		// department, name, account and pinyin, in that order.
		assertEquals("707070 localhost 7080 Stand-in Trading Co.", saved.department + " " + saved.name + " " + saved.account + " " + saved.pinyin);
		assertTrue("the code's picture is kept for the settings", new File(FileUtils.rootFilesDir + "/Qrcode.jpg").isFile());
		// Saving ends with the settings screen starting LoginActivity with the logout flag set.
		Screen.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("logout", false));
	}
}
