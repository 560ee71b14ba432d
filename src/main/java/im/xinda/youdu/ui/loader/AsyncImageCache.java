/*
 * Loads avatar, app-icon and banner bitmaps for image targets on a background thread, with an
 * in-memory bitmap cache in front. load sets a cached bitmap at once, or shows a placeholder and
 * queues a weakly held request for one loader thread, which it starts on the first miss. The
 * thread asks the source for a file path and decodes it. It then posts the bitmap to the main
 * executor, where it is cached and set only if the target still carries the same url. When no file
 * can be decoded, the thread may ask the source to download it and park the request in the waiting
 * set; a download notification for that key moves the request back into the queue for one more
 * try.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.LargeHeadPortraitView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.AvatarUtil;
import im.xinda.youdu.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class AsyncImageCache {

    /**
     * The ordinal of each value is passed to the source as the type code in getLoadInfo and
     * tryLoad, so reordering the constants changes what the source receives.
     */
    enum ImageType {
        Gid,
        Session,
        App,
        Banner
    }

    private ImageSource source;
    private BitmapMemoryCache memoryCache;
    private LoaderThread loaderThread;

    /**
     * Entries are weak references; one whose request has already been collected yields null when
     * taken and is skipped by the loader thread.
     */
    private BlockingQueue<WeakReference<LoadRequest>> pendingQueue = new LinkedBlockingDeque<>();

    /**
     * Holds requests for which the source reported a started download; requeueWaiting empties it
     * of entries for a key when that key's download notification arrives.
     */
    private final Set<WeakReference<LoadRequest>> waitingRequests = new HashSet<>(0);

    /**
     * The loader thread is only created here and is started by the first cache miss in load.
     * Registering with the dispatcher routes the download notifications to the annotated handlers
     * below.
     */
    AsyncImageCache(int size)
    {
        memoryCache = new BitmapMemoryCache(size);
        loaderThread = new LoaderThread();
        loaderThread.setPriority(Thread.NORM_PRIORITY);
        NotificationDispatcher.register(this);
    }

    /**
     * Returns this for chaining. Without a source, load shows only placeholders and isCurrent
     * treats every queued request as stale.
     */
    AsyncImageCache setSource(ImageSource source)
    {
        this.source = source;
        return this;
    }

    protected void clearCache() {
        memoryCache.clearAll();
    }

    protected void removeCache(String fileName) {
        memoryCache.removeBitmap(fileName);
    }

    protected void putCache(String fileName, Bitmap bitmap) {
        memoryCache.putBitmap(fileName, bitmap);
    }

    protected Bitmap getCache(String fileName) {
        return memoryCache.getBitmap(fileName);
    }

    /**
     * The uri is set on the target before anything else, so the loader thread's stale checks
     * compare against the most recent request for that target. A null or empty url, or a missing
     * source, gets only the placeholder. On a cache hit the bitmap is set right away; on a miss
     * the request is queued. The common flag matters only for HeadPortraitView targets.
     */
    public void load(final ImageTarget target, final String url, final ImageType imageType, boolean common) {
        target.setUri(url);
        if (url == null || url.isEmpty() || source == null) {
            showPlaceholder(target, url, imageType);
            return;
        }

        final boolean isHead = target instanceof HeadPortraitView;
        if (isHead) {
            ((HeadPortraitView) target).setCommon(common);
        }

        Bitmap bitmap = memoryCache.getBitmap(url);

        if (bitmap != null) {
            target.setBitmap2(bitmap, false);
            if (isHead) {
                ((HeadPortraitView) target).setBorderWidth(0);
            }
        } else {
            // Banners keep whatever they already show while loading instead of switching to a
            // placeholder.
            if (!ImageType.Banner.equals(imageType)) {
                showPlaceholder(target, url, imageType);
            }

            pendingQueue.offer(new WeakReference<>(new LoadRequest(target, url, imageType)));
            // A Thread can be started only once, so checking for the NEW state avoids an
            // IllegalThreadStateException on every later miss.
            if (loaderThread.getState() == Thread.State.NEW)
            {
                loaderThread.start();
            }
        }
    }

    /**
     * Mode 1, which the loader thread picks for LargeHeadPortraitView targets, and banners decode
     * the raw image; everything else goes through the head-bitmap loader.
     */
    private Bitmap decodeBitmap(String path, int mode, ImageType type) throws OutOfMemoryError {
        if (mode == 1 || ImageType.Banner == type) {
            return ImageUtils.loadRawBitmap(path);
        } else {
            return ImageUtils.loadHeadBitmap(path, true);
        }
    }

    /**
     * display placeholder image
     *
     * @param target handle the placeholder
     */
    private void showPlaceholder(ImageTarget target, String key, ImageType imageType) {
        // Head views get a one-pixel border coloured from the key, with the App type choosing the
        // app variant of the colour; a loaded bitmap later sets the border width back to zero.
        if (target instanceof HeadPortraitView) {
            ((HeadPortraitView)target).setBorderWidth(1);
            ((HeadPortraitView)target).setBorderColor(AvatarUtil.getAvatarColor(key, ImageType.App.equals(imageType)));
        }

        target.setDrawable(getPlaceholder(key, imageType));
    }

    /**
     * 获取默认头像
     *
     * @return Drawable
     */
    private Drawable getPlaceholder(final String key, ImageType imageType) {
        // Checked in order: the banner drawable, a per-user avatar for an all-digit Gid key, the
        // assistant avatar for App, and otherwise an avatar looked up with the key as a user id. A
        // non-numeric Gid key such as "abc" therefore falls through to the last case, and
        // parseLong is reached only after isDigits passes.
        if (ImageType.Banner.equals(imageType)) {
            return ResourceUtils.getDrawable(R.drawable.banner);
        }

        if (AppUtils.isDigits(key) && ImageType.Gid.equals(imageType)) {
            return AvatarUtil.getAvatarForUser(Long.parseLong(key));
        }

        if (ImageType.App.equals(imageType)) {
            return AvatarUtil.getAssistantAvatar(key);
        }

        return AvatarUtil.getAvatarByUserId(key);
    }

    /**
     * The four handlers differ only in the notification name. Each requeues the waiting requests
     * whose url equals the given key; the error argument of the banner and app-icon handlers is
     * ignored.
     */
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onUserAvatarDownloaded(String userId) {
        requeueWaiting(userId);
    }

    @NotificationHandler(name = "NEW_SESSION_AVATAR_DOWNLAODED")
    private void onSessionAvatarDownloaded(String sessionId) {
        requeueWaiting(sessionId);
    }

    @NotificationHandler(name = "ON_BANNER_DOWNLOADED")
    private void onBannberDonwloaded(String fileName, String error) {
        requeueWaiting(fileName);
    }

    @NotificationHandler(name = "ON_APP_ICON_DOWNLOADED")
    private void onAppIconDonwloaded(String fileName, String error) {
        requeueWaiting(fileName);
    }

    // Moves waiting requests for this key (and cleared references) back to the pending queue
    private void requeueWaiting(String key) {
        // Matches are gathered first and removed after the loop, since removing from the HashSet
        // while iterating it would throw ConcurrentModificationException. The list stays null when
        // nothing matches.
        List<WeakReference<LoadRequest>> removes = null;

        for (WeakReference<LoadRequest> item: waitingRequests) {
            LoadRequest request = item.get();
            if (request == null || request.url.equals(key)) {
                if (removes == null) {
                    removes = new ArrayList<>();
                }

                if (request != null) {
                    // Marking the request cancelled stops a second download: if the requeued
                    // request still decodes nothing, the loader thread skips tryLoad for it.
                    request.cancelled = true;
                }
                removes.add(item);
            }
        }

        if (removes == null) {
            return;
        }

        waitingRequests.removeAll(removes);

        // Cleared references have already left the set and are not requeued.
        for (WeakReference<LoadRequest> item: removes) {
            if (item.get() != null) {
                pendingQueue.offer(item);
            }
        }
    }

    @Override
	public String toString()
	{
		return memoryCache.toString();
	}

    /**
     * Ties a target to the url it asked for. cancelled is set once the request has been moved out
     * of the waiting set.
     */
    class LoadRequest {
        ImageTarget target;
        String url;
        ImageType imageType;
        boolean cancelled;

        LoadRequest(ImageTarget target, String url, ImageType imageType) {
            this.target = target;
            this.url = url;
            this.imageType = imageType;
        }
    }

    class LoaderThread extends Thread {
        /**
         * A request is stale once a later load has given its target a different uri; for example,
         * a target asked for "42" and then for "57" drops the "42" request.
         */
        public boolean isCurrent(final LoadRequest request) {
            return source != null && request.url.equals(request.target.getUri());
        }

        /**
         * The bitmap is set through the main executor, and staleness is checked again there
         * because the target may be given a new uri while the task waits. shared means the bitmap
         * came from the memory cache, so it is not put back into it.
         */
        private void deliver(final LoadRequest request, final Bitmap bitmap, final boolean shared) {
            TaskExecutors.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    if (!isCurrent(request)) {
                        return;
                    }

                    if (bitmap != null) {
                        if (!shared) {
                            memoryCache.putBitmap(request.url, bitmap);
                        }
                        request.target.setBitmap2(bitmap, false);

                        if (request.target instanceof HeadPortraitView) {
                            ((HeadPortraitView) request.target).setBorderWidth(0);
                        }
                    }
                }
            });
        }

        @Override
        public void run() {
            // The loop never ends; an interrupt while taking from the queue is logged and waiting
            // resumes.
            while (true) {
                try {
                    final LoadRequest request = pendingQueue.take().get();
                    if (request == null || !isCurrent(request)) {
                        continue;
                    }

                    Bitmap bitmap = null;

                    // The pair carries the local path and whether a download is in progress. A
                    // null result leaves the path null, so nothing is decoded and no download is
                    // attempted.
                    Pair<String, Boolean> result = source.getLoadInfo(request.url, request.imageType.ordinal());
                    String path = null;
                    boolean downloading = false;
                    if (result != null)
                    {
                        path = result.first;
                        downloading = result.second;
                    }

                    // Checked again because the target may have been given another uri while
                    // getLoadInfo ran.
                    if (!isCurrent(request)) {
                        continue;
                    }

                    boolean shared = false;
                    // Another request for the same url may have filled the cache since this one
                    // was queued.
                    bitmap = memoryCache.getBitmap(request.url);
                    if (bitmap == null) {
                        try {
                            int mode = request.target instanceof LargeHeadPortraitView ? 1 : 0;
                            // The path the source returns for a file the server does not have is
                            // never decoded.
                            if (path != null && !"FILE_NOT_IN_SERVER".equals(path)) {
                                bitmap = decodeBitmap(path, mode, request.imageType);
                            }
                        } catch (OutOfMemoryError e) {
                            LogUtils.logThrowable(e);
                        }
                    } else {
                        shared = true;
                    }

                    if (bitmap != null) {
                        deliver(request, bitmap, shared);
                    } else  {
                        // No download is started when the source knew nothing, the server lacks
                        // the file, the request was already requeued once, or a file exists at the
                        // path with no download running, which here means decoding it gave no
                        // bitmap.
                        boolean needDownload = true;
                        if (result == null || "FILE_NOT_IN_SERVER".equals(path) || request.cancelled)
                        {
                            needDownload = false;
                        }
                        else if (!downloading && FileUtils.isPathExisting(path))
                        {
                            needDownload = false;
                        }

                        // The request is parked only when tryLoad reports that it started a load.
                        // Parking and clearing the target happen in a main-executor task, and only
                        // if the request is still current there.
                        if (needDownload && source.tryLoad(request.url, request.imageType.ordinal())) {
                            TaskExecutors.getMainExecutor().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    if (isCurrent(request)) {
                                        waitingRequests.add(new WeakReference<>(request));
                                        request.target.clear();
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    LogUtils.logThrowable(e);
                }
            }
        }
    }

}
