/*
 * Persists the last upgrade info and the time of the last successful upgrade check in the
 * PreferenceStore instance obtained for the application context, not in the DataManager's file
 * cache. saveUpgradeTime writes the check time as a decimal millisecond string and getUpgradeTime
 * parses it back; UpgradeChecker uses that time to space out checks.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.PreferenceStore;

public class UpgradeCache {

    private DataManager context;

    protected UpgradeCache(DataManager context, String libraryFoler) {
        this.context = context;
    }

    public UpgradeInfo getUpgradeInfo() {
        PreferenceStore pre = PreferenceStore.getInstance(AppRuntime.instance.getContext());
        try {
            Object obj = pre.getObject("upgrade_info");
            // Any failure while reading or casting the stored object is swallowed and reported as
            // null.
            return obj == null ? null : (UpgradeInfo) obj;
        } catch (Exception ex) {
            return null;
        }
    }

    public void saveUpgradeInfo(UpgradeInfo info) {
        PreferenceStore pre = PreferenceStore.getInstance(AppRuntime.instance.getContext());
        pre.putObject("upgrade_info", info);
    }

    public void saveUpgradeTime() {
        PreferenceStore pre = PreferenceStore.getInstance(AppRuntime.instance.getContext());
        pre.putString("saveUpgradeTime", "" + System.currentTimeMillis());
    }

    public long getUpgradeTime() {
        PreferenceStore pre = PreferenceStore.getInstance(AppRuntime.instance.getContext());
        try {
            String strTime = pre.getString("saveUpgradeTime");
            if (StringUtils.isEmpty(strTime)) {
                return 0;
            } else {
                // A missing or empty entry reads as 0, which makes the next unforced check run.
                return Long.parseLong(strTime);
            }
        } catch (Exception ex) {
            // Text that cannot be parsed is overwritten with "0", logged and reported as 0, so the
            // next read succeeds.
            pre.putString("saveUpgradeTime", "" + (long) 0);
            LogUtils.error(ex.toString());
            return 0;
        }
    }
}
