/*
 * Runs a TaskRequest through a TaskCallable as a FutureTask and keeps the request so its Task can
 * be read back. When the task finishes, it notifies an optional listener. Its get never throws:
 * interruption, cancellation and failure all come back as null after logging. The stopped flag is
 * only set and read through its accessors.
 */
package im.xinda.youdu.datastructure.task;

import im.xinda.youdu.datastructure.retry.TaskFutureListener;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.task.TaskCallable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

public class TaskFuture<T> extends FutureTask<T> {

    private TaskRequest<T> request;
    private boolean stopped;
    private TaskFutureListener listener;

    public TaskFuture(TaskRequest<T> request) {
        super(new TaskCallable(request));
        this.request = request;
    }

    public Task getRequest() {
        return request.getTask();
    }

    public void setListener(TaskFutureListener listener) {
        this.listener = listener;
    }

    /**
     * A FutureTask runs only once, so running the same request again needs a new future built over
     * it. The listener and the stopped flag are not carried over.
     */
    public TaskFuture<T> copy() {
        return new TaskFuture<T>(request);
    }

    @Override
    public T get() {
        try {
            // If the calling thread is already interrupted, this returns null at once without
            // waiting, and the interrupt flag stays set.
            if (Thread.currentThread().isInterrupted())
                return null;
            return super.get();
        } catch (InterruptedException e) {
            LogUtils.logThrowable(e);
        } catch (CancellationException e) {
            LogUtils.logThrowable(e);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
        return null;
    }

    /**
     * FutureTask calls done after a normal finish, a failure or a cancellation, so the listener
     * hears about all three. The listener must be set before the task completes, or it will not be
     * told.
     */
    @Override
    protected void done() {
        super.done();
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
