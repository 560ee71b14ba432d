/*
 * Shows the static image list as a four-column grid with a full-width header before each non-empty
 * age group. The caller must fill the static list before this screen opens, because building the
 * rows and handling taps both read it. Taps on images return an index into that list. Select-mode
 * picks come back through the SelectionListener methods, which keep the selected set and the
 * bottom bar in step. The menu item toggles select mode and clears the picks each time. Saving
 * copies the picks to a background task, then shows the outcome and leaves select mode on the main
 * thread.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.loader.MediaLoader;
import im.xinda.youdu.ui.adapter.AlbumAdapter2;
import im.xinda.youdu.ui.adapter.SelectionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * All images of the photo viewer as a grid, grouped by time. A tap goes back to the viewer at that
 * image ("index" in the result); in select mode the picked images can be saved to the gallery.
 */
public class ChatPhotoPreviewActivity extends BaseActivity implements SelectionListener {

    public static final int REQUEST_CODE = 0x1002;
    /**
     * Id of the only menu item this screen adds, the one that toggles select mode.
     */
    private static final int MENU_SELECT = Menu.FIRST + 1;

    /** The images on show; the viewer fills it before it opens this screen. */
    public static List<ChatImageInfo> list;
    /** Chat images are fetched from the server when not on the device yet. */
    public static boolean isChat = true;

    /**
     * Upper bound on the selected set's size, enforced in onSelected(String).
     */
    private int maxSelect;
    /**
     * Ids reported by the adapter; a set, so adding a duplicate id changes nothing, and it is
     * emptied on every select-mode change.
     */
    private final HashSet<String> selected = new HashSet<>();
    private boolean selectMode;

    private RecyclerView recyclerView;
    private View bottomBar;
    private Button saveButton;
    private AlbumAdapter2 adapter;

    @Override
    public boolean handleIntent(Intent intent) {
        // With no "size" extra, at most 9 images can be picked.
        maxSelect = intent.getIntExtra("size", 9);
        // Reports whether the static list is missing; the row grouping and the tap handler both
        // iterate it.
        return list == null;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.picture);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_photo_preview;
    }

    @Override
    public void findViewsId() {
        recyclerView = (RecyclerView) findViewById(R.id.chat_photo_preview_recyclerview);
        bottomBar = findViewById(R.id.chat_photo_preview_bar);
        saveButton = (Button) findViewById(R.id.chat_photo_preview_save);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new AlbumAdapter2(this, grouped(list));
        adapter.setSelectionListener(this);
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        // Group headers take the whole row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 is treated as a header row, which spans all 4 columns; every other
                // row takes one column.
                return adapter.getItemViewType(position) == 1 ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        saveButton.setOnClickListener(v -> saveSelected());
        // selectMode starts false, so this first call hides the bar and disables the save button
        // while nothing is picked.
        updateBar();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    /**
     * The grid's rows: for each age group that has images (0 the last 7 days, 1 the month before, 2 earlier), a
     * header row (send time 0) and then the group's images, each row carrying its group as its position.
     */
    private static List<ChatImageInfo> grouped(List<ChatImageInfo> images) {
        List<ChatImageInfo> rows = new ArrayList<>();
        // The time is read once, so every image is measured against the same instant.
        long now = System.currentTimeMillis();
        // Three passes over the images, one per group, so rows come out in group order while
        // keeping the input order within each group.
        for (int group = 0; group < 3; group++) {
            boolean headed = false;
            for (ChatImageInfo image : images) {
                // Integer division floors the age: an image 6.9 days old gives 6 and lands in
                // group 0; 7.0 days gives 7 and group 1; 29 days stays in group 1; 30 days goes to
                // group 2. A send time in the future gives a negative age and falls into group 0.
                long days = (now - image.getSendTime()) / (24L * 3600 * 1000);
                if ((days < 7 ? 0 : days < 30 ? 1 : 2) != group) continue;
                // A header is added at most once per group, and only when the group has at least
                // one image, so empty groups get no header.
                if (!headed) {
                    ChatImageInfo header = new ChatImageInfo();
                    header.setPosition(group);
                    header.setTimeType(group);
                    rows.add(header);
                    headed = true;
                }
                // Rows are new objects, so setting position and time type here leaves the entries
                // of the static list as they were.
                ChatImageInfo row = new ChatImageInfo();
                row.setFileKey(image.getFileKey());
                row.setMsgId(image.getMsgId());
                row.setSendTime(image.getSendTime());
                row.setImageInfo(image.getImageInfo());
                row.setPosition(group);
                row.setTimeType(group);
                rows.add(row);
            }
        }
        return rows;
    }

    /** A tap on an image outside select mode: back to the viewer at that image. */
    public void onItemClick(long sendTime) {
        // If no image matches the send time, the index stays 0; if two images share a send time,
        // the first one wins.
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSendTime() == sendTime) {
                index = i;
                break;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("index", index);
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean add(String uri) {
        return onSelected(uri);
    }

    public boolean remove(String uri) {
        return onRemoved(uri);
    }

    @Override
    public boolean onSelected(String id) {
        // A duplicate id is refused quietly, with no hint and no bar update.
        if (selected.contains(id)) return false;
        // When the set already holds maxSelect ids, the next one is refused with a hint; with the
        // default of 9, the tenth pick fails.
        if (selected.size() >= maxSelect) {
            showHint(getString(R.string.fs_select_picture_amount_hint, "" + maxSelect), false);
            return false;
        }
        selected.add(id);
        updateBar();
        return true;
    }

    @Override
    public boolean onSelected(HashSet<String> ids) {
        boolean changed = false;
        // The |= operator, unlike ||, still tries every id after one succeeds; each id beyond the
        // cap shows the hint again.
        for (String id : ids) changed |= onSelected(id);
        return changed;
    }

    @Override
    public boolean onRemoved(String id) {
        // The bar is refreshed even when the id was not in the set.
        boolean removed = selected.remove(id);
        updateBar();
        return removed;
    }

    @Override
    public boolean contain(String id) {
        return selected.contains(id);
    }

    @Override
    public void onMultiSelected() {
        updateBar();
    }

    private void updateBar() {
        // The bar appears only in select mode, and saving is enabled only when at least one image
        // is picked.
        bottomBar.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        saveButton.setEnabled(!selected.isEmpty());
    }

    private void saveSelected() {
        // A snapshot taken on the UI thread, so the background loop never iterates the set that
        // setSelectMode clears.
        final List<String> paths = new ArrayList<>(selected);
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                MediaLoader loader = new MediaLoader(ChatPhotoPreviewActivity.this);
                boolean allSaved = true;
                // The &= operator lets the loop try every path after a failure; ok ends true only
                // when every save returned true.
                for (String path : paths) allSaved &= loader.saveImageToGallery(path);
                final boolean ok = allSaved;
                // The hint and the mode change touch views, so they are posted back to the main
                // executor.
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        showHint(getString(ok ? R.string.save_successful : R.string.failed), ok);
                        setSelectMode(false);
                    }
                });
            }
        });
    }

    private void setSelectMode(boolean on) {
        selectMode = on;
        // The picks are dropped when entering and when leaving select mode alike.
        selected.clear();
        adapter.setSelectMode(on);
        updateBar();
        // Rebuilds the menu so its title switches between select and cancel.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SELECT, 0, selectMode ? R.string.cancel : R.string.select)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SELECT) {
            setSelectMode(!selectMode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
