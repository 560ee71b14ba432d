/*
 * Tests the executors from TaskExecutors. A serial executor runs tasks in order, off the main
 * thread, and goes on after a task throws. The main executor runs tasks on the main looper only
 * when the looper is idled, and removeCallback or reset can cancel its delayed and timed posts.
 * TimedTask records how long its task ran, so isTimedOut can judge it against a limit.
 */
package im.xinda.youdu.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorsTest {
	/**
	 * Synchronized because the serial executor's thread adds to it while the test thread reads it.
	 */
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

	private Task task(final String name) {
		return new Task() {
			@Override
			protected void run() throws Exception {
				if (name.startsWith("fail"))
					throw new IllegalStateException(name);
				// The "@main" suffix shows which thread ran each task.
				ran.add(name + (TaskExecutors.isMainThread() ? "@main" : ""));
			}
		};
	}

	@Test
	public void serialExecutorRunsInOrderOffTheMainThreadPastAFailingTask() throws Exception {
		TaskExecutor serial = TaskExecutors.newSerialExecutor("t45");
		final CountDownLatch done = new CountDownLatch(1);
		for (String name : new String[]{"a", "b", "fail", "c"})
			serial.execute(task(name));
		// The executor keeps order, so when this last task counts down, a, b, fail and c have all
		// run.
		serial.execute(new Task() {
			@Override
			protected void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("a", "b", "c"), ran);
		// postDelayed returns false on both the serial and the global executor, so these tasks are
		// not scheduled.
		assertFalse(serial.postDelayed(task("never"), 1));
		assertFalse(TaskExecutors.getGlobalExecutor().postDelayed(task("never"), 1));
	}

	@Test
	public void mainExecutorRunsOnTheLooperAndDelayedTasksCanBeRemovedOrReset() {
		MainThreadTaskExecutor main = TaskExecutors.getMainExecutor();
		main.execute(task("now"));
		TimedTask removed = new TimedTask(task("removed"), true);
		assertTrue(main.postTimedTask(removed, 1000));
		assertTrue(main.postDelayed(task("later"), 500));
		assertTrue(ran.isEmpty());
		ShadowLooper.idleMainLooper();
		// Idling without moving the clock runs only the immediate task; the 500 ms and 1000 ms
		// posts still wait.
		assertEquals(Arrays.asList("now@main"), ran);

		main.removeCallback(removed);
		// After two seconds "later" has run, but the removed timed task has not.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("now@main", "later@main"), ran);

		main.postDelayed(task("reset"), 10);
		// reset drops the pending 10 ms task, so the count stays 2.
		main.reset();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, ran.size());
	}

	/** What TaskTimeoutMonitor reads: not started is never late; a finished task is judged by its own run time. */
	@Test
	public void timedTaskCatchesFailuresAndMeasuresItsRunTime() {
		TimedTask slow = new TimedTask(new Task() {
			@Override
			protected void run() throws Exception {
				Thread.sleep(60);
				throw new Exception("after sleeping");
			}
		}, true);
		// A task that has not started is never timed out, even with a zero limit.
		assertFalse(slow.isTimedOut(0));
		// run catches the Exception the task throws, and the test goes on.
		slow.run();
		assertTrue(slow.isFinished());
		// The task slept 60 ms, which exceeds a 20 ms limit but not a 10000 ms one.
		assertTrue(slow.isTimedOut(20));
		assertFalse(slow.isTimedOut(10000));
	}
}
