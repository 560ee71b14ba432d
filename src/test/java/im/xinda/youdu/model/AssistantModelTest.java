package im.xinda.youdu.model;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.utils.ListItem;

/** J20: the support assistant's session shows its welcome and guide and what the desk wrote; a desk link opens the contact dialog, whose details go to the desk. */
@RunWith(RobolectricTestRunner.class)
public class AssistantModelTest {
	@After
	public void close() {
		Screen.closeAll();
	}

	/** The text of the last message the desk keeps from the user. */
	static String lastFromUser() {
		List<JSONObject> msgs = StandInServer.get().deskMessages("alice");
		for (int i = msgs.size() - 1; i >= 0; i--)
			if ("alice".equals(msgs.get(i).getString("sender"))) {
				JSONObject content = JSON.parseObject(new String(Base64.decode(msgs.get(i).getString("content"), Base64.DEFAULT)));
				return content.getJSONArray("text").getJSONObject(0).getString("txt");
			}
		return null;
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
		ListView sessions = main.findViewById(R.id.message_session_listview);
		String title = main.getString(R.string.suggestions);
		Screen.waitFor(() -> Screen.text(sessions).contains(title + " | "));
		for (int i = 0; i < sessions.getChildCount(); i++)
			if (Screen.texts(sessions.getChildAt(i)).contains(title))
				sessions.performItemClick(sessions.getChildAt(i), i, i);
		android.app.Activity chat = Screen.follow(main);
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
		Screen.waitFor(() -> (main.getString(R.string.fs_phone_num_is, "13800000001") + "\n" + main.getString(R.string.fs_email_address, "alice@standin.example")).equals(lastFromUser()));
	}
}
