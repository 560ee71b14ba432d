package im.xinda.youdu.lib.task;

/**
 * A unit of work handed to a TaskExecutor. Executors wrap it in a TimedTask, which calls runTask()
 * and logs what it throws.
 */
public abstract class Task {

	protected abstract void run() throws Exception;

	public void runTask() throws Exception {
		run();
	}

	/**
	 * A task asks for its failures to go to the crash handler by overriding this.
	 */
	public boolean isReportToServer() {
		return false;
	}
}
