/*
 * Drives the network down and up through Robolectric shadows while alice is logged in. It checks
 * that nothing is exchanged while offline, and that after reconnecting the message bob sent
 * meanwhile arrives and alice's offline text goes out after it.
 */
package im.xinda.youdu.broadcastreceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.MessageModel2;
import im.xinda.youdu.stubs.StandInServer;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** The network goes away and comes back; the app reconnects, gets what it missed and resends what was written meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {
	/** The host's network changes and it tells the apps that listen. */
	static void network(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets a Wi-Fi network info, connected or disconnected as asked, as the active one, then
		// broadcasts the connectivity action so registered receivers react; idling then runs what
		// they posted.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.idle();
	}

	@Test
	public void whatWasWrittenOfflineIsResentWhenTheNetworkIsBack() {
		Screen.grantPermissions();
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "train is late");
		long sent = alice.getSessionModel().findSession(bob).getMaxMsgId();

		network(false);
		// Waits until the connect state leaves 3 before writing, so the text is written while
		// disconnected.
		Screen.waitFor(() -> ApiManager.getInstance().getConnectState() != 3);
		alice.getMessageModel().sendText(bob, "written in the tunnel");
		long missed = StandInServer.get().sendAs("bob", bob, JSON.toJSONString(MessageModel2.buildTextMessage("where are you?")));
		Screen.settle();
		// While offline, the listed session's highest message id stays at the one recorded after
		// the first text.
		assertEquals("nothing went out or came in", sent, StandInLogin.listed(alice, bob).first.getMaxMsgId());

		network(true);
		Screen.waitFor(() -> ApiManager.getInstance().getConnectState() == 3);
		// missed is the id bob's message got; the resent text takes the next one, so with missed
		// 42 this waits for 43.
		Screen.waitFor(() -> StandInLogin.listed(alice, bob).first.getMaxMsgId() == missed + 1);
		MessageInfo last = StandInLogin.listed(alice, bob).second;
		assertEquals("written in the tunnel", MessageHelper.getDetailText(last));
		assertEquals(10001, last.getSender());
	}
}
