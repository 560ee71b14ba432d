package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.utils.Callback;

/**
 * Protected constructor, so implementations may live in any package. This class holds no state.
 */
public abstract class UpgradeModel {

    protected UpgradeModel() {
    }

    public abstract void setUpgradeShown(boolean z);
    public abstract void setUpgradeInfo(UpgradeInfo upgradeInfo, boolean z);

    public abstract void saveUpgradeInfo(UpgradeInfo upgradeInfo);

    public abstract boolean isUpgradeAvailable();
    public abstract boolean isUpgradeIgnored(String orgId);

    public abstract UpgradeInfo getUpgradeInfo();
    public abstract String checkUpgrade(String orgId, String showErrorMsg, Callback<Pair<String, Integer>> callback);
}
