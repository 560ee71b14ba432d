/*
 * Runs network tasks that are retried until they report success, spread over up to four serial
 * executors. submit cancels and drops any pending task of the same group, records the new future
 * and sends it to a worker picked by the hash of its group key. When a future finishes, this
 * manager, set as its listener, removes it from the pending deque. If it was not cancelled, did
 * not return true and was not stopped, it resubmits a copy after a short pause, but only within
 * three minutes of the request's time.
 */
package im.xinda.youdu.service;

import im.xinda.youdu.datastructure.retry.RetryInfo;
import im.xinda.youdu.datastructure.task.TaskFuture;
import im.xinda.youdu.datastructure.retry.TaskFutureListener;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.TaskExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class NetworkRetryManager implements TaskFutureListener {

    private static NetworkRetryManager instance;
    /**
     * Futures that have been dispatched but have not finished yet; schedule scans it to find tasks
     * of the same group that should give way to a new one.
     */
    private BlockingDeque<TaskFuture> pendingTasks;
    /**
     * Filled lazily by dispatchToWorker; a slot stays null until a task first hashes to it.
     */
    private final TaskExecutor[] workers;

    private NetworkRetryManager() {
        pendingTasks = new LinkedBlockingDeque<>();
        workers = new TaskExecutor[4];
    }

    private static synchronized NetworkRetryManager getInstance() {
        if (null == instance) {
            instance = new NetworkRetryManager();
        }
        return instance;
    }

    /**
     * Synchronized so two callers cannot both create an executor for the same empty slot. The same
     * group key always lands on the same serial worker, so tasks of one group run one after
     * another.
     */
    private synchronized void dispatchToWorker(TaskFuture future) {
        int hash = future.getRequest().getGroupKey().hashCode() % workers.length;
        // Java's % keeps the sign of the hash, so a negative hash is shifted up: for example -7 %
        // 4 is -3, and adding 4 gives slot 1.
        if (hash < 0) {
            hash += workers.length;
        }
        TaskExecutor worker = workers[hash];
        if (worker == null) {
            String prefix = "NetworkRetryService";
            worker = TaskExecutors.newSerialExecutor(prefix + "_" + hash);
            workers[hash] = worker;
        }
        worker.executeFuture(future);
    }

    private void schedule(TaskFuture future) {
        if (future == null) {
            return;
        }
        // stop the tasks of the same group that are still pending
        List<TaskFuture> toBeRemoved = null;
        for (TaskFuture item : pendingTasks) {
            if (item.getRequest().isSameGroup(future.getRequest())) {
                if (toBeRemoved == null) {
                    toBeRemoved = new ArrayList<>();
                }
                toBeRemoved.add(item);
            }
        }
        if (toBeRemoved != null) {
            for (TaskFuture item : toBeRemoved) {
                // A stopped flag is set even on items that are already done, so their finish
                // callback returns at the isStopped check and does not retry them.
                if (!item.isCancelled() && !item.isDone()) {
                    item.cancel(false);
                }
                item.setStopped(true);
            }
            pendingTasks.removeAll(toBeRemoved);
        }
        // The listener is set before dispatch so that onTaskFinished is reached for this future
        // once it completes.
        future.setListener(this);
        pendingTasks.offer(future);
        dispatchToWorker(future);
    }

    public static void submit(TaskFuture future) {
        getInstance().schedule(future);
    }

    private boolean isTimeout(long time, long timeout) {
        long now = System.currentTimeMillis();
        // A clock that has moved backwards (now earlier than time) also counts as timed out, so a
        // wrong time cannot keep a task retrying for ever.
        return now - time > timeout || now < time;
    }

    @Override
    public void onTaskFinished(TaskFuture future) {
        pendingTasks.remove(future);
        if (future.isCancelled()) {
            return;
        }
        // Only a result that is a Boolean true ends the retries; a false value, a null value or a
        // non-Boolean result all count as failure.
        Boolean result = (future.get() instanceof Boolean)
                ? (Boolean) future.get() : null;
        if (result != null && result) {
            return;
        }
        if (future.isStopped()) {
            return;
        }
        final RetryInfo item = future.getRequest();
        if (!isTimeout(item.getTime(), 3 * 60 * 1000)) {
            try {
                // Waits 1 s while the request is at most 2 s old, otherwise 5 s; the sleep blocks
                // whatever thread called this listener before the copy is resubmitted.
                Thread.sleep(isTimeout(item.getTime(), 2000) ? 5000 : 1000);
            } catch (Exception ignore) {
            }
            submit(future.copy());
        } else {
            LogUtils.error("retry task time out, time:" + item.getTime() + "," + item.toString());
        }
    }
}
