package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.CustomField;
import im.xinda.youdu.utils.Callback;

import java.util.List;
import java.util.Locale;

/**
 * Settings contract with a package-private constructor, so only classes in im.xinda.youdu.model
 * can implement it. The class holds no state.
 */
public abstract class ConfigModel {

    ConfigModel() {
    }

    abstract public void setTheme(int theme);
    abstract public void setBackupEnabled(boolean z);
    abstract public void setSyncEnabled(boolean z);
    abstract public void setAutoLogin(boolean z);
    abstract public void setNotifyEnabled(boolean z);
    abstract public void setVibrateEnabled(boolean z);
    abstract public void setPrivacyEnabled(boolean z);
    abstract public void setNetworkAllowed(boolean z);
    abstract public void setSoundEnabled(boolean z);
    abstract public void setNotifyLevel(int notifyLevel);
    /**
     * Go by the types, not the names: the second argument is a Callback<Boolean>, not a Locale.
     */
    abstract public void setLocale(Locale locale, Callback<Boolean> locale2);
    /**
     * Go by the types, not the names: the first parameter is a String and the second a boolean.
     */
    abstract public void setConfigFlag(String notifyEnabled, boolean syncEnabled);

    abstract public boolean isLanguageAuto();
    abstract public boolean isFirstRun();
    abstract public boolean isNetworkAllowed();
    abstract public boolean isAutoSync();
    abstract public boolean isSyncEnabled();
    abstract public boolean isNotifyEnabled();
    abstract public boolean isSoundEnabled();
    abstract public boolean isBackupEnabled();
    abstract public boolean isVibrateEnabled();
    abstract public boolean isPrivacyEnabled();
    abstract public boolean isLocked();
    abstract public boolean isDisplayFull();

    abstract public boolean isAllowMobileData();
    abstract public boolean isPushEnabled();
    abstract public boolean isDisplayCompact();
    abstract public boolean isDefaultConfig();
    abstract public boolean isFirstLaunch();
    abstract public boolean isAutoLogin();
    abstract public boolean isDndEnabled();
    abstract public boolean toggleFlag(boolean flag);

    abstract public int getTheme();
    abstract public int getNotifyLevel();
    abstract public int getVersionCode();

    abstract public CommonConfig getLanguageConfig();
    abstract public CommonConfig getCommonConfig();
    abstract public CommonConfig getCommonConfigLegacy();
    abstract public CommonConfig getSyncConfig();
    abstract public CommonConfig getBackupConfig();
    abstract public CommonConfig getPrivacyConfig();
    abstract public CommonConfig getNetworkConfig();
    abstract public CommonConfig getSoundConfig();
    abstract public CommonConfig getVibrateConfig();
    abstract public CommonConfig getDisplayConfig();

    abstract public List<CustomField> getCustomFields();

    abstract protected void loadConfig();
    abstract public void saveConfigs();
    abstract public void saveConfig();

    abstract public void syncConfig();
    abstract public void applyConfig();
    abstract public void resetConfig();
    abstract public void clearConfig();

    abstract public boolean hasConfig(String key);
    abstract public boolean hasConfigKey(String key);

    /**
     * The result arrives through the callback as a pair of booleans, not as a return value.
     */
    abstract public void checkConfigFlag(String key, boolean value, Callback<Pair<Boolean, Boolean>> callback);
}
