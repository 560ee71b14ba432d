/*
 * Queues attachment, image, icon, banner, preview and video fetches and hands them one by one to a
 * single background thread. Each static entry point wraps its work in an AsyncTaskRunner and
 * enqueues it under a key, which marks the key pending. The task calls finishTask on that key when
 * its work is done, so isPending tells callers whether a fetch for that key is outstanding. Most
 * tasks first resolve the resource without downloading, and only download and post a notification
 * when that local lookup fails. The thread starts on the first enqueue and its loop never exits.
 */
package im.xinda.youdu.loader;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.AttachmentManager;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ResourceDownloader extends Thread {
    /**
     * Created eagerly; the thread itself starts only on the first enqueue.
     */
    private static ResourceDownloader instance = new ResourceDownloader();

    private BlockingQueue<AsyncTaskRunner> taskQueue = new LinkedBlockingQueue<AsyncTaskRunner>();
    /**
     * Wrapped with Collections.synchronizedSet because callers add keys, tasks remove them on the
     * worker thread, and isPending may query from any thread.
     */
    private Set<String> pendingKeys;

    private ResourceDownloader() {
        pendingKeys = Collections.synchronizedSet(new HashSet<String>());
        setName("AttachmentDownloader");
    }

    public static ResourceDownloader getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first callers cannot both see state NEW and call start twice, which
     * would throw IllegalThreadStateException. Duplicate keys are not checked: enqueuing the same
     * key twice runs both tasks, and the first one to finish clears the key.
     */
    synchronized private void enqueue(String taskId, AsyncTaskRunner task) {
        taskQueue.offer(task);
        pendingKeys.add(taskId);
        if (Thread.State.NEW == getState()) {
            start();
        }
    }

    public void finishTask(String key) {
        pendingKeys.remove(key);
    }

    public boolean isPending(String key) {
        return pendingKeys.contains(key);
    }

    public static void downloadImage(final String imageId, final int sizeType) {
        downloadImageSized(imageId, sizeType, false);
    }

    private static Pair<String, Integer> downloadImageSized(final String imageId, final int sizeType, boolean sync) {
        // The size type is appended to the id, so id abc with size 1 gives key abc1, and each size
        // is pending separately.
        final String key = imageId + sizeType;
        AsyncTaskRunner<Pair<String, Integer>> task = new AsyncTaskRunner<>(new BackgroundTask<Pair<String, Integer>>() {
            @Override
            public Pair<String, Integer> call() throws Exception {
                // Only size types 0 to 2 are accepted; any other value fails the task.
                if (sizeType < 0 || sizeType > 2) {
                    throw new IllegalStateException("unknown size type:" + sizeType);
                }

                AttachmentManager mgr = AppSessionManager.getUserSession().getFileDataModel();
                Pair<String, Integer> ret = mgr.resolveFilePath(imageId, sizeType, false);
                // Downloads when nothing local exists or when the local copy's size type is below
                // the request, for example a cached 0 when 2 was asked for.
                if (ret.first == null || ret.second < sizeType) {
                    ret = mgr.resolveFilePath(imageId, sizeType, true);
                    NotificationDispatcher.post("ON_IMAGE_DOWNLOADED", new Object[]{imageId, sizeType, ret.first});
                }
                ResourceDownloader.getInstance().finishTask(key);
                return ret;
            }
        });
        getInstance().enqueue(key, task);
        // With sync, the method returns whatever task.get yields; the public async path returns
        // null.
        if (sync) {
            return task.get();
        }
        return null;
    }

    /**
     * Loads the app info, then fetches the logo thumbnail only if the app has a non-empty logo id.
     */
    public static void downloadAppIcon(final String appId) {
        AsyncTaskRunner<Void> task = new AsyncTaskRunner<>(new BackgroundTask<Void>() {
            @Override
            public Void call() throws Exception {
                AppInfo appInfo = AppSessionManager.getUserSession().getFileModel().getApp(appId, true);
                if (appInfo != null && !StringUtils.isEmpty(appInfo.getLogoId())) {
                    AttachmentManager mgr = AppSessionManager.getUserSession().getFileDataModel();
                    String path = mgr.resolveThumbPath(appInfo.getLogoId(), false);
                    if (!FileUtils.isPathExisting(path)) {
                        path = mgr.resolveThumbPath(appInfo.getLogoId(), true);
                        NotificationDispatcher.post("ON_APP_ICON_DOWNLOADED", new Object[]{appInfo.getLogoId(), path});
                    }
                }
                ResourceDownloader.getInstance().finishTask(appId);
                return null;
            }
        });
        getInstance().enqueue(appId, task);
    }

    public static void downloadBanner(final String fileId) {
        // The prefix keeps banner keys apart from the bare-id keys used by other tasks.
        final String key = "logo-" + fileId;
        AsyncTaskRunner<Void> task = new AsyncTaskRunner<>(new BackgroundTask<Void>() {
            @Override
            public Void call() throws Exception {
                AttachmentManager mgr = AppSessionManager.getUserSession().getFileDataModel();
                String path = mgr.resolveThumbPath(fileId, false);
                if (!FileUtils.isPathExisting(path)) {
                    path = mgr.resolveThumbPath(fileId, true);
                    NotificationDispatcher.post("ON_BANNER_DOWNLOADED", new Object[]{fileId, path});
                }
                ResourceDownloader.getInstance().finishTask(key);
                return null;
            }
        });
        getInstance().enqueue(key, task);
    }

    public static void prepareFile(final String fileId) {
        AsyncTaskRunner<Void> task = new AsyncTaskRunner<>(new BackgroundTask<Void>() {
            @Override
            public Void call() throws Exception {
                // getAudioPath is called only for its effect, and no notification is posted.
                AppSessionManager.getUserSession().getFileDataModel().getAudioPath(fileId);
                ResourceDownloader.getInstance().finishTask(fileId);
                return null;
            }
        });
        getInstance().enqueue(fileId, task);
    }

    public static void downloadVideoPreview(String resourceId) {
        downloadPreviewFile(resourceId, true);
    }

    public static void downloadPreviewFile(final String fileId, final boolean forced) {
        final String key = fileId + "preview";
        AsyncTaskRunner<Void> task = new AsyncTaskRunner<>(new BackgroundTask<Void>() {
            @Override
            public Void call() throws Exception {
                AttachmentManager mgr = AppSessionManager.getUserSession().getFileDataModel();
                String path = mgr.resolveCachePath(fileId, false);
                // Unless forced, a lookup that returned the FILE_NOT_IN_SERVER marker is not
                // retried; downloadVideoPreview always forces.
                if (!FileUtils.isPathExisting(path) && (forced || !"FILE_NOT_IN_SERVER".equals(path))) {
                    path = mgr.resolveCachePath(fileId, true);
                    NotificationDispatcher.post("ON_VIDEO_PREVIEW_DOWNLOADED", new Object[]{fileId, path});
                }
                ResourceDownloader.getInstance().finishTask(key);
                return null;
            }
        });
        getInstance().enqueue(key, task);
    }

    public static void downloadVideo(final String resourceId, final String fileName) {
        AsyncTaskRunner<Void> task = new AsyncTaskRunner<>(new BackgroundTask<Void>() {
            @Override
            public Void call() throws Exception {
                Attachment attachment = AppSessionManager.getUserSession().getFileDataModel().getVideoAttachment(resourceId, fileName);
                // Here the key is cleared before the notification is posted, whereas the other
                // tasks clear it just before returning.
                ResourceDownloader.getInstance().finishTask(resourceId);
                NotificationDispatcher.post("ON_VIDEO_DOWNLOADED", new Object[]{resourceId, attachment});
                return null;
            }
        });
        getInstance().enqueue(resourceId, task);
    }

    public static void downloadAttachment(final String resourceId, final String fileName, boolean appendName,
                                          final MsgSegmentBase.ContentType contentType, final String sessionId, final long msgId) {
        AsyncTaskRunner<Void> task = new AsyncTaskRunner<>(new BackgroundTask<Void>() {
            @Override
            public Void call() throws Exception {
                AttachmentManager mgr = AppSessionManager.getUserSession().getFileDataModel();
                String path = mgr.getFileAttachment(resourceId, fileName, false, contentType, false).getPath();
                if (!FileUtils.isPathExisting(path)) {
                    Attachment atta = mgr.getFileAttachment(resourceId, fileName, false, contentType, true);
                    // The stored attachment is updated only when a session id is given, the
                    // message's sender differs from this account's gid, and the downloaded
                    // attachment is in the READY state.
                    if (!StringUtils.isEmpty(sessionId)
                            && AppSessionManager.getUserSession().getMessageModel().getMessage(sessionId, msgId).getSender() != AppSessionManager.getUserSession().getAccountInfo().getGid()
                            && atta.getState() == Attachment.AttachmentState.READY.getValue()) {
                        AppSessionManager.getUserSession().getDataManager().getOrgFileStore().updateAttachment(atta);
                    }
                    NotificationDispatcher.post("ON_FILE_DOWNLOADED", new Object[]{resourceId, atta});
                }
                ResourceDownloader.getInstance().finishTask(resourceId);
                return null;
            }
        });
        // downloadAppIcon, prepareFile, downloadVideo and downloadAttachment all use the bare id
        // as their key, so equal ids share one pending entry.
        getInstance().enqueue(resourceId, task);
    }

    @Override
    public void run() {
        // take blocks until a task is queued. Any exception, including an interruption, is logged
        // and the loop continues.
        while (true) {
            try {
                AsyncTaskRunner task = taskQueue.take();
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                LogUtils.logThrowable(e);
            } catch (Exception e) {
                LogUtils.logThrowable(e);
            }
        }
    }
}
