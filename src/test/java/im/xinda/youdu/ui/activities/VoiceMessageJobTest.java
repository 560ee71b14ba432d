/*
 * Robolectric tests for voice messages. microphone installs an AudioRecord source that produces a
 * steady sine tone at real-time pace. hold presses the voice button and waits for wall-clock time
 * to pass, and touch sends one MotionEvent and lets the main looper idle. The first test holds
 * past a second and releases. It checks the sent message's type and time, then, as the receiver,
 * taps the message and captures AudioTrack output to measure the tone's peak. The second test
 * releases after 300 ms and expects the too-short hint and no new message. close clears the audio
 * source after each test.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** Voice messages: held to record through the host's microphone, sent, and played back on the other side. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageJobTest {
	@After
	public void close() {
		Screen.closeAll();
		ShadowAudioRecord.clearSource();
	}

	/** The host's microphone hears a steady tone, in real time (16 kHz, 16-bit mono). */
	static void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// n counts samples across calls, so each read continues the waveform where the last
			// one stopped, without a phase jump.
			int n;

			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// Two bytes are written per sample, low byte first (16-bit little-endian). The i +
				// 1 < size bound leaves an odd trailing byte untouched.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					// The amplitude is 8000 for a 440 Hz tone sampled at 16000 per second. For
					// example, n = 10 gives 8000·sin(2π·440·10/16000) = 8000·sin(1.728) ≈ 7902.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000.0));
					buf[off + i] = (byte) s;
					buf[off + i + 1] = (byte) (s >> 8);
				}
				try {
					// Mono 16-bit sound at 16 kHz is 32000 bytes per second, or 32 bytes per
					// millisecond, so a 3200-byte read sleeps 100 ms. The recording's length
					// therefore follows how long the button is held.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the recording thread can still see that it
					// was interrupted.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	static void touch(View v, int action, float y) {
		// The down time and event time are both 0, x is 10, and metaState is 0. Only the action
		// and y vary between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
		Screen.idle();
	}

	static void hold(View v, long millis) {
		touch(v, MotionEvent.ACTION_DOWN, 10);
		long end = System.currentTimeMillis() + millis;
		// The wait uses real time, not looper time, because the microphone source paces itself
		// with Thread.sleep.
		Screen.waitFor(() -> System.currentTimeMillis() > end);
	}

	static View voiceButton(ChatActivity chat) {
		// The voice button is shown only after switching input mode, which the visibility
		// assertion confirms.
		chat.findViewById(R.id.chat_voice_switch_imageview).performClick();
		View button = chat.findViewById(R.id.chat_voice_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		return button;
	}

	@Test
	public void heldRecordingIsSentAndPlaysOnTheOtherSide() {
		Screen.grantPermissions();
		microphone();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "listen");
		ChatActivity chat = ChatActivityTest.openChat(bob);
		View button = voiceButton(chat);
		long before = ChatActivityTest.max(alice, bob);
		hold(button, 1300);
		// While the button is still held, the recording dialog must show the slide-up-to-cancel
		// hint.
		assertTrue(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(chat.getString(R.string.slide_up_to_cancel)));
		touch(button, MotionEvent.ACTION_UP, 10);
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		JSONObject sent = JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent());
		assertEquals(4, sent.getIntValue("msgType"));
		// A 1300 ms hold is expected to produce a time field of 1.
		assertEquals(1, sent.getIntValue("time"));
		Screen.closeAll();

		StandInLogin.as("bob");
		ChatActivity bobChat = ChatActivityTest.openChat(bob);
		Screen.waitFor(() -> bobChat.findViewById(R.id.chat_voice_rl) != null);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Every buffer written to any AudioTrack is appended to played. The listener is removed in
		// finally so it cannot collect audio in later tests.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			bobChat.findViewById(R.id.chat_voice_rl).performClick();
			// more than a second of 16 kHz 16-bit sound comes out
			Screen.waitFor(() -> played.size() > 32000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
		byte[] pcm = played.toByteArray();
		int loud = 0;
		// The first 1000 bytes (500 samples) are skipped. Stepping by 2 from an even offset keeps
		// each pair aligned to one little-endian sample, which is rebuilt as a signed short.
		for (int i = 1000; i + 1 < pcm.length; i += 2)
			loud = Math.max(loud, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		// The peak must fall in a band around the recorded amplitude of 8000. Silence fails, and
		// so does a much louder signal.
		assertTrue("the tone comes back, not silence: " + loud, loud > 6000 && loud < 9000);
	}

	@Test
	public void tooShortRecordingIsNotSent() {
		Screen.grantPermissions();
		microphone();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "quick");
		ChatActivity chat = ChatActivityTest.openChat(bob);
		View button = voiceButton(chat);
		long before = ChatActivityTest.max(alice, bob);
		// 300 ms is too short, and the release must bring up the speech-too-short hint.
		hold(button, 300);
		touch(button, MotionEvent.ACTION_UP, 10);
		assertTrue(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(chat.getString(R.string.speech_too_short)));
		Screen.settle();
		// After Screen.settle, the highest message is still before, so no voice message was added.
		assertEquals(before, ChatActivityTest.max(alice, bob));
	}
}
