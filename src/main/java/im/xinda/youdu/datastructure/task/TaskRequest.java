package im.xinda.youdu.datastructure.task;

/**
 * The work a TaskFuture runs for its task; a retry runs the same request again.
 */
public abstract class TaskRequest<T> {
	private final Task task;

	public TaskRequest(Task task) {
		this.task = task;
	}

	public Task getTask() {
		return task;
	}

	public abstract T call() throws Exception;
}
