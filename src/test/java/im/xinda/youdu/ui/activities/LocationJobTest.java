package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** A place around the reported position is picked and sent; the chat row opens it on the map with its marker. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {
	@After
	public void close() {
		Screen.closeAll();
		System.clearProperty("amap.location");
		System.clearProperty("amap.places");
	}

	@Test
	public void placeNearbyIsSentAndShownOnTheMap() {
		Screen.grantPermissions();
		// the device's storage is mounted (the map picture is kept there before it is sent)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppModelManager2 alice = StandInLogin.as("alice");
		String bob = StandInLogin.sendText(alice, 10002, "where are you?");
		ChatActivity chat = ChatActivityTest.openChat(bob);

		// no fix yet: the picker says so and nothing can be sent
		Activity picker = ChatFileJobTest.more(chat, R.string.location);
		Screen.waitFor(() -> Screen.text(picker).contains(picker.getString(R.string.location_search_fail_tip1)));
		assertFalse(picker.findViewById(R.id.toolbar_text_button).isEnabled());

		// the device gets its position at the next try (the location stand-in tries every 2 s)
		System.setProperty("amap.location", "31.2304,121.4737,People's Square, Shanghai");
		System.setProperty("amap.places", "City Hall|200 Renmin Avenue|31.2310,121.4742;Art Museum|325 Nanjing Road|31.2298,121.4730;"
				+ "Pearl Tower|1 Century Avenue|31.2397,121.4998");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		RecyclerView places = picker.findViewById(R.id.location_map_recycler_view);
		Screen.settle();
		// the places within reach, nearest first; the far tower is not among them
		Screen.waitFor(() -> Screen.text(places).startsWith("City Hall | 200 Renmin Avenue | Art Museum"));
		assertFalse(Screen.text(places).contains("Pearl Tower"));
		assertTrue(Screen.click(places, "Art Museum"));
		long before = ChatActivityTest.max(alice, bob);
		picker.findViewById(R.id.toolbar_text_button).performClick();
		Screen.waitFor(() -> ChatActivityTest.max(alice, bob) > before);
		JSONObject sent = JSON.parseObject(alice.getMessageModel().getMessagesRange(bob, before, before + 1)[0].getContent());
		assertEquals(26, sent.getIntValue("msgType"));
		assertEquals("Art Museum", sent.getString("title"));
		assertEquals(31.2298, sent.getJSONObject("location").getDoubleValue("lat"), 1e-9);
		Screen.waitFor(() -> ChatActivityTest.rows(chat).contains("Art Museum"));

		// the user taps the place's name in the row
		assertTrue(Screen.tap(chat.findViewById(R.id.chat_recyclerview), "Art Museum"));
		Activity map = Screen.follow(chat);
		assertTrue(Screen.text(map).contains("Art Museum | 325 Nanjing Road"));
		MapView view = Screen.find(map.getWindow().getDecorView(), MapView.class);
		Screen.waitFor(() -> view.getMap().getMapScreenMarkers().size() == 2);
		boolean place = false;
		for (Marker m : view.getMap().getMapScreenMarkers())
			place |= m.getPosition().equals(new LatLng(31.2298, 121.4730));
		assertTrue(place);
		assertEquals(new LatLng(31.2298, 121.4730), view.getMap().getCameraPosition().target);

		// a touch on the navigation icon offers the maps to route with
		Screen.tap(map.findViewById(R.id.location_view_navigation_imageview));
		assertTrue(Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(map.getString(R.string.gaode_map) + " | " + map.getString(R.string.baidu_map)));
		ShadowDialog.getLatestDialog().dismiss();
		// one on the more icon, then Forward, opens the share screen
		Screen.tap(map.findViewById(R.id.location_view_more_imageview));
		assertTrue(Screen.tap(map.getWindow().getDecorView(), map.getString(R.string.repost)));
		assertEquals(ShareActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}
}
