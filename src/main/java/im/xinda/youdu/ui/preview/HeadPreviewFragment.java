/*
 * Full-screen preview of a user's avatar or an app's icon that zooms out of a start rectangle and
 * back into it on close. setGid or setAppId picks the source and type, and show supplies the
 * rectangles. The view animates in when it is created, or when show is called on a view that
 * already exists. The bitmap comes from a fallback chain: the stored file, then the image cache,
 * then a generated default. For users, a file not yet downloaded triggers one download, and the
 * finished-download notification swaps in the real image.
 */
package im.xinda.youdu.ui.preview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.YDProgressbar;
import im.xinda.youdu.utils.AvatarUtil;

public class HeadPreviewFragment extends Fragment {
    private View rootView;
    private long gid;
    private boolean shown;
    private String appId;
    /**
     * 0 means a user avatar looked up by gid, 1 an app icon looked up by appId; only the setters
     * assign it.
     */
    private int type;

    private AdjustSelfImageView avatarView;
    private View background;

    private Rect startRect;
    private Rect parentRect;

    /**
     * Time the last show began, used to ignore early taps.
     */
    private long showTime;

    /**
     * Together these limit each fragment to a single avatar download request.
     */
    private boolean downloaded;
    private boolean downloading;

    /**
     * Once set, loadBitmap keeps it; it is replaced only when a download finishes.
     */
    private Bitmap avatar;

    private YDProgressbar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so the download-finished handler is reached; unregistered in onDestroy.
        NotificationDispatcher.register(this);
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            gid = savedInstanceState.getLong("gid");
            appId = savedInstanceState.getString("appId");
            startRect = savedInstanceState.getParcelable("rect");
            parentRect = savedInstanceState.getParcelable("parentRect");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_head_preview,
                null);
        avatarView = (AdjustSelfImageView) rootView
                .findViewById(R.id.fragment_head_img);
        background = rootView.findViewById(R.id.fragment_head_backgrouand);

        progressBar = (YDProgressbar) rootView
                .findViewById(R.id.head_fragment_progressbar);
        avatarView.setAction(new AdjustSelfImageView.ActionListener() {
            @Override
            public void onClick() {
                // Taps within 800 ms of showing are ignored, so the preview cannot close right
                // after opening.
                if (System.currentTimeMillis() - 800 < showTime) {
                    return;
                }
                hide(true);
            }

            @Override
            public void onDoubleTap() {

            }

            @Override
            public void onDragProgress(int p) {
                // Exactly 71 closes the preview; any other value dims the background, e.g. p = 40
                // gives alpha 255 * 60 / 100 = 153.
                if (p == 71) {
                    hide(true);
                } else {
                    background.setBackgroundColor(Color.argb(255
                            * (100 - p) / 100, 0, 0, 0));
                }
            }
        });
        // Runs on every view creation, even if show was never called, so the preview appears as
        // soon as its view is built.
        showWithAnimation();
        return rootView;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * A second call while shown is ignored. Without a view yet, only the rectangles are stored and
     * onCreateView plays the animation.
     */
    public void show(Rect startRect, Rect parentRect) {
        if (shown) {
            return;
        }
        shown = true;
        this.startRect = startRect;
        this.parentRect = parentRect;
        if (rootView != null) {
            showWithAnimation();
        }
    }

    public void showWithAnimation() {
        // Must run first, because setImageBitmap and the animation listener both use the bitmap it
        // fills in.
        loadBitmap();
        avatarView.setImageBitmap(avatar);
        avatarView.applyFitMatrix();
        showTime = System.currentTimeMillis();
        rootView.setVisibility(View.VISIBLE);
        background.setVisibility(View.VISIBLE);
        background.setBackgroundColor(Color.argb(255, 0, 0, 0));
        // Zooms from startRect within parentRect over 200 ms while the black background fades in
        // over 150 ms.
        ViewAnimator.animateZoom(avatarView, startRect, parentRect, 0, 0, 200,
                false, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setBitmap(avatar);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
        ViewAnimator.fadeIn(background, 150);
    }

    public void loadBitmap() {
        // Each step runs only while avatar is still null: the local file first, then the cache
        // keyed by the id, then a default drawable, which must be a BitmapDrawable for the cast to
        // succeed.
        if (type == 0) {
            if (avatar == null) {
                avatar = loadLocalAvatar();
            }

            if (avatar == null) {
                avatar = ImageLoader.getInstance().getCachedBitmap(
                        gid + "");
            }

            if (avatar == null) {
                avatar = ((BitmapDrawable) AvatarUtil
                        .getAvatarForUser(gid)).getBitmap();
            }
        } else {
            if (avatar == null) {
                avatar = loadAppIcon();
            }
            if (avatar == null) {
                avatar = ImageLoader.getInstance().getCachedBitmap(
                        appId + "");
            }

            if (avatar == null) {
                avatar = ((BitmapDrawable) AvatarUtil
                        .getAssistantAvatar(appId)).getBitmap();
            }
        }
    }

    /**
     * Takes the file id from the cached avatar record, falls back to the newer id when the stored
     * one is empty, and returns null when neither exists. A loaded bitmap is also cached under the
     * gid with "_original" appended; running out of memory while decoding leaves the result null.
     */
    public Bitmap loadLocalAvatar() {
        Bitmap raw = null;
        String fileId = null;
        AvatarInfo avatarInfo = AppRuntime.instance.getModelManager().getAttachmentModel().getCachedFile(gid + "");
        if (avatarInfo != null && avatarInfo.getFileId() != null) {
            fileId = avatarInfo.getFileId();
            if ("".equals(fileId)) {
                fileId = avatarInfo.getTheNewFileId();
            }
        }
        if (StringUtils.isEmpty(fileId)) {
            return null;
        }
        Attachment attachment = AppRuntime.instance.getModelManager().getFileDataModel().findAttachment(fileId);
        String path = attachment.getPath();
        try {
            raw = ImageUtils.loadRawBitmap(path);
            if (raw != null) {
                ImageLoader.getInstance().putBitmap(gid + "_original",
                        raw);
            }
        } catch (OutOfMemoryError ex) {
            // just ignore it
        }
        // A state below 1 requests a download even when a bitmap was read; requestAvatarDownload
        // ignores every call after the first.
        if (attachment.getState() < 1) {
            requestAvatarDownload();
        }

        return raw;
    }

    /**
     * Unlike user avatars, this returns null without downloading when the app or its logo id is
     * missing or the server reports the file absent. A loaded icon is cached under the app id with
     * "_original" appended.
     */
    public Bitmap loadAppIcon() {
        Bitmap raw = null;
        String fileId = null;
        AppInfo appInfo = AppRuntime.instance.getModelManager().getFileModel().getApp(appId, false);
        if (appInfo == null || appInfo.getLogoId() == null) {
            return null;
        }
        fileId = appInfo.getLogoId();
        Attachment attachment = AppRuntime.instance.getModelManager().getFileDataModel().findAttachment(fileId);
        if (attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            return null;
        }
        String path = attachment.getPath();
        try {
            raw = ImageUtils.loadRawBitmap(path);
            if (raw != null) {
                ImageLoader.getInstance().putBitmap(appId + "_original",
                        raw);
            }
        } catch (OutOfMemoryError ex) {
            // just ignore it
        }

        return raw;
    }

    private void requestAvatarDownload() {
        if (downloaded || downloading) {
            return;
        }
        downloading = true;
        progressBar.setVisibility(View.VISIBLE);
        AppRuntime.instance.getModelManager().getAttachmentModel().downloadImage(gid + "", true, true);
    }

    /**
     * Acts only for a user preview whose gid matches the notified uid, and only while attached to
     * an activity.
     */
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onNewUserAvatarDownloaded(String uid) {
        if (type != 0) {
            return;
        }
        if (!uid.equals(gid + "")) {
            return;
        }

        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // downloaded is set before the reload below, so loadLocalAvatar cannot request the same
        // download again.
        downloaded = true;
        downloading = false;
        Bitmap b = loadLocalAvatar();
        // If the reload fails, the current bitmap stays on screen.
        if (b != null) {
            avatar = b;
            setBitmap(b);
        }
    }

    private void setBitmap(final Bitmap bitmap) {
        avatarView.setImageBitmap(bitmap);
    }

    /**
     * With sharedAnimate false the call does nothing unless shown. It also does nothing before the
     * view exists, and shown then stays set.
     */
    public void hide(boolean sharedAnimate) {
        if (!shown && !sharedAnimate) {
            return;
        }

        if (avatarView != null) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Cleared at the start, so show can be called again while the closing
                    // animation plays.
                    shown = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden only after the zoom back to startRect ends, and the
                    // bitmap is restored for the next show.
                    rootView.setVisibility(View.GONE);
                    setBitmap(avatar);
                }
            };

            avatarView.animateToFit();

            ViewAnimator.animateZoom(avatarView, startRect, parentRect, 0, 0,
                    200, true, listener);
            ViewAnimator.fadeOut(background, 150);
        }
    }

    public void setGid(long gid) {
        this.gid = gid;
        type = 0;
    }

    public void setAppId(String appId) {
        this.appId = appId;
        type = 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; the bitmap itself is not saved and is reloaded
        // by loadBitmap.
        outState.putLong("gid", gid);
        outState.putInt("type", type);
        outState.putString("appId", appId);
        outState.putParcelable("rect", startRect);
        outState.putParcelable("parentRect", parentRect);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationDispatcher.unregister(this);
    }
}
