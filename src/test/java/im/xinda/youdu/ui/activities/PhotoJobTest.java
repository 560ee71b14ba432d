package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.preview.ChatPhotoFragment;

/** A photo taken with the camera is confirmed full-size and sent; chat pictures open in the viewer and its grid. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	@Test
	public void cameraShotIsConfirmedSentAndViewed() throws Exception {
		Screen.grantPermissions();
		// the device's storage is mounted (the picture is scaled down there before it is sent)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "show me");
		ChatActivity chat = ChatActivityTest.openChat(bob);

		ChatFileJobTest.tapMore(chat, R.string.camera);
		Screen.choose(chat.getString(R.string.take_pic));
		// the host's camera app writes the shot where the app asked
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(FileUtils.cameraDir, ChatActivity.cameraName);
		ChatMediaJobTest.photo(shot.getName(), new ArrayList<>()).renameTo(shot);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Screen.idle();

		Activity confirm = Screen.follow(chat);
		assertTrue(confirm instanceof SinglePhotoActivity);
		long before = ChatActivityTest.max(alice, bob);
		confirm.findViewById(R.id.toolbar_text_button).performClick();
		ChatFileJobTest.back(chat, confirm);
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		JSONObject sent = JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent());
		assertEquals(1, sent.getIntValue("msgType"));

		Screen.waitFor(() -> chat.findViewById(R.id.img) != null);
		chat.findViewById(R.id.img).performClick();
		ChatPhotoFragment viewer = (ChatPhotoFragment) chat.getSupportFragmentManager().findFragmentByTag("ChatActivity-ChatPhotoFragment");
		assertTrue(viewer.isPreviewing());
		chat.findViewById(R.id.chat_fragment_more).performClick();
		Activity grid = Screen.follow(chat);
		assertTrue(grid instanceof ChatPhotoPreviewActivity);
		RecyclerView cells = grid.findViewById(R.id.chat_photo_preview_recyclerview);
		// the pictures of the last days under their heading; a tap goes back to the viewer at that picture
		assertEquals(grid.getString(R.string.recent_7_days), Screen.text(cells));
		cells.findViewById(R.id.album_gridview_item_img).performClick();
		assertTrue(grid.isFinishing());
		assertEquals(0, shadowOf(grid).getResultIntent().getIntExtra("index", -1));
		ChatFileJobTest.back(chat, grid);
		assertTrue(viewer.isPreviewing());
	}
}
