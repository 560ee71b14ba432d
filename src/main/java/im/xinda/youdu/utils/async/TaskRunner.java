package im.xinda.youdu.utils.async;

import im.xinda.youdu.lib.task.ThreadFactories;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs AsyncTaskRunners on a shared pool. A runner started under a key can be asked about and
 * cancelled by that key until it finishes.
 */
public class TaskRunner {
	private static final ExecutorService pool = Executors.newCachedThreadPool(ThreadFactories.named("TaskRunner"));
	private static final Map<String, AsyncTaskRunner<?>> keyed = new ConcurrentHashMap<>();

	public static void execute(AsyncTaskRunner<?> task) {
		pool.execute(task);
	}

	/**
	 * A second runner under the same key replaces the first in the key table; both still run.
	 */
	public static void execute(final String key, final AsyncTaskRunner<?> task) {
		keyed.put(key, task);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					keyed.remove(key, task);
				}
			}
		});
	}

	public static boolean isRunning(String key) {
		AsyncTaskRunner<?> task = key == null ? null : keyed.get(key);
		return task != null && !task.isDone();
	}

	public static void cancel(AsyncTaskRunner<?> task) {
		if (task != null) {
			task.cancel(true);
		}
	}

	public static void cancel(String key) {
		AsyncTaskRunner<?> task = key == null ? null : keyed.remove(key);
		cancel(task);
	}
}
