/*
 * Carries a push account's id, secret and key in final fields. The constructor sets them and the
 * getters return them unchanged. Nothing here checks whether any of them is null or empty.
 */
package im.xinda.youdu.item;

/**
 * The credentials of a push service account.
 */
public class AppSetting {
    private final String appId;
    private final String appSecret;
    private final String appKey;

    public AppSetting(String appId, String appSecret, String appKey) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppKey() {
        return appKey;
    }
}
