/*
 * Keeps the user's client settings and server-pushed configuration in the PreferenceStore that the
 * owning DataManager supplies as its file cache, and sends a few settings to the server. Flags,
 * font size and CommonConfig objects are read and written directly under fixed keys, and a default
 * is returned when a key has never been written. The silent-session and receipt-session lists are
 * loaded into memory on first use, changed under the instance lock and written back whole after
 * each change. Server calls build small JSON bodies, post them through CipherHttpClient and turn
 * the response into a Boolean or a JSONObject with a DownloadCallback. Only the per-session
 * silence call also updates local state, and only after the server accepts it.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsStore {

    /**
     * Keys under which each value is held in the shared preference store; changing a key string
     * leaves any value already saved under the old key unreachable, so the setting reverts to its
     * default.
     */
    private final String speakerPrefKey = "kCacheSpeakerPreference";
    private final String imageDownloadPrefKey = "kCacheImageDownloadPreference";
    private final String voiceDownloadPrefKey = "kCacheVoiceDownloadPreference";
    private final String soundPrefKey = "kCacheSoundPreference";
    private final String vibrationPrefKey = "kCacheVibrationPreference";
    private final String showContentPrefKey = "kCacheShowContentPreference";
    private final String silentModePrefKey = "kCacheSilentModePreference";
    private final String fontSizePrefKey = "kCacheFontSizePreference";
    private final String sessionSilentModeKey = "kCacheSessionSilentMode";
    private final String msgRemindPrefKey = "kMsgRemindPreference";
    private final String mobileBindStatePrefKey = "kMobileBindStatePreference";
    private final String imageUploadCfgKey = "imageUploadCfg";
    private final String fileUploadCfgKey = "fileUploadCfg";
    private final String audioUploadCfgKey = "audioUploadCfg";
    private final String videoUploadCfgKey = "videoUploadCfg";
    private final String autoDownloadImgSizeKey = "kAutoDownloadImgSize";
    private final String modifyPasswordConfigKey = "kModifyPasswordConfig";
    private final String modifyProfileConfigKey = "kModifyProfileConfig";
    private final String contactShowConfigKey = "kContactShowConfig";
    private final String createGroupConfigKey = "kCreateGroupConfig";
    private final String group2EnterpriseConfigKey = "kGroup2EnterpriseConfig";
    private final String emailModifyConfigKey = "emailModifyConfig";
    private final String mobileModifyConfigKey = "mobileModifyConfig";
    private final String mobileBindingConfigKey = "mobileBindingConfig";
    private final String nameModifyConfigKey = "nameModifyConfig";
    private final String phoneModifyConfigKey = "phoneModifyConfig";
    private final String sexModifyConfigKey = "sexModifyConfig";
    private final String smsSendConfigKey = "smsSendConfig";
    private final String rcaFileConfigKey = "rcaFileConfig";
    private final String orgSortStateKey = "kOrgSortState";
    private final String customAttrsConfigKey = "kCustomAttrsConfig";
    private final String userPositionConfigKey = "kUserPositionConfig";
    private final String receiptMsgConfigKey = "kReceiptMsgConfig";
    private final String waterMarkShowConfigKey = "kWaterMarkShowConfig";
    private final String locationConfigKey = "kLocationConfig";
    private final String audioVideoShowConfigKey = "kAudioVideoShowConfig";
    private final String sessionReceiptKey = "kCacheSessionReceipt";
    private final String serverVersionKey = "kServerVersion";
    private final String sessionSilentNotTipKey = "kCacheSessionSilentNotTip";
    private final String sessionHideNotTipKey = "kCacheSessionHideNotTip";

    /**
     * In-memory copy of the silenced session ids; null until isSessionSilent first loads it, after
     * which every writer in this class updates it together with its stored copy.
     */
    private ArrayList<String> silentSessions;
    /**
     * Auto-download image limit in bytes; 0 means not yet loaded, so getAutoDownloadImgSize reads
     * the store on its next call.
     */
    private int autoDownloadImgSize;
    /**
     * Session ids with message receipt turned on, loaded lazily by isSessionReceipt in the same
     * way as silentSessions.
     */
    private ArrayList<String> receiptSessions;
    private DataManager context;
    private PreferenceStore preferenceStore;

    protected SettingsStore(DataManager context) {
        this.context = context;
        // Every key in this class except the server version lives in this one file cache, obtained
        // once at construction.
        this.preferenceStore = this.context.getFileCache();
    }

    /**
     * 通信录展示模式, 取通信录配置值对 4 的余数
     */
    public int getContactShowMode() {
        // With no saved config the mode is 0; otherwise a value of 6, for example, gives 6 % 4 =
        // 2, so non-negative values map to modes 0 through 3.
        CommonConfig config = this.getContactShowConfig();
        if (config == null) {
            return 0;
        }
        return config.getValue() % 4;
    }

    public boolean isOrgSortEnabled() {
        // A missing entry counts as enabled, so org sorting is on until the user first saves a
        // value.
        Object obj = this.preferenceStore.getObject(orgSortStateKey);
        if (obj == null) {
            return true;
        } else {
            return (Boolean) obj;
        }
    }

    public boolean setOrgSortEnabled(boolean enabled) {
        boolean change = false;
        // XOR is true only when the requested state differs from the current one, so the store is
        // written and true returned only on a real change; e.g. with nothing saved (read as true)
        // and enabled false, false is written and the method returns true.
        if (this.isOrgSortEnabled() ^ enabled) {
            change = true;
            preferenceStore.putObject(orgSortStateKey, enabled);
        }
        return change;
    }

    public boolean isSpeakerEnabled() {
        // The speaker defaults to off when nothing has been saved.
        Object obj = this.preferenceStore.getObject(speakerPrefKey);
        if (obj == null) {
            return false;
        } else {
            return (Boolean) obj;
        }
    }

    public void setSpeakerEnabled(boolean enabled) {
        this.preferenceStore.putObject(speakerPrefKey, enabled);
    }

    public boolean isImageDownloadEnabled() {
        // Image auto-download defaults to on when nothing has been saved.
        Object obj = this.preferenceStore.getObject(imageDownloadPrefKey);
        if (obj == null) {
            return true;
        } else {
            return (Boolean) obj;
        }
    }

    public void setImageDownloadEnabled(boolean enabled) {
        this.preferenceStore.putObject(imageDownloadPrefKey, enabled);
    }

    public boolean isSoundEnabled() {
        // Sound, vibration and content preview all default to on until the user saves a value.
        Object obj = this.preferenceStore.getObject(soundPrefKey);
        if (obj == null) {
            return true;
        } else {
            return (Boolean) obj;
        }
    }

    public void setSoundEnabled(boolean enabled) {
        this.preferenceStore.putObject(soundPrefKey, enabled);
    }

    public boolean isVibrationEnabled() {
        Object obj = this.preferenceStore.getObject(vibrationPrefKey);
        if (obj == null) {
            return true;
        } else {
            return (Boolean) obj;
        }
    }

    public void setVibrationEnabled(boolean enabled) {
        this.preferenceStore.putObject(vibrationPrefKey, enabled);
    }

    public boolean isShowContentEnabled() {
        Object obj = this.preferenceStore.getObject(showContentPrefKey);
        if (obj == null) {
            return true;
        } else {
            return (Boolean) obj;
        }
    }

    public void setShowContentEnabled(boolean enabled) {
        this.preferenceStore.putObject(showContentPrefKey, enabled);
    }

    @SuppressWarnings("unchecked")
    public boolean isSessionSilent(String sessionId) {
        // The list is loaded from the store on first use; when nothing is saved an empty list is
        // created, so later calls never see null.
        if (silentSessions == null) {
            synchronized (this) {
                Object obj = this.preferenceStore.getObject(sessionSilentModeKey);
                if (obj != null) {
                    silentSessions = (ArrayList<String>) obj;
                }
                if (silentSessions == null) {
                    silentSessions = new ArrayList<String>();
                }
            }
        }

        // The lookup is done under the same lock that guards every change to the list.
        synchronized (this) {
            return silentSessions.contains(sessionId);
        }
    }

    @SuppressWarnings("unchecked")
    public void setSessionSilent(String sessionId, boolean enabled) {
        // Called only for its side effect of loading silentSessions before the list is changed
        // below.
        this.isSessionSilent(sessionId);
        synchronized (this) {
            if (enabled) {
                // The contains check avoids adding a duplicate id when silence is turned on twice
                // for the same session.
                if (!silentSessions.contains(sessionId)) {
                    silentSessions.add(sessionId);
                }
            } else {
                // remove(Object) drops the first matching id; turning off an id that is absent
                // leaves the list unchanged.
                silentSessions.remove(sessionId);
            }
            // The whole list is written back after every change, so the stored copy matches the
            // one in memory.
            preferenceStore.putObject(sessionSilentModeKey, silentSessions);
        }
    }

    /**
     * Replaces the in-memory list and its stored copy together; a null argument becomes an empty
     * list so later lookups do not fail.
     */
    public void setSilentSessions(ArrayList<String> s) {
        synchronized (this) {
            if (s == null) {
                s = new ArrayList<String>();
            }
            silentSessions = s;
            preferenceStore.putObject(sessionSilentModeKey, s);
        }
    }

    public boolean isSilentModeEnabled() {
        Object obj = this.preferenceStore.getObject(silentModePrefKey);
        if (obj == null) {
            return false;
        } else {
            return (Boolean) obj;
        }
    }

    public void setSilentModeEnabled(boolean enabled) {
        this.preferenceStore.putObject(silentModePrefKey, enabled);
    }

    public void setFontSize(int value) {
        this.preferenceStore.putObject(fontSizePrefKey, value);
    }

    /**
     * The font size defaults to 1 when no value has been saved.
     */
    public int getFontSize() {
        Object obj = this.preferenceStore.getObject(fontSizePrefKey);
        if (obj == null) {
            return 1;
        } else {
            return (Integer) obj;
        }
    }

    /**
     * Switches the global sleep setting on the server by posting to the same Set endpoint used for
     * per-session silence, with the session id global_sleep, e.g.
     * {"req":{"sessionId":"global_sleep","on":true}}; nothing is stored locally.
     */
    public boolean setGlobalSleepOnServer(final boolean enabled) {
        JSONObject reqObj = new JSONObject();
        reqObj.put("sessionId", "global_sleep");
        reqObj.put("on", enabled);
        JSONObject feedObj = new JSONObject();
        feedObj.put("req", reqObj);
        String content = JSON.toJSONString(feedObj);

        // The callback maps a failed response to false and a successful one to true, and that is
        // what the caller gets back.
        return CipherHttpClient.post(YDURL.Setting.Set, content, new DownloadCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Same request shape and endpoint as setGlobalSleepOnServer but with the session id
     * global_detail; local state is left untouched as well.
     */
    public boolean setGlobalDetailOnServer(final boolean enabled) {
        JSONObject reqObj = new JSONObject();
        reqObj.put("sessionId", "global_detail");
        reqObj.put("on", enabled);
        JSONObject feedObj = new JSONObject();
        feedObj.put("req", reqObj);
        String content = JSON.toJSONString(feedObj);

        return CipherHttpClient.post(YDURL.Setting.Set, content, new DownloadCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Posts {"req":{"sessionId":id,"on":enabled}} to the Set endpoint and returns whether the
     * request succeeded.
     */
    public boolean setSessionSilentOnServer(final String sessionId, final boolean enabled) {
        JSONObject reqObj = new JSONObject();
        reqObj.put("sessionId", sessionId);
        reqObj.put("on", enabled);
        JSONObject feedObj = new JSONObject();
        feedObj.put("req", reqObj);
        String content = JSON.toJSONString(feedObj);

        return CipherHttpClient.post(YDURL.Setting.Set, content, new DownloadCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                // The local silent list changes only after the server accepts the request, so a
                // failed post leaves the local list as it was.
                setSessionSilent(sessionId, enabled);
                return true;
            }
        });
    }

    /**
     * Requests the user's settings with no request body and returns the ack object; the result is
     * null on failure, when the body is not parsed JSON, or when no ack key is present.
     */
    public JSONObject fetchSettings() {
        return CipherHttpClient.postJson(YDURL.Setting.Get, new DownloadCallback<JSONObject>() {
            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                return null;
            }

            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() == null) {
                    return null;
                }
                return response.getJsonBody().getJSONObject("ack");
            }
        });
    }

    /**
     * Returns the cfg object of the common-config response, with null in the same cases as
     * fetchSettings.
     */
    public JSONObject fetchCommonConfig() {
        return CipherHttpClient.postJson(YDURL.Setting.CommonConfig, new DownloadCallback<JSONObject>() {
            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                return null;
            }

            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() == null) {
                    return null;
                }
                return response.getJsonBody().getJSONObject("cfg");
            }
        });
    }

    /**
     * Unlike the other fetches, this returns the whole response body rather than one member of it.
     */
    public JSONObject fetchImageAutoDownloadSize() {
        return CipherHttpClient.postJson(YDURL.Setting.IMG_AUTO_DOWNLOAD_SIZE, new DownloadCallback<JSONObject>() {
            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                return null;
            }

            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() == null) {
                    return null;
                }
                return response.getJsonBody();
            }
        });
    }

    /**
     * Stored configs are returned as saved; null means no value was ever stored under the key, and
     * callers must handle it.
     */
    public CommonConfig getImageUploadConfig() {
        return (CommonConfig) this.preferenceStore.getObject(imageUploadCfgKey);
    }

    public CommonConfig getFileUploadConfig() {
        return (CommonConfig) this.preferenceStore.getObject(fileUploadCfgKey);
    }

    public CommonConfig getAudioUploadConfig() {
        return (CommonConfig) this.preferenceStore.getObject(audioUploadCfgKey);
    }

    public CommonConfig getVideoUploadConfig() {
        return (CommonConfig) this.preferenceStore.getObject(videoUploadCfgKey);
    }

    public CommonConfig getModifyPasswordConfig() {
        return (CommonConfig) this.preferenceStore.getObject(modifyPasswordConfigKey);
    }

    public CommonConfig getModifyProfileConfig() {
        return (CommonConfig) this.preferenceStore.getObject(modifyProfileConfigKey);
    }

    public CommonConfig getContactShowConfig() {
        return (CommonConfig) this.preferenceStore.getObject(contactShowConfigKey);
    }

    public CommonConfig getCreateGroupConfig() {
        return (CommonConfig) this.preferenceStore.getObject(createGroupConfigKey);
    }

    /**
     * Custom attributes are kept as JSON text and parsed on every read, so each call builds a new
     * JSONArray.
     */
    public JSONArray getCustomAttrsConfig() {
        String customAttrs = this.preferenceStore.getString(customAttrsConfigKey);
        return JSON.parseArray(customAttrs);
    }

    public CommonConfig getRcaFileConfig() {
        return (CommonConfig) this.preferenceStore.getObject(rcaFileConfigKey);
    }

    /**
     * 获取消息回执配置
     */
    public CommonConfig getReceiptMsgConfig() {
        return (CommonConfig) this.preferenceStore.getObject(receiptMsgConfigKey);
    }

    /**
     * 获取水印开关
     */
    public CommonConfig getWaterMarkShowConfig() {
        return (CommonConfig) this.preferenceStore.getObject(waterMarkShowConfigKey);
    }

    /**
     * 获取定位配置
     */
    public CommonConfig getLocationConfig() {
        return (CommonConfig) this.preferenceStore.getObject(locationConfigKey);
    }

    /**
     * 获取AudioVideoShow配置
     */
    public CommonConfig getAudioVideoShowConfig() {
        return (CommonConfig) this.preferenceStore.getObject(audioVideoShowConfigKey);
    }

    /**
     * The email, name, mobile, mobile-binding, phone and sex configs fall back to the general
     * profile-modify config when their own key was never saved.
     */
    public CommonConfig getEmailModifyConfig() {
        return getConfigOrDefault(emailModifyConfigKey);
    }

    public CommonConfig getUserPositionConfig() {
        return (CommonConfig) this.preferenceStore.getObject(userPositionConfigKey);
    }

    public CommonConfig getNameModifyConfig() {
        return getConfigOrDefault(nameModifyConfigKey);
    }

    public CommonConfig getMobileModifyConfig() {
        return getConfigOrDefault(mobileModifyConfigKey);
    }

    public CommonConfig getMobileBindingConfig() {
        return getConfigOrDefault(mobileBindingConfigKey);
    }

    public CommonConfig getPhoneModifyConfig() {
        return getConfigOrDefault(phoneModifyConfigKey);
    }

    public CommonConfig getSexModifyConfig() {
        return getConfigOrDefault(sexModifyConfigKey);
    }

    /**
     * This can still return null when neither the given key nor the profile-modify config has been
     * saved.
     */
    public CommonConfig getConfigOrDefault(String key) {
        CommonConfig config = (CommonConfig) this.preferenceStore.getObject(key);
        if (config == null) {
            config = this.getModifyProfileConfig();
        }
        return config;
    }

    public void setUserPositionConfig(CommonConfig config) {
        this.preferenceStore.putObject(userPositionConfigKey, config);
    }

    public void setImageUploadConfig(CommonConfig config) {
        this.preferenceStore.putObject(imageUploadCfgKey, config);
    }

    public void setFileUploadConfig(CommonConfig config) {
        preferenceStore.putObject(fileUploadCfgKey, config);
    }

    public void setAudioUploadConfig(CommonConfig config) {
        preferenceStore.putObject(audioUploadCfgKey, config);
    }

    public void setVideoUploadConfig(CommonConfig config) {
        preferenceStore.putObject(videoUploadCfgKey, config);
    }

    public void setAutoDownloadImgSize(int size) {
        // The size is taken in kilobytes and kept in bytes, both in the field and in the store;
        // e.g. 200 becomes 200 * 1024 = 204800.
        this.autoDownloadImgSize = size * 1024;
        preferenceStore.putObject(autoDownloadImgSizeKey, this.autoDownloadImgSize);
    }

    public void setModifyPasswordConfig(CommonConfig config) {
        preferenceStore.putObject(modifyPasswordConfigKey, config);
    }

    public void setModifyProfileConfig(CommonConfig config) {
        preferenceStore.putObject(modifyProfileConfigKey, config);
    }

    /**
     * 返回网络配置与之前是否有不同
     */
    public boolean updateContactShowConfig(CommonConfig config) {
        // The old config is read before the new one overwrites it, so the two can be compared.
        CommonConfig oldConfig = this.getContactShowConfig();
        preferenceStore.putObject(contactShowConfigKey, config);
        // A change is reported when there was no earlier config and the new value is non-zero, or
        // when the value differs from the old one; e.g. old null with new 0 gives false, and old 1
        // with new 2 gives true.
        if ((oldConfig == null && config.getValue() != 0) ||
                (oldConfig != null && config.getValue() != oldConfig.getValue())) {
            return true;
        }
        return false;
    }

    public void setCreateGroupConfig(CommonConfig config) {
        preferenceStore.putObject(createGroupConfigKey, config);
    }

    public void setGroup2EnterpriseConfig(CommonConfig config) {
        preferenceStore.putObject(group2EnterpriseConfigKey, config);
    }

    public void setEmailModifyConfig(CommonConfig config) {
        preferenceStore.putObject(emailModifyConfigKey, config);
    }

    public void setNameModifyConfig(CommonConfig config) {
        preferenceStore.putObject(nameModifyConfigKey, config);
    }

    public void setMobileModifyConfig(CommonConfig config) {
        preferenceStore.putObject(mobileModifyConfigKey, config);
    }

    public void setMobileBindingConfig(CommonConfig config) {
        preferenceStore.putObject(mobileBindingConfigKey, config);
    }

    public void setPhoneModifyConfig(CommonConfig config) {
        preferenceStore.putObject(phoneModifyConfigKey, config);
    }

    public void setSexModifyConfig(CommonConfig config) {
        preferenceStore.putObject(sexModifyConfigKey, config);
    }

    public void setSmsSendConfig(CommonConfig config) {
        preferenceStore.putObject(smsSendConfigKey, config);
    }

    public void setRcaFileConfig(CommonConfig config) {
        preferenceStore.putObject(rcaFileConfigKey, config);
    }

    public void setReceiptMsgConfig(CommonConfig config) {
        preferenceStore.putObject(receiptMsgConfigKey, config);
    }

    public void setWaterMarkShowConfig(CommonConfig config) {
        preferenceStore.putObject(waterMarkShowConfigKey, config);
    }

    public void setLocationConfig(CommonConfig config) {
        preferenceStore.putObject(locationConfigKey, config);
    }

    public void setCustomAttrsConfig(JSONArray attrs) {
        // A null array is saved as an empty string rather than removing the key.
        this.preferenceStore.putString(customAttrsConfigKey, attrs == null ? "" : attrs.toString());
    }

    public void setMsgRemindEnabled(boolean enabled) {
        this.preferenceStore.putObject(msgRemindPrefKey, enabled);
    }

    public void setMobileBindState(int state) {
        this.preferenceStore.putObject(mobileBindStatePrefKey, state);
    }

    public int getAutoDownloadImgSize() {
        // Once the field is non-zero it is returned directly and the store is not read again.
        if (autoDownloadImgSize != 0) {
            return autoDownloadImgSize;
        }

        Object value = this.preferenceStore.getObject(autoDownloadImgSizeKey);
        if (value != null) {
            this.autoDownloadImgSize = (int) value;
        }
        // When nothing usable was saved, the limit falls back to 100 * 1024 = 102400 bytes, which
        // is then cached in the field.
        if (this.autoDownloadImgSize == 0) {
            this.autoDownloadImgSize = 100 * 1024;
        }
        return this.autoDownloadImgSize;
    }

    public boolean isSessionSilentNotTip() {
        // Both not-tip flags start false and are only ever set to true by the mark methods;
        // nothing in this class clears them.
        Object obj = this.preferenceStore.getObject(sessionSilentNotTipKey);
        if (obj == null) {
            return false;
        } else {
            return (Boolean) obj;
        }
    }

    public void markSessionSilentNotTip() {
        this.preferenceStore.putObject(sessionSilentNotTipKey, true);
    }

    public boolean isSessionHideNotTip() {
        Object obj = this.preferenceStore.getObject(sessionHideNotTipKey);
        if (obj == null) {
            return false;
        } else {
            return (Boolean) obj;
        }
    }

    public void markSessionHideNotTip() {
        this.preferenceStore.putObject(sessionHideNotTipKey, true);
    }

    /**
     * Sends the display language as one field/value pair: the locale's string form, such as zh_CN,
     * is passed through LanguageUtil.languageNameOf and wrapped as
     * {"req":{"cfgs":[{"field":"language","value":name}]}}.
     */
    public boolean setLanguageOnServer(Locale language) {
        JSONObject cfg = new JSONObject();
        cfg.put("field", "language");
        cfg.put("value", LanguageUtil.languageNameOf(language.toString()));

        JSONArray cfgs = new JSONArray();
        cfgs.add(cfg);

        JSONObject req = new JSONObject();
        req.put("cfgs", cfgs);

        JSONObject root = new JSONObject();
        root.put("req", req);

        String content = root.toJSONString();
        // Posts to the LanguageSet endpoint and returns true on success and false on failure, with
        // no local change.
        return CipherHttpClient.post(YDURL.Setting.LanguageSet, content, new DownloadCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public boolean isSessionReceipt(String sessionId) {
        // Loads the receipt list the same way isSessionSilent loads the silent list, creating an
        // empty list when nothing is saved.
        if (receiptSessions == null) {
            synchronized (this) {
                Object obj = this.preferenceStore.getObject(sessionReceiptKey);
                if (obj != null) {
                    receiptSessions = (ArrayList<String>) obj;
                }
                if (receiptSessions == null) {
                    receiptSessions = new ArrayList<String>();
                }
            }
        }

        return receiptSessions.contains(sessionId);
    }

    @SuppressWarnings("unchecked")
    public void setSessionReceipt(String sessionId, boolean receipt) {
        // Called to make sure receiptSessions is loaded before it is changed.
        this.isSessionReceipt(sessionId);
        synchronized (this) {
            // Removing before adding keeps a single entry for the id when receipt is turned on
            // repeatedly, and turning it off removes that entry.
            receiptSessions.remove(sessionId);
            if (receipt) {
                receiptSessions.add(sessionId);
            }

            // The full list is persisted after each change.
            preferenceStore.putObject(sessionReceiptKey, receiptSessions);
        }
    }

    public long getServerVersion() {
        // The server version held in the DataManager's config wins when it is positive; otherwise
        // the value saved under kServerVersion in the PreferenceStore instance for the application
        // context is used, and any failure reading or casting it yields 0.
        long serverVersion = this.context.getConfig().getServerVersion();
        if (serverVersion > 0) {
            return serverVersion;
        }
        try {
            Object value = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getObject(serverVersionKey);
            if (value != null) {
                return (long) value;
            }
        } catch (Exception e) {
        }
        return 0L;
    }

    public void setServerVersion(long version) {
        // A version of 0 is ignored, so it never overwrites a saved version; an upgrade-server
        // reply without a version reaches here as 0.
        if (version == 0) {
            return;
        }
        PreferenceStore.getInstance(AppRuntime.instance.getContext()).putObject(serverVersionKey, version);
    }

    public void setAudioVideoShowConfig(CommonConfig config) {
        preferenceStore.putObject(audioVideoShowConfigKey, config);
    }
}
