/*
 * Shows a set of chat images in a full-screen, swipeable viewer with zoom animations, a
 * download-original button and an action menu. open records the animation rectangles and sets the
 * previewing flag, and showCurrent (called directly, or through reloadAt) makes the views visible
 * and zooms the pager in; closeViewer zooms back to a chat thumbnail or fades out. The pager
 * adapter builds each page and chooses a loader for its image, and onPageScrolled upgrades the
 * page that comes to rest. Notification handlers drive download progress and results, jumps to a
 * position and removal of recalled messages. All of them read and change the shared position and
 * imageList.
 */
package im.xinda.youdu.ui.preview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.loader.ChatImageSource;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.DispatchViewPager;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ChatPhotoFragment extends Fragment {
    private DispatchViewPager pager;

    // whether the viewer is currently open
    private boolean previewing;

    /**
     * Index of the page currently selected in the pager. onPageSelected, removeRecalledImages and
     * reloadAt keep it up to date.
     */
    private int position;
    /**
     * Handler used to hide or restore the download button 200 ms after a download hint is shown.
     */
    private Handler handler = new Handler();

    // menu shown on long click
    private ListDialog actionMenu;

    // remember downloaded file url
    private HashSet<String> downloadedUrls = new HashSet<>();
    // remember download Progress
    private HashMap<String, Integer> downloadProgress = new HashMap<>();

    /**
     * Images shown by the pager. Its getImages() list is indexed by page position and is mutated
     * in place when recalled messages are removed.
     */
    private ChatImageSource imageList;

    private ImageButton moreButton;
    private Button downloadButton;
    private View dimView;
    private RelativeLayout rootView;

    /**
     * Screen rectangle of the tapped thumbnail. The opening zoom starts from it, and the closing
     * zoom returns to it when the page did not change.
     */
    private Rect startRect;
    private Rect parentRect;
    /**
     * Time of the last showCurrent, in milliseconds. Taps within 500 ms of it are ignored.
     */
    private long openTime;
    /**
     * Last page that came to rest and had its full preview loaded, so a page is reloaded only once
     * each time it settles.
     */
    private int settledPosition;

    /**
     * Holds message ids, not positions, of recalled images waiting to be removed once the pager is
     * at rest.
     */
    private List<Long> recalledPositions = new ArrayList<>();

    /**
     * Page index shown when the viewer was opened or reloaded. closeViewer compares it with
     * position to choose the closing animation.
     */
    private int shownPosition;
    private boolean menuShowing;

    /**
     * Gates the download button and the repost and favorite menu entries.
     */
    private boolean canRepost;
    private boolean showMore;
    /**
     * When false, closing always looks for the thumbnail in the chat or fades out, even on the
     * opening page.
     */
    private boolean animateBack;

    /**
     * Last fractional scroll offset from onPageScrolled. A value near 0 means the pager is at rest
     * and list changes are allowed.
     */
    private float dragOffset;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Registration lets the NotificationHandler methods below receive posts, and onDestroy
        // undoes it.
        NotificationDispatcher.register(this);
    }

    /**
     * Rebuilds the image list, position and rectangles from the bundle written by
     * onSaveInstanceState, using the same keys. It then commits a transaction that removes this
     * fragment from the activity. With a null bundle it does nothing.
     */
    private void restoreArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            List<ChatImageInfo> chatImageInfoList = savedInstanceState.getParcelableArrayList("list");
            position = savedInstanceState.getInt("position");

            imageList = new ChatImageSource();
            imageList.setImages(chatImageInfoList);

            startRect = savedInstanceState.getParcelable("rect");
            parentRect = savedInstanceState.getParcelable("parentRect");

            setImageList(imageList);
            // Runs before the pager exists, so reloadAt here only stores the position and builds
            // an adapter.
            reloadAt(position);

            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Replaces the image source and hands it to the image loader under the CHAT_PREVIEW flag. The
     * pager is not refreshed here; reloadAt or onCreateView does that.
     */
    public void setImageList(ChatImageSource imageList) {
        this.imageList = imageList;
        ImageLoader.getInstance().display(ImageLoader.Flag.CHAT_PREVIEW, imageList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the views are looked up, because restoring sets imageList and position,
        // which the adapter and showCurrent below read.
        restoreArguments(savedInstanceState);

        rootView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat_photo, null);
        dimView = rootView.findViewById(R.id.chat_photo_fragment_bg);

        moreButton = (ImageButton) rootView.findViewById(R.id.chat_fragment_more);
        downloadButton = (Button) rootView.findViewById(R.id.chat_fragment_download);

        downloadButton.setOnClickListener(v -> startDownload());

        moreButton.setOnClickListener(v -> {
            // With no images left there is nothing to preview, so the viewer closes instead.
            if (imageList.getImages().size() == 0) {
                closeViewer();
                return;
            }
            // The list is handed over through a static field before the preview activity starts
            // with request code 9.
            ChatPhotoPreviewActivity.list = imageList.getImages();
            ActivityNavigator.openChatPhotoPreviewForResult(getActivity(), position, 9);
        });

        pager = (DispatchViewPager) rootView.findViewById(R.id.chat_viewpager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // v is the offset within page i: 0 means the pager rests exactly on page i.
                dragOffset = v;

                // Recalled images are removed only at rest, because changing the adapter mid-swipe
                // would move pages under the user's finger.
                if (Math.abs(dragOffset) < 1e-06) {
                    // 排除照片撤回数据，显示照片的正确位置
                    removeRecalledImages();
                }

                if (Math.abs(v) < 1e-06) {
                    // Only a newly settled page is upgraded. Retained children are searched by the
                    // position stored on their image view, because child order does not follow
                    // page order.
                    if (settledPosition != i) {
                        settledPosition = i;
                        for (int j = 0; j < pager.getChildCount(); j++) {
                            AdjustSelfImageView imageView = (AdjustSelfImageView) (pager.getChildAt(j)).findViewById(R.id.fragment_photo_chat_imageview);
                            if (imageView.getPosition() == i) {
                                // A GIF page gets the GIF loader on its gifView. Other pages get
                                // the uncached preview loader, which replaces the thumbnail a
                                // neighbour page may have been built with.
                                if (imageList.getImages().get(settledPosition).getImageInfo().isGif()) {
                                    loadGifImage((ImageTarget)(pager.getChildAt(j)).findViewById(R.id.gifView), imageList.getImages().get(i).getImageInfo().getFileId());
                                } else {
                                    loadPreviewImage(imageView, imageList.getImages().get(i).getImageInfo().getFileId());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Download button state is restored per page from downloadProgress. For example, a
                // download started on page 3 at 40% shows "40%" and stays disabled when the user
                // swipes back to page 3.
                boolean shouldShowBtn = canDownload(i);
                downloadButton.setVisibility(shouldShowBtn ? View.VISIBLE : View.GONE);
                if (shouldShowBtn) {
                    String url = imageList.getImages().get(i).getImageInfo().getFileId();
                    if (downloadProgress.containsKey(url)) {
                        Integer p = downloadProgress.get(url);
                        downloadButton.setText(p + "%");
                        downloadButton.setEnabled(false);
                    } else {
                        downloadButton.setText(getString(R.string.download_orig_picture));
                        downloadButton.setEnabled(true);
                    }
                }

                position = i;
                // The new index is passed to the pager and the image source so both track the same
                // current image.
                pager.setCurrentIndex(position);
                imageList.setCurrentIndex(position);
            }
        });
        // A fresh adapter is built for the inflated pager. setPagerCount must follow setAdapter
        // whenever the image count changes.
        createAdapter();

        pager.setAdapter(pagerAdapter);
        pager.setPagerCount(pagerAdapter.getCount());
        pager.setCurrentItem(position, false);

        // Records the opening page, so closeViewer can zoom back to startRect only when the user
        // has not swiped away.
        shownPosition = position;

        showCurrent();
        return rootView;
    }

    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer tag, MessageInfo msg) {
        if (tag == 0) {
            if (imageList == null || msg == null) {
                return;
            }

            if (imageList.getImages().size() == 0) {
                return;
            }

            // 不是同一个会话消息撤销
            if (!imageList.getImages().get(0).getFileKey().equals(msg.getSessionId())) {
                return;
            }

            boolean find = false;
            for (ChatImageInfo info : imageList.getImages()) {
                if (info.getMsgId() == msg.getMsgId()) {
                    find = true;
                }
            }

            if (!find) {
                return;
            }

            // The id is queued first and applied now only if the pager is at rest; otherwise
            // onPageScrolled applies it when scrolling stops.
            recalledPositions.add(msg.getMsgId());

            // 页面静止时立即处理撤回
            if (Math.abs(dragOffset) < 1e-06) {
                removeRecalledImages();
            }
        }
    }

    /**
     * Matches each image against the queued recalled ids and removes each matched id from the
     * queue. Recalled images other than the current one are removed from the list. A recalled
     * current image shows a blocking dialog, asks the photo preview activity to close and stops
     * the scan. For example, with ids [10, 20, 30], position 2 and 10 queued, index 0 is removed,
     * position becomes 1, and the pager is rebuilt on id 30.
     */
    private void removeRecalledImages() {
        if (recalledPositions == null || recalledPositions.size() == 0) {
            return;
        }

        // This is the same list object the adapter reads, so removals here change the page count
        // directly.
        List<ChatImageInfo> images = (List<ChatImageInfo>) imageList.getImages();
        boolean finish = false;
        for (int i = 0; i < images.size(); i++) {
            ChatImageInfo info1 = images.get(i);

            for (int j = 0; j < recalledPositions.size(); j++) {
                if (info1.getMsgId() == recalledPositions.get(j)) {
                    // drop the matched message id
                    recalledPositions.remove(j);

                    // Handle current position
                    if (i == position) {
                        BaseDialog dialog = new TextDialog(getActivity())
                                .setText(getString(R.string.msg_recalled))
                                .setPositiveText(getString(R.string.determine))
                                .setClickListener(text -> {
                                    // The viewer closes only once the user confirms. The dialog
                                    // cannot be cancelled, so confirming is the only way out.
                                    if (text.equals(getString(R.string.determine))) {
                                        closeViewer();
                                    }
                                });

                        dialog.setCancelable(false);
                        dialog.show();

                        // The preview activity is closed by a notification that carries its simple
                        // class name.
                        NotificationDispatcher.post("BaseActivity.CLOSE_ACTIVITY", new Object[]{MessageHelper.getSimpleClassName(ChatPhotoPreviewActivity.class)});
                        finish = true;
                    } else {
                        imageList.getImages().remove(i);
                        // Removing an entry before the current one shifts the current image down
                        // by one, so position follows it.
                        if (i < position) {
                            position--;
                        }
                        // The next entry has moved into slot i, so the index is stepped back to
                        // examine it.
                        i--;
                    }

                    break;
                }
            }

            if (finish) {
                break;
            }
        }

        // The adapter is reset only when the current image survived. Otherwise the dialog is up
        // and the viewer is about to close.
        if (!finish) {
            pager.setAdapter(pagerAdapter);
            pager.setPagerCount(pagerAdapter.getCount());
            pager.setCurrentItem(position, false);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The button is offered only when actions are enabled and the image is neither original,
     * already downloaded nor a GIF.
     */
    private boolean canDownload(int childHolderPosition) {
        return canRepost && !((ChatImageInfo) imageList.getImages().get(childHolderPosition)).getImageInfo().isOriginal() &&
                !downloadedUrls.contains(((ChatImageInfo) imageList.getImages().get(childHolderPosition)).getImageInfo().getFileId()) &&
                !((ChatImageInfo) imageList.getImages().get(childHolderPosition)).getImageInfo().isGif();
    }

    /**
     * GIFs are loaded with loadImageOption and a true flag. Plain previews use loadImageUncached
     * under CHAT_PREVIEW, and loadChatImage uses the smaller CHAT-flag image.
     */
    private void loadGifImage(ImageTarget imageTarget, String key) {
        ImageLoader.getInstance().loadImageOption(imageTarget, key, true, ImageLoader.Flag.CHAT_PREVIEW);
    }

    private void loadPreviewImage(ImageTarget imageTarget, String key) {
        ImageLoader.getInstance().loadImageUncached(imageTarget, key, ImageLoader.Flag.CHAT_PREVIEW);
    }

    private void loadChatImage(ImageTarget imageTarget, String key) {
        ImageLoader.getInstance().loadImageUncached(imageTarget, key, ImageLoader.Flag.CHAT);
    }

    public void setAnimateBack(boolean animateBack) {
        this.animateBack = animateBack;
    }

    /**
     * Sets both repost and the more button. Call setShowMore after it to make them differ.
     */
    public void setActionsEnabled(boolean canRepost) {
        this.canRepost = canRepost;
        this.showMore = canRepost;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public boolean isPreviewing() { return previewing; }

    public boolean isMenuShowing() { return menuShowing; }
    /**
     * Clears the flag even when no menu exists, so isMenuShowing is false afterwards.
     */
    public void dismissMenu() {
        if (actionMenu != null) {
            actionMenu.dismiss();
        }

        menuShowing = false;
    }

    /**
     * @param startRect view's location on screen, used for animation
     * @param parentRect view's container location on screen, used for animation
     */
    public void open(Rect startRect, Rect parentRect) {
        if (previewing) {
            return;
        }

        recalledPositions.clear();
        previewing = true;

        // animations for viewer
        this.startRect = startRect;
        this.parentRect = parentRect;
    }

    /**
     * show the viewer at the current image with an opening animation,
     * loading its preview from the attachment when not cached
     */
    public void showCurrent() {
        List<ChatImageInfo> list = imageList.getImages();

        // 缓存中没有预览图时从附件读取
        String key = list.get(shownPosition).getImageInfo().getFileId();
        Attachment attachment = AppRuntime.instance.getModelManager().getFileDataModel().findAttachment(list.get(shownPosition).getImageInfo().getFileId());
        // The preview cache is seeded from the local attachment file only when the cache misses
        // and the attachment has a positive size.
        if (ImageLoader.getInstance().getBitmap(ImageLoader.Flag.CHAT_PREVIEW, key) == null && attachment.getSize() > 0) {
            Bitmap bitmap = ImageUtils.loadPreview(attachment.getPath());
            if (bitmap != null) {
                ImageLoader.getInstance().saveBitmap(ImageLoader.Flag.CHAT_PREVIEW, key, bitmap);
            }
        }

        markOpenTime();

        rootView.setVisibility(View.VISIBLE);
        // The dim layer is reset to fully opaque, since drag progress may have faded it on an
        // earlier viewing.
        dimView.setBackgroundColor(Color.argb(255, 0, 0, 0));
        dimView.setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);

        moreButton.setVisibility(showMore ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(canDownload(shownPosition) ? View.VISIBLE : View.GONE);

        ViewAnimator.fadeIn(dimView, 150L);
        ViewAnimator.animateZoom(pager, startRect, parentRect, list.get(shownPosition).getImageInfo().getWidth(), list.get(shownPosition).getImageInfo().getHeight(), 200L, false, null);
    }

    /**
     * Pages are matched by the position stored on their image view. A page the pager does not
     * currently hold is simply not updated.
     */
    private void setBitmapAt(int position, Bitmap image) {
        if (pager == null) {
            return;
        }

        AdjustSelfImageView imageView;
        for (int j = 0; j < pager.getChildCount(); j++) {
            imageView = (AdjustSelfImageView)((pager.getChildAt(j)).findViewById(R.id.fragment_photo_chat_imageview));
            if (imageView.getPosition() == position) {
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * Downloads the original of the current image. The progress entry is added before the request,
     * so repeated taps and the progress handler see it at once. The 2 passed as scene is the same
     * value onImageDownloadFinish filters on.
     */
    private void startDownload() {
        String fileUrl = imageList.getImages().get(position).getImageInfo().getFileId();
        if (downloadProgress.containsKey(fileUrl)) {
            return;
        }
        downloadProgress.put(fileUrl, 0);
        downloadButton.setText("0%");
        downloadButton.setEnabled(false);
        ResourceDownloader.downloadImage(fileUrl, 2);
    }

    @NotificationHandler(name = "ON_IMAGE_DOWNLOADED")
    private void onImageDownloadFinish(String resId, int scene, String path) {
        // Only downloads started here with scene 2 are handled. The progress entry is dropped
        // whatever page is shown.
        if (scene != 2 || !downloadProgress.containsKey(resId)) {
            return;
        }

        downloadProgress.remove(resId);
        String fileUrl = imageList.getImages().get(position).getImageInfo().getFileId();
        // A result for an image that is no longer current is not processed further, so it is not
        // added to downloadedUrls.
        if (resId.equals(fileUrl)) {
            onDownloadResult(fileUrl, new Pair<>(path, scene));
        }
    }

    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    private void updateForDownload(String resId, int progress) {
        // Progress is kept for urls this fragment started so onPageSelected can show it later. The
        // button is updated only for the current page, and 0 is skipped because startDownload
        // already wrote "0%".
        if (!downloadProgress.containsKey(resId)) {
            return;
        }
        downloadProgress.put(resId, progress);
        String fileUrl = imageList.getImages().get(position).getImageInfo().getFileId();

        if (!fileUrl.equals(resId)) {
            return;
        }

        if (progress == 0) {
            return;
        }

        downloadButton.setText(progress + "%");
    }

    @NotificationHandler(name = "CHAT_PREVIEW_LOCATION")
    private void previewLocation(int position) {
        goToPosition(position);
    }

    private boolean isCurrentImage(String url) {
        return imageList != null && imageList.getImages().get(position).getImageInfo().getFileId().equals(url);
    }

    /**
     * A null path means failure: the button shows the error text and stays in the list of
     * candidates for download. A path equal to "FILE_NOT_IN_SERVER" still marks the url as
     * downloaded, so canDownload hides the button afterwards.
     */
    private void onDownloadResult(String url, Pair<String, Integer> result) {
        // This is read before any other step and refers to the current page, which the caller has
        // already matched to url.
        boolean isGif = imageList.getImages().get(position).getImageInfo().isGif();

        String path = result.first;
        if (downloadProgress.containsKey(url)) {
            downloadProgress.remove(url);
        }

        if (path == null) {
            downloadButton.setText(getString(R.string.failed_to_download));
            return;
        }

        downloadedUrls.add(url);
        if (path.equals("FILE_NOT_IN_SERVER")) {
            showDownloadHint(position, YouduApp.getContext().getString(R.string.pic_not_exist));
        } else if (isCurrentImage(url)) {
            showDownloadHint(position, getString(R.string.download_success));
            if (!isGif) {
                // Non-GIF originals replace the cached preview and the visible bitmap. GIFs are
                // loaded from the file into the GIF view instead.
                Bitmap bitmap = ImageUtils.loadPreview(path);
                if (bitmap != null) {
                    ImageLoader.getInstance().saveBitmap(ImageLoader.Flag.CHAT_PREVIEW, url, bitmap);
                    setBitmapAt(position, bitmap);
                }
            } else {
                showGifAt(position, path);
            }
        }
    }

    /**
     * On the current page the hint text shows first and the button visibility is recomputed 200 ms
     * later. By then the url is in downloadedUrls, so the button normally hides.
     */
    private void showDownloadHint(int position, String hint) {
        if (position == this.position) {
            downloadButton.setText(hint);
            handler.postDelayed(() -> downloadButton.setVisibility(canDownload(ChatPhotoFragment.this.position) ? View.VISIBLE : View.GONE), 200L);
        } else {
            downloadButton.setVisibility(canDownload(this.position) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Matches pages through the position tag set in instantiateItem. It swaps the still image for
     * the GIF view and loads the file. It does nothing once the fragment is detached or destroyed.
     */
    private void showGifAt(int position, String path) {
        if (!isAdded() || pager == null) {
            return;
        }

        AdjustSelfImageView imageView;
        GifImageView gifImageView;
        for (int j = 0; j < pager.getChildCount(); j++) {
            imageView = (AdjustSelfImageView)((pager.getChildAt(j)).findViewById(R.id.fragment_photo_chat_imageview));
            gifImageView = (GifImageView)((pager.getChildAt(j)).findViewById(R.id.gifView));

            // The tag holds an Integer, so it is parsed back through its string form.
            int p = Integer.parseInt(String.valueOf(gifImageView.getTag(R.id.tag_first)));
            if (p == position) {
                imageView.setVisibility(View.GONE);
                gifImageView.setVisibility(View.VISIBLE);

                loadGifView(gifImageView, path);
            }
        }
    }

    /**
     * Does nothing unless previewing. Buttons and dim layer hide at once. previewing clears when
     * the animation starts, and the pager hides when it ends.
     */
    public void closeViewer() {
        if (!previewing) {
            return;
        }

        if (pager != null) {
            dimView.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);

            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    previewing = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pager.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            // After a swipe, or when animateBack is off, the zoom targets the current image's
            // bubble in ChatActivity. With no such rectangle the pager just fades out.
            if (shownPosition != position || !animateBack) {
                FragmentActivity activity = getActivity();
                Rect imageRect;
                if (activity != null && activity instanceof ChatActivity) {
                    // try to get target view at chat activity
                    imageRect = ((ChatActivity) activity).getImageViewRect(imageList.getImages().get(position).getMsgId(), imageList.getImages().get(position).getImageInfo().getFileId());
                } else {
                    imageRect = null;
                }

                if (imageRect != null) {
                    ViewAnimator.animateZoom(pager,
                            imageRect,
                            parentRect,
                            imageList.getImages().get(position).getImageInfo().getWidth(),
                            imageList.getImages().get(position).getImageInfo().getHeight(),
                            200L,
                            true,
                            listener);
                } else {
                    ViewAnimator.animateDismiss(pager, 200L, listener);
                }
            } else {
                ViewAnimator.animateZoom(pager, startRect, parentRect, imageList.getImages().get(position).getImageInfo().getWidth(), imageList.getImages().get(position).getImageInfo().getHeight(), 200L, true, listener);
            }
        }
    }

    public void markOpenTime() {
        openTime = System.currentTimeMillis();
    }

    /**
     * Positions outside 0 to count-1 are ignored, as are calls after the pager is gone.
     */
    public void goToPosition(int position) {
        if (pager != null && position < pagerAdapter.getCount() && position >= 0) {
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * Rebuilds the adapter for a new current page. If the view exists it resets the pager and
     * reopens via showCurrent, which also resets shownPosition so closing zooms back to startRect.
     */
    public void reloadAt(int newPosition) {
        this.position = newPosition;

        createAdapter();

        if (pager != null) {
            shownPosition = newPosition;
            pager.setAdapter(pagerAdapter);
            pager.setPagerCount(pagerAdapter.getCount());
            pager.setCurrentItem(newPosition, false);

            showCurrent();
        }
    }

    private PagerAdapter pagerAdapter;
    /**
     * Creates a new adapter over imageList. Callers reassign it to the pager, because its page
     * count is read from the live list.
     */
    private void createAdapter() {
        pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                if (imageList != null && imageList.getImages() != null) {
                    return imageList.getImages().size();
                }

                return 0;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                RelativeLayout view = (RelativeLayout) object;
                AdjustSelfImageView imageView = (AdjustSelfImageView) view.findViewById(R.id.fragment_photo_chat_imageview);
                // The drawable is released before the page leaves, so a discarded page keeps no
                // bitmap.
                imageView.setImageDrawable(null);
                container.removeView(view);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Builds one page: a still image view and a GIF view, with exactly one made
                // visible according to the image type.
                RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_photo_chat_item, null);
                final AdjustSelfImageView imageView = (AdjustSelfImageView) view.findViewById(R.id.fragment_photo_chat_imageview);
                AsyImageView gifImageView = (AsyImageView) view.findViewById(R.id.gifView);

                final AdjustSelfImageView.ActionListener imageViewAction = new AdjustSelfImageView.ActionListener() {
                    private void closeFromTap() {
                        // When the user closes from the opening page, the image first animates
                        // back to its fitted size.
                        refreshIfCurrent(imageView);
                        downloadButton.setVisibility(View.GONE);

                        if (imageList != null) {
                            closeViewer();
                        }
                    }

                    @Override
                    public void onDragProgress(int percentage) {
                        // A report of exactly 71 closes the viewer like a tap. Other values fade
                        // the background: at 40, alpha is 255 * 60 / 100 = 153.
                        if (percentage == 71) {
                            closeFromTap();
                        } else {
                            dimView.setBackgroundColor(Color.argb(255 * (100 - percentage) / 100, 0, 0, 0));
                        }
                    }

                    @Override
                    public void onClick() {
                        // Taps within 500 ms of showCurrent are ignored, so the tap that opened
                        // the viewer does not close it.
                        if (System.currentTimeMillis() - 500L < openTime) {
                            return;
                        }

                        closeFromTap();
                    }

                    @Override
                    public void onDoubleTap() {
                        // A hidden dim layer means the viewer is closing, so no menu opens.
                        if (dimView.getVisibility() == View.GONE) {
                            return;
                        }

                        List<String> options = new ArrayList<>();
                        if (canRepost) {
                            options.add(getString(R.string.repost));

                            // Favorite is offered only for a positive message id and only when
                            // hosted by ChatActivity.
                            if (imageList.getImages().get(ChatPhotoFragment.this.position).getMsgId() > 0 && getActivity() instanceof ChatActivity) {
                                options.add(getString(R.string.favorit));
                            }
                        }

                        options.add(getString(R.string.save_to_gallery));

                        actionMenu = new ListDialog(getActivity(), options);
                        actionMenu.setItemClickListener(item -> {
                            menuShowing = false;

                            // For this item only the showing flag is cleared. actionMenu stays
                            // referenced and no action runs.
                            if (item.equals("/out_side")) {
                                return;
                            }

                            actionMenu = null;

                            // The image is read at click time, so the action applies to the page
                            // that is current then.
                            final ChatImageInfo info = imageList.getImages().get(ChatPhotoFragment.this.position);

                            if (item.equals(getString(R.string.repost))) {
                                ActivityNavigator.shareMessageForResult(getActivity(), info.getFileKey(), info.getMsgId(), 7);
                            } else if (item.equals(getString(R.string.favorit))) {
                                AppRuntime.instance.getModelManager().getFileModel().addFavoriteMessage(info.getFileKey(), info.getMsgId());
                            } else if (item.equals(getString(R.string.save_to_gallery))) {
                                List<String> urls = new ArrayList<>();
                                urls.add(info.getImageInfo().getFileId());
                                AppRuntime.instance.getModelManager().getFileDataModel().exportMediaList(urls, saved -> {
                                    // The export finishes asynchronously, so the hint is skipped
                                    // if the fragment has since left its activity.
                                    FragmentActivity ac = getActivity();
                                    if (ac == null) {
                                        return;
                                    }

                                    ((BaseActivity) ac).showHint(getString(saved ? R.string.save_successful : R.string.save_failed), saved);
                                });
                            }
                        });

                        actionMenu.show();
                        menuShowing = true;
                    }
                };

                // Pages are chosen per image. GIFs use the GIF loader. The current page, or one
                // whose preview is already cached, gets the preview. Any other page gets the
                // smaller chat image until it settles.
                ChatImageInfo info = imageList.getImages().get(position);
                String url = info.getImageInfo().getFileId();
                boolean isGif = info.getImageInfo().isGif();

                imageView.setPosition(position);
                imageView.setAction(imageViewAction);

                gifImageView.setTag(R.id.tag_first, position);
                imageView.setVisibility(isGif ? View.GONE : View.VISIBLE);
                gifImageView.setVisibility(isGif ? View.VISIBLE : View.GONE);

                if (isGif) {
                    gifImageView.setOnClickListener(v -> imageViewAction.onClick());
                    gifImageView.setOnLongClickListener(v -> {
                        imageViewAction.onDoubleTap();
                        return true;
                    });
                    loadGifImage((ImageTarget)gifImageView, url);
                } else {
                    if (position == ChatPhotoFragment.this.position || (url != null && ImageLoader.getInstance().getBitmap(ImageLoader.Flag.CHAT_PREVIEW, url) != null)) {
                        if (position == ChatPhotoFragment.this.position) {
                            // Marks the current page as settled, so onPageScrolled does not reload
                            // it when the pager first reports offset 0.
                            settledPosition = ChatPhotoFragment.this.position;
                        }
                        loadPreviewImage(imageView, url);
                    } else {
                        loadChatImage(imageView, url);
                    }
                }

                // Pages are added at index 0, so child order is unrelated to page position;
                // lookups use the stored position or tag instead.
                container.addView(view, 0);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
    }

    /**
     * User files are decrypted to a "/gif" folder under the decryption path before display, and
     * other paths are used as they are. Any null path, failed decryption or missing file shows the
     * broken-image drawable.
     */
    private void loadGifView(GifImageView gifImageView, String path) {
        boolean isGifLoadSucessful = false;
        if (path != null) {
            File f = new File(path);
            String gifPath = null;
            if (FileUtils.isUserFile(path)) {
                gifPath = FileUtils.decryptFile(path, FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/gif", f.getName());
            } else {
                gifPath = path;
            }

            f = null;
            if (gifPath != null) {
                f = new File(gifPath);
            }

            if (f != null && f.exists()) {
                Uri uri = Uri.fromFile(f);
                gifImageView.setImageURI(uri);
                isGifLoadSucessful = true;
            }
        }

        if (!isGifLoadSucessful) {
            gifImageView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.default_img_bad_icon));
        }
    }

    private void refreshIfCurrent(AdjustSelfImageView imageView) {
        if (shownPosition == position) {
            imageView.animateToFit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationDispatcher.unregister(this);
        // Releases the preview cache. Nulling the pager and adapter makes later notification
        // handlers that check pager, such as setBitmapAt and goToPosition, return early.
        ImageLoader.getInstance().trimMemory(ImageLoader.Flag.CHAT_PREVIEW);
        pager = null;
        pagerAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones restoreArguments reads back. The image list is copied
        // into an ArrayList, as the bundle requires.
        outState.putParcelableArrayList("list", new ArrayList<>(imageList.getImages()));
        outState.putInt("position", position);
        outState.putParcelable("rect", startRect);
        outState.putParcelable("parentRect", parentRect);

        super.onSaveInstanceState(outState);
    }
}
