/*
 * Lists the chat files loaded from the file data model, optionally limited to one session, and
 * lets the user select them with behaviour that depends on the mode from the intent. Selected
 * paths live in one set. In select mode every add and remove is also applied to SDCardActivity's
 * static selection, which seeds the set at start and sets its cap. In clean mode the action button
 * deletes the picked paths through the model and drops their rows. A long press in view mode
 * switches the screen into clean mode.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.adapter.FileListAdapter;
import im.xinda.youdu.ui.adapter.SelectionListener;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.File;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The files the app received in chats, grouped by age. View mode opens a file; select mode picks
 * files into SDCardActivity's selection for sending; clean mode deletes the files the user ticks.
 * A session id limits the list to the files of that session.
 */
public class FileBrowserActivity extends BaseActivity implements SelectionListener {

    /**
     * Mode values read from the "mode" extra; a missing extra means view mode.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_CLEAN = 2;

    private int mode;
    private String title;
    private String sessionId;
    private final HashSet<String> selected = new HashSet<>();
    /**
     * Replaced by a new list on each load, and the adapter is handed that list.
     */
    private List<File> files = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView emptyView;
    private View actionBar;
    private Button actionButton;
    private FileListAdapter adapter;

    @Override
    public boolean handleIntent(Intent intent) {
        mode = intent.getIntExtra("mode", MODE_VIEW);
        title = intent.getStringExtra("title");
        sessionId = intent.getStringExtra("sessionId");
        // Always reports false; every extra is optional.
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = StringUtils.isEmpty(title) ? getString(R.string.file) : title;
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_file_browser;
    }

    @Override
    public void findViewsId() {
        recyclerView = (RecyclerView) findViewById(R.id.file_browser_recyclerview);
        emptyView = (TextView) findViewById(R.id.file_browser_empty_textview);
        actionBar = findViewById(R.id.file_browser_action_bar);
        actionButton = (Button) findViewById(R.id.file_browser_action_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new FileListAdapter(this, files);
        adapter.setSelectionCallback(this);
        // Every mode except view shows the list as selectable.
        adapter.setSelectMode(mode != MODE_VIEW);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        actionBar.setVisibility(mode == MODE_VIEW ? View.GONE : View.VISIBLE);
        actionButton.setText(mode == MODE_CLEAN ? R.string.yddelete : R.string.determine);
        actionButton.setOnClickListener(v -> {
            if (mode == MODE_CLEAN) deleteSelected();
            else finishSelection();
        });
        if (mode == MODE_SELECT) {
            // Earlier picks held by SDCardActivity show as ticked here; they are seeded by path
            // before the file list arrives.
            for (File file : SDCardActivity.selectedFile) selected.add(file.getPath());
        }
        loadFiles();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void loadFiles() {
        AppRuntime.getModelManager().getFileDataModel().loadFiles(new Callback<List<File>>() {
            @Override
            public void onResult(List<File> result) {
                // The result can arrive after the screen has started finishing; in that case it is
                // dropped.
                if (isFinishing()) return;
                files = new ArrayList<>();
                if (result != null) {
                    for (File file : result) {
                        // With no session id every file is kept; otherwise only files whose
                        // session id equals it, so a file with no session id is left out.
                        if (sessionId == null || sessionId.equals(file.getSessionId())) files.add(file);
                    }
                }
                adapter.setFiles(files);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
                updateAction();
            }
        });
    }

    private File findFile(String path) {
        // Linear search by path; it returns null for a path not in the loaded list, and then
        // SDCardActivity's selection is left unchanged.
        for (File file : files) if (path.equals(file.getPath())) return file;
        return null;
    }

    @Override
    public boolean onSelected(String id) {
        // The cap applies only to new ids in select mode and is checked against SDCardActivity's
        // shared count; clean mode has no limit.
        if (mode == MODE_SELECT && !selected.contains(id) && SDCardActivity.isEqualMaxSize()) {
            showHint(getString(R.string.fs_select_picture_amount_hint, "" + SDCardActivity.getMaxSize()), false);
            return false;
        }
        // Adding a duplicate returns false, and SDCardActivity is not touched.
        boolean added = selected.add(id);
        if (added && mode == MODE_SELECT) {
            File file = findFile(id);
            if (file != null) SDCardActivity.addFile(file);
        }
        updateAction();
        return added;
    }

    @Override
    public boolean onSelected(HashSet<String> ids) {
        boolean changed = false;
        // The |= operator tries every id, even after one is refused.
        for (String id : ids) changed |= onSelected(id);
        return changed;
    }

    @Override
    public boolean onRemoved(String id) {
        boolean removed = selected.remove(id);
        if (removed && mode == MODE_SELECT) {
            File file = findFile(id);
            if (file != null) SDCardActivity.remove(file);
        }
        updateAction();
        return removed;
    }

    @Override
    public boolean contain(String id) {
        return selected.contains(id);
    }

    /** A long press in view mode starts picking files to delete. */
    @Override
    public void onMultiSelected() {
        // Only view mode switches, to clean mode; select and clean mode ignore the long press.
        if (mode == MODE_VIEW) {
            mode = MODE_CLEAN;
            adapter.setSelectMode(true);
            actionBar.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.yddelete);
        }
    }

    private void updateAction() {
        actionButton.setEnabled(!selected.isEmpty());
    }

    private void deleteSelected() {
        if (selected.isEmpty()) return;
        // A copy, so the rows removed afterwards are exactly the paths sent for deletion.
        final HashSet<String> paths = new HashSet<>(selected);
        showLoadingDialog(getString(R.string.yddelete));
        AppRuntime.getModelManager().getFileDataModel().deleteFiles(new ArrayList<>(paths), new Callback<Boolean>() {
            @Override
            public void onResult(Boolean ok) {
                // The selection is cleared and the rows removed whatever the outcome; only the
                // hint depends on it.
                dismissLoadingDialog();
                selected.clear();
                adapter.removeFiles(paths);
                adapter.notifyDataSetChanged();
                updateAction();
                setResult(RESULT_OK);
                // Boolean.TRUE.equals counts a null result as a failure.
                showHint(getString(Boolean.TRUE.equals(ok) ? R.string.delete_success : R.string.failed), Boolean.TRUE.equals(ok));
            }
        });
    }

    /** SDCardActivity already holds the picks; OK tells it to send them. */
    private void finishSelection() {
        setResult(RESULT_OK);
        finish();
    }
}
