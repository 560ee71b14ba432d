/*
 * Keeps the account's settings in SettingsStore and mirrors some of them on the server. Getters
 * read the store synchronously, and plain setters write it on the caller's thread. Server-backed
 * setters take two shapes. Silent mode and content display are written locally first and rolled
 * back with a notification if the server refuses. Mobile reminders, language and session muting
 * wait for the server's answer before storing, switching or reporting. prepareCache, warmUp and
 * restoreCache pull the server's switches, common configuration and download limit into the store,
 * trimCache pushes the current language up, and refreshCache copies the login's server version.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.CustomField;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.storage.SettingsStore;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The account's settings: local preferences kept by SettingsStore, the switches that also live on
 * the server (silent mode, notification detail, muted sessions, mobile reminders) and the
 * server's common configuration, fetched after login.
 */
public class ConfigModelImpl extends ConfigModel {

    /**
     * Same preference SettingsStore.setMsgRemindEnabled writes.
     */
    private static final String MSG_REMIND_KEY = "kMsgRemindPreference";

    /**
     * Source of the data manager, the file cache and the account info.
     */
    private final AppModelManager2 host;

    ConfigModelImpl(AppModelManager2 host) {
        this.host = host;
    }

    /**
     * Fetched anew on each call rather than kept in a field.
     */
    private SettingsStore store() {
        return host.getDataManager().getSettingsStore();
    }

    /**
     * Blocking POST to the setting endpoint with {"req": {"sessionId": key, "on": on}}; only a
     * success answer gives true, while a failure or a null result gives false. The key can be a
     * setting name such as mobile_msg_remind.
     */
    private static boolean switchOnServer(String key, boolean on) {
        JSONObject req = new JSONObject();
        req.put("sessionId", key);
        req.put("on", on);
        JSONObject root = new JSONObject();
        root.put("req", req);
        Boolean ok = CipherHttpClient.post(YDURL.Setting.Set, root.toJSONString(), new DownloadCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
        return ok != null && ok;
    }

    @Override
    public void setFontSize(int size) {
        store().setFontSize(size);
    }

    @Override
    public void setAutoDownloadImage(boolean z) {
        store().setImageDownloadEnabled(z);
    }

    /**
     * Stored at once; when the server refuses, the old value is restored and kGlobalSlient
     * carries it to the screen. Setting the value already kept (the screen's restore) stays local.
     */
    @Override
    public void setSilentMode(final boolean z) {
        if (isSilentMode() == z)
            return;
        // The local value changes before the request is sent, so readers see the new state while
        // the server is asked.
        store().setSilentModeEnabled(z);
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Example: with false stored and a call with true, the store becomes true at once;
                // if the server refuses, it is written back to false and kGlobalSlient carries
                // false.
                if (!store().setGlobalSleepOnServer(z)) {
                    store().setSilentModeEnabled(!z);
                    NotificationDispatcher.post("kGlobalSlient", !z);
                }
            }
        });
    }

    /**
     * The stored speaker preference holds the earpiece choice.
     */
    @Override
    public void setUseEarpiece(boolean z) {
        store().setSpeakerEnabled(z);
    }

    /**
     * Like setSilentMode; kGlobalShowContent carries a restored value to the screen.
     */
    @Override
    public void setShowContent(final boolean z) {
        if (isShowContent() == z)
            return;
        store().setShowContentEnabled(z);
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Only a refusal is acted on; success leaves the value written before the request.
                if (!store().setGlobalDetailOnServer(z)) {
                    store().setShowContentEnabled(!z);
                    NotificationDispatcher.post("kGlobalShowContent", !z);
                }
            }
        });
    }

    @Override
    public void setVibrationEnabled(boolean z) {
        store().setVibrationEnabled(z);
    }

    /**
     * Asks the server to remind this phone while another client is online; kMsgRemindNotification
     * reports (success, state now in force).
     */
    @Override
    public void setMobileRemind(final boolean z) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Nothing is written before the server answers, unlike setSilentMode.
                boolean ok = switchOnServer("mobile_msg_remind", z);
                if (ok) {
                    store().setMsgRemindEnabled(z);
                }
                // On failure the notification carries the stored value; for example, trying to
                // turn reminders off while they are on and failing posts (false, true).
                NotificationDispatcher.post("kMsgRemindNotification", ok, ok ? z : isMobileRemindOn());
            }
        });
    }

    /**
     * The server reported the reminder switch.
     */
    @Override
    public void onMobileRemindChanged(boolean z) {
        // Written without asking the server, and the notification always reports success.
        store().setMsgRemindEnabled(z);
        NotificationDispatcher.post("kMsgRemindNotification", true, z);
    }

    @Override
    public void setSoundEnabled(boolean z) {
        store().setSoundEnabled(z);
    }

    @Override
    public void setMobileBindState(int state) {
        store().setMobileBindState(state);
    }

    /**
     * The language is stored on the server first; the app switches only when the server took it.
     * The callback runs on the main thread.
     */
    @Override
    public void changeLanguage(final Locale locale, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Blocks on the server before touching the app's language; a refused change leaves
                // the current language as it is.
                final boolean ok = store().setLanguageOnServer(locale);
                // LanguageUtil.setLanguage and the callback both run on the main executor in that
                // order, so the locale is switched before the callback learns of success.
                TaskExecutors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        if (ok) {
                            LanguageUtil.setLanguage(locale);
                        }
                        if (callback != null)
                            callback.onResult(ok);
                    }
                });
            }
        });
    }

    @Override
    public boolean isSilentMode() {
        return store().isSilentModeEnabled();
    }

    @Override
    public boolean isShowContent() {
        return store().isShowContentEnabled();
    }

    @Override
    public boolean isUseEarpiece() {
        return store().isSpeakerEnabled();
    }

    @Override
    public boolean isAutoDownloadImage() {
        return store().isImageDownloadEnabled();
    }

    @Override
    public boolean isWaterMarkEnabled() {
        // A missing configuration means no watermark.
        CommonConfig config = store().getWaterMarkShowConfig();
        return config != null && config.isEnable();
    }

    @Override
    public boolean isSortByUserState() {
        return store().isOrgSortEnabled();
    }

    @Override
    public boolean isSoundEnabled() {
        return store().isSoundEnabled();
    }

    /**
     * The contact display setting: bit 1 hides the user state, bit 2 the position, bit 4 the
     * phone numbers.
     */
    private int contactShowValue() {
        CommonConfig config = store().getContactShowConfig();
        return config == null ? 0 : config.getValue();
    }

    @Override
    public boolean isStatusHidden() {
        // For example, a contact show value of 5 (bits 1 and 4) hides the status and the phone but
        // leaves the position visible; no config reads as 0, which hides nothing.
        return (contactShowValue() & 1) != 0;
    }

    @Override
    public boolean isVibrationEnabled() {
        return store().isVibrationEnabled();
    }

    @Override
    public boolean isPositionHidden() {
        return (contactShowValue() & 2) != 0;
    }

    @Override
    public boolean isPhoneHidden() {
        return (contactShowValue() & 4) != 0;
    }

    @Override
    public boolean isVoipShown() {
        CommonConfig config = store().getAudioVideoShowConfig();
        // Unlike the watermark, a missing configuration leaves calls shown.
        return config == null || config.isEnable();
    }

    @Override
    public boolean isMobileRemindOn() {
        // Reads the preference straight from the file cache; an unset value counts as on.
        Object value = host.getDataManager().getFileCache().getObject(MSG_REMIND_KEY);
        return value == null || (Boolean) value;
    }

    /**
     * Newer servers report their version at login; the features that need them (mobile reminder,
     * common groups, version check) are offered only then.
     */
    @Override
    public boolean isServerSupported() {
        // Any stored version of 0 or below means unsupported.
        return store().getServerVersion() > 0;
    }

    @Override
    public int getFontSize() {
        return store().getFontSize();
    }

    @Override
    public int getAutoDownloadLimit() {
        // The byte limit that restoreCache stores from the server.
        return store().getAutoDownloadImgSize();
    }

    @Override
    public CommonConfig getMobileBindConfig() {
        return store().getMobileBindingConfig();
    }

    @Override
    public CommonConfig getCommonConfig() {
        return store().getModifyProfileConfig();
    }

    @Override
    public CommonConfig getPositionConfig() {
        return store().getUserPositionConfig();
    }

    @Override
    public CommonConfig getVideoUploadConfig() {
        return store().getVideoUploadConfig();
    }

    @Override
    public CommonConfig getModifyPasswordConfig() {
        return store().getModifyPasswordConfig();
    }

    @Override
    public CommonConfig getMobileConfig() {
        return store().getMobileModifyConfig();
    }

    @Override
    public CommonConfig getPhoneConfig() {
        return store().getPhoneModifyConfig();
    }

    @Override
    public CommonConfig getEmailConfig() {
        return store().getEmailModifyConfig();
    }

    @Override
    public CommonConfig getNameConfig() {
        return store().getNameModifyConfig();
    }

    @Override
    public CommonConfig getGenderConfig() {
        return store().getSexModifyConfig();
    }

    /**
     * The custom profile fields the server defines: [{"key", "name", "modifiable"}].
     */
    @Override
    public List<CustomField> getCustomFields() {
        // Entries that are null or lack a key are skipped; a missing name stays null and a missing
        // modifiable flag reads false.
        List<CustomField> fields = new ArrayList<>();
        JSONArray attrs = store().getCustomAttrsConfig();
        if (attrs == null)
            return fields;
        for (int i = 0; i < attrs.size(); i++) {
            JSONObject attr = attrs.getJSONObject(i);
            if (attr == null || attr.getString("key") == null)
                continue;
            fields.add(new CustomField(attr.getString("key"), attr.getString("name"), attr.getBooleanValue("modifiable")));
        }
        return fields;
    }

    /**
     * Reads the server's switches after login: {"global_sleep": bool, "global_detail": bool,
     * "mobile_msg_remind": bool, "<sessionId>": bool (muted)...}. Runs off the main thread.
     */
    @Override
    public void prepareCache() {
        // A failed fetch returns early and leaves every stored switch, including the muted
        // sessions, untouched.
        JSONObject settings = store().fetchSettings();
        if (settings == null)
            return;
        ArrayList<String> silent = new ArrayList<>();
        // The three global keys go to their own switches; any other key is a session id, kept only
        // when its value is true. For example, {"global_sleep": true, "s1": true, "s2": false}
        // turns silent mode on and leaves ["s1"] as the muted list.
        for (String key : settings.keySet()) {
            boolean on = settings.getBooleanValue(key);
            if ("global_sleep".equals(key)) {
                store().setSilentModeEnabled(on);
            } else if ("global_detail".equals(key)) {
                store().setShowContentEnabled(on);
            } else if ("mobile_msg_remind".equals(key)) {
                store().setMsgRemindEnabled(on);
            } else if (on) {
                silent.add(key);
            }
        }
        // The muted list is replaced as a whole, so a session missing from the answer stops being
        // muted.
        store().setSilentSessions(silent);
    }

    /**
     * Reads the server's common configuration: each entry is {"enable", "value", "tip"} under
     * its name, and "customAttrs" is the list of custom profile fields.
     */
    @Override
    public void warmUp() {
        // A failed fetch returns early; otherwise each named block that is present is stored, and
        // absent blocks keep their earlier values.
        JSONObject cfg = store().fetchCommonConfig();
        if (cfg == null)
            return;
        // Fetched once so the many setters below share one store reference.
        SettingsStore store = store();
        CommonConfig c;
        if ((c = configOf(cfg, "imageUpload")) != null) store.setImageUploadConfig(c);
        if ((c = configOf(cfg, "fileUpload")) != null) store.setFileUploadConfig(c);
        if ((c = configOf(cfg, "audioUpload")) != null) store.setAudioUploadConfig(c);
        if ((c = configOf(cfg, "videoUpload")) != null) store.setVideoUploadConfig(c);
        if ((c = configOf(cfg, "modifyPassword")) != null) store.setModifyPasswordConfig(c);
        if ((c = configOf(cfg, "modifyProfile")) != null) store.setModifyProfileConfig(c);
        // The org display notification fires only when updateContactShowConfig reports a change,
        // and it carries the store's resulting display mode.
        if ((c = configOf(cfg, "contactShow")) != null && store.updateContactShowConfig(c))
            NotificationDispatcher.post("NOTIFICATION_SET_ORGNAME_PREFERENCE", store.getContactShowMode());
        if ((c = configOf(cfg, "createGroup")) != null) store.setCreateGroupConfig(c);
        if ((c = configOf(cfg, "group2Enterprise")) != null) store.setGroup2EnterpriseConfig(c);
        if ((c = configOf(cfg, "emailModify")) != null) store.setEmailModifyConfig(c);
        if ((c = configOf(cfg, "nameModify")) != null) store.setNameModifyConfig(c);
        if ((c = configOf(cfg, "mobileModify")) != null) store.setMobileModifyConfig(c);
        if ((c = configOf(cfg, "mobileBinding")) != null) store.setMobileBindingConfig(c);
        if ((c = configOf(cfg, "phoneModify")) != null) store.setPhoneModifyConfig(c);
        if ((c = configOf(cfg, "sexModify")) != null) store.setSexModifyConfig(c);
        if ((c = configOf(cfg, "smsSend")) != null) store.setSmsSendConfig(c);
        if ((c = configOf(cfg, "rcaFile")) != null) store.setRcaFileConfig(c);
        if ((c = configOf(cfg, "userPosition")) != null) store.setUserPositionConfig(c);
        if ((c = configOf(cfg, "receiptMsg")) != null) store.setReceiptMsgConfig(c);
        if ((c = configOf(cfg, "waterMarkShow")) != null) {
            // Read before storing so the notification fires only when the enable flag actually
            // flips; with no earlier config, the old value counts as false.
            boolean before = isWaterMarkEnabled();
            store.setWaterMarkShowConfig(c);
            if (before != c.isEnable())
                NotificationDispatcher.post("NOTIFICATION_WATER_MARK_PREFERENCE");
        }
        if ((c = configOf(cfg, "location")) != null) store.setLocationConfig(c);
        if ((c = configOf(cfg, "audioVideoShow")) != null) {
            // Same compare-then-store pattern, but a missing earlier config counts as shown, so a
            // first config with enable true posts nothing.
            boolean before = isVoipShown();
            store.setAudioVideoShowConfig(c);
            if (before != c.isEnable())
                NotificationDispatcher.post("NOTIFICATION_VOIP_SHOW_PREFERENCE");
        }
        // Stored as raw JSON; getCustomFields parses it on each read.
        JSONArray attrs = cfg.getJSONArray("customAttrs");
        if (attrs != null) store.setCustomAttrsConfig(attrs);
    }

    /**
     * Returns null when the block is absent; missing members read as false, 0 and null.
     */
    private static CommonConfig configOf(JSONObject cfg, String name) {
        JSONObject object = cfg.getJSONObject(name);
        if (object == null)
            return null;
        CommonConfig config = new CommonConfig();
        config.setEnable(object.getBooleanValue("enable"));
        config.setValue(object.getIntValue("value"));
        config.setTip(object.getString("tip"));
        return config;
    }

    /**
     * Reads the largest image that is downloaded without asking ({"size": bytes}).
     */
    @Override
    public void restoreCache() {
        JSONObject body = store().fetchImageAutoDownloadSize();
        if (body == null)
            return;
        int size = body.getIntValue("size");
        // A missing or non-positive size leaves the previous limit in place.
        if (size > 0)
            store().setAutoDownloadImgSize(size);
    }

    /**
     * Tells the server the language the app shows, so that its messages use it too.
     */
    @Override
    public void trimCache() {
        Locale locale = LanguageUtil.getCurrentLocale(AppRuntime.instance.getContext());
        // A refusal is only logged; nothing is retried or rolled back.
        if (locale != null && !store().setLanguageOnServer(locale))
            LogUtils.info("language not saved on server");
    }

    /**
     * Keeps the server version the login reported, for when the account info has none.
     */
    @Override
    public void refreshCache() {
        // Copies the version from the account info into the store, where isServerSupported reads
        // it.
        store().setServerVersion(host.getAccountInfo().getServerVersion());
    }

    @Override
    public boolean isSessionMuted(String sessionId) {
        // Read from the store, not from the server.
        return store().isSessionSilent(sessionId);
    }

    /**
     * The pair is (request succeeded, requested state); the state is stored only on success. The
     * callback runs on the main thread.
     */
    @Override
    public void setSessionMuted(final String sessionId, final boolean muted, final Callback<Pair<Boolean, Boolean>> callback) {
        // The server call blocks, so it runs on the global executor; only the callback moves to
        // the main thread.
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // The callback's second value is the requested state even on failure, so only the
                // first value tells whether the change applied.
                final boolean ok = store().setSessionSilentOnServer(sessionId, muted);
                TaskExecutors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onResult(new Pair<>(ok, muted));
                    }
                });
            }
        });
    }
}
