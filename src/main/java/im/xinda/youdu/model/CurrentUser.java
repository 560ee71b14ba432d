package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.app.AppDataProvider;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.storage.UserAccountInfo;

import java.util.ArrayList;

/**
 * The signed-in user: login calls, the server setting and the account. LoginSettingsManager is the
 * one implementation; getInstance() hands out that single object.
 */
public abstract class CurrentUser {

    private static volatile CurrentUser instance;

    private volatile boolean locked;
    private volatile boolean wiping;

    public static CurrentUser getInstance() {
        if (instance == null) {
            synchronized (CurrentUser.class) {
                if (instance == null) {
                    instance = new LoginSettingsManager();
                }
            }
        }
        return instance;
    }

    public static boolean isLoggedIn() {
        return LoginSettingsManager.isLoggedIn();
    }

    /**
     * The gid of the signed-in account.
     */
    public static long getGid() {
        return LoginSettingsManager.getLoginGid();
    }

    /**
     * Messages may be forwarded to colleagues only with an IM login; a build that logs in for the
     * account alone has no sessions to forward to.
     */
    public static boolean canForward() {
        if (!isLoggedIn())
            return false;
        AppDataProvider provider = AppRuntime.instance.getAppDataProvider();
        return provider == null || provider.isActive();
    }

    public UserAccountInfo getAccount() {
        return loadAccountInfo();
    }

    /**
     * Set after the app-lock password was entered wrongly too often; after the next login the main
     * screen clears it and asks for a new password.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void beginWipe() {
        wiping = true;
    }

    public void setWiping(boolean wiping) {
        this.wiping = wiping;
    }

    public boolean isWiping() {
        return wiping;
    }

    public abstract void loginWithUserName(String name, int buin, String password);

    public abstract void requestExtraSmsCode();

    public abstract void proceedAccountLoginWithSmsCode(String smsCode);

    public abstract void fetchEnterpriseInfo(String account);

    public abstract void requestLoginSmsCode(String mobile, int buin);

    public abstract void proceedMobileLoginWithSmsCode(String smsCode);

    public abstract void verifySmsCode(String smsCode);

    public abstract void proceedMobileLoginWithAccount(String account, String password);

    public abstract String getLoginMobile();

    public abstract void resetServerSetting();

    public abstract void saveServerSetting(UserNameInfo userNameInfo, boolean... reset);

    public abstract void ensureServerBuin(int defaultBuin);

    public abstract void applyCurrentServerSetting(boolean... neuronEnabled);

    public abstract void setLoginType(int type);

    public abstract int getLoginType();

    public abstract UserNameInfo getServerSetting(boolean... neuronEnabled);

    public abstract void uploadPushToken(String pushToken, String type);

    public abstract void logout();

    public abstract void disconnectAndStopRelogin();

    public abstract void fetchServerInfo(String server);

    public abstract void resetLastAccount(boolean force);

    public abstract String getHttpToken();

    public abstract void reverseLogin(String account, int buin);

    protected abstract UserAccountInfo loadAccountInfo();

    public abstract JSONArray serverListToJson(ArrayList<ServInfo> servInfoList);
}
