/*
 * Hands out one shared main-thread executor and one shared concurrent pool, builds a new
 * single-thread executor on each newSerialExecutor call, and tells whether the caller runs on the
 * main looper's thread.
 */
package im.xinda.youdu.lib.task;

import android.os.Looper;

public class TaskExecutors {
	private static final MainThreadTaskExecutor mainExecutor = new MainThreadTaskExecutor();
	private static ConcurrentTaskExecutor globalExecutor = new ConcurrentTaskExecutor("GlobalConcurrent");

	public static MainThreadTaskExecutor getMainExecutor() {
		return mainExecutor;
	}

	public static TaskExecutor getGlobalExecutor() {
		return globalExecutor;
	}

	public static TaskExecutor newSerialExecutor(String threadName) {
		return new SerialTaskExecutor(threadName);
	}

	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
