/*
 * Declares the app upgrade contract for a subclass: fetching and storing UpgradeInfo, starting a
 * download, and checking download state and version change. downloadApk returns a String directly
 * and also reports a String-Integer Pair through its callback.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.utils.Callback;

public abstract class UpgradeModel {

    protected UpgradeModel() {
    }

    public abstract void fetchUpgradeInfo(boolean z);
    public abstract void startUpgradeDownload(UpgradeInfo upgradeInfo, boolean z);

    public abstract void setLocalUpgradeInfo(UpgradeInfo upgradeInfo);

    public abstract boolean checkVersionUpgraded();
    public abstract boolean isDownloading(String orgId);

    public abstract UpgradeInfo getLocalUpgradeInfo();
    public abstract String downloadApk(String orgId, String showErrorMsg, Callback<Pair<String, Integer>> callback);
}
