package im.xinda.youdu.lib.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactories {

	/**
	 * Threads are named "name-1", "name-2", … and are daemons, so idle workers never keep the
	 * process alive.
	 */
	public static ThreadFactory named(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
