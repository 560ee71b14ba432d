/*
 * Runs keyed AsyncTaskRunners one at a time on a single-thread executor. Each runner is recorded
 * under its key in a concurrent map from submission until it finishes or is cancelled, so cancel
 * can find it.
 */
package im.xinda.youdu.utils.async;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.ThreadFactories;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread running keyed AsyncTaskRunners in order; a key can be cancelled while its
 * runner waits or runs.
 */
public class TaskThread {
	private final String name;
	private final ExecutorService executor;
	private final Map<String, AsyncTaskRunner<?>> tasks = new ConcurrentHashMap<>();
	private boolean logEnabled = true;

	private TaskThread(String name) {
		this.name = name;
		this.executor = Executors.newSingleThreadExecutor(ThreadFactories.named(name));
	}

	public static TaskThread create(String name) {
		return new TaskThread(name);
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public void execute(final String key, final AsyncTaskRunner<?> task) {
		if (logEnabled) {
			LogUtils.info(name + " execute " + key);
		}
		tasks.put(key, task);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					// Removes the entry only if it still maps to this runner, so a later runner
					// put under the same key stays cancellable after this one ends.
					tasks.remove(key, task);
				}
			}
		});
	}

	/**
	 * Returns false when nothing runs or waits under the key.
	 */
	public boolean cancel(String key, boolean mayInterruptIfRunning) {
		AsyncTaskRunner<?> task = key == null ? null : tasks.remove(key);
		if (task == null) {
			return false;
		}
		if (logEnabled) {
			LogUtils.info(name + " cancel " + key);
		}
		// A runner cancelled while still waiting is skipped when the thread reaches it, since
		// FutureTask.run does nothing once the task is cancelled.
		return task.cancel(mayInterruptIfRunning);
	}
}
