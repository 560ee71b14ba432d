/*
 * Loads images into ImageTarget views on one background thread fed by a request queue, handing
 * results back through the main executor. loadInto serves memory-cache hits at once, otherwise
 * shows a placeholder and queues a LoadRequest. LoaderThread asks the current ImageSource for a
 * local path, decodes it, and posts the result only if the request is still valid. When the file
 * is not yet local the source starts a download, and the request waits in pendingRequests until a
 * download notification requeues it with needsReload set; setSource and cancelByFlag discard
 * queued and pending work.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.utils.MemoryCache;
import im.xinda.youdu.utils.ResourceUtils;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageDisplayLoader {
    /**
     * Filled by loadInto and requeue, drained only by loaderThread.
     */
    private final BlockingQueue<LoadRequest> requestQueue = new LinkedBlockingQueue<>();
    /**
     * Requests waiting on a download; added from a main-executor task and pulled out by path in
     * requeue.
     */
    private final Set<LoadRequest> pendingRequests = new HashSet<>(0);
    /**
     * Remembers the GifDrawable last shown in each target with the uri it came from, so showing
     * the same gif again skips decoding.
     */
    private MemoryCache<ImageTarget, Pair<String, GifDrawable>> memCache = new MemoryCache<>(8);
    private BitmapMemoryCache bitmapCache;
    private LoaderThread loaderThread;
    private Drawable badDrawable;
    private boolean cacheEnabled;
    //设置defBitmap为None的标志
    private int loadMode;
    private ImageSource source;
    private ImageLoader.Flag sourceFlag;
    /**
     * Shared by all loader instances; uris the source reported missing, so that in mode 0 loadInto
     * shows the fail drawable without queueing.
     */
    private static Set<String> missingFiles = Collections.synchronizedSet(new HashSet<String>());

    public static boolean animateGifs = true;

    class LoadRequest {
        ImageTarget target;
        String path;
        int type;
        boolean gif;
        /**
         * Set by requeue after a download finishes: forces a fresh decode that bypasses the bitmap
         * cache and forces delivery even if decoding gives nothing.
         */
        boolean needsReload;

        LoadRequest(ImageTarget target, String path, int type, boolean gif) {
            this.target = target;
            this.path = path;
            this.type = type;
            this.gif = gif;
        }
    }

    class LoaderThread extends Thread {
        /**
         * A null path yields false; a failed decrypt yields true with no drawable; only an
         * exception from the GifDrawable constructor yields false after a path exists.
         */
        private Pair<Boolean, GifDrawable> decodeGif(String path) {
            if (path == null)
                return new Pair<>(false, null);

            boolean success = true;
            GifDrawable drawable = null;
            File f = new File(path);
            // User files are decrypted into the decryption directory's gif folder before decoding.
            if (FileUtils.isUserFile(path)) {
                path = FileUtils.decryptFile(path, FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/gif", f.getName());
            }

            if (path != null) {
                Uri uri = Uri.fromFile(new File(path));
                try {
                    drawable = new GifDrawable(AppRuntime.instance.getContext().getContentResolver(), uri);
                } catch (Exception e) {
                    success = false;
                }
            }

            return new Pair<>(success, drawable);
        }

        private boolean isRequestValid(final LoadRequest request) {
            // A request goes stale once the source is null, another image becomes current, or a
            // later loadInto gave the target a different uri. This is checked before and after
            // resolving the path and again on the main thread before delivery.
            return source != null && source.isCurrent(request.path) && request.target.getUri().equals(request.path);
        }

        private void deliverGif(final LoadRequest request, final GifDrawable gif) {
            Task t = new Task() {
                @Override
                public void run() {
                    if (!isRequestValid(request))
                        return;

                    if (gif != null) {
                        // Cached per target so getCachedGif can reuse it on the next load of the
                        // same uri.
                        memCache.put(request.target, new Pair<>(request.path, gif));
                        request.target.setDrawable(gif);
                    } else {
                        request.target.setDrawable(getFailDrawable(request.type));
                    }
                    if (source != null)
                        request.target.setSelect(source.shouldSkip(request.path));
                }
            };
            TaskExecutors.getMainExecutor().execute(t);
        }

        private void deliverBitmap(final LoadRequest request, final Bitmap bitmap, final boolean load_from_cache) {
            Task t = new Task() {
                @Override
                public void run() {
                    if (!isRequestValid(request))
                        return;

                    String path = request.path;
                    if (request.type == 3) //用作local cache的key
                        path += "sticker";
                    if (bitmap != null) {
                        // A bitmap taken from the cache is put back only when cacheEnabled;
                        // freshly decoded ones are always stored.
                        if (!load_from_cache || cacheEnabled)
                            bitmapCache.putBitmap(path, bitmap);
                        request.target.setBitmap2(bitmap, false);
                    } else {
                        request.target.setDrawable(getFailDrawable(request.type));
                    }
                    if (source != null)
                        request.target.setSelect(source.shouldSkip(request.path));
                }
            };
            TaskExecutors.getMainExecutor().execute(t);
        }

        /**
         * Returns true when a result was posted. forceDelivery posts even a null result, which
         * shows the fail drawable; without it a null result returns false so the caller can try a
         * download.
         */
        private boolean loadRequest(final LoadRequest request, String path, boolean forceDelivery) {
            if (request.gif) {
                GifDrawable gif = getCachedGif(request.target, request.path);
                boolean success = true;
                if (gif == null) {
                    Pair<Boolean, GifDrawable> result = decodeGif(path);
                    success = result.first;
                    gif = result.second;
                }
                // A decode exception falls through to the bitmap path with gif cleared, retrying
                // the file as a still image; success with a null drawable is not retried.
                if (success) { // no retry
                    if (forceDelivery || gif != null) {
                        deliverGif(request, gif);
                        return true;
                    }
                    return false;
                } else {
                    // retry without decoding gif
                    request.gif = false;
                }
            }

            Bitmap bitmap = bitmapCache.getBitmap(request.type == 3 ? request.path + "sticker" : request.path);
            boolean cached = bitmap != null;
            // needsReload ignores the cached bitmap so the newly downloaded file is decoded.
            if (!cached || request.needsReload) {
                cached = false;
                if (path != null) {
                    try {
                        // Marker from the source for a file absent from the server; the uri is
                        // remembered in missingFiles and no decode is tried.
                        if (path.equals("FILE_NOT_IN_SERVER")) {
                            missingFiles.add(request.path);
                        } else {
                            bitmap = decodeBitmap(path, loadMode, request.type);
                        }
                    } catch (OutOfMemoryError e) {
                        LogUtils.logThrowable(e);
                    }
                }
            }
            if (forceDelivery || bitmap != null) {
                deliverBitmap(request, bitmap, cached);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    LoadRequest request = requestQueue.take();
                    if (!isRequestValid(request))
                        continue;

                    String path = request.path;
                    boolean noLoadInfo;
                    boolean needsDownload;
                    // Absolute paths are decoded directly; other uris are resolved through the
                    // source at the current loadMode.
                    if (!request.path.startsWith("/")) {
                        Pair<String, Boolean> result = source.getLoadInfo(request.path, loadMode);
                        if (result == null) {
                            path = null;
                            noLoadInfo = true;
                            needsDownload = false;
                        } else {
                            path = result.first;
                            needsDownload = result.second;
                            noLoadInfo = false;
                        }
                    } else {
                        noLoadInfo = true;
                        needsDownload = false;
                    }

                    // Checked again since the source or target may have changed while the path was
                    // resolved.
                    if (!isRequestValid(request))
                        continue;

                    // Delivery is forced when nothing more can arrive: no load info, the
                    // missing-on-server marker, a reload after download, or an existing local file
                    // needing no download. Otherwise an empty result falls through to tryLoad.
                    boolean forceDelivery = noLoadInfo || "FILE_NOT_IN_SERVER".equals(path) || request.needsReload
                            || !needsDownload && FileUtils.fileExists(path);
                    // When the source asks for a download, a delivered result is shown and the
                    // download is still started.
                    if (loadRequest(request, path, forceDelivery) && !needsDownload) {
                        continue;
                    }

                    // Once a download starts, the request is parked in pendingRequests on the main
                    // thread and the target cleared until a download notification requeues it.
                    if (source.tryLoad(request.path, loadMode)) {
                        TaskExecutors.getMainExecutor().execute(new Task() {
                            @Override
                            protected void run() throws Exception {
                                if (isRequestValid(request)) {
                                    pendingRequests.add(request);
                                    request.target.clear();
                                }
                            }
                        });
                        continue;
                    }

                    // No download could be started, so an empty result is delivered as the fail
                    // drawable.
                    loadRequest(request, path, true);
                } catch (Exception exception) {
                    LogUtils.logThrowable(exception);
                }
            }

        }
    }

    /**
     * The thread is created here but only started by the first loadInto.
     */
    ImageDisplayLoader(int cacheSize) {
        bitmapCache = new BitmapMemoryCache(cacheSize);
        loaderThread = new LoaderThread();
        loaderThread.setPriority(Thread.NORM_PRIORITY);
        NotificationDispatcher.register(this);
    }

    protected void enableCache() {
        cacheEnabled = true;
    }

    /**
     * Switching source drops queued and pending requests; one already taken by the thread is
     * filtered out by isRequestValid.
     */
    protected ImageDisplayLoader setSource(ImageSource source) {
        requestQueue.clear();
        pendingRequests.clear();
        this.source = source;
        return this;
    }

    /**
     * Cancels only when the flag matches the one given to setFlag; afterwards loadInto shows the
     * fail drawable until a new source is set.
     */
    protected boolean cancelByFlag(ImageLoader.Flag flag) {
        if (sourceFlag == flag && source != null) {
            requestQueue.clear();
            pendingRequests.clear();
            source = null;
            return true;
        }
        return false;
    }

    protected ImageDisplayLoader setFlag(ImageLoader.Flag flag) {
        this.sourceFlag = flag;
        return this;
    }

    protected ImageDisplayLoader setMode(int mode) {
        this.loadMode = mode;
        return this;
    }

    protected void trimMemory(int percent) {
        bitmapCache.trimToPercent(percent);
        clearMemCache();
    }

    protected void clearCache() {
        bitmapCache.clearAll();
        clearMemCache();
    }

    private void clearMemCache() {
        memCache.clear();
    }

    protected void putBitmap(String path, Bitmap bitmap) {
        bitmapCache.putBitmap(path, bitmap);
    }

    protected Bitmap getBitmap(String path) {
        return bitmapCache.getBitmap(path);
    }

    public void display(ImageTarget target, String uri) {
        loadInto(target, uri, false, 1);
    }

    public void displayDefault(ImageTarget target, String uri) {
        loadInto(target, uri, false, 1);
    }

    /**
     * Uses type 0, whereas display and displayDefault use type 1.
     */
    public void displayWithGif(ImageTarget target, String uri, boolean isGif) {
        loadInto(target, uri, isGif, 0);
    }

    /**
     * Returns the cached gif only when this target last showed the same uri, starting or stopping
     * its animation according to animateGifs.
     */
    private GifDrawable getCachedGif(ImageTarget target, String uri) {
        Pair<String, GifDrawable> old = memCache.get(target);
        if (old != null) {
            if (old.first.equals(uri)) {
                if (animateGifs)
                    old.second.start();
                else
                    old.second.stop();
                return old.second;
            }
        }
        return null;
    }

    /**
     * Handles the fast paths synchronously: a null uri, no source, or a known-missing file in mode
     * 0 shows the fail drawable, and a cached gif or bitmap is shown at once. Otherwise a
     * placeholder is shown (none for type 3) and a request is queued.
     */
    public void loadInto(ImageTarget target, String uri, boolean isGif, int type) {
        // Set first so results of earlier loads into this target fail isRequestValid.
        target.setUri(uri);
        if (uri == null || source == null || (loadMode == 0 && missingFiles.contains(uri))) {
            target.setDrawable(getFailDrawable(type));
            return;
        } else {
            if (isGif) {
                // if has the same gif, then do not reload
                GifDrawable cachedGif = getCachedGif(target, uri);
                if (cachedGif != null) {
                    target.setDrawable(cachedGif);
                    return;
                }
            } else {
                Bitmap cached = bitmapCache.getBitmap(type == 3 ? uri + "sticker" : uri);
                if (cached != null) {
                    target.setSelect(source.shouldSkip(uri));
                    target.setBitmap2(cached, false);
                    return;
                }
            }
        }

        // in full mode, reuse a bitmap already cached by the chat or album loader
        Bitmap cached = null;
        if (loadMode == 1) {
            // sourceFlag must be set whenever loadMode is 1, since equals is called on it.
            if (sourceFlag.equals(ImageLoader.Flag.CHAT_PREVIEW)) {
                cached = ImageLoader.getInstance().getBitmap(ImageLoader.Flag.CHAT, uri);
            } else if (sourceFlag.equals(ImageLoader.Flag.PREVIEW)) {
                cached = ImageLoader.getInstance().getBitmap(ImageLoader.Flag.ALBUM, uri);
            }
        }
        // Even when a bitmap is reused from another loader, the request is still queued to decode
        // at this loader's mode.
        if (cached != null) {
            target.setSelect(source.shouldSkip(uri));
            target.setBitmap2(cached, false);
        } else if (type != 3) {
            target.setDrawable(getLoadingDrawable(isGif, type));
        }
        requestQueue.offer(new LoadRequest(target, uri, type, isGif));
        // The thread is started once, on the first queued request.
        if (loaderThread.getState() == Thread.State.NEW) {
            loaderThread.start();
        }
    }

    @NotificationHandler(name = "ON_IMAGE_DOWNLOADED")
    private void onImageDownloadFinish(String path, int level, String source) {
        // Example: with loadMode 0, a level 1 notification is ignored.
        if (level > loadMode) {
            return;
        }
        requeue(path);
    }

    @NotificationHandler(name = "ON_FILE_DOWNLOADED")
    private void onFileDownload(String path, Attachment attachment) {
        requeue(path);
    }

    @NotificationHandler(name = "ON_VIDEO_PREVIEW_DOWNLOADED")
    private void onVideoPreviewDownload(String videoPath, String previewPath) {
        requeue(videoPath);
    }

    /**
     * Collects matches first and removes them afterwards, so pendingRequests is not changed while
     * it is iterated; each match is marked for reload and queued again.
     */
    private void requeue(String path) {
        List<LoadRequest> requests = null;
        for (LoadRequest request : pendingRequests) {
            if (request.path.equals(path)) {
                if (requests == null) {
                    requests = new ArrayList<LoadRequest>();
                }
                request.needsReload = true;
                requests.add(request);
            }
        }
        if (requests == null)
            return;
        pendingRequests.removeAll(requests);
        for (LoadRequest request : requests) {
            requestQueue.offer(request);
        }
    }

    /**
     * Picks a decoder by type and mode: types 4, 3 and 2 have their own mode-0 decoders; .mp4
     * paths and type 1 use the video preview path; the rest use chat or preview decoding by mode.
     * Example: type 2 in mode 1 with a .jpg path goes to loadPreview.
     */
    private Bitmap decodeBitmap(String path, int mode, int type) throws OutOfMemoryError {
        Bitmap bitmap = null;
        if (path == null)
            return null;
        if (type == 4 && mode == 0) {
            bitmap = ImageUtils.loadThumbnail(path);
        } else if (type == 3 && mode == 0) {
            bitmap = ImageUtils.loadOriginalBitmap(path);
        } else if (type == 2 && mode == 0) {
            bitmap = ImageUtils.loadStickerThumbnail(path);
        } else {
            if (path.endsWith(".mp4") || type == 1) {
                if (path.endsWith(".mp4"))
                    path = ImageUtils.getVideoPreviewPath(path);
                if (mode == 0) {
                    bitmap = ImageUtils.loadVideoThumbnail(path);
                } else {
                    bitmap = ImageUtils.loadDecodedBitmap(path);
                }
            } else {
                if (mode == 0)
                    bitmap = ImageUtils.loadChatBitmap(path);
                else
                    bitmap = ImageUtils.loadPreview(path);
            }
        }
        return bitmap;
    }

    private Drawable getLoadingDrawable(boolean isGif, int type) {
        if (source != null) {
            Drawable custom = source.getPlaceholder(type);
            if (custom != null)
                return custom;
        }
        // Gifs and mode 1 get R.color.none, everything else the loading icon.
        return ResourceUtils.getDrawable(isGif || loadMode == 1 ? R.color.none : R.drawable.default_img_loading_icon);
    }

    private Drawable getFailDrawable(int type) {
        if (source != null) {
            Drawable custom = source.getPlaceholder(type);
            if (custom != null)
                return custom;
        }
        // The default fail drawable is loaded once and reused.
        if (badDrawable == null) {
            badDrawable = ResourceUtils.getDrawable(R.drawable.default_img_bad_icon);
        }
        return badDrawable;
    }

    @Override
    public String toString() {
        return bitmapCache.toString();
    }
}
