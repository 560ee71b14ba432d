package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/** A call placed from a chat, answered and hung up; an incoming call; a group call with members added. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {
	private RtcEngine peer;
	private int loads;
	private String session;
	/** The device's players, kept over the tests (the app's ringtone player may outlive one). */
	private static final List<ShadowMediaPlayer> players = new ArrayList<>();

	@NotificationHandler(name = "kLoadSessionStart")
	private void onLoadStart() {
		loads++;
	}

	@NotificationHandler(name = "kLoadSessionEnd")
	private void onLoadEnd() {
		loads--;
	}

	/** The account acts on the call; returns once alice's app has taken the change in (read its events, loaded). */
	void as(String account, YDURL.EndpointUrl url, JSONObject req) {
		StandInServer.get().callAs(account, url, req);
		Screen.waitFor(() -> StandInServer.get().pendingEvents("alice") == 0 && loads <= 0);
	}

	@Before
	public void host() {
		// the device plays the ringtones (raw phonering, phone_ringclose)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		NotificationDispatcher.register(this);
	}

	@After
	public void close() {
		if (peer != null)
			peer.leaveChannel();
		// nobody stays in the call for the next test
		for (String account : new String[]{"alice", "bob", "carol"})
			try {
				StandInServer.get().callAs(account, YDURL.VOIP.LeaveRoom, req(session));
			} catch (RuntimeException notInIt) {
			}
		Screen.closeAll();
		NotificationDispatcher.unregister(this);
	}

	static JSONObject req(String sessionId) {
		return new JSONObject().fluentPut("sessionId", sessionId);
	}

	/** The state of gid in the session's call as the server keeps it: 0 invited, 1 in, 2 left; -1 not in it. */
	static int state(String sessionId, long gid) {
		JSONArray members = StandInServer.get().callOf(sessionId).getJSONArray("members");
		for (int i = 0; i < members.size(); i++)
			if (members.getJSONObject(i).getLongValue("gid") == gid)
				return members.getJSONObject(i).getIntValue("state");
		return -1;
	}

	/** The other side's device joins the call's channel with its engine. */
	void peerJoins(AppModelManager2 me, String sessionId, int uid) {
		peer = RtcEngine.create(RuntimeEnvironment.getApplication(), "standin-voip", new IRtcEngineEventHandler() {
		});
		peer.joinChannel(null, me.getAccountInfo().getOrgId() + "-" + sessionId, null, uid);
	}

	/** Alice starts a voice call in a new group with bob and carol from its chat; returns once both are invited. */
	VideoConferenceActivity groupCall(AppModelManager2 alice) {
		String group = session = StandInServer.get().createEnterpriseGroup("Team", "alice", "bob", "carol");
		Screen.waitFor(() -> alice.getSessionModel().findSession(group) != null && alice.getAgoraModel().isConfigReady());
		VideoConferenceActivity call = callFromChat(group, R.string.voice_call);
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), call.getString(R.string.proceed));
		Screen.waitFor(() -> StandInServer.get().callOf(group) != null && state(group, 10002) == 0 && state(group, 10003) == 0);
		return call;
	}

	/** Alice logs in and writes to bob (the session is kept in session); returns once calls can be made. */
	AppModelManager2 aliceWritesToBob(String text) {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		session = StandInLogin.sendText(alice, 10002, text);
		Screen.waitFor(() -> alice.getAgoraModel().isConfigReady());
		return alice;
	}

	/** Opens the chat and picks a call kind from "more", as the user does; returns the call screen. */
	static <T extends Activity> T callFromChat(String sessionId, int kind) {
		ChatActivity chat = ChatActivityTest.openChat(sessionId);
		ChatFileJobTest.tapMore(chat, R.string.voice_and_video);
		Screen.idle();
		Screen.choose(chat.getString(kind));
		return follow(shadowOf(chat).getNextStartedActivity());
	}

	/** Opens the screen that the app asked the host to start with this intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Intent next) {
		try {
			return Screen.open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void voiceCallFromChatIsAnsweredAndHungUp() {
		AppModelManager2 alice = aliceWritesToBob("can we talk?");
		String sid = session;
		DoubleMeetingActivity call = callFromChat(sid, R.string.voice_call);
		// on the mobile network the user confirms first
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), call.getString(R.string.proceed)));
		Screen.waitFor(() -> StandInServer.get().callOf(sid) != null && state(sid, 10002) == 0);
		assertEquals(1, state(sid, 10001));
		Screen.waitFor(() -> Screen.text(call).equals("Bob Li | " + call.getString(R.string.waiting_prompt)));

		// bob answers on his device: the server tells alice's app, which joins the channel
		as("bob", YDURL.VOIP.JoinRoom, req(sid));
		peerJoins(alice, sid, 10002);
		Screen.waitFor(() -> Screen.text(call).equals("00:00 | Bob Li | " + call.getString(R.string.please_use_earpiece)));

		call.findViewById(R.id.double_meeting_audio_op_to_speaker_imageview).performClick();
		Screen.waitFor(() -> Screen.text(call).equals("00:00 | Bob Li"));
		call.findViewById(R.id.double_meeting_audio_op_to_mute_imageview).performClick();
		assertTrue(alice.getAgoraModel().getChatInfo().isMutedAudio());

		call.findViewById(R.id.double_meeting_audio_op_to_hang_up_imageview).performClick();
		assertTrue(Screen.text(call).endsWith(call.getString(R.string.conversation_end)));
		Screen.waitFor(() -> state(sid, 10001) == 2);
		// the end message stays up for a second
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(call.isFinishing());
	}

	@Test
	public void incomingVideoCallRingsOpensFromItsNoticeAndIsTakenAsVoice() {
		AppModelManager2 alice = aliceWritesToBob("call me");
		String sid = session;
		as("bob", YDURL.VOIP.CreateRoom, req(sid).fluentPut("members", new JSONArray().fluentAdd(10001L)).fluentPut("voipType", 1));

		// the app opens the call screen itself; it rings and shows the call notice
		Screen.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		DoubleMeetingActivity call = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Bob Li | " + call.getString(R.string.invite_you_to_video_call), Screen.text(call.findViewById(R.id.video_call_waiting_main_rl)));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Screen.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bob Li:" + call.getString(R.string.invite_you_to_video_call), shadowOf(notice).getContentText().toString());
		// the notice leads through the main screen back to the call
		MainActivity main = Screen.open(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(DoubleMeetingActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(10002L, back.getLongExtra("inviter", 0));

		call.findViewById(R.id.video_call_waiting_video_op_to_audio_imageview).performClick();
		Screen.waitFor(() -> state(sid, 10001) == 1);
		assertEquals(0, StandInServer.get().callOf(sid).getIntValue("voipType"));
		peerJoins(alice, sid, 10002);
		// the screen joins half a second after the server let it in
		Screen.waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return Screen.text(call).startsWith("00:00 | Bob Li");
		});
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// bob hangs up
		as("bob", YDURL.VOIP.LeaveRoom, req(sid).fluentPut("reason", 0));
		peer.leaveChannel();
		Screen.waitFor(() -> Screen.text(call).endsWith(call.getString(R.string.hand_up_conversation_end)));
		Screen.waitFor(() -> StandInServer.get().callOf(sid).getBooleanValue("closed"));
	}

	@Test
	public void groupCallAddsMembersFromTheSessionSelector() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		VideoConferenceActivity call = groupCall(alice);
		String group = session;
		// carol turns it down, bob comes in
		as("carol", YDURL.VOIP.LeaveRoom, req(group).fluentPut("reason", 2));
		as("bob", YDURL.VOIP.JoinRoom, req(group));
		peerJoins(alice, group, 10002);
		Screen.waitFor(() -> Screen.text(call).startsWith("00:00"));

		call.findViewById(R.id.video_conference_add_member_imageview).performClick();
		Intent pick = shadowOf(call).getNextStartedActivityForResult().intent;
		SessionMemberSelectorActivity selector = Screen.open(SessionMemberSelectorActivity.class, pick);
		Screen.click(selector.findViewById(R.id.session_member_recyclerview), "Carol Wang");
		selector.findViewById(R.id.toolbar_text_button).performClick();
		shadowOf(call).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		Screen.waitFor(() -> state(group, 10003) == 0);

		call.findViewById(R.id.video_conference_hang_up_imageview).performClick();
		Screen.waitFor(() -> state(group, 10001) == 2);
	}

	/** Something rings: a player of the device is playing. */
	boolean ringing() {
		for (ShadowMediaPlayer player : players)
			if (player.getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		return false;
	}

	static NotificationManager notices() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Bob calls alice; returns the call screen her app opens by itself. */
	DoubleMeetingActivity bobCalls(String sid, int voipType) {
		as("bob", YDURL.VOIP.CreateRoom, req(sid).fluentPut("members", new JSONArray().fluentAdd(10001L)).fluentPut("voipType", voipType));
		Screen.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void secondVideoCallConnectsAsTheFirst() {
		AppModelManager2 alice = aliceWritesToBob("two calls");
		String sid = session;
		for (int round = 1; round <= 2; round++) {
			DoubleMeetingActivity call = bobCalls(sid, 1);
			call.findViewById(R.id.video_call_waiting_called_op_accept_imageview).performClick();
			Screen.waitFor(() -> state(sid, 10001) == 1);
			peerJoins(alice, sid, 10002);
			// the screen joins the channel half a second after the server let it in
			Screen.waitFor(() -> {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return Screen.text(call).startsWith("00:00");
			});
			as("bob", YDURL.VOIP.LeaveRoom, req(sid).fluentPut("reason", 0));
			peer.leaveChannel();
			Screen.waitFor(() -> StandInServer.get().callOf(sid).getBooleanValue("closed"));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	@Test
	public void refusedCallGoesQuietAndItsNoticeGoes() {
		aliceWritesToBob("not now");
		String sid = session;
		DoubleMeetingActivity call = bobCalls(sid, 0);
		Screen.waitFor(() -> !shadowOf(notices()).getAllNotifications().isEmpty());
		assertEquals("Bob Li:" + call.getString(R.string.invite_you_to_voice_call),
				shadowOf(shadowOf(notices()).getAllNotifications().get(0)).getContentText().toString());
		assertTrue(ringing());

		call.findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview).performClick();
		assertTrue(Screen.text(call).contains(call.getString(R.string.rejected_call_end)));
		Screen.waitFor(() -> state(sid, 10001) == 2);
		assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
		// the closing tone plays once, then nothing rings
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(ringing());
		// a refused one-to-one call is over for the caller too
		assertTrue(StandInServer.get().callOf(sid).getBooleanValue("closed"));
	}

	@Test
	public void callerRefusedCallsAgainAndItRings() {
		aliceWritesToBob("call you twice");
		String sid = session;
		DoubleMeetingActivity call = callFromChat(sid, R.string.voice_call);
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), call.getString(R.string.proceed));
		Screen.waitFor(() -> StandInServer.get().callOf(sid) != null && !StandInServer.get().callOf(sid).getBooleanValue("closed") && state(sid, 10002) == 0);
		as("bob", YDURL.VOIP.LeaveRoom, req(sid).fluentPut("reason", 2));
		Screen.waitFor(() -> Screen.text(call).endsWith(call.getString(R.string.video_call_rejected)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(call.isFinishing());

		DoubleMeetingActivity again = callFromChat(sid, R.string.voice_call);
		Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), again.getString(R.string.proceed));
		Screen.waitFor(() -> StandInServer.get().callOf(sid) != null && !StandInServer.get().callOf(sid).getBooleanValue("closed") && state(sid, 10002) == 0);
		Screen.waitFor(() -> Screen.text(again).equals("Bob Li | " + again.getString(R.string.waiting_prompt)));
		assertTrue(ringing());
	}

	/** Whether the waiting overlay covers this tile of the grid (members in order, alice last). */
	static boolean waiting(VideoConferenceActivity call, int tile) {
		ViewGroup grid = call.findViewById(R.id.video_conference_surface_rl);
		return grid.getChildAt(tile).findViewById(R.id.video_conference_head_waiting_ll).getVisibility() == View.VISIBLE;
	}

	@Test
	public void groupCallTilesWaitUntilJoinedAndTheMinimisedCallsNoticeGoesWithIt() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		VideoConferenceActivity call = groupCall(alice);
		String group = session;
		// bob, carol, alice
		Screen.waitFor(() -> ((ViewGroup) call.findViewById(R.id.video_conference_surface_rl)).getChildCount() == 3
				&& waiting(call, 0) && waiting(call, 1) && !waiting(call, 2));
		as("bob", YDURL.VOIP.JoinRoom, req(group));
		peerJoins(alice, group, 10002);
		Screen.waitFor(() -> !waiting(call, 0) && waiting(call, 1));

		// minimised, the call goes on behind its notice, which leads back to it
		call.findViewById(R.id.video_conference_suspend_imageview).performClick();
		assertTrue(Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), call.getString(R.string.i_know)));
		Screen.waitFor(() -> !shadowOf(notices()).getAllNotifications().isEmpty());
		Notification notice = shadowOf(notices()).getAllNotifications().get(0);
		assertEquals(call.getString(R.string.calling_and_click_to_continue), shadowOf(notice).getContentText().toString());
		MainActivity main = Screen.open(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
		VideoConferenceActivity back = follow(shadowOf(main).getNextStartedActivity());
		back.findViewById(R.id.video_conference_hang_up_imageview).performClick();
		Screen.waitFor(() -> state(group, 10001) == 2);
		assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
	}

	@Test
	public void minimisedCallEndsWhenTheOtherSideHangsUpAndTheNextConnects() {
		AppModelManager2 alice = aliceWritesToBob("quick call");
		String sid = session;
		for (int round = 1; round <= 2; round++) {
			DoubleMeetingActivity call = callFromChat(sid, R.string.voice_call);
			Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), call.getString(R.string.proceed));
			Screen.waitFor(() -> Screen.text(call).equals("Bob Li | " + call.getString(R.string.waiting_prompt)));
			as("bob", YDURL.VOIP.JoinRoom, req(sid));
			peerJoins(alice, sid, 10002);
			Screen.waitFor(() -> Screen.text(call).startsWith("00:00 | Bob Li"));
			if (round == 2)
				break;
			// alice minimises the call, then bob hangs up: it ends on her side too
			Screen.tap(call.findViewById(R.id.suspend_imageview));
			Screen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), call.getString(R.string.i_know));
			Screen.waitFor(() -> !shadowOf(notices()).getAllNotifications().isEmpty());
			as("bob", YDURL.VOIP.LeaveRoom, req(sid).fluentPut("reason", 0));
			peer.leaveChannel();
			Screen.waitFor(() -> StandInServer.get().callOf(sid).getBooleanValue("closed") && shadowOf(notices()).getAllNotifications().isEmpty()
					&& !alice.getAgoraModel().getChatInfo().isFloatWindow());
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			assertFalse(ringing());
		}
	}

	@Test
	public void groupCallHungUpBeforeAnyoneAnsweredEndsForAll() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		VideoConferenceActivity call = groupCall(alice);
		String group = session;
		call.findViewById(R.id.video_conference_hang_up_imageview).performClick();
		// bob and carol are rung no longer
		Screen.waitFor(() -> StandInServer.get().callOf(group).getBooleanValue("closed"));
	}
}
