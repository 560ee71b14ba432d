package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.CommonConfigResult.KeyCommonResult;
import im.xinda.youdu.utils.PreferenceStore;

/**
 * Named configuration values kept on the server (app lists, work panel, sticky sessions,
 * announcements, app-session menus) with a local copy in the account's preference store. A local
 * read answers NATIVE_*, a server read HTTP_*; the server is asked with the local version, so an
 * unchanged value is not sent again.
 */
public class ConfigStore {
    private static final String LOCAL_PREFIX = "kCommonConfig:";
    private static final String MENU_PREFIX = "appMenu:";

    private final DataManager context;

    protected ConfigStore(DataManager context) {
        this.context = context;
    }

    private PreferenceStore getStore() {
        return context.getFileCache();
    }

    private JSONObject loadLocal(String key) {
        try {
            return JSON.parseObject(getStore().getString(LOCAL_PREFIX + key));
        } catch (Exception e) {
            return null;
        }
    }

    private void saveLocal(String key, String content, long version) {
        JSONObject json = new JSONObject();
        json.put("content", content);
        json.put("version", version);
        json.put("time", System.currentTimeMillis());
        getStore().putString(LOCAL_PREFIX + key, json.toJSONString());
    }

    private CommonConfigResult localResult(String key) {
        JSONObject local = loadLocal(key);
        if (local == null) {
            return new CommonConfigResult(KeyCommonResult.NATIVE_NotExist, null, 0, 0);
        }
        return new CommonConfigResult(KeyCommonResult.NATIVE_OK, local.getString("content"),
                local.getLongValue("version"), local.getLongValue("time"));
    }

    /**
     * fromServer false reads the local copy only. fromServer true asks the server: a new value is
     * stored locally and answered HTTP_OK; an unchanged one answers HTTP_VersionNotChange with the
     * local copy; HTTP_KeyNotExist and HTTP_Failure carry no content.
     */
    public CommonConfigResult get(final String key, boolean fromServer) {
        final CommonConfigResult local = localResult(key);
        if (!fromServer) {
            return local;
        }
        JSONObject req = new JSONObject();
        req.put("key", key);
        req.put("version", local.version);
        CommonConfigResult result = CipherHttpClient.post(YDURL.Setting.KeyValueGet, req.toJSONString(),
                new DownloadCallback<CommonConfigResult>() {
                    @Override
                    public CommonConfigResult onSuccess(YDHttpResponse response) {
                        JSONObject body = response.getJsonBody();
                        if (body == null || !body.getBooleanValue("exists")) {
                            return new CommonConfigResult(KeyCommonResult.HTTP_KeyNotExist, null, 0, 0);
                        }
                        long version = body.getLongValue("version");
                        if (local.keyResult == KeyCommonResult.NATIVE_OK && version == local.version) {
                            return new CommonConfigResult(KeyCommonResult.HTTP_VersionNotChange, local.content, version, local.cacheTime);
                        }
                        String content = body.getString("value");
                        saveLocal(key, content, version);
                        return new CommonConfigResult(KeyCommonResult.HTTP_OK, content, version, System.currentTimeMillis());
                    }

                    @Override
                    public CommonConfigResult onFailure(YDHttpResponse response) {
                        return new CommonConfigResult(KeyCommonResult.HTTP_Failure, null, 0, 0);
                    }
                });
        return result != null ? result : new CommonConfigResult(KeyCommonResult.HTTP_Failure, null, 0, 0);
    }

    private boolean put(final String key, final String value, String scope, Object owner) {
        JSONObject req = new JSONObject();
        req.put("key", key);
        req.put("value", value);
        req.put("scope", scope);
        if (owner != null) {
            req.put("owner", owner);
        }
        Boolean ok = CipherHttpClient.post(YDURL.Setting.KeyValueSet, req.toJSONString(), new DownloadCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                JSONObject body = response.getJsonBody();
                saveLocal(key, value, body == null ? 0 : body.getLongValue("version"));
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
        return ok != null && ok;
    }

    /**
     * Stores a value of the whole enterprise account.
     */
    public boolean set(String key, String value) {
        return put(key, value, "app", null);
    }

    public boolean setForUser(String key, String value, long gid) {
        return put(key, value, "user", gid);
    }

    public boolean setForSession(String key, String value, String sessionId) {
        return put(key, value, "session", sessionId);
    }

    /**
     * The app-session menu stored from the last request.
     */
    public CommonConfigResult getCachedConfig(String sessionId) {
        return localResult(MENU_PREFIX + sessionId);
    }

    /**
     * Asks for the app-session menu; version is the cached one (0 when none).
     */
    public CommonConfigResult requestConfig(String sessionId, long version) {
        return get(MENU_PREFIX + sessionId, true);
    }

    /**
     * Reports a press of a menu button to the app behind the session.
     */
    public boolean sendClickEvent(String sessionId, String buttonKey) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("key", buttonKey);
        Boolean ok = CipherHttpClient.post(YDURL.AppSession.ButtonClick, req.toJSONString(), new DownloadCallback<Boolean>() {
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
}
