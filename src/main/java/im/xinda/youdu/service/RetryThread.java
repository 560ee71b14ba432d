/*
 * Single background thread that resends messages one at a time, working from a queue of retry
 * items keyed by message key. submit records an item per key, reusing the first one, and queues
 * it. The loop takes the next item once no send is outstanding or the last one has gone 30 seconds
 * without a report, then marks it current and resends it through the message model. reportResult
 * closes the current send and may put the same item back at the front of the queue. Items older
 * than five minutes are dropped.
 */
package im.xinda.youdu.service;

import im.xinda.youdu.datastructure.retry.RetryInfo;
import im.xinda.youdu.datastructure.task.TaskItem;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.utils.Callback;

import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class RetryThread extends Thread {
    /**
     * Created by getInstance on the first submit or report; the constructor starts the thread
     * right away.
     */
    private static RetryThread instance;

    private BlockingDeque<RetryInfo> queue;
    /**
     * Time the current item was handed to dispatchRetry; run uses it for the 30 second wait, and
     * zero means no send is outstanding.
     */
    private long sentTime;
    /**
     * One item per key. An entry stays here while the key may still be retried and is removed once
     * it ends or ages past five minutes.
     */
    private Map<String, RetryInfo> pending;
    /**
     * Key of the item most recently dispatched; run and onSendResult read and clear it under the
     * object's lock.
     */
    private String currentKey;

    private RetryThread() {
        super();
        queue = new LinkedBlockingDeque<>();
        pending = new ConcurrentHashMap<>();
        start();
    }

    private static synchronized RetryThread getInstance() {
        if (null == instance) {
            instance = new RetryThread();
        }
        return instance;
    }

    private void enqueue(String key, String name, long size, Callback<Boolean> callback) {
        // A repeated submit for a known key keeps the name, size and callback from the first call
        // but still queues the item again, so one key can appear in the queue more than once.
        RetryInfo item = pending.get(key);
        if (item == null) {
            item = new TaskItem(key).setSize(size).setName(name).setCallback(callback);
            pending.put(key, item);
        }
        queue.offer(item);
    }

    public static void submit(String key, String name, long size, Callback<Boolean> callback) {
        getInstance().enqueue(key, name, size, callback);
    }

    /**
     * Returns the time of the pending item for the key, or -1 when the key is null, unknown or
     * more than five minutes old; in the last case the entry is also removed.
     */
    public long getRetryTime(String key) {
        if (key == null) {
            return -1;
        }
        RetryInfo item = pending.get(key);
        if (item == null) {
            return -1;
        }
        if (isTimeout(item.getTime(), 5 * 60 * 1000)) {
            pending.remove(key);
            return -1;
        }
        return item.getTime();
    }

    /**
     * Re-queues the item at the head only when the report is not a network error, it is for the
     * item currently being sent, and the item is still within its five minute window. In every
     * case the current send is cleared so run can move on, and a key that is not re-queued loses
     * its pending entry.
     */
    public synchronized boolean onSendResult(String key, boolean networkError) {
        boolean result = false;
        if (!networkError) {
            if (currentKey != null && currentKey.equals(key)) {
                RetryInfo item = pending.get(key);
                if (getRetryTime(key) != -1 && item != null) {
                    result = true;
                    queue.addFirst(item);
                }
            }
        }
        sentTime = 0;
        currentKey = null;
        if (!result) {
            pending.remove(key);
        }
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("send result:" + result + ", " + key + ", " + networkError + ", " + queue.toString());
        }
        return result;
    }

    public static boolean reportResult(String key, boolean networkError) {
        return getInstance().onSendResult(key, networkError);
    }

    @Override
    public void run() {
        while (true) {
            try {
                while (true) {
                    // take the next item once the current one is answered or has waited too long
                    boolean idle;
                    synchronized (this) {
                        // A send with no report for 30 seconds is treated as over, so one lost
                        // report does not stall the queue.
                        idle = currentKey == null || isTimeout(sentTime, 30 * 1000);
                        if (idle) {
                            sentTime = 0;
                            currentKey = null;
                        }
                    }
                    if (idle) {
                        // Blocks until an item arrives; the lock is not held here, so reportResult
                        // can still run while the thread waits.
                        RetryInfo item = queue.take();
                        if (item == null) {
                            continue;
                        }
                        try {
                            // An expired item is not resent; a TaskItem's callback gets true and
                            // the loop moves on without becoming busy.
                            if (isTimeout(item.getTime(), 5 * 60 * 1000)) {
                                if (item instanceof TaskItem) {
                                    ((TaskItem) item).getCallback().onResult(true);
                                }
                                continue;
                            }
                            // The key and time are set before resending, so a report that arrives
                            // during dispatchRetry can match currentKey.
                            synchronized (this) {
                                sentTime = System.currentTimeMillis();
                                currentKey = item.getKey();
                            }
                            dispatchRetry(item);
                        } catch (Exception e) {
                            LogUtils.error(e.toString());
                        }
                    }
                    // Caps polling at two checks a second while a send is outstanding.
                    sleep(500);
                }
            } catch (InterruptedException e) {
                LogUtils.logThrowable(e);
            }
        }
    }

    private boolean isTimeout(long time, long timeout) {
        long now = System.currentTimeMillis();
        return now - time > timeout || now < time;
    }

    /**
     * Returns true only for a TaskItem, which is resent by message id; any other RetryInfo is
     * logged and dropped.
     */
    private boolean dispatchRetry(RetryInfo item) {
        if (item instanceof TaskItem) {
            TaskItem task = (TaskItem) item;
            resendMessage(task);
            return true;
        } else {
            LogUtils.error("unknown retry info：" + item.toString());
        }
        return false;
    }

    private void resendMessage(TaskItem item) {
        AppSessionManager.getUserSession().getMessageModel().resendMessageById(item.getKey(), item.getName(), item.getSize());
    }

}
