/*
 * Shows a full-screen web page, with the toolbar hidden, that guides the user through the device's
 * power settings. The device extra is added as a query parameter when it is present. Opening the
 * page marks the first launch as finished.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;

public class LaunchPermissionActivity extends WebActivity {
    private String deviceName;
    private final String xiaomiBrand = "xiaomi";
    private final String huaweiBrand = "huawei";
    private final String samsungBrand = "samsung";
    private final String meizuBrand = "meizu";
    private Context context = this;
    @Override
    public boolean handleIntent(Intent intent) {
        super.handleIntent(intent);
        deviceName = intent.getStringExtra("device");
        // The web page supplies its own content, so no toolbar title is kept.
        pageTitle = "";
        return false;
    }

    @Override
    public void showProgressbar() {

    }

    @Override
    public void stopProgressbar() {

    }

    @Override
    public void loadDataAndBindListeners() {
        toolbar.setVisibility(View.GONE);
        // The guide page shows the steps for the device's maker.
        init("https://messenger.example/android_power/index.html" + (deviceName == null || deviceName.isEmpty() ? "" : "?device=" + deviceName));
        // Recorded as soon as the page starts loading, whatever the user then does on it.
        AppRuntime.Companion.getModelManager().getDataManager().getLocalCache().markFirstLaunchFinished();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getContentViewId() {
        return R.layout.web_full;
    }
}
