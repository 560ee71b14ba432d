/*
 * Runs submitted work on a single thread of a ThreadPoolExecutor whose queue is a
 * PriorityBlockingQueue. Every submission is wrapped in an Entry that carries a priority and a
 * sequence number from a shared counter, and the queue orders waiting Entries by them.
 */
package im.xinda.youdu.utils.async;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.ThreadFactories;
import im.xinda.youdu.lib.task.TimedTask;

import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One worker thread. Waiting work runs by priority (AsyncTaskRunner.setPriority, lower first;
 * tasks have 0), then in submission order.
 */
public class BackgroundExecutor implements TaskExecutor {
	private final ThreadPoolExecutor executor;
	private final AtomicLong sequence = new AtomicLong();

	private BackgroundExecutor(String name) {
		// The very first submission starts the worker thread and runs without passing through the
		// queue; later ones are queued, so the ordering only affects work that waits.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(), ThreadFactories.named(name));
	}

	public static BackgroundExecutor create(String name) {
		return new BackgroundExecutor(name);
	}

	@Override
	public void execute(Task task) {
		executor.execute(new Entry(new TimedTask(task), 0, sequence.getAndIncrement()));
	}

	@Override
	public void executeFuture(FutureTask task) {
		// Plain FutureTasks have no priority of their own and take 0, the same as Tasks.
		int priority = task instanceof AsyncTaskRunner ? ((AsyncTaskRunner) task).getPriority() : 0;
		executor.execute(new Entry(task, priority, sequence.getAndIncrement()));
	}

	@Override
	public boolean postDelayed(Task task, long timeoutMillis) {
		LogUtils.error("postDelayed is not support in BackgroundExecutor");
		return false;
	}

	/**
	 * Drops the work still waiting; the running one finishes.
	 */
	@Override
	public void reset() {
		executor.getQueue().clear();
	}

	private static class Entry implements Runnable, Comparable<Entry> {
		private final Runnable runnable;
		private final int priority;
		private final long sequence;

		Entry(Runnable runnable, int priority, long sequence) {
			this.runnable = runnable;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public void run() {
			runnable.run();
		}

		@Override
		public int compareTo(Entry other) {
			// Example: an entry with priority -1 and sequence 7 sorts before one with priority 0
			// and sequence 5; equal priorities fall back to sequence, so ties keep submission
			// order.
			if (priority != other.priority) {
				return priority < other.priority ? -1 : 1;
			}
			return Long.compare(sequence, other.sequence);
		}
	}
}
