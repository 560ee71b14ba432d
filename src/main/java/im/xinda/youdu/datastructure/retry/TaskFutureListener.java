package im.xinda.youdu.datastructure.retry;

import im.xinda.youdu.datastructure.task.TaskFuture;

/**
 * Told when a TaskFuture completes, fails or is cancelled.
 */
public interface TaskFutureListener {
	void onTaskFinished(TaskFuture future);
}
