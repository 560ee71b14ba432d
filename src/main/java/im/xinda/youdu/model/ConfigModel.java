/*
 * Declares, without implementation, the settings model a package-local subclass provides. It pairs
 * setters with is/get readers for notification and display options, and exposes server-supplied
 * CommonConfig blocks, custom fields, per-session mute state and cache lifecycle methods. Only
 * language and mute changes report through Callbacks; every other member returns or sets a value
 * directly.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.CustomField;
import im.xinda.youdu.utils.Callback;

import java.util.List;
import java.util.Locale;

public abstract class ConfigModel {

    /**
     * Package-private constructor, so only classes in im.xinda.youdu.model can extend this.
     */
    ConfigModel() {
    }

    abstract public void setFontSize(int size);
    abstract public void setAutoDownloadImage(boolean z);
    abstract public void setSilentMode(boolean z);
    abstract public void setUseEarpiece(boolean z);
    abstract public void setShowContent(boolean z);
    abstract public void setVibrationEnabled(boolean z);
    abstract public void setMobileRemind(boolean z);
    abstract public void onMobileRemindChanged(boolean z);
    abstract public void setSoundEnabled(boolean z);
    abstract public void setMobileBindState(int state);
    /**
     * Takes a Locale and reports its outcome through a Boolean callback instead of returning it.
     */
    abstract public void changeLanguage(Locale locale, Callback<Boolean> callback);

    abstract public boolean isSilentMode();
    abstract public boolean isShowContent();
    abstract public boolean isUseEarpiece();
    abstract public boolean isAutoDownloadImage();
    abstract public boolean isWaterMarkEnabled();
    abstract public boolean isSortByUserState();
    abstract public boolean isSoundEnabled();
    abstract public boolean isStatusHidden();
    abstract public boolean isVibrationEnabled();
    abstract public boolean isPositionHidden();
    abstract public boolean isPhoneHidden();
    abstract public boolean isVoipShown();

    abstract public boolean isMobileRemindOn();
    abstract public boolean isServerSupported();

    abstract public int getFontSize();
    abstract public int getAutoDownloadLimit();

    abstract public CommonConfig getMobileBindConfig();
    abstract public CommonConfig getCommonConfig();
    abstract public CommonConfig getPositionConfig();
    abstract public CommonConfig getVideoUploadConfig();
    abstract public CommonConfig getModifyPasswordConfig();
    abstract public CommonConfig getMobileConfig();
    abstract public CommonConfig getPhoneConfig();
    abstract public CommonConfig getEmailConfig();
    abstract public CommonConfig getNameConfig();
    abstract public CommonConfig getGenderConfig();

    abstract public List<CustomField> getCustomFields();

    /**
     * These five cache methods take no arguments and return nothing. Any order they need is set by
     * the subclass, not enforced here.
     */
    abstract public void prepareCache();
    abstract public void warmUp();
    abstract public void restoreCache();

    abstract public void trimCache();
    abstract public void refreshCache();

    abstract public boolean isSessionMuted(String sessionId);

    /**
     * The callback receives a Pair of two Booleans, while isSessionMuted takes the same sessionId
     * argument and answers synchronously.
     */
    abstract public void setSessionMuted(String sessionId, boolean muted, Callback<Pair<Boolean, Boolean>> callback);
}
