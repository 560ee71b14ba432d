package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.ChatMessage;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** A local file picked on the card is sent; the other side downloads it with progress and opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileJobTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** Taps the entry of the chat's "more" panel with this title. */
	static void tapMore(ChatActivity chat, int title) {
		chat.findViewById(R.id.chat_more_imageview).performClick();
		android.view.View item = Screen.find(chat.findViewById(R.id.chat_more_grid), chat.getString(title));
		while (!(item instanceof im.xinda.youdu.ui.widget.MoreView))
			item = (android.view.View) item.getParent();
		item.findViewById(R.id.more_item_img).performClick();
	}

	/** Taps the entry of the chat's "more" panel with this title; returns the screen it opened. */
	static Activity more(ChatActivity chat, int title) {
		tapMore(chat, title);
		Screen.idle();
		return Screen.follow(chat);
	}

	/** The picker returns what it set as its result to the screen that opened it. */
	static void back(Activity to, Activity from) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		Screen.idle();
	}

	@Test
	public void fileFromCardIsSentThenDownloadedAndOpened() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "the report follows");
		File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
		Files.write(report.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));
		ChatActivity chat = ChatActivityTest.openChat(bob);

		Activity card = more(chat, R.string.file);
		assertTrue(Screen.click(card.getWindow().getDecorView(), card.getString(R.string.sd_card)));
		Activity files = Screen.follow(card);
		// the card lists the file by name, with its type, size and time below
		assertTrue(Screen.click(files.getWindow().getDecorView(), "report"));
		long before = ChatActivityTest.max(alice, bob);
		files.findViewById(R.id.toolbar_text_button).performClick();
		back(card, files);
		back(chat, card);
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		JSONObject sent = JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent());
		assertEquals("report.txt", sent.getString("name"));
		// the sender's record of the file keeps its size
		ChatMessage[] record = new ChatMessage[1];
		Screen.waitFor(() -> {
			java.util.List<ChatMessage> rows = alice.getDataManager().getOrgFileStore().findFileInfosByMessage(bob, before + 1);
			return rows != null && !rows.isEmpty() && (record[0] = rows.get(0)) != null;
		});
		assertEquals(17, record[0].getFileSize());
		Screen.waitFor(() -> ChatActivityTest.rows(chat).contains("report.txt"));
		Screen.closeAll();

		StandInLogin.as("bob");
		ChatActivity bobChat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> ChatActivityTest.rows(bobChat).contains("report.txt"));
		assertTrue(Screen.click(bobChat.findViewById(R.id.chat_recyclerview), "report.txt"));
		Activity file = Screen.follow(bobChat);
		assertTrue(Screen.text(file).startsWith("report.txt | 17 B | " + file.getString(R.string.download_file)));
		assertTrue(Screen.click(file.getWindow().getDecorView(), file.getString(R.string.download_file)));
		Screen.waitFor(() -> Screen.text(file).contains(file.getString(R.string.open_with_other_app)));
		assertTrue(Screen.click(file.getWindow().getDecorView(), file.getString(R.string.open_with_other_app)));
		// no X5 reader here: another app is asked to view the decrypted copy
		Intent[] open = new Intent[1];
		Screen.waitFor(() -> (open[0] = shadowOf(file).getNextStartedActivity()) != null);
		Intent view = open[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File copy = new File(FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/file", view.getData().getLastPathSegment());
		assertEquals("quarterly figures", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}
}
