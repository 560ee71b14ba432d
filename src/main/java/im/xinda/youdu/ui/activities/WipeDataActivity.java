/*
 * Shows an updating screen while the app wipes data for the WipeInfo list passed in the intent,
 * then opens the logout flow. The current user is marked as wiping before the wipe starts, and the
 * flag is cleared only in finishTask. The screen stays up for at least minDelayMs even when the
 * wipe finishes sooner.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

public class WipeDataActivity extends BaseActivity {
    private TextView hintText2;
    private long startTime = 0;
    /**
     * Minimum display time in milliseconds.
     */
    private long minDelayMs = 2000;

    List<WipeInfo> wipeInfos = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        // A missing extra leaves the list empty, and the empty list is still passed to wipeData.
        List<WipeInfo> wipeInfosArgv = intent.getParcelableArrayListExtra("wipeInfos");
        if (wipeInfosArgv != null) {
            this.wipeInfos.addAll(wipeInfosArgv);
        }
        return false;
    }


    @Override
    public void initSecondaryIfOvermuch() {}

    @Override
    public int getContentViewId() {
        return R.layout.db_migrating;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {}

    @Override
    public void findViewsId() {
        hintText2 = (TextView) findViewById(R.id.textHint);
    }

    @Override
    public void loadDataAndBindListeners() {
        hintText2.setText(getString(R.string.updating));
        initTag();
    }

    private void initTag() {
        CurrentUser.getInstance().beginWipe();
        startTime = System.currentTimeMillis();
        // The result is ignored, so every outcome leads to logout.
        AppRuntime.instance.wipeData(wipeInfos, result -> {
            initToolbarViews();
        });
    }

    // Keeps the wipe screen visible for at least minDelayMs before moving on
    private void initToolbarViews() {
        // A wipe that ends after 500 ms delays finishTask by 1500 ms; one that ends after 3000 ms
        // runs it at once. The task is posted to the main executor in both cases.
        long duration = System.currentTimeMillis() - startTime;
        if (duration >= minDelayMs) {
            TaskExecutors.getMainExecutor().execute(finishTask);
        } else {
            TaskExecutors.getMainExecutor().executeDelayed(finishTask, minDelayMs - duration);
        }
    }

    /**
     * Clears the wiping flag before navigating, so the logout flow no longer sees a wipe in
     * progress.
     */
    Task finishTask = new Task() {
        @Override
        public void run() {
            CurrentUser.getInstance().setWiping(false);
            ActivityNavigator.openLogout(WipeDataActivity.this);
        }
    };


}
