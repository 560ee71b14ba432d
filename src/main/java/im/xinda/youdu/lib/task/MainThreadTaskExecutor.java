/*
 * Posts tasks to the main looper through one handler shared by all instances, so they run on the
 * UI thread in posting order.
 */
package im.xinda.youdu.lib.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

public class MainThreadTaskExecutor implements TaskExecutor {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void execute(Task task) {
		handler.post(new TimedTask(task));
	}

	@Override
	public void executeFuture(FutureTask task) {
		handler.post(task);
	}

	@Override
	public boolean postDelayed(Task task, long timeoutMillis) {
		// Skips timeout tracking, so the task isn't registered with the monitor while it waits out
		// its delay.
		return postTimedTask(new TimedTask(task, true), timeoutMillis);
	}

	@Override
	public void reset() {
		// Null removes every pending callback and message on the shared handler, whichever
		// instance posted them.
		handler.removeCallbacksAndMessages(null);
	}

	public boolean postTimedTask(TimedTask task, long timeoutMillis) {
		return handler.postDelayed(task, timeoutMillis);
	}

	public void removeCallback(Runnable callback) {
		handler.removeCallbacks(callback);
	}
}
