package im.xinda.youdu.datastructure.task;

import im.xinda.youdu.datastructure.retry.RetryInfo;

/**
 * A unit of retryable work with an id. Tasks of the same group key may cover one another, so a
 * pending task that another covers need not run.
 */
public class Task implements RetryInfo {
	private final String id;
	private final long time = System.currentTimeMillis();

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

	public boolean isSameGroup(Task task) {
		return task != null && getGroupKey() != null && getGroupKey().equals(task.getGroupKey());
	}

	@Override
	public String getKey() {
		return id;
	}

	/**
	 * When the task was created; retries give up on old tasks.
	 */
	@Override
	public long getTime() {
		return time;
	}
}
