/*
 * Wraps one native Api instance for the app. Calls from the UI go through the methods here to the
 * Api, and the Api reports back by calling the On* overrides of this ApiCallback. Each override
 * forwards its event to a single weakly held ApiListener. The instance is created lazily through
 * getInstance, and the constructor checks for the main thread before creating the Api with this
 * object as its callback. Login, logout, relogin, user-state following and similar calls repeat
 * that check and throw IllegalStateException off the main thread, while the HTTP, audio and URL
 * helpers call straight through.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.jgapi.ApiCallback;
import im.xinda.youdu.jgapi.AudioDecoder;
import im.xinda.youdu.jgapi.AudioEncoder;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.NoticeInfo;
import im.xinda.youdu.jgapi.PlatformApi;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.TransmitInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ApiManager extends ApiCallback {

    /**
     * Receives every event the Api reports, one method per On* override below. The forwarding adds
     * no thread switch, so each method runs on whatever thread the Api calls back on.
     */
    public interface ApiListener {

        void onConnectStateChanged();

        void onLogoutResult(int stat);

        void onSendSmsCodeSucc(int code, int expires);

        void onLoginFailed(int errCode, String errInfo);

        void onFetchServerInfoFailed(int errCode, String errInfo, ArrayList<ServInfo> results);

        void onLoginSucc(long userId);

        void onKickOut(long userId, int mask, String bulletin);

        void onMsgRead(MsgReadInfo msgReadInfo);

        void onNotice(NoticeInfo noticeInfo);

        void onNewMessage(PushMsgInfo pushMsgInfo);

        void onSessionChanged(PushSessionInfo pushSessionInfo);

        void onTransmit(TransmitInfo transmitInfo);

        void onStatisDataReceived(String statis);

        void onTcpServerLoggedIn(String url, int usrId);

        void onUserState(ArrayList<UserState> states);

        void onReloginStart();

        void onMobileMsgRemindSwitchChanged(int mode);

        void onFetchEnterpriseInfoFailed(int errCode, String errInfo);

        void onRcaUserState(ArrayList<UserState> states);

        void onVerifySmsCodeSucc();

        void onFetchEnterpriseInfoSucc(ArrayList<EntAccount> accounts);

        void onSendSmsCodeFailed(int errCode, String errInfo);

        void onFetchServerInfoSucc(ArrayList<ServInfo> serInfos);

        void onVerifySmsCodeFailed(int errCode, String errInfo);
    }

    /**
     * Passed to Api.CreateApi in the constructor, together with this callback object.
     */
    private PlatformApi platformApi = new PlatformApiImpl();
    /**
     * Assigned once in the constructor; every instance method below dereferences it without a null
     * check.
     */
    private Api api = null;
    /**
     * Starts as a reference to null, so events that arrive before setListener are dropped. Being
     * weak, it does not keep the listener alive, and once the listener is collected events are
     * dropped again without error.
     */
    private WeakReference<ApiListener> listenerRef = new WeakReference<>(null);
    /**
     * One AuthManager per ApiManager, created with it and handed out unchanged by getAuthManager.
     */
    private final AuthManager authManager = new AuthManager();
    /**
     * Process-wide instance, set on the first successful getInstance call.
     */
    private static ApiManager instance;

    /**
     * @see im.xinda.youdu.jgapi.Api
     */
    public static void setCloudDnsAddress(String cloudDnsHost, String cloudDnsAddr, int cloudDnsPort) {
        // Static, so it can be called without an instance. Null arguments are turned into empty
        // strings before they reach the Api.
        Api.SetCloudDnsAddress(cloudDnsHost == null ? "" : cloudDnsHost, cloudDnsAddr == null ? "" : cloudDnsAddr, cloudDnsPort);
    }

    public static ApiManager getInstance() {
        // Creates the instance lazily. Because the constructor calls checkMainThread, a first call
        // from another thread throws IllegalStateException and leaves instance null.
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    private ApiManager() {
        checkMainThread();

        // Registers this object as the Api's callback, which is how the On* overrides below get
        // invoked.
        api = Api.CreateApi(platformApi, this);
    }

    public void setListener(ApiListener listener) {
        // Replaces any earlier listener, so only one listener gets events at a time. The caller
        // must keep its own strong reference, since only a weak one is held here.
        listenerRef = new WeakReference<>(listener);
    }

    public RedirectHttp createFeedbackHttp(String account) {
        // Each redirect factory asks the Api for an object keyed by a channel name plus the
        // account. createStatisHttp and createStatisDataHttp pass the same name and so request the
        // same kind of object.
        return api.CreateRedirectHttp("feedback", account);
    }

    public RedirectHttp createUpgradeHttp(String account) {
        return api.CreateRedirectHttp("upgrade", account);
    }

    public RedirectHttp createStatisHttp(String account) {
        return api.CreateRedirectHttp("statisc", account);
    }

    public RedirectHttp createStatisDataHttp(String account) {
        return api.CreateRedirectHttp("statisc", account);
    }

    public RedirectHttp createHelperHttp(String account) {
        return api.CreateRedirectHttp("helper", account);
    }

    public RedirectHttp createFullUrlHttp(String url) {
        // Uses the given URL as it stands instead of building one from a channel name and account.
        return api.CreateRedirectHttpWithFullUrl(url);
    }

    public CipherHttp createCipherHttp(String account) {
        return api.CreateCipherHttp(account);
    }

    public CipherHttp createCipherHttpIgnoreAuthed(String url) {
        // CipherHttpClient.postWithLog uses this variant, while the other CipherHttpClient
        // requests use createCipherHttp.
        return api.CreateCipherHttpIgnoreAuthed(url);
    }

    public AudioEncoder createAudioEncoder(String url) {
        return api.CreateAudioEncoder(url);
    }

    public AudioDecoder createAudioDecoder(String data) {
        return api.CreateAudioDecoder(data);
    }

    // call in main thread
    public void onReceiveKeepAliveAlarm() {
        checkMainThread();
        api.OnReceiveKeepAliveAlarm();
    }

    // call in main thread
    protected void logout() {
        // Protected, so only this class, subclasses and the same package can trigger it.
        checkMainThread();
        api.Logout();
    }

    // call in main thread
    public int getConnectState() {
        checkMainThread();
        return api.ConnectState();
    }

    // call in main thread
    public void followUserState(ArrayList<Long> userIds) {
        checkMainThread();
        api.FollowUserState(userIds);
    }

    // call in main thread
    public void unfollowUserState(ArrayList<Long> userIds) {
        checkMainThread();
        api.UnfollowUserState(userIds);
    }

    // call in main thread
    public void followRcaUserState(ArrayList<Long> userIds) {
        checkMainThread();
        api.FollowRcaUserState(userIds);
    }

    // call in main thread
    public AccountInfo getLastAccountInfo() {
        checkMainThread();
        return api.GetLastAccountInfo();
    }

    // call in main thread
    public void resetLastAccount(boolean useMobile) {
        checkMainThread();
        api.ResetLastAccount(useMobile);
    }

    // call in main thread
    public void fetchServerInfo(String account) {
        checkMainThread();
        api.FetchServerInfo(account);
    }

    public String getFullUrl(String rawUrl, boolean withToken) {
        // This method, getHttpToken, isHttpTokenValid and getServerAddr skip checkMainThread, so
        // this class lets worker threads call them.
        return api.GetFullUrl(rawUrl, withToken);
    }

    public String getHttpToken() {
        return api.GetHttpToken();
    }

    // call in main thread
    public void reverseLogin(String tcpDriveAddr, int userId) {
        checkMainThread();
        api.ReverseLogin(tcpDriveAddr, userId);
    }

    // call in main thread
    public void setStatisReportResult(boolean succ) {
        checkMainThread();
        api.SetStatisReportResult(succ);
    }

    // call in main thread
    public void loginWithUserName(String userName, int mode, String env) {
        checkMainThread();
        api.LoginWithUserName(userName, mode, env);
    }

    // call in main thread
    public void requestExtraSmsCode() {
        checkMainThread();
        api.RequestExtraSmsCode();
    }

    // call in main thread
    public void proceedAccountLoginWithSmsCode(String smsCode) {
        checkMainThread();
        api.ProceedAccountLoginWithSmsCode(smsCode);
    }

    // call in main thread
    public void fetchEnterpriseInfo(String mobile) {
        checkMainThread();
        api.FetchEnterpriseInfo(mobile);
    }

    // call in main thread
    public void requestLoginSmsCode(String mobile, int index) {
        checkMainThread();
        api.RequestLoginSmsCode(mobile, index);
    }

    // call in main thread
    public void proceedMobileLoginWithSmsCode(String smsCode) {
        checkMainThread();
        api.ProceedMobileLoginWithSmsCode(smsCode);
    }

    // call in main thread
    public void verifySmsCode(String smsCode) {
        checkMainThread();
        api.VerifySmsCode(smsCode);
    }

    // call in main thread
    public void proceedMobileLoginWithAccount(String mobile, String account) {
        checkMainThread();
        api.ProceedMobileLoginWithAccount(mobile, account);
    }

    // call in main thread
    public void relogin() {
        checkMainThread();
        api.Relogin();
    }

    // call in main thread
    public void setNetworkAvailable(boolean succ) {
        checkMainThread();
        // The second argument to Api.SetNetworkAvailable is always true here; callers control only
        // the availability flag.
        api.SetNetworkAvailable(succ, true);
    }

    // call in main thread
    public void disconnectAndStopRelogin() {
        checkMainThread();
        api.DisconnectAndStopRelogin();
    }

    public boolean isHttpTokenValid() {
        return api.IsHttpTokenValid();
    }

    private void checkMainThread() {
        // Used by every main-thread method. It throws instead of switching threads, so a call from
        // a worker thread fails at once with IllegalStateException rather than reaching the Api.
        if (!TaskExecutors.isMainThread()) {
            throw new IllegalStateException("call Api NOT in main thread");
        }
    }

    @Override
    public void OnLoginFailed(int errCode, String errInfo) {
        // Every On* forwarder follows the same pattern. It reads the weak reference once into a
        // local, so the listener cannot be cleared between the null check and the call, then
        // passes the arguments through unchanged. With no live listener the event is discarded.
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoginFailed(errCode, errInfo);
        }
    }

    @Override
    public void OnLoginSucc(long userId) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoginSucc(userId);
        }
    }

    @Override
    public void OnConnectStateChanged() {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onConnectStateChanged();
        }

    }

    @Override
    public void OnKickOut(long userId, int mask, String bulletin) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onKickOut(userId, mask, bulletin);
        }
    }

    @Override
    public void OnUserState(ArrayList<UserState> states) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onUserState(states);
        }
    }

    @Override
    public void OnRcaUserState(ArrayList<UserState> states) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRcaUserState(states);
        }
    }

    @Override
    public void OnNewMessage(PushMsgInfo pushMsgInfo) {
        // toString is built only in debug builds, so release builds skip formatting every pushed
        // message.
        if (LogUtils.isDebugBuild) LogUtils.debug(pushMsgInfo.toString());
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onNewMessage(pushMsgInfo);
        }

    }

    @Override
    public void OnSessionChanged(PushSessionInfo pushSessionInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSessionChanged(pushSessionInfo);
        }
    }

    @Override
    public void OnTransmit(TransmitInfo transmitInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTransmit(transmitInfo);
        }
    }

    @Override
    public void OnNotice(NoticeInfo noticeInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onNotice(noticeInfo);
        }
    }

    @Override
    public void OnMsgRead(MsgReadInfo msgReadInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onMsgRead(msgReadInfo);
        }
    }

    @Override
    public void OnReloginStart() {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onReloginStart();
        }
    }

    @Override
    public void OnTcpServerLoggedIn(String url, int userId) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTcpServerLoggedIn(url, userId);
        }

    }

    @Override
    public void OnFetchEnterpriseInfoFailed(int errCode, String errInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFetchEnterpriseInfoFailed(errCode, errInfo);
        }
    }

    @Override
    public void OnFetchEnterpriseInfoSucc(ArrayList<EntAccount> accounts) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFetchEnterpriseInfoSucc(accounts);
        }
    }

    @Override
    public void OnSendSmsCodeFailed(int errCode, String errInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSendSmsCodeFailed(errCode, errInfo);
        }
    }

    @Override
    public void OnSendSmsCodeSucc(int code, int expires) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSendSmsCodeSucc(code, expires);
        }
    }

    @Override
    public void OnVerifySmsCodeFailed(int errCode, String errInfo) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onVerifySmsCodeFailed(errCode, errInfo);
        }
    }

    @Override
    public void OnVerifySmsCodeSucc() {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onVerifySmsCodeSucc();
        }
    }

    @Override
    public void OnFetchServerInfoFailed(int errCode, String errInfo, ArrayList<ServInfo> results) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFetchServerInfoFailed(errCode, errInfo, results);
        }
    }

    @Override
    public void OnFetchServerInfoSucc(ArrayList<ServInfo> results) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFetchServerInfoSucc(results);
        }
    }

    @Override
    public void OnLogoutResult(int stat) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLogoutResult(stat);
        }
    }

    @Override
    public void OnStatisDataReceived(String statis) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onStatisDataReceived(statis);
        }
    }

    @Override
    public String OnGetProductId() {
        // Not forwarded to the listener: the Api asks for the product id and receives it
        // synchronously from the app's string resources, via the context AppRuntime supplies.
        return AppRuntime.getContext().getResources().getString(AppResources.StringRes.product_id);
    }

    @Override
    public void OnMobileMsgRemindSwitchChanged(int mode) {
        ApiListener listener = listenerRef.get();
        if (listener != null) {
            listener.onMobileMsgRemindSwitchChanged(mode);
        }
    }

    // call in main thread
    public void setAppOnForeground(boolean appForeground) {
        checkMainThread();
        api.SetAppOnForeground(appForeground);
    }

    // call in main thread
    public boolean checkSignature(String data, String signature) {
        checkMainThread();
        // Returns the Api's verdict directly instead of through a callback.
        return api.CheckSignature(data, signature);
    }

    // call in main thread
    public void saveAccountInfo() {
        checkMainThread();
        api.SaveAccountInfo();
    }

    // call in main thread
    public void setAccountIsAuth(boolean auth) {
        checkMainThread();
        api.SetAccountIsAuth(auth);
    }

    public String getServerAddr(String parcel) {
        return api.GetServerAddr(parcel);
    }

    public AuthManager getAuthManager() {
        // Always the same object for the life of this ApiManager, so callers may keep it.
        return authManager;
    }

    /**
     * The login state of the current account and the statistics token the native side hands over
     * through OnStatisDataReceived.
     */
    public class AuthManager {
        /**
         * Volatile, so a token written by updateToken on one thread is seen by readers on other
         * threads. It is null until the first update.
         */
        private volatile String token;

        // call in main thread
        public boolean IsAuthed() {
            // Goes through getLastAccountInfo, so it inherits that method's main-thread check and
            // throws IllegalStateException on other threads.
            return getLastAccountInfo().IsAuthed();
        }

        public void updateToken(String token) {
            // Overwrites any earlier token; a null argument is stored as it is.
            this.token = token;
        }
    }



}
