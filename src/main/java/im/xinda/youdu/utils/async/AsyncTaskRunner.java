package im.xinda.youdu.utils.async;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask around a BackgroundTask. get() never throws: a failed, cancelled or interrupted
 * task gives null.
 */
public class AsyncTaskRunner<T> extends FutureTask<T> {
	private AsyncTaskRunner<?> dependency;
	private int priority;

	public AsyncTaskRunner(BackgroundTask<T> task) {
		super(task);
	}

	/**
	 * This runner starts its work only after the other one has finished, whatever its result.
	 */
	public void dependsOn(AsyncTaskRunner<?> other) {
		this.dependency = other;
	}

	/**
	 * Lower values run first on a BackgroundExecutor; the default is 0.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public void run() {
		if (dependency != null && !isDone()) {
			dependency.get();
		}
		super.run();
	}

	@Override
	public T get() {
		try {
			return super.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LogUtils.logThrowable(e);
		} catch (CancellationException e) {
			// cancelled on purpose: nothing to report
		} catch (Exception e) {
			LogUtils.logThrowable(e);
		}
		return null;
	}
}
