/*
 * Exercises NotificationDispatcher. register finds the NotificationHandler methods of an object's
 * own class, including private ones, and registerUpTo also takes those of superclasses up to the
 * given class. post queues a call to each handler whose name matches and whose parameters fit the
 * posted arguments. The queued calls run only when the main looper is idled, even when post came
 * from another thread. unregister keeps posts that are still queued from reaching the listener.
 */
package im.xinda.youdu.lib.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.xinda.youdu.lib.task.TaskExecutors;

@RunWith(RobolectricTestRunner.class)
public class NotificationDispatcherTest {
	static class Base {
		final List<String> got = new ArrayList<>();

		@NotificationHandler(name = "t45.base")
		void onBase(String s) {
			got.add("base " + s);
		}
	}

	static class Listener extends Base {
		/**
		 * Though private, this handler is called; "a5" in the first test comes from it.
		 */
		@NotificationHandler(name = "t45.msg")
		private void onMsg(String s, int n) {
			got.add(s + n);
		}

		@NotificationHandler(name = "t45.msg")
		void onMsgText(String s) {
			got.add("one-arg " + s);
		}

		@NotificationHandler(name = "t45.none")
		void onNone() {
			got.add(TaskExecutors.isMainThread() ? "none on main" : "none");
		}
	}

	@Test
	public void postReachesMatchingHandlersLaterOnTheMainLooper() throws InterruptedException {
		Listener l = new Listener();
		NotificationDispatcher.register(l);
		NotificationDispatcher.post("t45.msg", "a", 5);
		// Neither t45.msg handler takes a String followed by a String, so this post calls nothing.
		NotificationDispatcher.post("t45.msg", "b", "not an int");
		Thread worker = new Thread(() -> NotificationDispatcher.post("t45.none"));
		worker.start();
		worker.join();
		// register alone skips Base's handler, so this post is not delivered, unlike with
		// registerUpTo below.
		NotificationDispatcher.post("t45.base", "x");
		assertTrue(l.got.isEmpty());
		// Idling runs the queued calls on the main thread, so the worker's post records "none on
		// main".
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("a5", "none on main"), l.got);
	}

	@Test
	public void registerUpToReachesSuperclassHandlersAndUnregisterStopsDelivery() {
		Listener l = new Listener();
		NotificationDispatcher.registerUpTo(l, Base.class);
		NotificationDispatcher.post("t45.base", "x");
		NotificationDispatcher.post("t45.msg", "y");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("base x", "one-arg y"), l.got);

		NotificationDispatcher.post("t45.none");
		// The t45.none post is still queued, and unregistering now keeps it from reaching the
		// listener: the count stays 2.
		NotificationDispatcher.unregister(l);
		ShadowLooper.idleMainLooper();
		assertEquals(2, l.got.size());
	}
}
