package im.xinda.youdu.model;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.content.Intent;
import android.text.Spanned;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.utils.ListItem;

/** The support assistant's session shows its welcome and guide and what the desk wrote; a question and a log sent there reach the desk (its panel offers no more), whose answer shows in it; a desk link opens the contact dialog, whose details go to the desk. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssistantModelTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** The text of the last message the desk keeps from the user. */
	static String lastFromUser(String account) {
		JSONObject content = lastContentFromUser(account);
		return content == null ? null : content.getJSONArray("text").getJSONObject(0).getString("txt");
	}

	/** The content the desk keeps of the last message from the user. */
	static JSONObject lastContentFromUser(String account) {
		List<JSONObject> msgs = StandInServer.get().deskMessages(account);
		for (int i = msgs.size() - 1; i >= 0; i--)
			if (account.equals(msgs.get(i).getString("sender")))
				return JSON.parseObject(new String(Base64.decode(msgs.get(i).getString("content"), Base64.DEFAULT)));
		return null;
	}

	/** Taps the "Suggestions" row of the session list; returns the chat it opens. */
	static android.app.Activity openSuggestions(MainActivity main) {
		ListView sessions = main.findViewById(R.id.message_session_listview);
		String title = main.getString(R.string.suggestions);
		Screen.waitFor(() -> Screen.text(sessions).contains(title + " | "));
		for (int i = 0; i < sessions.getChildCount(); i++)
			if (Screen.texts(sessions.getChildAt(i)).contains(title))
				sessions.performItemClick(sessions.getChildAt(i), i, i);
		return Screen.follow(main);
	}

	@Test
	public void questionAndLogReachTheDeskAndItsAnswerShowsInTheChat() {
		// the phone's storage, where the app writes its day's log (the log writer keeps the path of the class's first test)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screen.grantPermissions();
		StandInLogin.as("bob");
		Screen.waitFor(() -> new File(LogUtils.getLogFilePath()).isFile());
		MainActivity main = Screen.open(MainActivity.class, new Intent());
		android.app.Activity chat = openSuggestions(main);

		((EditText) chat.findViewById(R.id.chat_msg_edittext)).getText().append("The app logs me out");
		chat.findViewById(R.id.chat_send_button).performClick();
		Screen.waitFor(() -> "The app logs me out".equals(lastFromUser("bob")));
		StandInServer.get().deskReply("bob", AssistantModel.encodeBase64(AssistantHelper.buildTextJson("Please send us your log.")));

		chat.findViewById(R.id.chat_more_imageview).performClick();
		// the panel offers only what reaches the desk
		assertEquals(String.join(" | ", chat.getString(R.string.camera), chat.getString(R.string.picture), chat.getString(R.string.file),
				chat.getString(R.string.log)), Screen.text(chat.findViewById(R.id.chat_more_grid)));
		android.view.View log = Screen.find(chat.findViewById(R.id.chat_more_grid), chat.getString(R.string.log));
		((android.view.View) log.getParent()).findViewById(R.id.more_item_img).performClick();
		Screen.idle();
		// the day's only log is sent once the user confirms
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.determine)));
		String name = new File(LogUtils.getLogFilePath()).getName();
		Screen.waitFor(() -> lastContentFromUser("bob").getIntValue("msgType") == 3);
		assertEquals(name, lastContentFromUser("bob").getString("name"));
		// the desk's answer, fetched when the log was sent, shows between the question and the log
		chat.findViewById(R.id.chat_more_imageview).performClick();
		Screen.waitFor(() -> Screen.text(chat.findViewById(R.id.chat_recyclerview)).contains("The app logs me out | Please send us your log. | " + name));
		assertEquals(1, java.util.Collections.frequency(Screen.texts(chat.findViewById(R.id.chat_recyclerview)), "The app logs me out"));

		Screen.closeAll();
		MainActivity again = Screen.open(MainActivity.class, new Intent());
		ListView sessions = again.findViewById(R.id.message_session_listview);
		Screen.waitFor(() -> Screen.text(sessions).contains(again.getString(R.string.suggestions) + " | "));
	}

	@Test
	public void storedFileIsSentFromWhereTheAppKeepsIt() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 carol = StandInLogin.as("carol");
		// a received file the app has decrypted into its own folder is sent as it is, with no temporary copy
		File kept = new File(FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/file", "minutes.txt");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "minutes".getBytes(StandardCharsets.UTF_8));
		carol.getAssistantHelper().sendFile("assistant-10000", kept.getPath());
		Screen.waitFor(() -> lastContentFromUser("carol") != null && "minutes.txt".equals(lastContentFromUser("carol").getString("name")));
	}

	@Test
	public void theAssistantWelcomesGuidesAndTakesContactDetails() {
		Screen.grantPermissions();
		// the support staff answered alice's earlier report, with a link to leave her contact
		JSONArray text = new JSONArray();
		text.add(new JSONObject().fluentPut("txt", "Thanks for the report. "));
		text.add(new JSONObject().fluentPut("link", new JSONObject().fluentPut("title", "Leave your contact").fluentPut("url", "youdu://open_mobile")));
		StandInServer.get().deskReply("alice", AssistantModel.encodeBase64(new JSONObject().fluentPut("msgType", 0).fluentPut("text", text).toJSONString()));
		StandInLogin.as("alice");

		MainActivity main = Screen.open(MainActivity.class, new Intent());
		android.app.Activity chat = openSuggestions(main);
		String welcome = main.getString(R.string.welcome_string);
		String guide = main.getString(R.string.click_usage_guide) + main.getString(R.string.usage_guide) + main.getString(R.string.find_a_solution_in_faq);
		Screen.waitFor(() -> Screen.text(chat.findViewById(R.id.chat_recyclerview)).endsWith(welcome + " | " + guide + " | Thanks for the report. Leave your contact"));

		// the user taps the desk's link
		TextView reply = (TextView) Screen.find(chat.findViewById(R.id.chat_recyclerview), "Thanks for the report. Leave your contact");
		ListItem[] links = ((Spanned) reply.getText()).getSpans(0, reply.length(), ListItem.class);
		assertEquals("youdu://open_mobile", links[0].content);
		links[0].onClick(reply);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Dialog contact = ShadowDialog.getLatestDialog();
		assertTrue(Screen.text(contact.getWindow().getDecorView()).contains(main.getString(R.string.leave_contact_to_us)));
		((EditText) contact.findViewById(R.id.dialog_contact_mobile_edittext)).setText("13800000001");
		((EditText) contact.findViewById(R.id.dialog_contact_email_edittext)).setText("alice@standin.example");
		assertTrue(Screen.click(contact.getWindow().getDecorView(), main.getString(R.string.determine)));
		Screen.waitFor(() -> (main.getString(R.string.fs_phone_num_is, "13800000001") + "\n" + main.getString(R.string.fs_email_address, "alice@standin.example")).equals(lastFromUser("alice")));
	}
}
