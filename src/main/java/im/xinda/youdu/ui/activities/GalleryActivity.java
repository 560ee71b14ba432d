/*
 * Shows a swipeable full-screen preview of the images and videos in the static album list, and
 * lets the user tick items into a capped selection. The intent gives the start index, the
 * selection cap, the initial selected paths and the confirm label. Each page change updates the
 * title, the tick icon and the original-size row. Picking or unpicking also refreshes the send
 * button in the toolbar menu. Back, Home and Send each return the selected paths and current index
 * through setResult; only Send passes true as the last flag.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageSource;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.LoadPolicy;
import im.xinda.youdu.ui.utils.IntentUtils;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.DispatchViewPager;
import im.xinda.youdu.utils.ImageList;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class GalleryActivity extends BaseActivity {
    /**
     * Shared static list that every method reads through currentIndex without a null check.
     * onDestroy sets it to null, so it must be filled again before the next launch; only getCount
     * tolerates null.
     */
    public static ImageList album;
    private ImageButton selectButton;
    private LinearLayout originalLayout;
    private ImageView originalButton;
    private TextView originalSizeText;
    private Context context = this;
    private DispatchViewPager viewPager;
    private RelativeLayout bottomBar;
    private int maxSelectCount;
    /**
     * currentIndex is the page on screen. loadedIndex is the page whose image was last loaded with
     * the PREVIEW flag, so the same page is not reloaded on every scroll callback.
     */
    private int currentIndex, loadedIndex;
    /**
     * showCount is the total shown in the send button's "(n/total)". maxSelectCount caps how many
     * paths this screen may add. Both default to 9.
     */
    private int showCount;
    private ArrayList<String> selectedPaths;
    private boolean isSelectMode = true;
    private ColorGradButton sendButton;
    private String confirmText;
    private PagerAdapter pagerAdapter;

    @Override
    public boolean handleIntent(Intent intent) {
        // Missing extras fall back to a cap of 9, the first item, a total of 9 and select mode on.
        maxSelectCount = intent.getIntExtra("size", 9);
        currentIndex = intent.getIntExtra("index", 0);
        showCount = intent.getIntExtra("showSize", 9);
        isSelectMode = intent.getBooleanExtra("isSelectMode", true);
        selectedPaths = intent.getStringArrayListExtra("list");
        confirmText = intent.getStringExtra("confirmText");
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.navigationIcon = NavigationIcon.BACK;
        config.title = "";
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_gallery;
    }

    @Override
    public void findViewsId() {
        originalSizeText = (TextView) findViewById(R.id.gallery_original_size);
        originalButton = (ImageView) findViewById(R.id.gallery_original_button);
        originalLayout = (LinearLayout) findViewById(R.id.gallery_original_ll);
        selectButton = (ImageButton) findViewById(R.id.gallery_select);
        viewPager = (DispatchViewPager) findViewById(R.id.vpager);
        // Toggles the current item. addImage can refuse an item, for example at the cap, so the
        // tick icon is reset from the real list rather than flipped blindly.
        selectButton.setOnClickListener(v -> {
            if (isSelected(album.get(currentIndex).path)) {
                removeImage(currentIndex);
            } else {
                addImage(currentIndex);
            }
            updateTip();
            updateSelectedButton();
        });
        bottomBar = (RelativeLayout) findViewById(R.id.gallery_bottom_bar);
    }

    @Override
    public void loadDataAndBindListeners() {
        toolbar.setBackgroundColor(Color.argb(230, 0, 0, 0));
        // Registers a PREVIEW image source whose loading decisions go through LoadPolicy. Its
        // isCurrent decides which paths count as on screen.
        ImageLoader.getInstance().display(ImageLoader.Flag.PREVIEW, new ImageSource() {
            @Override
            public Drawable getPlaceholder(int size) {
                // Only a request with size 1 gets a black placeholder; any other size gets none.
                return size == 1 ? (drawableOf(R.color.black)) : null;
            }

            @Override
            public boolean isCurrent(String path) {
                // Treats the current page and its two neighbours as current. With currentIndex 0
                // it checks -1 (skipped by the bounds test), 0 and 1.
                for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
                    if (i >= 0 && i < album.size() && album.get(i).path.equals(path))
                        return true;
                }
                return false;
            }

            @Override
            public Pair<String, Boolean> getLoadInfo(String path, int position) {
                return null;
            }

            @Override
            public boolean shouldSkip(String path) {
                return LoadPolicy.deferLoad(this, path);
            }

            @Override
            public boolean tryLoad(String path, int ms) {
                return LoadPolicy.allowLoadForType(this, path, ms);
            }
        });
        pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return album == null ? 0 : album.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }


            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Each page inflates a fresh layout that holds both an image view and a GIF view.
                // The file extension decides which one is visible, and only the .mp4 case shows
                // the video icon.
                View view = View.inflate(context, R.layout.gallery_item, null);
                AdjustSelfImageView img = (AdjustSelfImageView) view.findViewById(R.id.img);
                ImageView videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                GifImageView gifView = (GifImageView) view.findViewById(R.id.gifView);
                String path = album.get(position).path;
                boolean isGif = path.endsWith(".gif");
                boolean isVideo = path.endsWith(".mp4");
                videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                img.setVisibility(isGif ? View.GONE : View.VISIBLE);
                gifView.setVisibility(isGif ? View.VISIBLE : View.GONE);
                if (isGif) {
                    // GIFs are decoded straight from the file, so they skip the ImageLoader and
                    // its position tag.
                    gifView.setImageURI(Uri.fromFile(new File(path)));
                } else {
                    img.setPosition(position);
                    // Only the current page gets the PREVIEW load, and loadedIndex records it.
                    // Neighbour pages get the cheaper ALBUM load until onPageScrolled upgrades
                    // them.
                    if (position == currentIndex) {
                        loadedIndex = position;
                        loadPreviewImage(img, path);
                    } else {
                        ImageLoader.getInstance()
                                .loadImageUncached(img, path, ImageLoader.Flag.ALBUM);
                    }
                    // Video pages turn off touch handling on the image and open the file in the
                    // video player on tap.
                    img.setTouchEnable(!isVideo);
                    if (isVideo) {
                        img.setOnClickListener(v -> {
                            ActivityNavigator.openVideoFile(context, path);
                        });
                    }
                }
                ((ViewPager) container).addView(view, 0);
                return view;
            }
        };
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // The DispatchViewPager is told the index as well, separately from ViewPager's own
                // current item.
                viewPager.setCurrentIndex(currentIndex);
                updateTip();
                updateSelectedButton();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset within 1e-6 of zero means the pager has come to rest on this position.
                // If that page isn't the loaded one, its child is found by the position tag set in
                // instantiateItem and reloaded with PREVIEW.
                if (Math.abs(positionOffset) < 1e-6 && loadedIndex != position) {
                    loadedIndex = position;
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        AdjustSelfImageView img = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.img);
                        if (img.getPosition() == position) {
                            loadPreviewImage(img, album.get(position).path);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // On any scroll-state change, the current page's image gets its fit matrix applied
                // again.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    AdjustSelfImageView img = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.img);
                    if (img.getPosition() == currentIndex) {
                        img.applyFitMatrix();
                    }
                }
            }

        });

        viewPager.setAdapter(pagerAdapter);
        // The page count goes to the custom pager before setCurrentItem jumps, without animation,
        // to the start index from the intent.
        viewPager.setPagerCount(pagerAdapter.getCount());
        viewPager.setCurrentItem(currentIndex, false);
        if (!isSelectMode) {
            bottomBar.setVisibility(View.GONE);
        }
        // Flips the static AlbumActivity.isOrig flag, so the choice is shared with AlbumActivity,
        // then redraws the row.
        originalLayout.setOnClickListener(v -> {
            AlbumActivity.isOrig = !AlbumActivity.isOrig;
            initTag();
        });
        originalLayout.setVisibility(AlbumActivity.defaultOrig ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the original-size row. For a video or GIF on screen it hides the toggle and shows that
     * one file's size. Otherwise it shows the toggle icon that matches isOrig and a label with the
     * summed size of every selected path.
     */
    private void initTag() {
        if (album.get(currentIndex).path.endsWith(".mp4") ||
                album.get(currentIndex).path.endsWith(".gif")) {
            long length = FileUtils.fileLength(album.get(currentIndex).path);
            originalButton.setVisibility(View.GONE);
            String sizeTip = album.get(currentIndex).path.endsWith(".mp4") ? getString(R.string.fs_video_size, FileUtils.formatFileSize(length)) :
                  getString(R.string.fs_gif_size, FileUtils.formatFileSize(length));
            originalSizeText.setText(sizeTip);
            return;
        } else {
            originalButton.setVisibility(View.VISIBLE);
        }
        long totalSize = 0;
        for (String path : selectedPaths) {
            totalSize += FileUtils.fileLength(path);
        }
        if (AlbumActivity.isOrig) {
            originalButton.setImageResource(R.drawable.a18340_003);
        } else {
            originalButton.setImageResource(R.drawable.a18340_005);
        }
        String originText = getString(R.string.original_picture) +
                (totalSize <= 0 ? "" : "(" + FileUtils.formatFileSize(totalSize) + ")");
        originalSizeText.setText(originText);
    }

    private void loadPreviewImage(ImageTarget target, String path) {
        ImageLoader.getInstance()
                .loadImageUncached(target, path, ImageLoader.Flag.PREVIEW);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        updateTip();
        updateSelectedButton();
    }

    public void updateTip() {
        initTag();
        // Shows a one-based position: currentIndex 2 in a 10-item album gives "(3/10)".
        getSupportActionBar().setTitle("(" + (currentIndex + 1) + "/" + album.size() + ")");
    }

    public void updateButton() {
        updateSendButton();
        updateSelectedButton();
    }

    /**
     * Needs sendButton, which only onCreateOptionsMenu creates in select mode.
     */
    public void updateSendButton() {
        String text = confirmText;
        // Adds back the slots used before this screen. With showCount 9, maxSelectCount 6 and 2
        // picked here, the count is 2 + 3 = 5, giving "label(5/9)" and an enabled button. At 0 the
        // button shows the bare label and is disabled.
        int select_count = selectedPaths.size() + (showCount - maxSelectCount);
        if (select_count > 0) {
            text += "(" + select_count + "/" + showCount + ")";
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        sendButton.setText(text);
    }

    public void updateSelectedButton() {
        // Outside select mode the tick icon is never updated.
        if (!isSelectMode) {
            return;
        }
        if (isSelected(album.get(currentIndex).path)) {
            selectButton.setImageDrawable(drawableOf(R.drawable.checkbox_click));
        } else {
            selectButton.setImageDrawable(drawableOf(R.drawable.checkbox));
        }
    }

    public boolean isSelected(String path) {
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the path was added. The hint about the cap shows both for a duplicate and
     * for a full selection.
     */
    public boolean addImage(int position) {
        String path = album.get(position).path;
        if (path.endsWith(".mp4")) {
            CommonConfig config = AppRuntime.Companion.getModelManager().getCacheModel().getVideoUploadConfig();
            if (config != null) {
                // Applies only when a video upload config exists. A disabled config, or a file
                // length above config.getValueByMB(), rejects the video before the count check
                // runs.
                if (!config.isEnable() || config.getValueByMB() < FileUtils.fileLength(path)) {
                    ((BaseActivity) context).showHint(getString(R.string.video_file_size_oversize), false);
                    return false;
                }
            }
        }
        if (!isSelected(path) && selectedPaths.size() < maxSelectCount) {
            addPath(path);
            updateButton();
            return true;
        } else {
            showHint(getString(R.string.fs_select_picture_amount_hint, "" + maxSelectCount),
                    false);
            return false;
        }
    }

    public void removeImage(int position) {
        removePath(album.get(position).path);
        updateButton();
    }

    public void removePath(String path) {
        // Removes only the first matching entry and stops there.
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                selectedPaths.remove(i);
                break;
            }
        }
    }

    public void addPath(String path) {
        selectedPaths.add(path);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the PREVIEW cache this screen filled and clears the shared album.
        ImageLoader.getInstance().trimMemory(ImageLoader.Flag.PREVIEW);
        album = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ignoring repeated key events means holding Back sets the result and finishes only once.
        // -1 is RESULT_OK, and the false flag marks a plain return rather than a send.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(-1, IntentUtils.buildResultIntent(selectedPaths, currentIndex, false));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isSelectMode) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            // In select mode the toolbar Home button returns the same result as Back.
            setResult(-1, IntentUtils.buildResultIntent(selectedPaths, currentIndex, false));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isSelectMode) {
            return super.onCreateOptionsMenu(menu);
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_album, menu);
        sendButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView()
                .findViewById(R.id.toolbar_text_button);
        sendButton.setOnClickListener(v -> {
            // Same result as Back, but the true flag tells the caller to send the selection.
            setResult(-1, IntentUtils.buildResultIntent(selectedPaths, currentIndex, true));
            finish();
        });
        updateSendButton();
        return super.onCreateOptionsMenu(menu);
    }
}
