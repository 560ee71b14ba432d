package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.loader.MediaLoader;
import im.xinda.youdu.ui.adapter.AlbumListAdapter;
import im.xinda.youdu.ui.adapter.ImageGridAdapter;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageSource;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.ImageList;

import java.util.ArrayList;
import java.util.Map;

/**
 * The device's pictures (and videos when asked for), by album. The user ticks up to "size" items,
 * previews them in GalleryActivity, and confirms; the result holds "size", "path0".."pathN" and
 * "isOrig". In single mode the first tap is the result.
 */
public class AlbumActivity extends BaseActivity {

    /** Whether the picked pictures are sent in original size; shared with GalleryActivity. */
    public static boolean isOrig;
    /** True when no original-size choice is offered (single picks). */
    public static boolean defaultOrig;
    /** The name of the album on show. */
    public static String nowName;

    private static final int AT_PREVIEW = 1;

    private boolean single;
    private int maxCount;
    private boolean withVideo;
    private String confirmText;
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    private GridView gridView;
    private ListView albumListView;
    private TextView albumNameView;
    private TextView previewView;
    private ImageView originalView;
    private ColorGradButton confirmButton;

    private ImageGridAdapter gridAdapter;
    private ImageList shownImages;
    private Map<String, ImageList> albums;

    @Override
    public boolean handleIntent(Intent intent) {
        single = intent.getBooleanExtra("single", false);
        maxCount = Math.max(1, intent.getIntExtra("size", 9));
        withVideo = intent.getBooleanExtra("video", false);
        confirmText = intent.getStringExtra("confirmText");
        if (confirmText == null) confirmText = getString(R.string.send);
        isOrig = false;
        defaultOrig = single;
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(withVideo ? R.string.pictures_and_videos : R.string.all_pictures);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_album;
    }

    @Override
    public void findViewsId() {
        gridView = (GridView) findViewById(R.id.album_gridview);
        albumListView = (ListView) findViewById(R.id.album_list_listview);
        albumNameView = (TextView) findViewById(R.id.album_name_textview);
        previewView = (TextView) findViewById(R.id.album_preview_textview);
        originalView = (ImageView) findViewById(R.id.album_original_imageview);
    }

    @Override
    public void loadDataAndBindListeners() {
        ImageLoader.getInstance().display(ImageLoader.Flag.ALBUM, new ImageSource() {
            @Override
            public Drawable getPlaceholder(int resourceType) {
                return null;
            }

            @Override
            public boolean shouldSkip(String path) {
                return selectedPaths.contains(path);
            }

            @Override
            public boolean isCurrent(String path) {
                return true;
            }

            @Override
            public Pair<String, Boolean> getLoadInfo(String uri, int mode) {
                return new Pair<>(uri, false);
            }

            @Override
            public boolean tryLoad(String uri, int mode) {
                return false;
            }
        });
        gridAdapter = new ImageGridAdapter(this, null, false);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (shownImages == null) return;
            if (single) {
                add(shownImages.get(position).path);
            } else {
                openPreview(shownImages, position);
            }
        });
        albumNameView.setOnClickListener(v -> albumListView.setVisibility(albumListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        previewView.setOnClickListener(v -> {
            if (selectedPaths.isEmpty()) return;
            ImageList picked = new ImageList();
            for (String path : selectedPaths) {
                for (int i = 0; shownImages != null && i < shownImages.size(); i++) {
                    if (shownImages.get(i).path.equals(path)) picked.add(shownImages.get(i));
                }
            }
            if (picked.size() > 0) openPreview(picked, 0);
        });
        originalView.setVisibility(defaultOrig ? View.GONE : View.VISIBLE);
        originalView.setOnClickListener(v -> {
            isOrig = !isOrig;
            updateButtons();
        });
        albumListView.setOnItemClickListener((parent, view, position, id) -> {
            AlbumListAdapter adapter = (AlbumListAdapter) parent.getAdapter();
            showAlbum(adapter.getAlbumName(position));
            albumListView.setVisibility(View.GONE);
        });

        final MediaLoader loader = new MediaLoader(this);
        loader.setIncludeVideos(withVideo);
        loader.loadAsync(new Callback<ImageList>() {
            @Override
            public void onResult(ImageList all) {
                if (isFinishing()) return;
                albums = loader.getGroupedImages();
                albumListView.setAdapter(new AlbumListAdapter(AlbumActivity.this, albums));
                showAlbum(all.getName());
            }
        });
        updateButtons();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void showAlbum(String name) {
        if (albums == null || !albums.containsKey(name)) return;
        nowName = name;
        shownImages = albums.get(name);
        albumNameView.setText(name);
        gridAdapter.setImages(shownImages);
        gridAdapter.notifyDataSetChanged();
    }

    private void openPreview(ImageList images, int index) {
        GalleryActivity.album = images;
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("size", maxCount);
        intent.putExtra("index", index);
        intent.putExtra("showSize", images.size());
        intent.putExtra("isSelectMode", true);
        intent.putStringArrayListExtra("list", new ArrayList<>(selectedPaths));
        intent.putExtra("confirmText", confirmText);
        startActivityForResult(intent, AT_PREVIEW);
    }

    /** A cell was ticked; false (and a hint) when the limit is reached. */
    public boolean add(String path) {
        if (path == null) return false;
        if (single) {
            selectedPaths.clear();
            selectedPaths.add(path);
            finishWithResult();
            return true;
        }
        if (selectedPaths.contains(path)) return true;
        if (selectedPaths.size() >= maxCount) {
            showHint(getString(R.string.fs_select_picture_amount_hint, "" + maxCount), false);
            return false;
        }
        selectedPaths.add(path);
        updateButtons();
        return true;
    }

    public boolean remove(String path) {
        selectedPaths.remove(path);
        updateButtons();
        return true;
    }

    private void updateButtons() {
        int count = selectedPaths.size();
        previewView.setEnabled(count > 0);
        previewView.setText(getString(R.string.preview) + (count > 0 ? "(" + count + ")" : ""));
        originalView.setImageResource(isOrig ? R.drawable.a18340_003 : R.drawable.a18340_005);
        if (confirmButton != null) {
            confirmButton.setEnabled(count > 0);
            confirmButton.setText(confirmText + (count > 0 ? "(" + count + "/" + maxCount + ")" : ""));
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("size", selectedPaths.size());
        for (int i = 0; i < selectedPaths.size(); i++) intent.putExtra("path" + i, selectedPaths.get(i));
        intent.putExtra("isOrig", isOrig);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AT_PREVIEW || resultCode != RESULT_OK || data == null) return;
        ArrayList<String> list = data.getStringArrayListExtra("list");
        selectedPaths.clear();
        if (list != null) selectedPaths.addAll(list);
        gridAdapter.notifyDataSetChanged();
        updateButtons();
        if (data.getBooleanExtra("send", false) && !selectedPaths.isEmpty()) finishWithResult();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!single) {
            getMenuInflater().inflate(R.menu.menu_album, menu);
            confirmButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
            confirmButton.setOnClickListener(v -> finishWithResult());
            updateButtons();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().trimMemory(ImageLoader.Flag.ALBUM);
    }
}
