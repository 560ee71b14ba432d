package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.webkit.WebView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.SyncManager;
import im.xinda.youdu.ui.dialog.UpgradeDialog;
import im.xinda.youdu.ui.widget.UpgradeNotifier;
import im.xinda.youdu.utils.AppUtils;

import java.util.Map;

public class DownloadOrUpdateActivity extends WebActivity {

    private Context context = this;
    private UpgradeInfo upgradeInfo;

    @Override
    public boolean handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Set after WebActivity has read the intent, so these values replace whatever the base
        // class set.
        showLoading = false;
        pageTitle = getString(R.string.check_version);
        return false;
    }

    /**
     * Runs on the "FetchUpgradeInfoComplted" notification. On failure the earlier info is kept and
     * can still feed the URL fallback below.
     */
    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private void didFetchUpgradeInfo(UpgradeInfo upgradeInfo, boolean success){
        if (success){
            this.upgradeInfo = upgradeInfo;
            // the server answered the check: offer a newer version, or say that this one is the latest
            if (upgradeInfo.isNeedUpgrade() && !AppUtils.isLatestVersion(this, upgradeInfo)) {
                showUpgradeDialog(upgradeInfo);
            } else {
                showHint(getString(R.string.already_latest_version), true);
            }
        }
        if (url.equals("http://")){
            if (this.upgradeInfo != null){
                url = this.upgradeInfo.getUpgradeUrl();
                loadUrl(url,null);
            }
        }
    }
    private void showUpgradeDialog(UpgradeInfo info) {
        String desc = info.getUpgradeDesc();
        new UpgradeDialog(this).setIconRes(R.drawable.file_icon_apk)
                .setTitle(getString(R.string.discover_the_new_version))
                .setContentText(StringUtils.isEmpty(desc) ? getString(R.string.latest_feature_non) : getString(R.string.fs_latest_feature, desc))
                .setButtonText(getString(R.string.download))
                .setClickListener(button -> {
                    // The listener receives the pressed button's text, so the download starts only
                    // when that text equals the download label.
                    if (getString(R.string.download).equals(button)) {
                        AppRuntime.instance.getModelManager().getGroupModel().startUpgradeDownload(info, false);
                    }
                }).show();
    }

    @Override
    public void findViewsId() {
        super.findViewsId();
    }

    @Override
    public void loadDataAndBindListeners() {
        super.loadDataAndBindListeners();
        // Stored info is read before the refresh, so the URL fallback has a value even if the
        // fetch fails.
        upgradeInfo = AppRuntime.instance.getModelManager().getGroupModel().getLocalUpgradeInfo();
        SyncManager.getInstance().refresh(true);
    }

    @Override
    @LayoutRes
    public int getContentViewId() {
        return R.layout.upgrade_webview;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void setWebSettings(WebView webView) {
        super.setWebSettings(webView);
        webView.setDownloadListener((url,ua,contentDisposition,mimetype,contentLength) ->
        {
            if (!handleDownloadUrl(url)) {
                ActivityNavigator.openBrowserUrl(context,url);
            }
        });
    }

    /**
     * Returns true only when the URL has a query, parseQueryParams returns non-null and verCode
     * parses as an int. For "x/app.apk?verName=2.1&verCode=21", it downloads "x/app.apk" with name
     * "2.1". A missing verCode throws inside the try and returns false, which sends the URL to the
     * browser.
     */
    private boolean handleDownloadUrl(String url) {
        int queryStartIndex = url.indexOf("?");

        if (queryStartIndex == -1) {
            LogUtils.error("download apk:" + url);
            return false;
        }

        Map<String,String> params = AppUtils.parseQueryParams(
            url.substring(queryStartIndex + 1, url.length()));

        if (params == null) {
            return false;
        }

        String apkPath = url.substring(0, queryStartIndex);

        try {
            String verName = params.get("verName");
            int verCode = Integer.parseInt(params.get("verCode"));

            UpgradeNotifier.downloadUpdate(apkPath, verName);
            return true;

        } catch (Exception e) {
            LogUtils.error(e.toString());
            return false;
        }
    }

}
