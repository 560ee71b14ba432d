/*
 * Acts as the process-wide entry point for image display. Flag-based requests go to one of three
 * ImageDisplayLoader caches, while avatar, app-icon, session and banner requests go to a single
 * AsyncImageCache. Every cache size is a fraction of the VM's maximum heap and is fixed when the
 * singleton is built. Session avatars are resolved through the session model: some session kinds
 * get a drawable straight away, assistant sessions become app icons, and the rest become session
 * or user avatars. Trimming for chat also empties the chat preview cache.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AvatarUtil;

public class ImageLoader {

    /**
     * volatile lets the double-checked locking in getInstance hand out only a fully constructed
     * instance.
     */
    private static volatile ImageLoader instance;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    private ImageDisplayLoader chatCache;
    private ImageDisplayLoader chatPreviewCache;
    private ImageDisplayLoader albumCache;

    private AsyncImageCache imageCache;

    private ImageLoader() {
        // maxMemory returns a long that is Long.MAX_VALUE when there is no limit, so it is capped
        // before the int cast to keep it from wrapping negative. With a 268435456-byte heap, the
        // chat and preview loaders each get 268435456 / 20 * 3 = 40265316, and the avatar cache
        // and album loader each get 26843545.
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
        LogUtils.info("Runtime Memory Maxsize:" + maxMemory);

        chatCache = new ImageDisplayLoader(maxMemory / 20 * 3).setMode(0);
        chatPreviewCache = new ImageDisplayLoader(maxMemory / 20 * 3).setMode(1);
        chatPreviewCache.enableCache();
        imageCache = new AsyncImageCache(maxMemory / 10);
        // The avatar cache's source is set once here; display changes only the display loaders.
        imageCache.setSource(new AppIconSource());

        albumCache = new ImageDisplayLoader(maxMemory / 10).setMode(0);
    }

    /**
     * selectCache switches on the numeric value, not on the constant, so the numbers must stay as
     * they are. APPHEAD (6) has no case of its own and falls to the default album loader.
     */
    public enum Flag {
        CHAT(0),
        CHAT_PREVIEW(1),
        ALBUM(2),
        PREVIEW(3),
        CHAT_PREVIEW_MORE(4),
        HEAD(5),
        APPHEAD(6),
        APP_SESSION_LINK_IMG(7),
        Sticker(8);

        private int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Several flags select the same loader object, for example ALBUM and HEAD both reach
     * albumCache, so they all set the source and flag on that one loader.
     */
    public void display(Flag mode, ImageSource adapter) {
        ImageDisplayLoader loader = selectCache(mode);
        loader.setSource(adapter).setFlag(mode);
    }

    /**
     * Nothing happens unless cancelByFlag on the selected loader returns true. Album flags clear
     * the album loader, preview flags call trimMemory(50) on the preview loader, and chat clears
     * the whole preview loader and calls trimMemory(50) on the chat loader.
     */
    public void trimMemory(Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        if (!cache.cancelByFlag(flag)) {
            return;
        }

        if (cache == albumCache) {
            albumCache.clearCache();
        } else if (cache == chatPreviewCache) {
            chatPreviewCache.trimMemory(50);
        } else if (cache == chatCache) {
            chatPreviewCache.clearCache();
            chatCache.trimMemory(50);
        }
    }

    public void clearAll() {
        albumCache.clearCache();
        chatPreviewCache.clearCache();
        chatCache.clearCache();
        imageCache.clearCache();
    }

    public void saveBitmap(Flag flag, String fileName, Bitmap bitmap) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.putBitmap(fileName, bitmap);
    }

    /**
     * Unlike saveBitmap and getBitmap, removeBitmap and putBitmap act on the avatar cache used by
     * the avatar, icon and banner loads, not on a flag's display loader.
     */
    public synchronized void removeBitmap(String url) {
        imageCache.removeCache(url);
    }

    public void putBitmap(String fileName, Bitmap bitmap) {
        imageCache.putCache(fileName, bitmap);
    }

    public Bitmap getBitmap(Flag flag, String fileName) {
        ImageDisplayLoader cache = selectCache(flag);
        return cache.getBitmap(fileName);
    }

    public void loadImage(ImageTarget target, String path, Flag flag) {
        loadImageDirect(target, path, flag);
    }

    public void loadImageOption(ImageTarget target, String path, boolean useCache, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.displayWithGif(target, path, useCache);
    }

    public void loadImageUncached(ImageTarget target, String path, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.displayWithGif(target, path, false);
    }

    public void loadImageDirect(ImageTarget target, String path, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.display(target, path);
    }

    public void loadImageDefault(ImageTarget target, String path, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.displayDefault(target, path);
    }

    /**
     * The three loadInto wrappers differ only in the crop flag and the numeric mode they pass.
     */
    public void loadSmallImage(ImageTarget target, String path, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.loadInto(target, path, false, 2);
    }

    public void loadCroppedImage(ImageTarget target, String path, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.loadInto(target, path, true, 3);
    }

    public void loadLargeImage(ImageTarget target, String path, Flag flag) {
        ImageDisplayLoader cache = selectCache(flag);
        cache.loadInto(target, path, false, 4);
    }

    /**
     * A user of another enterprise gets a drawable at once with no background load. Others go
     * through the avatar cache keyed by the gid's decimal string, and only users other than the
     * current account can be marked common by starring.
     */
    public void loadUserAvatar(ImageTarget target, long userGid) {
        if (UserInfo.isOtherEnt(userGid)) {
            target.setUri(String.valueOf(userGid));
            target.setDrawable(AvatarUtil.getAvatarForUser(userGid));
            return;
        }

        boolean common = false;
        if (userGid != AppRuntime.INSTANCE.getModelManager().getAccountInfo().getGid()) {
            common = MessageHelper.isStarredUser(userGid);
        }

        applyImage(target, "" + userGid, AsyncImageCache.ImageType.Gid, common);
    }

    public void loadAppIcon(ImageTarget target, String sessionId) {
        applyImage(target, sessionId, AsyncImageCache.ImageType.App, false);
    }

    /**
     * An unknown session id gets the default avatar without setting a uri on the target.
     */
    public void loadSessionAvatar(ImageTarget target, String sessionId) {
        final SessionInfo session = AppRuntime.INSTANCE.getModelManager().getSessionModel().findSession(sessionId);
        if (session == null) {
            target.setDrawable(AvatarUtil.getDefaultAvatar());
            return;
        }
        // These session kinds show a drawable derived from the session id and load no bitmap,
        // though the starred state is still applied to head views.
        if (session.isTypeTwoSession() || session.isTypeThreeSession() || session.isChannelSession() ||
                session.isTypeFourSession() || session.isTenOrElevenType()) {
            final boolean common = MessageHelper.isStarredSession(sessionId);
            target.setUri(sessionId);
            target.setDrawable(AvatarUtil.getAvatarByUserId(sessionId));
            if (target instanceof HeadPortraitView) {
                ((HeadPortraitView) target).setCommon(common);
            }
            return;
        }

        // Assistant sessions load the app icon for their display session id, other sessions with a
        // positive type load a session avatar keyed by the session id, and the remaining sessions
        // load the peer's user avatar.
        if (session.isAssistantType()) {
            loadAppIcon(target, session.getDisplaySessionId());
        } else if (session.getType() > 0) {
            final boolean common = MessageHelper.isStarredSession(sessionId);
            applyImage(target, sessionId, AsyncImageCache.ImageType.Session, common);
        } else {
            loadUserAvatar(target, session.getPeerGid());
        }
    }

    public void loadBanner(ImageTarget target, String headerUrl) {
        applyImage(target, headerUrl, AsyncImageCache.ImageType.Banner, false);
    }

    private void applyImage(ImageTarget target, String key, AsyncImageCache.ImageType type, boolean common) {
        imageCache.load(target, key, type, common);
    }

    public Bitmap getCachedBitmap(String key) {
        return imageCache.getCache(key);
    }

    /**
     * Maps 0 to the chat loader, 1 and 3 to the preview loader, and every other value, including
     * 6, to the album loader.
     */
    private ImageDisplayLoader selectCache(Flag flag) {
        switch (flag.getValue()) {
            case 0:
                return chatCache;
            case 1:
                return chatPreviewCache;
            case 2:
                return albumCache;
            case 3:
                return chatPreviewCache;
            case 4:
                return albumCache;
            case 5:
                return albumCache;
            case 7:
                return albumCache;
            case 8:
                return albumCache;
            default:
                return albumCache;
        }
    }
}
