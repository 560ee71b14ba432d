package im.xinda.youdu.utils.async;

import im.xinda.youdu.lib.task.SerialTaskExecutor;

/**
 * A named queue whose tasks and futures run one at a time in submission order.
 */
public class TaskQueue extends SerialTaskExecutor {

	private TaskQueue(String name) {
		super(name);
	}

	public static TaskQueue create(String name) {
		return new TaskQueue(name);
	}
}
