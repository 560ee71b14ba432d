/*
 * Runs tasks in parallel on a cached pool of named threads; plain tasks are wrapped in TimedTask
 * for overrun tracking and exception logging, FutureTasks go in unwrapped, and delayed posting is
 * refused.
 */
package im.xinda.youdu.lib.task;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConcurrentTaskExecutor implements TaskExecutor {
	private static int maxThreads = 4;
	private static int keepAliveTime = 30;
	private static TimeUnit keepAliveUnit = TimeUnit.SECONDS;

	private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
	private ExecutorService executor;
	private final String threadName;

	public ConcurrentTaskExecutor(String threadName) {
		this.threadName = threadName;
		executor = Executors.newCachedThreadPool(
				ThreadFactories.named(this.threadName));
	}

	@Override
	public void execute(Task task) {
		TimedTask timedTask = new TimedTask(task);
		executor.submit(timedTask);
	}

	@Override
	public void executeFuture(FutureTask task) {
		executor.submit(task);
	}

	@Override
	public boolean postDelayed(Task task, long timeoutMillis) {
		LogUtils.error("postDelayed is not support in ConcurrentTaskExecutor");
		return false;
	}

	@Override
	public void reset() {
		// shutdown lets already queued tasks finish on the old pool while a fresh pool takes later
		// submissions.
		executor.shutdown();
		executor = Executors.newCachedThreadPool(
				ThreadFactories.named(this.threadName));
	}
}
