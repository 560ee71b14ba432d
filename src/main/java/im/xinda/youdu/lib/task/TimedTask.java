/*
 * Wraps a Task so its exceptions are logged, and sent to the crash handler when the task asks for
 * it, instead of escaping the thread, and records start and end times. Unless tracking is skipped,
 * the constructor hands the wrapper to TaskTimeoutMonitor, and isTimedOut and reportAndClear
 * expose and log an overrun.
 */
package im.xinda.youdu.lib.task;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.CrashHandler;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeoutException;

public class TimedTask implements Runnable {

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private final Task task;
	private TimeoutException timeoutException;
 	private long startTime;
	private long endTime;
	private boolean reported = false;
	private boolean finished = false;

	public TimedTask(Task task, boolean skipTrack) {
		this.task = task;
		if (!skipTrack) {
			// Built now so its stack trace shows the submitting call path, not where the task
			// later runs.
			this.timeoutException = new TimeoutException("task timeout !");
			// register with the monitor that reports tasks running too long
			TaskTimeoutMonitor.watch(this);
		}
	}

	public TimedTask(Task task) {
		this(task, false);
	}

	@Override
	public void run() {
		try {
			this.startTime = System.currentTimeMillis();
			task.runTask();
		} catch (Exception e) {
			if (task.isReportToServer()) {
				CrashHandler.getInstance().handleException(e);
			}
			LogUtils.logThrowable(e);
		} finally {
			this.endTime = System.currentTimeMillis();
			this.finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Not started counts as in time; while running, now is compared with start plus the limit, and
	 * afterwards the run length, e.g. start 1000, end 1600, limit 500 gives true.
	 */
	public boolean isTimedOut(long timeOutMillis) {
		if (startTime <= 0) {
			return false;
		}
		if (endTime == 0) {
			return System.currentTimeMillis() > startTime + timeOutMillis;
		} else {
			return startTime + timeOutMillis < endTime;
		}
	}

	public void reportAndClear() {
		if (dateFormat != null) {
			LogUtils.error("task start time:" + dateFormat.format(startTime));
		}
		LogUtils.logThrowable(timeoutException);
		// Cleared so a repeat call passes null, which logThrowable ignores.
		timeoutException = null;
	}
}
