/*
 * Ties the process-wide login and session lifecycle together. A singleton registers one listener
 * with ApiManager, turns each server callback into posts on NotificationDispatcher and calls on
 * the per-account AppModelManager2, and stores UI follow-up (kickout dialogs, login errors) in
 * PreferenceStore while no activity is in front. Per-account managers live in a static map keyed
 * by "buin_gid", which setAccountStorage fills and rebindAccount switches. restoreState replays
 * any pending kickout or login failure before doing resume work. The network handler retries with
 * a growing delay, and the wipe checks remove local data for the accounts the server lists.
 */
package im.xinda.youdu.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.analytics.YDAnalytics;
import im.xinda.youdu.app.AppEventListener;
import im.xinda.youdu.app.ImageLoader2;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.broadcastreceiver.ConnectivityChangeReceiver;
import im.xinda.youdu.cache.FileCache;
import im.xinda.youdu.cache.WakeupCache;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.NoticeInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.TransmitInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.task.TimedTask;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.xutils.UserDataCleaner;
import im.xinda.youdu.map.SessionPrefs;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Holds static account-binding and session-map state shared by all callers, plus per-instance
 * flags for push setup, background state and network retries; only getInstance creates an
 * instance.
 */
public final class AppSessionManager {

    /**
     * Account whose manager getUserSession returns; once set it stays until rebindAccount clears
     * it, because setAccountStorage ignores calls while it is non-null.
     */
    private static UserAccountInfo accountStorage;

    /**
     * Set by the first foreground transition in this process, so the first-run checks in
     * setRunningInBackground run once per process.
     */
    public static boolean firstRunDone;

    private static AppSessionManager sManager;
    private static String accountKey;

    /**
     * Returns true when the install flag is missing or not 1, and stores 1 at the same time, so
     * once the flag is saved later calls return false.
     */
    public static boolean checkFirstInstall() {
        Object v = PreferenceStore.getInstance(AppRuntime.instance.getContext()).get("YouduAppIsInstalled");
        boolean ret = (v == null || ((int)v != 1));
        if (ret) {
            markAppInstalled();
        }
        return ret;
    }


    /**
     * One model manager per account key. ConcurrentHashMap lets getUserSession read without the
     * lock, while creation happens under a lock so two threads never build two managers for the
     * same key.
     */
    private static Map<String, AppModelManager2> userSessions = new ConcurrentHashMap<>();

    public static AppModelManager2 getUserSession() {
        // Binds the current user's account on first use; accountKey is derived there, so the map
        // lookup below depends on this running first.
        if (AppSessionManager.accountStorage == null) {
            setAccountStorage(CurrentUser.getInstance().getAccount());
        }
        AppModelManager2 modelManager = userSessions.get(getAccountKey());
        if (modelManager == null) {
            // Double-checked lookup: the second get inside the lock catches a manager another
            // thread stored between the first lookup and taking the lock.
            synchronized (AppModelManager2.class) {
                modelManager = userSessions.get(getAccountKey());
                if (modelManager == null) {
                    modelManager = new AppModelManager2(AppSessionManager.accountStorage);
                    userSessions.put(getAccountKey(), modelManager);
                }
            }
        }
        return modelManager;
    }

    /**
     * Drops every cached manager; the next getUserSession builds a fresh one for whatever key is
     * bound then. checkWipeInfo calls this before resetting the last account.
     */
    public static void clearSessions() {
        if (userSessions != null) {
            userSessions.clear();
        }
    }

    private static String  getAccountKey() {
        return accountKey;
    }

    /**
     * Creating the instance runs the constructor, which registers the API listener and
     * notification handlers, so the first call wires up all callbacks.
     */
    public static AppSessionManager getInstance() {
        if (sManager == null) {
            synchronized (AppSessionManager.class) {
                if (sManager == null) {
                    sManager = new AppSessionManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Overwrites the stored creation time with now; isNewDay compares against this value.
     */
    public static void saveAppCreatedTime() {
        PreferenceStore.getInstance(AppRuntime.instance.getContext()).put("YouduAppCreatedTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when nothing was stored, so isNewDay then compares against time 0.
     */
    private static long getAppCreatedTime() {
        Object v = PreferenceStore.getInstance(AppRuntime.instance.getContext()).get("YouduAppCreatedTime");
        return v == null ? 0 : (long)v;
    }


    /**
     * Guards initPushChannel so it runs at most once per login or resume; setRunningInBackground
     * with true clears it.
     */
    private boolean pushInitialized = false;
    private boolean loginFailFlag = false;
    /**
     * True until the first restoreState finishes, which then also fetches the user state and
     * checks wipe info.
     */
    private boolean firstRestore = true;

    /**
     * Null means not yet read from preferences; isRunningInBackground loads and caches it.
     */
    private Boolean runningInBackground;

    /**
     * Single listener registered with ApiManager; restoreState also calls it directly to replay
     * stored kickout and login-failure events.
     */
    private SessionListener sessionListener = new SessionListener();

    public static void setAccountStorage(UserAccountInfo account) {
        synchronized (AppSessionManager.class) {
            // First caller wins and later calls are ignored until the field is cleared. The key
            // joins buin and gid, e.g. buin 100 and gid 7 give "100_7".
            if (AppSessionManager.accountStorage == null) {
                AppSessionManager.accountStorage = account;
                AppSessionManager.accountKey = AppSessionManager.accountStorage.getBuin() + "_" + AppSessionManager.accountStorage.getGid();
            }
        }
    }

    /**
     * setAccountStorage only assigns while the field is null. Clearing it first lets the last
     * account of the device (newly logged in, or none after a wipe) replace the old one and
     * recompute accountKey, so getUserSession returns that account's manager.
     */
    public static void rebindAccount() {
        accountStorage = null;
        setAccountStorage(CurrentUser.getInstance().getAccount());
        // Pushes the newly bound account into the manager for its key, which may be a manager kept
        // from an earlier login of that account.
        getUserSession().setAccountInfo(accountStorage);
    }

    /**
     * Registering with NotificationDispatcher is what routes kNetworkChangedNotification to
     * onNetworkChanged; the refresh seeds network state before any change arrives.
     */
    private AppSessionManager() {
        ApiManager.getInstance().setListener(sessionListener);
        NotificationDispatcher.register(this);
        ThemeUtils networkStatus = ThemeUtils.getInstance();
        LogUtils.info("网络状态：");
        networkStatus.refreshNetworkState();
    }

    /**
     * Must run on the main thread, else it throws. Does nothing when an account is already bound
     * or the last account is not authenticated; otherwise binds a UserAccountInfo built from the
     * last account info.
     */
    public static void wipeCheckIfAuthed() {
        if (!TaskExecutors.isMainThread()) {
            throw new IllegalStateException("call Api NOT in main thread");
        }
        if (accountStorage != null)
            return;
        AccountInfo accountInfo = ApiManager.getInstance().getLastAccountInfo();
        if (!accountInfo.IsAuthed())
            return;
        setAccountStorage(new UserAccountInfo(accountInfo));
    }

    /**
     * Caches are reset and the background service started before any account work. The account is
     * bound only when the last login is authenticated, but the cleanup calls at the end go through
     * getUserSession, which binds the current user's account itself if nothing was bound.
     */
    public void onAppCreate(Context context) {
        FileCache.reset();
        WakeupCache.reset();
        AppUtils.getInstance().init(context);
        context.startService(new Intent(context, YouduService.class));
        AccountInfo accountInfo = ApiManager.getInstance().getLastAccountInfo();
        if (LogUtils.isDebugBuild)
            LogUtils.debug("YouduApp onAppCreate:" + accountInfo.GetBuin() + "," + accountInfo.GetGid());
        if (accountInfo.IsAuthed()) {
            setAccountStorage(CurrentUser.getInstance().getAccount());
        }
        ConnectivityChangeReceiver.register(context);
        getUserSession().getDataManager().getLocalCache().deleteThumbnailsOnce();
        getUserSession().getFileDataModel().cleanupCache(null);
    }

    /**
     * Handles server events: login and kickout results are persisted when no activity can show
     * them, and data pushes are forwarded to the bound account's models.
     */
    private class SessionListener implements ApiManager.ApiListener {
        @Override
        public void onConnectStateChanged() {
            NotificationDispatcher.post("kConnectStateChangeNotification");
        }

        @Override
        public void onLoginFailed(int errorCode, String errorMessage) {
            // The wakeup cache is disabled on any failure; onLoginSucc enables it again.
            WakeupCache.getInstance().setEnabled(false);
            LogUtils.info("login failed errorcode " + errorCode + "，errorMessage " + errorMessage);


            // Code 311 skips the UI, the persisted state and the analytics code, but the failure
            // notification at the end is still posted for every code.
            if (errorCode != 311) {
                Activity activity = AppRuntime.appImpl.getCurrentActivity();
                if (activity != null) {
                    if (LogUtils.isDebugBuild)
                        LogUtils.debug("handled login failed when current activity is not null");
                    AppEventListener chatModelManager = AppRuntime.instance.getNavigationBridge();
                    // Codes 315, 316 and 317 are marked handled without an error shown through the
                    // navigation bridge.
                    if (chatModelManager != null && errorCode != 316 && errorCode != 315 && errorCode != 317)
                        chatModelManager.onError(errorCode, errorMessage, "");
                    // An activity was present, so the failure counts as handled, and the stored
                    // errorInfo is left as it was because the info passed is null.
                    AppSessionManager.this.saveLoginFailedInfo(activity, true, null);

                } else {
                    LogUtils.info("set loginfailedhandled to false"+AppRuntime.instance.getContext());
                    // No activity can show it, so code and message are stored unhandled and
                    // restoreState later replays them through this method.
                    org.json.JSONObject jsonObject = new org.json.JSONObject();
                    try {
                        jsonObject.put("errorCode",errorCode);
                        jsonObject.put("errorMessage",errorMessage);
                    } catch (JSONException e) {
                        LogUtils.logThrowable(e);
                    }
                    AppSessionManager.this.saveLoginFailedInfo(AppRuntime.instance.getContext(), false,jsonObject);
                }
                YDAnalytics.getInstance().setLoginErrorCode(errorCode);
            }

            NotificationDispatcher.post("kLoginFailNotification", errorCode, errorMessage);
        }

        @Override
        public void onLoginSucc(long gid) {
            if (LogUtils.isDebugBuild)
                LogUtils.debug("gid:" + gid);

            CurrentUser.getInstance().ensureServerBuin(CurrentUser.getInstance().getAccount().getBuin());
            YDAnalytics.getInstance().onLoginSuccess();
            YDAnalytics.getInstance().setLoginErrorCode(0); // 先置零后，登录失败了，再置非零
            WakeupCache.getInstance().setEnabled(true);
            SessionPrefs.setSession(false);
            ModelManager.HuaweiPushRegistrar.register();
            // crash reports kept while off Wi-Fi go once the feedback service can be reached
            CrashReporter.resendCachedCrashReports();

            // Rebinding before posting kLoginSuccNotification means handlers that call
            // getUserSession already get the manager of the account that just logged in.
            rebindAccount();

            NotificationDispatcher.post("kLoginSuccNotification", gid);

            // The chat handler is told to stop on each successful login.
            NotificationCallback chatHandler = AppRuntime.instance.getChatHandler();
            if(null != chatHandler){
                chatHandler.onStop();
            }

            // Push setup runs once until the app goes to background, which clears the flag.
            if (!pushInitialized) {
                pushInitialized = true;
                initPushChannel();
            }
            // Skipped when an offline password is stored; see fetchUserStateIfNeeded.
            fetchUserStateIfNeeded();
            getUserSession().getMessageModel().retryReceiptRequests();
            getUserSession().getMessageModel().processPendingReceipts();
            // The bulk reload runs on the global executor in this fixed order. Each step calls
            // getUserSession again, so it uses whichever account is bound when it runs; the push
            // registrar is called again after the models are loaded.
            TaskExecutors.getGlobalExecutor().submit(new Task() {
                @Override
                public void run() throws Exception {
                    getUserSession().getChatModel().reload();
                    getUserSession().getSessionModel().loadSessions();
                    getUserSession().getAssistantModel().saveAutoSendLogTime();
                    getUserSession().getAssistantModel().buildWelcomeContent();
                    getUserSession().getCacheModel().prepareCache();
                    getUserSession().getChatModel().followOtherEntStates();
                    getUserSession().getCacheModel().warmUp();
                    getUserSession().getCacheModel().restoreCache();
                    getUserSession().getCacheModel().trimCache();
                    getUserSession().getCacheModel().refreshCache();
                    getUserSession().getAssistantModel().saveAutoReplyTime();
                    getUserSession().getOrgModel().loadOrgTree();
                    getUserSession().getOrgModel().syncOrgTree();
                    getUserSession().getFileModel().reloadAppNotices();
                    ModelInitializer.init();
                    ModelManager.HuaweiPushRegistrar.register();
                    getUserSession().getAssistantModel().signIn();
                }
            });
            // Called without waiting for the background task above, which also calls loadSessions.
            getUserSession().getSessionModel().loadSessions(false);
            // the call service's config, without which call invitations are not taken
            getUserSession().getAgoraModel().refreshConfig();
            getUserSession().getSessionModel().openAppSession("sysFileAssistant", null);
        }

        @Override
        public void onKickOut(long gid, int reason, String message) {
            LogUtils.info("kickout");
            // Kickout details are built up front so both branches share the same reason and
            // message, and the push registrar is unregistered in either case.
            final Activity activity = AppRuntime.appImpl.getCurrentActivity();
            org.json.JSONObject kickoutInfo = new org.json.JSONObject();
            try {
                kickoutInfo.put("reason", reason);
                kickoutInfo.put("message", message);
            }catch (Exception e){
                LogUtils.logThrowable(e);
            }
            ModelManager.HuaweiPushRegistrar.unregister();
            if (activity != null) {
                // With an activity the dialog is deferred to the next activity callback; without
                // one the details are saved unhandled, and restoreState replays them by calling
                // this method again.
                AppSessionManager.this.handleKickout(kickoutInfo);
            } else {
                LogUtils.info("set KickoutHandled to false" + AppRuntime.instance.getContext());
                AppSessionManager.this.saveKickoutInfo(AppRuntime.instance.getContext(), false, kickoutInfo);
            }
        }

        @Override
        public void onUserState(ArrayList<UserState> userStates) {
            // The boolean passed to onStatesReceived is the only difference between this and
            // onRcaUserState.
            getUserSession().getChatModel().onStatesReceived(userStates, false);
        }

        @Override
        public void onRcaUserState(ArrayList<UserState> userStates) {
            getUserSession().getChatModel().onStatesReceived(userStates, true);
        }

        @Override
        public void onNewMessage(PushMsgInfo msg) {
            getUserSession().getMessageModel().onPushMessage(msg);
        }

        @Override
        public void onSessionChanged(PushSessionInfo msg) {
            getUserSession().getSessionModel().onPushSessionInfo(msg);
        }

        @Override
        public void onTransmit(TransmitInfo info) {
            // Only data type 0 is handled; other transmit types are dropped.
            if (info.getDataType() == 0) {
                getUserSession().getAssistantModel().encodeBase64(info.getContent());
            }
        }

        @Override
        public void onMsgRead(MsgReadInfo msg) {
            getUserSession().getMessageModel().onMessageRead(msg);
        }

        @Override
        public void onReloginStart() {
            YDAnalytics.getInstance().trackEvent(5);
        }

        @Override
        public void onFetchEnterpriseInfoSucc(ArrayList<EntAccount> entAccounts) {
            NotificationDispatcher.post("kFetchEnterpriseList", entAccounts);
        }

        @Override
        public void onFetchEnterpriseInfoFailed(int errorCode, String errorMessage) {
            // An empty list is posted on failure so listeners waiting on kFetchEnterpriseList
            // always get an answer; the error is shown only when an activity is in front.
            NotificationDispatcher.post("kFetchEnterpriseList", new ArrayList<EntAccount>());
            Activity activity = AppRuntime.appImpl.getCurrentActivity();
            if (activity != null) {
                AppEventListener chatModelManager = AppRuntime.instance.getNavigationBridge();
                if (chatModelManager != null)
                    chatModelManager.onError(errorCode, errorMessage, ResourceUtils.getString(AppResources.StringRes.failed_to_get_verfication_code));
            }
        }

        @Override
        public void onSendSmsCodeFailed(int errorCode, String errorMessage) {
            NotificationDispatcher.post("kSendSmsLoginCodeFailed", errorCode, errorMessage);
        }

        @Override
        public void onSendSmsCodeSucc(int sqcID, int sqcCount) {
            NotificationDispatcher.post("kSendSmsLoginCodeSucc", sqcID, sqcCount);
        }

        @Override
        public void onVerifySmsCodeFailed(int errorCode, String errorMessage) {
            NotificationDispatcher.post("kVerifySmsCodeFailed", errorCode, errorMessage);
        }

        @Override
        public void onVerifySmsCodeSucc() {
            NotificationDispatcher.post("kVerifySmsCodeSuccess");
        }

        @Override
        public void onFetchServerInfoFailed(int errorCode, String errorMessage, ArrayList<ServInfo> servInfos) {
            // A failed fetch may still bring a server list. Success is reported when it is
            // non-empty; otherwise a JSON object with a message is sent, using a fallback text
            // when the error message is empty. Both paths post under kFetchServerInfoSucc, so
            // listeners must read the boolean.
            JSONArray serverJsonArray = CurrentUser.getInstance().serverListToJson(servInfos);
            String res = null;
            boolean succ = serverJsonArray.size() > 0;
            if (serverJsonArray.size() == 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", errorMessage.length() == 0 ? ResourceUtils.getString(AppResources.StringRes.no_search_result) : errorMessage);
                res = jsonObject.toJSONString();
            } else {
                res = serverJsonArray.toJSONString();
            }
            NotificationDispatcher.post("kFetchServerInfoSucc", succ, res);
        }

        @Override
        public void onFetchServerInfoSucc(ArrayList<ServInfo> servInfos) {
            NotificationDispatcher.post("kFetchServerInfoSucc", true, CurrentUser.getInstance().serverListToJson(servInfos).toJSONString());
        }

        @Override
        public void onLogoutResult(int status) {
            NotificationDispatcher.post("onLogoutResult", status);
        }

        @Override
        public void onStatisDataReceived(String statisToken) {
            // The token received from the server goes straight to the auth manager.
            ApiManager.getInstance().getAuthManager().updateToken(statisToken);
        }

        @Override
        public void onTcpServerLoggedIn(String ip, int port) {
        }

        @Override
        public void onMobileMsgRemindSwitchChanged(int mobileMsgRemind) {
            // The server value 1 means on; any other value is passed as off.
            getUserSession().getCacheModel().onMobileRemindChanged(mobileMsgRemind == 1);
        }

        @Override
        public void onNotice(NoticeInfo msg) {
            // Null notices are ignored before the data type is read.
            if (msg == null) {
                return;
            }
            if (LogUtils.isDebugBuild)
                LogUtils.info("onNotice:"+msg.getDataType());
            int type = msg.getDataType();
            // Type 2 warms the cache before applying the binding change, type 4 ignores the
            // content and only reloads sessions, and types not listed, such as 7 or 8, are
            // dropped.
            switch (type) {
                case 2:
                    getUserSession().getCacheModel().warmUp();
                    handleMobileBindNotice(msg.getContent());
                    break;
                case 3:
                    getUserSession().getFileModel().onAppNotice(msg.getContent());
                    break;
                case 4:
                    getUserSession().getSessionModel().loadSessions();
                    break;
                case 5:
                    getUserSession().getFileModel().onPushMessage(msg.getContent());
                    break;
                case 6:
                    getUserSession().getSessionModel().onSilentModePush(msg.getContent());
                    break;
                case 9:
                    getUserSession().getFileModel().onCacheKeyPush(msg.getContent());
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMobileBindNotice(byte[] data) {
        // Content is decoded with the platform default charset and parsed as JSON; a null parse
        // result is logged and skipped. The state read from mobileBindChangeState is stored in the
        // cache model.
        JSONObject object = JSONObject.parseObject(new String(data));
        if (object == null) {
            LogUtils.info("onNotice:content is null");
            return;
        }
        int state = object.getInteger("mobileBindChangeState");
        LogUtils.info("mobile binding state：" + state);
        getUserSession().getCacheModel().setMobileBindState(state);
    }


    /**
     * Only stops the image loader's sync when one is registered; callers guard it with
     * pushInitialized.
     */
    private void initPushChannel() {
        ImageLoader2 imageLoader = AppRuntime.instance.getImageLoader();
        if (imageLoader != null)
            imageLoader.onSyncStop();
    }

    public void restoreState() {
        // Runs on resume in a fixed priority: a pending kickout is replayed and nothing else
        // happens, then a pending login failure likewise, and only when both are handled does the
        // resume work run. Both flags count as handled when never stored.
        boolean isKickoutHandled = isKickoutHandled();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("Restore: isKickOutHandled:" + isKickoutHandled);
        }

        if (!isKickoutHandled) {
            AccountInfo accountInfo = ApiManager.getInstance().getLastAccountInfo();
            org.json.JSONObject kickoutinfo = getKickoutInfo();
            // Reason stays -1 when no details were stored or reading them fails, which
            // showKickoutDialog turns into its generic prompt.
            int reason = -1;
            String message = "";
            if (kickoutinfo != null) {
                try {
                    reason = kickoutinfo.getInt("reason");
                    message = kickoutinfo.getString("message");
                } catch (Exception e) {
                    LogUtils.logThrowable(e);
                }
            }
            // Replaying through the listener repeats its activity check, so with still no activity
            // in front the info is saved unhandled again.
            sessionListener.onKickOut(accountInfo.GetGid(), reason, message);
            return;
        }

        boolean isLoginFailHandled = isLoginFailedHandled();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("Restore: isLoginFailedHandled:" + isLoginFailHandled);
        }
        if (!isLoginFailHandled) {
            org.json.JSONObject errorinfo = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getJSONObject("errorInfo");
            // With no stored info the flag stays unhandled, so each restore logs and returns here
            // before the resume work.
            if (errorinfo != null) {
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("Restore: loginfailed is not handled : " + errorinfo.toString());
                }
                try {
                    int errorCode = errorinfo.getInt("errorCode");
                    String errorMessage = errorinfo.getString("errorMessage");
                    sessionListener.onLoginFailed(errorCode, errorMessage);
                } catch (JSONException e) {
                    LogUtils.logThrowable(e);

                }
            }
            else {
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("Restore: login failed but info is null");
                }
            }
            return;
        }
        // A reconnect is requested only when coming back from background with an authenticated
        // last account.
        if (this.isRunningInBackground() && ApiManager.getInstance().getLastAccountInfo().IsAuthed())
            KeepAliveService.reconnectIfNeeded();

        // On the foreground transition the background flag is cleared first; push setup and the
        // user-state fetch both need a valid HTTP token.
        if (isRunningInBackground()) {
            this.setRunningInBackground(AppRuntime.appImpl.getCurrentActivity(), false);
            if (!pushInitialized && ApiManager.getInstance().isHttpTokenValid()) {
                pushInitialized = true;
                initPushChannel();
            }
            if (ApiManager.getInstance().isHttpTokenValid())
                fetchUserStateIfNeeded();
            getUserSession().getAssistantModel().pullMessages(false);
            // An unfinished wipe (wipeUsers clears the flag before deleting) is reported to the UI
            // instead of checking for new wipes.
            if (!getUserSession().getDataManager().getLocalCache().isWipeDataFinished()) {
                AppEventListener sessionModelManager = AppRuntime.instance.getNavigationBridge();
                if (sessionModelManager != null)
                    sessionModelManager.onWipeData(null);
            } else {
                checkWipeInfo();
            }
        }
        // The first restore of this instance always fetches state and checks wipe info, even when
        // the app was not in background.
        if (firstRestore) {
            fetchUserStateIfNeeded();
            checkWipeInfo();
            firstRestore = false;
        }
    }

    /**
     * Last time the offline-password prompt was shown; 0 until it is seeded from the local cache
     * on the first failed wipe check.
     */
    private long lastWipeCheckTime;

    public void checkWipeInfo() {
        // Does nothing when the channel name is null. In the callback, the pair's first value is
        // inverted into succ, so succ holds when first is false.
        if (AppUtils.getChannelName(AppRuntime.instance.getContext()) == null)
            return;
        getUserSession().getVibrationModel().loadWipeInfos(new Callback<Pair<Boolean, List<WipeInfo>>>() {
            @Override
            public void onResult(Pair<Boolean, List<WipeInfo>> booleanCallbackResult) {
                boolean succ = !booleanCallbackResult.first;
                List<WipeInfo> result = booleanCallbackResult.second;
                if (succ && result != null && result.size() > 0) {
                    boolean needClear = false;
                    for (int i = 0; i < result.size(); ++i) {
                        WipeInfo wipeInfo = result.get(i);
                        UserAccountInfo userAccountInfo = getUserSession().getAccountInfo();
                        // An entry whose start time equals the bound buin and whose end time
                        // equals the gid marks the current account for clearing; every entry is
                        // scanned.
                        if (wipeInfo.getStartTime() == userAccountInfo.getBuin() && wipeInfo.getEndTime() == userAccountInfo.getGid()) {
                            needClear = true;
                        }
                    }
                    if (needClear) {
                        // one wipe at a time: the login screen checks again after the server's logout
                        if (CurrentUser.getInstance().isWiping())
                            return;
                        // Sessions are cleared and the last account reset before the UI is
                        // notified, so no manager for the wiped account stays cached while the UI
                        // handles a copy of the whole list.
                        CurrentUser.getInstance().beginWipe();
                        AppSessionManager.clearSessions();
                        CurrentUser.getInstance().resetLastAccount(true);
                        AppEventListener sessionModelManager = AppRuntime.instance.getNavigationBridge();
                        if (sessionModelManager != null)
                            sessionModelManager.onWipeData(new ArrayList<WipeInfo>(result));
                    } else {
                        // No entry matches the current account, so the listed accounts' local data
                        // is removed in the background and the result is ignored.
                        wipeUsers(result, new Callback<Boolean>() {
                            @Override
                            public void onResult(Boolean aBoolean) {
                            }
                        });
                    }
                } else if (!succ) {
                    String wipeKey = getUserSession().getDataManager().getLocalCache().getOfflinePassword();
                    long nowtime = System.currentTimeMillis();
                    if (lastWipeCheckTime == 0)
                        lastWipeCheckTime = getUserSession().getDataManager().getLocalCache().getLastShowPswTime();
                    // re-check at most every 10 minutes, or when the clock went backwards
                    if (!StringUtils.isEmpty(wipeKey) && (lastWipeCheckTime + 10 * 60 * 1000 < nowtime || nowtime < lastWipeCheckTime)) {
                        // Example: last shown at 1,000,000 ms; a check at 1,500,000 is within
                        // 600,000 and shows nothing, while one at 1,700,000 prompts and stores the
                        // new time.
                        AppEventListener sessionModelManager = AppRuntime.instance.getNavigationBridge();
                        if (sessionModelManager != null)
                            sessionModelManager.onEnterPassword();
                        // The time is kept in memory and persisted, so the 10-minute spacing also
                        // holds after a restart.
                        lastWipeCheckTime = System.currentTimeMillis();
                        getUserSession().getDataManager().getLocalCache().saveLastShowPswTime(lastWipeCheckTime);
                    }
                }
            }
        });
    }

    private void fetchUserStateIfNeeded() {
        // With an offline password stored the user state is not followed; onLoginSucc and
        // restoreState both go through this check.
        String wipeKey = getUserSession().getDataManager().getLocalCache().getOfflinePassword();
        if (!StringUtils.isEmpty(wipeKey))
            return;

        getUserSession().getChatModel().followMyState();
    }

    public void wipeUsers(final List<WipeInfo> wipeInfos, final Callback<Boolean> wipeCallback) {
        // Runs on the global executor. The finished flag is cleared before any deletion so
        // restoreState can detect an interrupted wipe, and set again after the loop.
        TaskExecutors.getGlobalExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {


                getUserSession().getDataManager().getLocalCache().setWipeDataFinished(false);
                for (WipeInfo info : wipeInfos) {
                    // Paths are built from start and end time, e.g. 100 and 7 give
                    // "/buin_100_user_7/" under the database dir and "100_7" under the cache and
                    // files dirs. The shared app cache dir is deleted for every entry.
                    String dbDir = "/buin_%d_user_%d/";
                    File fileOrDirectory = new File(FileUtils.joinPath(FileUtils.dbDir, String.format(dbDir, info.getStartTime(), info.getEndTime())));
                    FileUtils.deleteRecursively(fileOrDirectory);
                    UserDataCleaner.clearUserData(info.getStartTime(), info.getEndTime());
                    fileOrDirectory = new File(FileUtils.appCacheDir);
                    FileUtils.deleteRecursively(fileOrDirectory);
                    fileOrDirectory = new File(FileUtils.cacheDir + "/" + info.getStartTime() + "_" + info.getEndTime());
                    FileUtils.deleteRecursively(fileOrDirectory);

                    fileOrDirectory = new File(FileUtils.fileDir + "/" + info.getStartTime() + "_" + info.getEndTime());
                    // Only a successful delete of the files dir is reported, with the entry's end
                    // time and the stored device id.
                    boolean succ = FileUtils.deleteRecursively(fileOrDirectory);
                    if (succ) {
                        getUserSession().getDataManager().getSecurityService().reportDeviceWiped(info.getEndTime(), DeviceInfo.getStoredDeviceId(AppRuntime.instance.getContext()));
                    }
                }
                getUserSession().getDataManager().getLocalCache().setWipeDataFinished(true);
                // The callback always receives true, on the main executor, whatever the individual
                // deletes returned.
                if (wipeCallback != null) {
                    TaskExecutors.getMainExecutor().submit(new Task() {
                        @Override
                        public void run() throws Exception {
                            wipeCallback.onResult(true);
                        }
                    });
                }
            }
        });
    }

    private void handleKickout(final org.json.JSONObject object) {
        // The callback removes itself after the first activity it receives, so the dialog is shown
        // once, on the next activity reported.
        AppRuntime.appImpl.addActivityCallback(new Callback<Activity>() {
            @Override
            public void onResult(Activity activity) {
                showKickoutDialog(activity, object);
                AppRuntime.appImpl.removeActivityCallback(this);
            }
        });
    }

    private void showKickoutDialog(final Activity activity, final org.json.JSONObject object) {
        // The message is read before the reason, so a missing message also leaves reason at -1.
        // Reason -1 gets the generic prompt with "-1"; any other reason uses the server message,
        // or a fallback text carrying the code when it is empty, e.g. reason 3 with "" shows the
        // fallback with "3".
        int reason;
        String message = null;
        try {
            message = object.getString("message");
            reason = object.getInt("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            reason = -1;
        }
        switch (reason) {
            case -1:
                message = ResourceUtils.getString(AppResources.StringRes.fs_kickout_prompt, String.valueOf(-1));
                break;
            default:
                if (StringUtils.isEmpty(message)) {
                    message = ResourceUtils.getString(AppResources.StringRes.fs_kicked_out, String.valueOf(reason));
                }
                break;
        }
        AppEventListener chatModelManager = AppRuntime.instance.getNavigationBridge();
        if (chatModelManager != null)
            chatModelManager.onLogoutDialog(activity, message);
        // Showing the dialog marks the kickout handled and clears the stored details, which ends
        // restoreState's replay.
        saveKickoutInfo(AppRuntime.instance.getContext(),true, null);
    }

    public void setRunningInBackground(Context context, boolean background) {
        // Going to background clears the push flag, so the next login or resume sets up push
        // again.
        if(background) {
            pushInitialized = false;
            loginFailFlag = false;
        }

        // Both the cached field and the "Common" preference are updated, so isRunningInBackground
        // agrees after a restart; ApiManager is told the opposite, foreground, state.
        SharedPreferences preferences = AppRuntime.instance.getContext().getSharedPreferences("Common", 0);
        SharedPreferences.Editor editor = preferences.edit();
        this.runningInBackground = background;
        editor.putBoolean("IsRunningInBackground", background).apply();
        ApiManager.getInstance().setAppOnForeground(!background);

        // Without a channel name the first-run bookkeeping below is skipped.
        String accountType = AppUtils.getChannelName(context);
        if (StringUtils.isEmpty(accountType))
            return;

        if (!background) {
            // backgroundSince is 0 after each background transition, so this branch runs on every
            // return to foreground. The first-run checks inside run once per process through
            // firstRunDone, and the creation time is saved last.
            if (backgroundSince == 0) {
                backgroundSince = System.currentTimeMillis();
                if (!AppSessionManager.firstRunDone) {
                    AppSessionManager.isNewDay();
                    AppSessionManager.checkFirstInstall();
                    AppSessionManager.firstRunDone = true;
                    AppSessionManager.saveAppCreatedTime();
                }
            }
        } else {
            if (backgroundSince != 0) {
                backgroundSince = 0;
            }
        }
    }

    public boolean isRunningInBackground() {
        // Reads the stored flag, default false, only on the first call; after that the field kept
        // by setRunningInBackground is returned.
        if (runningInBackground == null) {
            SharedPreferences preference = AppRuntime.instance.getContext().getSharedPreferences("Common", 0);
            runningInBackground = preference.getBoolean("IsRunningInBackground", false);
        }
        return runningInBackground;
    }

    public void saveKickoutInfo(Context context, boolean isHandled, org.json.JSONObject info) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.put("IsKickoutHandle", isHandled);

        // A null info stores an empty string in place of earlier details; saving false with info
        // is how onKickOut defers a kickout.
        if (info == null) {
            store.put("KickOutInfo", "");
        }
        else {
            store.put("KickOutInfo", info);
        }
    }

    public boolean isKickoutHandled() {
        Object v = PreferenceStore.getInstance(AppRuntime.instance.getContext()).get("IsKickoutHandle");
        // An unset flag counts as handled, so a fresh install never replays a kickout.
        return v == null ? true : (boolean)v;
    }

    public org.json.JSONObject getKickoutInfo() {
        org.json.JSONObject v = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getJSONObject("KickOutInfo");
        if (v == null) {
            return null;
        } else {
            return v;
        }
    }

    public void saveLoginFailedInfo(Context context, boolean isHandled, org.json.JSONObject info) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.put("IsLoginFailedHandled", isHandled);
        // Unlike saveKickoutInfo, a null info leaves any earlier errorInfo stored.
        if (info != null)
            store.put("errorInfo", info);
    }

    public boolean isLoginFailedHandled() {
        Object v = PreferenceStore.getInstance(AppRuntime.instance.getContext()).get("IsLoginFailedHandled");
                // An unset flag counts as handled.
                return v == null ? true : (boolean)v;
    }

    private static void markAppInstalled() {
        PreferenceStore.getInstance(AppRuntime.instance.getContext()).put("YouduAppIsInstalled", 1);
    }


    /**
     * Retry delay in ms, static and shared; 0 means the next outage starts at the initial delay.
     */
    private static volatile int reconnectDelay;
    private static final int kReconnectDelayIncrement = 5000;
    private static final int kReconnectInitDelay = 3000;
    private static final int kReconnectMaxDelay = 30000;
    /**
     * 0 while in background; set to the time of the first foreground transition after that.
     */
    private long backgroundSince = 0;
    /**
     * Last reported reachability, used to drop repeated reachable notifications.
     */
    private boolean networkReachable = false;
    /**
     * Re-reads the network state when it fires; it is posted with the current reconnectDelay after
     * each unreachable notification.
     */
    private TimedTask networkRetryTask = new TimedTask(new Task() {
        @Override
        public void run() throws Exception {
            LogUtils.info("网络状态：");
            ThemeUtils.getInstance().refreshNetworkState();
        }
    }, true);

    /**
     * Receives kNetworkChangedNotification through the constructor's registration.
     */
    @NotificationHandler(name = "kNetworkChangedNotification")
    private void onNetworkChanged(boolean networkAvailable)
    {
        // ignore repeated "reachable" notifications
        if (networkReachable == false || networkAvailable == false) {
            networkReachable = networkAvailable;
            LogUtils.info("network changed to " + ThemeUtils.getInstance().getNetworkType() + ", reachable:" + networkAvailable);
            ApiManager.getInstance().setNetworkAvailable(networkAvailable);
            // The delay resets when the network comes back, or when the app is in foreground with
            // the screen unlocked, so foreground retries restart at 3000 ms.
            if (networkAvailable
                || AppUtils.isAppInForeground() && !AppUtils.isScreenLocked()) {
                reconnectDelay = 0;
            }
            // In background the delays go 3000, 8000, 13000, 18000, 23000, 28000, then 33000
            // exceeds 30000 and wraps back to 3000.
            if (!networkAvailable) {
                if (reconnectDelay == 0) {
                    reconnectDelay = kReconnectInitDelay;
                } else {
                    reconnectDelay += kReconnectDelayIncrement;
                }
                if (reconnectDelay > kReconnectMaxDelay) {
                    reconnectDelay = kReconnectInitDelay;
                }

                // The pending retry is removed first, so a new one replaces it instead of
                // stacking.
                TaskExecutors.getMainExecutor().removeCallback(networkRetryTask);
                TaskExecutors.getMainExecutor().postTimedTask(networkRetryTask, reconnectDelay);
            }
        }
    }

    public static boolean isNewDay() {
        // Compares the stored creation time with now through TimeFormatter.compareDates, and any
        // non-zero result counts as a new day; with no stored time the comparison is against time
        // 0.
        long createdTime = getAppCreatedTime();
        long now = System.currentTimeMillis();
        Date createdDate = new Date(createdTime);
        Date currentDate = new Date(now);
        return TimeFormatter.compareDates(createdDate.getTime(), currentDate.getTime()) != 0;
    }
}
