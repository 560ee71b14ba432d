/*
 * Runs tasks one at a time in submission order on a single named thread; plain tasks are wrapped
 * in TimedTask, FutureTasks go in as given, and postDelayed logs an error and returns false.
 */
package im.xinda.youdu.lib.task;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class SerialTaskExecutor implements TaskExecutor {
	private final ExecutorService executor;

	public SerialTaskExecutor(String threadName) {
		this.executor = Executors.newSingleThreadExecutor(ThreadFactories.named(threadName));
	}

	@Override
	public void execute(Task task) {
		executor.submit(new TimedTask(task));
	}

	@Override
	public void executeFuture(FutureTask task) {
		executor.submit(task);
	}

	@Override
	public boolean postDelayed(Task task, long timeoutMillis) {
		LogUtils.error("postDelayed is not support in SerialTaskExecutor");
		return false;
	}

	/**
	 * Does nothing; the thread and its queue stay as they are.
	 */
	@Override
	public void reset() {

	}
}
