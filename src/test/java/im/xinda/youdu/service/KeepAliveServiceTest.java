/*
 * Follows the keep-alive path under Robolectric. The boot broadcast starts YouduService, which
 * sets an alarm ten minutes ahead aimed at KeepAliveAlarmReceiver. The server then drops alice's
 * connection without notice, and bob sends her a message. Firing the alarm sets the next one and
 * starts KeepAliveService, which reconnects so the missed message arrives. runStarted acts for the
 * host by creating and starting the requested service, because Robolectric only records start
 * requests.
 */
package im.xinda.youdu.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import im.xinda.youdu.broadcastreceiver.KeepAliveAlarmReceiver;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The keep-alive service the phone starts at boot wakes up by alarm and brings back a connection the server lost. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The host runs the service of this type that the app asked it to start. */
	private static <T extends android.app.Service> void runStarted(Application app, Class<T> type) {
		// Takes start requests in order until one names the requested class; requests for other
		// services are consumed and dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (type.getName().equals(started.getComponent().getClassName())) {
				// Creates the service and runs onStartCommand with flags 0 and start id 1, as the
				// system would.
				Robolectric.buildService(type, started).create().startCommand(0, 1);
				return;
			}
		fail(type.getSimpleName() + " not started");
	}

	/** The keep-alive alarm the app has set: fires at, and sends to. */
	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// peekNextScheduledAlarm leaves the alarm scheduled, so it can still be fired later.
		ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertNotNull("an alarm is set", a);
		// The pending intent must target KeepAliveAlarmReceiver, or this is not the keep-alive
		// alarm.
		assertEquals(KeepAliveAlarmReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		return a;
	}

	@Test
	public void afterBootTheAlarmFindsALostConnectionAndReconnects() throws Exception {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "back at 3");

		// Clears the services started during login, so runStarted sees only those started by the
		// boot broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screen.idle();
		runStarted(app, YouduService.class);
		assertTrue(YouduService.running);
		ShadowAlarmManager.ScheduledAlarm first = alarm();
		// The expected trigger is now plus 10 × 60 × 1000 = 600000 ms, which holds only if the
		// clock has not moved since the alarm was set.
		assertEquals("every ten minutes", SystemClock.elapsedRealtime() + 10 * 60 * 1000, first.getTriggerAtMs());

		// a proxy drops the connection without telling the phone: bob's message does not reach it
		StandInServer.get().loseConnections("alice");
		long msgId = StandInServer.get().sendAs("bob", bob, JSON.toJSONString(MessageModel2.buildTextMessage("are you there?")));
		Screen.settle();
		// The session's max message id stays below the new id, so the message was not received.
		assertTrue(StandInLogin.listed(alice, bob).first.getMaxMsgId() < msgId);

		// Firing the alarm delivers its pending intent to KeepAliveAlarmReceiver.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(first);
		Screen.idle();
		assertNotNull("the next alarm is set", alarm());
		runStarted(app, KeepAliveService.class);
		Screen.waitFor(() -> StandInLogin.listed(alice, bob).first.getMaxMsgId() == msgId);
		assertEquals("are you there?", MessageHelper.getDetailText(StandInLogin.listed(alice, bob).second));
		// The connect state must read 3 after the reconnect.
		assertEquals(3, ApiManager.getInstance().getConnectState());
	}
}
