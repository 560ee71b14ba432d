/*
 * Contract shared by the executors: implementations supply the four abstract methods, and post,
 * submit and executeDelayed just forward to execute, executeFuture or postDelayed.
 */
package im.xinda.youdu.lib.task;

import java.util.concurrent.FutureTask;

public interface TaskExecutor {
	public void execute(Task task);

	public void executeFuture(FutureTask task);

	public boolean postDelayed(Task task, long timeoutMillis);

	public void reset();

	default void post(Task task) {
		execute(task);
	}

	default void submit(Task task) {
		execute(task);
	}

	default void submit(FutureTask task) {
		executeFuture(task);
	}

	default boolean executeDelayed(Task task, long delayMillis) {
		return postDelayed(task, delayMillis);
	}
}
