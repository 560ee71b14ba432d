/*
 * Keeps one static list of TimedTasks. The first watch() call also starts a single daemon checker
 * thread, which runs check() every 5 seconds. check() collects timed-out tasks under the list's
 * lock and reports them after the lock is released.
 */
package im.xinda.youdu.lib.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks watched tasks every few seconds and reports, once, each one that ran longer than the
 * timeout. Finished tasks are dropped.
 */
public class TaskTimeoutMonitor {
	static final long TIMEOUT_MILLIS = 30000;
	private static final long CHECK_INTERVAL_MILLIS = 5000;

	private static final List<TimedTask> watched = new ArrayList<>();
	private static ScheduledExecutorService checker;

	public static void watch(TimedTask task) {
		synchronized (watched) {
			watched.add(task);
			if (checker == null) {
				// Created lazily under the list's lock, so only one checker is ever started.
				checker = Executors.newSingleThreadScheduledExecutor(ThreadFactories.named("TaskTimeoutMonitor"));
				checker.scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run() {
						check();
					}
				}, CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
			}
		}
	}

	static void check() {
		List<TimedTask> timedOut = new ArrayList<>();
		synchronized (watched) {
			// Walks backward so that removing index i leaves the unvisited indices unchanged.
			for (int i = watched.size() - 1; i >= 0; i--) {
				TimedTask task = watched.get(i);
				// The timeout test comes first, so a task that has overrun its 30 s is reported.
				if (task.isTimedOut(TIMEOUT_MILLIS)) {
					timedOut.add(task);
					watched.remove(i);
				} else if (task.isFinished()) {
					watched.remove(i);
				}
			}
		}
		// Reports run outside the lock, so a slow report cannot block watch() or the next scan.
		for (TimedTask task : timedOut) {
			task.reportAndClear();
		}
	}
}
