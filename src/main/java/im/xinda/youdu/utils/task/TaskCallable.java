package im.xinda.youdu.utils.task;

import im.xinda.youdu.datastructure.task.TaskRequest;

import java.util.concurrent.Callable;

/**
 * Runs a TaskRequest's work when its TaskFuture runs.
 */
public class TaskCallable<T> implements Callable<T> {
	private final TaskRequest<T> request;

	public TaskCallable(TaskRequest<T> request) {
		this.request = request;
	}

	@Override
	public T call() throws Exception {
		return request.call();
	}
}
