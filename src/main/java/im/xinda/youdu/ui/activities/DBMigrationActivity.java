package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.DatabaseEncryptor;

public class DBMigrationActivity extends BaseActivity {

    @Override
    public int getContentViewId() {
        return R.layout.db_migrating;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {

    }

    @Override
    public void findViewsId() {

    }

    @Override
    public void loadDataAndBindListeners() {
        // The success flag is ignored: LaunchActivity starts once the scan reports back, whatever
        // the outcome.
        DatabaseEncryptor.scanAndEncrypt(success -> {
            if (LogUtils.isDebugBuild) {
                LogUtils.debug("DBMigrationModel gotomain");
            }
            startActivity(new Intent(DBMigrationActivity.this, LaunchActivity.class));
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }
}
