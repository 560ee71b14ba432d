package im.xinda.youdu.datastructure.task;

/**
 * A unit of retryable work with an id. Tasks of the same group key may cover one another, so a
 * pending task that another covers need not run.
 */
public class Task {
	private final String id;

	public Task(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getGroupKey() {
		return id;
	}

	public boolean covers(Task task) {
		return false;
	}
}
