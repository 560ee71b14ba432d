package im.xinda.youdu.model;

import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppDataProvider;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.PreferenceStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LoginSettingsManager extends CurrentUser{
    LoginSettingsManager() {
        
    }

    public static boolean isLoggedIn() {
        // The API answers on the main thread only; other threads (the call model's) go by the
        // account copy that loadAccountInfo keeps for them.
        if (!TaskExecutors.isMainThread()) return getLoginGid() != 0;
        // On the main thread the answer comes from the authed flag of ApiManager's last account
        // info, not from the stored copy.
        return ApiManager.getInstance().getLastAccountInfo().IsAuthed();
    }

    public static long getLoginGid() {
        // Reads the gid from getInstance().getAccount(); off the main thread, isLoggedIn treats a
        // value of 0 here as logged out.
        return getInstance().getAccount().getGid();
    }

    /**
     * Caller identification needs a telephony device.
     */
    public static boolean isPhoneIdentifySupported() {
        return AppRuntime.instance.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    
    /**
     * Each login and SMS step from here to proceedMobileLoginWithAccount is handed unchanged to
     * the ApiManager singleton; this class has no fields, so all login progress lives there.
     */
    @Override
    public void loginWithUserName(String name, int gid, String password)
    {
        ApiManager.getInstance().loginWithUserName(name, gid, password);
    }
    
    @Override
    public void requestExtraSmsCode()
    {
        ApiManager.getInstance().requestExtraSmsCode();
    }
    
    @Override
    public void proceedAccountLoginWithSmsCode(String smsCode)
    {
        ApiManager.getInstance().proceedAccountLoginWithSmsCode(smsCode);
    }
    
    @Override
    public void fetchEnterpriseInfo(String account)
    {
        ApiManager.getInstance().fetchEnterpriseInfo(account);
    }
    
    @Override
    public void requestLoginSmsCode(String mobile, int gid)
    {
        ApiManager.getInstance().requestLoginSmsCode(mobile, gid);
    }
    
    @Override
    public void proceedMobileLoginWithSmsCode(String smsCode)
    {
        ApiManager.getInstance().proceedMobileLoginWithSmsCode(smsCode);
    }
    
    @Override
    public void verifySmsCode(String smsCode)
    {
        ApiManager.getInstance().verifySmsCode(smsCode);
    }
    
    @Override
    public void proceedMobileLoginWithAccount(String account, String password)
    {
        ApiManager.getInstance().proceedMobileLoginWithAccount(account, password);
    }
    
    @Override
    public String getLoginMobile()
    {
        // Read straight from ApiManager on whatever thread calls it, with no fallback to the
        // stored account copy.
        return ApiManager.getInstance().getLastAccountInfo().GetMobile();
    }
    
 // User account Information
    private AccountInfo currentAccount()
    {
        AccountInfo info = ApiManager.getInstance().getLastAccountInfo();
        return info;
    }

    private UserAccountInfo accountFromJson(JSONObject json) {
        return new UserAccountInfo(json);
    }

    /**
     * These keys form the account_info string that saveAccountInfo stores and that accountFromJson
     * reads back off the main thread, so renaming one here changes what those readers get.
     */
    private JSONObject accountToJson(AccountInfo accountInfo) {
        JSONObject json = new JSONObject();
        json.put("buin", accountInfo.GetBuin());
        json.put("gid", accountInfo.GetGid());
        json.put("chs", accountInfo.GetChsName());
        json.put("email", accountInfo.GetEmail());
        json.put("eng", accountInfo.GetEngName());
        json.put("mobile", accountInfo.GetMobile());
        json.put("org", accountInfo.GetOrgId());
        json.put("gender", accountInfo.GetGender());
        json.put("user", accountInfo.GetUserName());
        json.put("phone", accountInfo.GetPhone());
        json.put("serverType", accountInfo.GetServerType());
        json.put("serverVersion", accountInfo.GetServerVer());
        return json;
    }

    @Override
    public void resetServerSetting() {
        // A department of "0" and a port of "-1" keep both parseInt calls in saveServerSetting
        // valid; -1 reaches ApiManager as port 0, and false skips publishing.
        UserNameInfo dfltServerUserNameInfo = new UserNameInfo();
        dfltServerUserNameInfo.department = "0";
        dfltServerUserNameInfo.name = "";
        dfltServerUserNameInfo.phone = "";
        dfltServerUserNameInfo.account = "-1";
        dfltServerUserNameInfo.pinyin = "";
        saveServerSetting(dfltServerUserNameInfo, false);
    }
    
    @Override
    public void saveServerSetting(UserNameInfo userNameInfo, boolean... reset) {

        // Both fields must be numeric strings, or parseInt throws NumberFormatException before
        // anything is stored; the callers here fill in "0" and "-1" for empty values.
        int department = Integer.parseInt(userNameInfo.department);
        String extServer = userNameInfo.name;
        String intranetServer = userNameInfo.phone;
        int port = Integer.parseInt(userNameInfo.account);
        String organization = userNameInfo.pinyin;

        PreferenceStore settings = PreferenceStore.getInstance(AppRuntime.instance.getContext());
            
        // Every value is stored as a string under the keys that the saved-setting branch of
        // getServerSetting reads back.
        settings.put("login_buin_key", department + "");
        settings.put("login_set_intranet_server_key", intranetServer);
        settings.put("login_set_server_key", extServer);
        settings.put("login_set_port_key", port + "");
        settings.put("login_enterprise_key", organization);

        // Port -1 marks an unset port and is sent as 0; for example, account "-1" stores "-1" but
        // sets the DNS port to 0.
        ApiManager.setCloudDnsAddress(extServer, intranetServer, port == -1 ? 0 : port);

        // Once this flag is true, getServerSetting stops filling in defaults from the app data
        // provider and reads the keys written above.
        new PreferenceStore(AppRuntime.instance.getContext(), "LoginSettingInfo").putBoolean("haSetDefaultServer", true);
        
        JSONObject serverJsonObj = new JSONObject();
        serverJsonObj.put("buin", department);
        serverJsonObj.put("org", organization);
        serverJsonObj.put("host", extServer);
        serverJsonObj.put("port", port);
        serverJsonObj.put("intranetHost", intranetServer);
        
        String redirect = "youdu_server://";
        
        // Publishing is on unless the first vararg says otherwise: saveServerSetting(info) and
        // saveServerSetting(info, true) publish, saveServerSetting(info, false) does not, and an
        // empty array passed through from a caller also publishes.
        boolean autoCopyToClipboard = true;
        if (reset != null && reset.length > 0)
            autoCopyToClipboard = reset[0];
        if (autoCopyToClipboard)
        {
            try {
                redirect += new String(Base64.encode(serverJsonObj.toJSONString().getBytes(), Base64.NO_WRAP), "utf-8");
                ServerUriPublisher.publish(redirect);
            } catch (UnsupportedEncodingException e) {
                // The exception is only logged; the preferences and the DNS address have already
                // been set above, so only publishing is skipped.
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void ensureServerBuin(int defaultBuin)
    {
        // A buin of zero or less is ignored, and nothing is read or written.
        if (defaultBuin <= 0)
            return;
        // Passing false means any defaults that getServerSetting saves along the way are not
        // published.
        UserNameInfo setting = this.getServerSetting(false);
        if (!setting.hasIdentity())
        {
            // A setting without identity is replaced: the given buin becomes the department, the
            // hosts are cleared, the port is marked unset, and it is saved unpublished.
            setting.department = "" + defaultBuin;
            setting.name = "";
            setting.phone = "";
            setting.account = "-1";
            setting.pinyin = "";
            saveServerSetting(setting, false);
        }
    }
    
    @Override
    public void applyCurrentServerSetting(boolean... neuronEnabled)
    {
        // neuronEnabled only matters when getServerSetting has to fill in defaults, where it
        // decides whether they are published.
        UserNameInfo setting = getInstance().getServerSetting(neuronEnabled);
        LogUtils.info("server setting (" + setting.department + "," + setting.name + "," + setting.phone + "," + setting.account + ")");
        try
        {
            // A port that is not a number, such as an empty string, lands in the catch, and the
            // DNS address is cleared to empty hosts and port 0.
            ApiManager.setCloudDnsAddress(setting.name, setting.phone, Integer.parseInt(setting.account));
        }
        catch(Exception e)
        {
            ApiManager.setCloudDnsAddress("", "", 0);
            LogUtils.error(e.toString());
        }
    }
    
    @Override
    public void setLoginType(int type) {
        PreferenceStore settings = PreferenceStore.getInstance(AppRuntime.instance.getContext());
        // The type is stored as a string; getLoginType parses it back.
        settings.put("login_type_key", type+"");
    }
    
    @Override
    public int getLoginType() {
        
        // A pending account forces type 0, whatever is stored.
        if (MessageHelper.hasPendingAccount())
            return 0;
        
        PreferenceStore settings = PreferenceStore.getInstance(AppRuntime.instance.getContext());
        int type = 0;
        try {
            // A missing key gives null and parseInt throws, as it does for any non-numeric text;
            // both cases fall back to type 0.
            type = Integer.parseInt(settings.getAsString("login_type_key"));
        } catch (Exception e) {}
        return type;
    }
    
    public void migrateLegacyServerSetting()
    {
        // The flag is set before the migration runs, so it is tried once and not retried, even
        // when nothing gets applied.
        PreferenceStore config = new PreferenceStore(AppRuntime.instance.getContext(), "LoginSettingInfo");
        if (config.getBoolean("serverSettingCopy", false)) 
            return; 
        config.putBoolean("serverSettingCopy", true);
        
        // Legacy settings live in a "login_set" directory under the app files directory; without
        // it, the code goes straight to the provider defaults.
        File oldLoginSettings = new File(AppRuntime.instance.getContext().getFilesDir().getAbsolutePath(), "login_set");
        
        UserNameInfo setInfo = new UserNameInfo();
        if (oldLoginSettings.isDirectory()) {
            // the legacy store keeps its entries under the hash codes of the keys
            PreferenceStore oldStore = PreferenceStore.get(oldLoginSettings, Integer.MAX_VALUE, Integer.MAX_VALUE); 
            setInfo.name = oldStore.getAsString("" + "login_set_server_key".hashCode());
            setInfo.account = oldStore.getAsString("" + "login_set_port_key".hashCode());
            setInfo.pinyin = oldStore.getAsString("" + "login_enterprise_key".hashCode());
            setInfo.department = oldStore.getAsString("" + "login_buin_key".hashCode());
            // The legacy store holds no intranet host, so that field starts empty.
            setInfo.phone = "";
            // A legacy setting with identity is saved and published, which also sets
            // haSetDefaultServer; otherwise the provider defaults are tried.
            if (applyServerSetting(setInfo))
                return;
        }
        
        // Nulls become "" so that every field of the setting has a value.
        UserNameInfo defaultSetting = null; 
        AppDataProvider setup = AppRuntime.instance.getAppDataProvider();
        if (setup != null)
            defaultSetting = setup.getDetail();
        if (defaultSetting == null)
            defaultSetting = new UserNameInfo();
        
        setInfo.department = (null == defaultSetting.department ? "" : defaultSetting.department);
        setInfo.pinyin = (null == defaultSetting.pinyin ? "" : defaultSetting.pinyin);
        setInfo.name = (null == defaultSetting.name ? "" : defaultSetting.name);
        setInfo.account = (null == defaultSetting.account ? "" : defaultSetting.account);
        setInfo.phone =  (null == defaultSetting.phone ? "" : defaultSetting.phone);
        // The result is ignored: if the provider defaults lack identity nothing is saved, and
        // getServerSetting fills them in itself because haSetDefaultServer is still false.
        applyServerSetting(setInfo);
    }
    
    /**
     * Filling in "0" and "-1" lets the parseInt calls in saveServerSetting succeed; a null
     * department or account is treated as empty. The setting is saved with publishing, and true is returned, only
     * when hasIdentity() holds.
     */
    private boolean applyServerSetting(UserNameInfo setInfo)
    {
        if (setInfo.department == null || setInfo.department.equals(""))
            setInfo.department = "0";
        if (setInfo.account == null || setInfo.account.equals(""))
            setInfo.account = "-1";
        if (setInfo.phone == null) 
            setInfo.phone = "";
        if (setInfo.hasIdentity()) {
            saveServerSetting(setInfo, true);
            return true;
        }
        return false;
    }
    
    @Override
    public UserNameInfo getServerSetting(boolean... neuronEnabled) {

        // The one-time migration runs first, so any legacy or provider setting with identity is
        // already saved when the flag below is checked.
        migrateLegacyServerSetting();
        
        String department = "";
        String pinyin = "";
        String name = "";
        String account = "";
        String phone = "";
        
        UserNameInfo setInfo = new UserNameInfo();
        PreferenceStore dfltSettings = new PreferenceStore(AppRuntime.instance.getContext(), "LoginSettingInfo");
        boolean ha = dfltSettings.getBoolean("haSetDefaultServer", false);
        // No setting has been saved yet, so the provider defaults are normalised and saved, which
        // sets haSetDefaultServer so that later calls take the other branch.
        if (!ha) {
            UserNameInfo corpInfo = null;
            AppDataProvider provider = AppRuntime.instance.getAppDataProvider();
            if (provider != null)
                corpInfo = provider.getDetail();
            if (corpInfo == null)
                corpInfo = new UserNameInfo();
            
            department = (null == corpInfo.department ? "" : corpInfo.department);
            pinyin = (null == corpInfo.pinyin ? "" : corpInfo.pinyin);
            account = (null == corpInfo.account ? "" : corpInfo.account);
            name = (null == corpInfo.name ? "" : corpInfo.name);
            phone = (null == corpInfo.phone ? "" : corpInfo.phone);
            
            // An empty department or port becomes "0" or "-1" so that saveServerSetting can parse
            // it; for example, an empty provider port comes back from this call as "-1".
            setInfo.department = department.equals("") ? "0" : department;
            setInfo.pinyin = pinyin; 
            setInfo.account = account.equals("") ? "-1" : account;
            setInfo.name = name; 
            setInfo.phone = phone; 
            
            // neuronEnabled is passed through as the publish switch for this save.
            saveServerSetting(setInfo, neuronEnabled);
        } else {
            PreferenceStore settings = PreferenceStore.getInstance(AppRuntime.instance.getContext());
            String resident = settings.getAsString("login_set_server_key");
            String network = settings.getAsString("login_set_port_key");
            String brief = settings.getAsString("login_enterprise_key");
            String pass = settings.getAsString("login_buin_key");
            String sentence = settings.getAsString("login_set_intranet_server_key");
            department = pass == null ? "" : pass;
            pinyin = brief == null ? "" : brief;
            // A missing or "-1" port comes back as "0"; for example, after resetServerSetting the
            // stored "-1" is returned as "0", while a missing department is returned as an empty
            // string.
            account = network == null ? "0" : network;
            if (account.equals("-1")) {
                account = "0";
            }
            name = resident == null ? "" : resident;
            phone = sentence == null ? "" : sentence;
            setInfo.department = department;
            setInfo.pinyin = pinyin;
            setInfo.account = account;
            setInfo.name = name;
            setInfo.phone = phone;
        }
        
        return setInfo;
    }
    
    @Override
    public void uploadPushToken(final String pushToken, final String type)  {
        // The checks run on the main executor, where isLoggedIn asks ApiManager directly rather
        // than the stored account copy.
        TaskExecutors.getMainExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                // An empty token, type or stored device id, or no login, drops the upload without
                // any retry.
                if (!im.xinda.youdu.lib.utils.StringUtils.isEmpty(pushToken) && !im.xinda.youdu.lib.utils.StringUtils.isEmpty(type)) {
                    String deviceToken = DeviceInfo.getStoredDeviceId(AppRuntime.instance.getContext());
                    if(im.xinda.youdu.lib.utils.StringUtils.isEmpty(deviceToken)) return;
                    if(!LoginSettingsManager.isLoggedIn()) return;

                    // The HTTP call moves to the global executor, off the main thread.
                    TaskExecutors.getGlobalExecutor().post(new Task() {

                        @Override
                        public void run() throws Exception {
                            // There are at most two attempts: after each failure the loop sleeps 2
                            // seconds and then decrements, so attempts goes from 2 to 1 to 0, and
                            // a second failure ends the loop after its pause.
                            int attempts = 2;
                            do {
                                boolean success = setPushToken(pushToken, deviceToken, type);
                                LogUtils.info(success ? "set Token success" : "set Token fail");
                                
                                if (success)
                                    break;
                                
                                Thread.sleep(2000);
                                
                            } while (--attempts > 0);
                        }
                    });
                }
            }
        });
    }

    public boolean setPushToken(String token, String deviceToken, String type) {

        YDURL.EndpointUrl url = YDURL.Token.Set;

        // The body carries the token, the device id, the type as appId, the package name and the
        // app name.
        final JSONObject tokenObj = new JSONObject();
        tokenObj.put("token", token);
        tokenObj.put("deviceId", deviceToken);
        tokenObj.put("appId", type);
        tokenObj.put("packageName", AppPackageInfo.getPackageName(AppRuntime.instance.getContext()));
        tokenObj.put("appName", LanguageUtil.getAppName());

        // Only non-public builds add registration credentials. Each of three type strings picks
        // the provider's secondary, primary or fallback pair; any other type, or a null provider,
        // adds none.
        if(!AppUtils.isPublicBuild(AppRuntime.instance.getContext())) {
            AppDataProvider provider = AppRuntime.instance.getAppDataProvider();
            String idField = null;
            String idValue = null;
            if (provider != null)
            {
                if ("android_huawei".equals(type))
                {
                    idField = provider.getSecondaryCredentials().getAppId();
                    idValue = provider.getSecondaryCredentials().getAppSecret();
                }
                else if ("android_xiaomi".equals(type))
                {
                    idField = provider.getPrimaryCredentials().getAppId();
                    idValue = provider.getPrimaryCredentials().getAppSecret();
                }
                else if ("android_meizu".equals(type))
                {
                    idField = provider.getFallbackCredentials().getAppId();
                    idValue = provider.getFallbackCredentials().getAppSecret();
                }
            }
            // Both the id and the secret must be non-empty, or neither key is added.
            if(!im.xinda.youdu.lib.utils.StringUtils.isEmpty(idField) && !im.xinda.youdu.lib.utils.StringUtils.isEmpty(idValue)) {
                tokenObj.put("regAppId", idField);
                tokenObj.put("regAppSecret", idValue);
            }
        }

        // The callback turns a success response into true and a failure into false; this method
        // returns what post yields with it, and that value drives the retry loop in
        // uploadPushToken.
        return CipherHttpClient.post(url, tokenObj.toJSONString(), new ResponseCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }
    
    @Override
    public void logout()
    {
        LogUtils.info("user logout");
        
        // The session's call model is left before logging out; ApiManager.logout runs only inside
        // its callback, once the leave has reported.
        AppSessionManager.getUserSession().getAgoraModel().leave(new Callback<Boolean>() {

            @Override
            public void onResult(Boolean data) {
                // A true result shows the conversation-ended toast; the logout follows either way.
                if (data) {
                    Toast.makeText(AppRuntime.instance.getContext(), ResourceUtils.getString(AppResources.StringRes.conversation_end), Toast.LENGTH_LONG).show();
                }
                ApiManager.getInstance().logout();
            }
            
        });
    }
    
    @Override
    public void disconnectAndStopRelogin()
    {
        ApiManager.getInstance().disconnectAndStopRelogin();
    }
    
    @Override
    public void fetchServerInfo(String server)
    {
        ApiManager.getInstance().fetchServerInfo(server);
    }
    
    @Override
    public void resetLastAccount(boolean force)
    {
        ApiManager.getInstance().resetLastAccount(force);
    }
    
    @Override
    public String getHttpToken() {
        return ApiManager.getInstance().getHttpToken();
    }
    
    @Override
    public void reverseLogin(String host, int port)
    {
        ApiManager.getInstance().reverseLogin(host, port);
    }

    
    @Override
    protected UserAccountInfo loadAccountInfo() {
        
        // On the main thread the live account from ApiManager is returned, and a JSON copy is
        // stored first so that other threads can read it.
        if (TaskExecutors.isMainThread()) {
            saveAccountInfo();
            return new UserAccountInfo(currentAccount());
        }
        // Other threads get the copy from the last main-thread load, which can lag behind the live
        // account; this lock is the one saveAccountInfo writes under, so a read here never
        // overlaps a write from this class.
        synchronized (AccountInfo.class) {
            PreferenceStore settings = PreferenceStore.getInstance(AppRuntime.instance.getContext());
            JSONObject accountInfo = JSON.parseObject(settings.getAsString("account_info"));
            return accountFromJson(accountInfo);
        }
    }
    
    private void saveAccountInfo() {
        synchronized (AccountInfo.class) {
            PreferenceStore settings = PreferenceStore.getInstance(AppRuntime.instance.getContext());
            settings.put("account_info", accountToJson(currentAccount()).toJSONString());
        }
    }

    @Override
    public JSONArray serverListToJson(ArrayList<ServInfo> servInfoList)
    {
        // Each server gives one object with buin, name, addr and port; an empty list gives an
        // empty array.
        JSONArray array = new JSONArray();
        for (int k = 0; k < servInfoList.size(); k++)
        {
            JSONObject object = new JSONObject();
            object.put("buin", servInfoList.get(k).getBuin());
            object.put("name", servInfoList.get(k).getName());
            object.put("addr", servInfoList.get(k).getAddr());
            object.put("port", servInfoList.get(k).getPort());
            array.add(object);
        }
        return array;
    }
}
