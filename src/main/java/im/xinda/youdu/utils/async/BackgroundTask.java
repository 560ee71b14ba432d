package im.xinda.youdu.utils.async;

import java.util.concurrent.Callable;

/**
 * The work of an AsyncTaskRunner, run on a background thread.
 */
public interface BackgroundTask<T> extends Callable<T> {
	@Override
	T call() throws Exception;
}
