/*
 * Drives the login screen: it fills the form from the stored account, starts username/password or
 * SMS-code logins through CurrentUser, and handles the results that NotificationDispatcher
 * delivers by name to its @NotificationHandler methods. Every login start clears loginResponded
 * and posts connectTimeoutTask for 30 seconds. Success, failure or that task running ends in
 * resetLoginState, which cancels the timer and re-enables input. SMS login first fetches the
 * enterprises for the typed mobile and lets the user pick one when several match, then requests a
 * code. Static loginFail fields let a new instance retry a failed login automatically.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.QbSdk;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.analytics.YDAnalytics;
import im.xinda.youdu.broadcastreceiver.ScreenBroadcastReceiver;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.model.LoginSettingsManager;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.ui.adapter.LoginAdapter;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.LoginErrorHelper;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.config.AppFeatureConfig;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.location.SmsContentObserver;
import im.xinda.youdu.ui.preview.EnterpriseSelectorFragment;
import im.xinda.youdu.ui.service.AppNotifier;
import im.xinda.youdu.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LoginActivity extends BaseActivity {

    public static final String TAG = "LoginActivity";
    /**
     * Milliseconds (30 000) a login may wait for a success or failure notification before
     * connectTimeoutTask reports a timeout.
     */
    public static final int MAX_CONNECT_TIME = 30*1000;
    /**
     * Passwords longer than this only set passwordLengthExceed in doLoginForUser; the login is
     * still sent with the full password.
     */
    public static final int PASSWORD_MAX_LENGTH = 15;
    /**
     * onStart shows the "please login again" dialog when this is true and clears it at once, so
     * each setting produces one dialog.
     */
    public static boolean showDisconnect = false;
    private Context activityContext = this;
    /**
     * Created on the thread that builds the activity and used only to schedule and cancel
     * connectTimeoutTask.
     */
    private Handler mainHandler = new Handler();
    /**
     * False while a login waits for a reply. connectTimeoutTask acts only while it is still false,
     * and resetLoginState sets it true, so a timer that fires after a reply does nothing.
     */
    private boolean loginResponded;
    private boolean loading;    //初始化状态，是否正连接服务器
    private RecyclerView recyclerView;
    private LoginAdapter accountAdapter;
    private FrameLayout enterpriseContainer;
    private EnterpriseSelectorFragment enterpriseFragment;
    /**
     * Set when the enterprise list had more than one entry or a selector choice was made;
     * onSendSmsLoginCodeSucc stores its value with the mobile in smsCodeRequested.
     */
    private boolean multiEnterprise;    //多企业复选状态
    private boolean firstResume = true;
    private ScreenBroadcastReceiver screenReceiver;
    private SmsContentObserver smsObserver;
    boolean logout; // 从main活动直接登出
    boolean checkWipeList; // 登录前抹除列表信息
    /**
     * Maps a mobile number to the multiEnterprise value at the time its code was sent.
     * doLoginForMobile verifies the code only when the stored value is true, while
     * isRequestSMSCode checks just for the key.
     */
    private HashMap<String, Boolean> smsCodeRequested = new HashMap<>();
    public static final int LOGIN_SETTING_AT = 1;

    private EntAccount selectedEnterprise;  //已选中的企业账号
    /**
     * Timestamp of the newest SMS accepted by handleNewSMS, starting at 0; SMS with an older or
     * equal timestamp are ignored.
     */
    private long lastSmsTime;

    private UserNameInfo loginInfo;
    private String user; // 登录时输入的用户名
    private String mobile; // 登录时输入的手机号
    /**
     * Static so they outlive this instance: when both are non-empty, initSecondaryIfOvermuch
     * clears them and retries loginForUser after 500 ms. resetLoginState also clears them.
     */
    public static String loginFailAccount;
    public static String loginFailPassword;
    public static boolean passwordLengthExceed;//设置是否是密码因为超过15位而失败，该flag默认是false
    public static final int MAX_RECEIVER_CODE_TIME = 10*1000;
    /**
     * Set by a send or share intent; it decides whether back, success and start animations lead
     * back into the share flow instead of the main screen.
     */
    boolean fromShare = false;

    /**
     * Returns true only after forwarding a share intent while already logged in, so the form is
     * never used for it. Otherwise it records the logout and checkWipeList extras, resets the
     * global executor and returns false.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        if (null != intent.getAction()) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_SEND.equals(action)) {
                fromShare = true;
                if (LoginSettingsManager.isLoggedIn()) {
                    ActivityNavigator.shareIntentForResult(LoginActivity.this, intent, 1);
                    return true;
                }
            }
        }
        // A missing extra reads as false, so ordinary launches skip the session teardown below.
        logout = intent.getBooleanExtra("logout", false);
        // a logout that did not reach the server (kicked, wiped, app lock) still ends the session here;
        // the form then shows the device's last account, which a wipe forgot
        if (logout) {
            ApiManager.getInstance().setAccountIsAuth(false);
            AppSessionManager.rebindAccount();
        }
        checkWipeList = intent.getBooleanExtra("checkWipeList", false);
        TaskExecutors.getGlobalExecutor().reset();
        return false;
    }

    // 接口
    @Override
    public int getContentViewId() {
        return R.layout.layout_app_login_new;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = getString(R.string.login);
        config.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void findViewsId() {
        // initTag fills recyclerView and enterpriseContainer, which later methods use without null
        // checks.
        initTag();
        // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing or panning when the keyboard
        // opens over the form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        AppNotifier.getInstance().clearAllNotifications();
    }

    @Override
    public void loadDataAndBindListeners() {
        // initLoginInfo fills user and mobile, which are exposed through getUser_2 and getMobile.
        initLoginInfo();
        accountAdapter = new LoginAdapter(this, CurrentUser.getInstance().getLoginType());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(accountAdapter);
        // getBuin, getCompanyName and isEnterprise dereference loginInfo without a null check, so
        // they depend on this assignment having run.
        loginInfo = CurrentUser.getInstance().getServerSetting();
    }

    private void initTag() {
        recyclerView = (RecyclerView) findViewById(R.id.login_recyclerview);
        enterpriseContainer = (FrameLayout) findViewById(R.id.fragment_enterprise_fl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen receiver and the SMS observer are registered on every resume; onPause
        // unregisters both, so the two methods must stay paired.
        screenReceiver = ScreenBroadcastReceiver.Companion.register(this);
        smsObserver = SmsContentObserver.watchLoginCodes(this);
        NotificationDispatcher.post("FINISH_COMMAND");
        // Request code 1 (storage) is the one permissionListener answers with X5 initialisation;
        // code 2 asks for phone-state access.
        PermissionHelper.requestPermissions(permissionListener, PermissionHelper.storagePermissions, 1);
        PermissionHelper.requestPermissions(permissionListener, PermissionHelper.phoneStatePermissions, 2);
        if (firstResume) {   //进入登录界面首次onResume
            firstResume = false;
        }
    }

    /**
     * Shared listener for both permission requests made in onResume; only request code 1 leads to
     * further work.
     */
    public PermissionHelper.PermissionResultHandler permissionListener = new PermissionHelper.PermissionResultHandler
            () {
        @Override
        public BaseActivity getActivity() {
            return LoginActivity.this;
        }

        @Override
        public void onPermissionResult(int requestCode, boolean previouslyDenied) {
            super.onPermissionResult(requestCode, previouslyDenied);
            // X5 initialisation runs for request 1 whether or not the permission had to be asked for.
            if (requestCode == 1) {
                LogUtils.info("start init X5 core");
                QbSdk.initX5Environment(LoginActivity.this.getApplicationContext(), new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        LogUtils.info("X5 core init complete");
                    }

                    @Override
                    public void onViewInitFinished(boolean isX5Core) {
                        LogUtils.info("X5 webView init:" + isX5Core);
                    }
                });
                QbSdk.preInit(LoginActivity.this, new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        LogUtils.info("X5 core init complete");
                    }

                    @Override
                    public void onViewInitFinished(boolean isX5Core) {
                        LogUtils.info("X5 webView init:" + isX5Core);
                    }
                });
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideSoftInput(activityContext, recyclerView);
        unregisterReceiver(screenReceiver);
        // Cleared so that the next onResume registers a fresh receiver instead of reusing an
        // unregistered one.
        screenReceiver = null;
        smsObserver.unregisterObserver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled here. Hiding an open enterprise
        // selector does not consume the press, so the share and goHome checks still run; anything
        // not consumed goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (enterpriseFragment != null && enterpriseFragment.isShowing()) {
                enterpriseFragment.hide();
            }
            if (fromShare) {
                overridePendingTransition(R.anim.out_from_right, R.anim.in_from_left);
                finish();
                return true;
            }
            if(ActivityNavigator.goHome(this)){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        CurrentUser.getInstance().applyCurrentServerSetting();
        // Cookie clearing runs on the global executor rather than on the calling thread.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() {
                AppUtils.clearCookies(activityContext);//清除cookie
            }
        });

        // checkWipeList stops the runtime model through initToolbarViews before the user can log
        // in again.
        if (checkWipeList) {
            initToolbarViews();
        }
        //登录失败，重新登录
        if (!StringUtils.isEmpty(LoginActivity.loginFailAccount) && !StringUtils
                .isEmpty(LoginActivity.loginFailPassword)) {
            // The statics are cleared inside the delayed task, so a later instance retries only if
            // a new failure sets them again.
            TaskExecutors.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    loginFailAccount = null;
                    loginFailPassword = null;
                    accountAdapter.setLoginType(0);  //显示default的item(商用版网页登录)
                    loginForUser();
                }
            }, 500L);
        }
        if (fromShare) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
        ImageUtils.placeholderBitmap = null;
    }

    // 抹除所有列表信息，在登录前使用
    private void initToolbarViews() {
        AppRuntime.instance.stopModel();
    }

    @NotificationHandler(name = "kNewLoginQuestion")
    private void setLoginQuestionUnread(boolean isUnread) {
        // Shows or hides the unread marker for the login question item in the adapter.
        accountAdapter.setQuestionUnreadVisible(isUnread);
    }

    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong() {
        // Retries the username login only when the adapter returns true from truncatePassword; a
        // false result leaves the form as it is.
        if (accountAdapter.truncatePassword()) {
            loginForUser();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (showDisconnect) {
            showDisconnect = false;
            (new TextDialog(activityContext))
                    .setText(getString(R.string.please_login_again))
                    .setTitle(getString(R.string.done_server_setting))
                    .setPositiveText(getString(R.string.determine))
                    .show();
        }

    }

    /**
     * 根据用户对象;获取企业用户名称
     */
    public static String getEntName(EntAccount entAccount) {
        // Example: name "Sales" and account "a1" give "Sales(a1)"; a null or empty name gives just
        // "a1".
        if (entAccount.getName() == null || entAccount.getName().length() == 0) {
            return entAccount.getAccount();
        } else {
            return entAccount.getName() + "(" + entAccount.getAccount() + ")";
        }
    }

    @NotificationHandler(name = "RECEIVER_NEW_SMS")
    private void handleNewSMS(String phoneNum, long smsTime, String code) {
        // Only SMS newer than the last accepted one are used, so a repeated or older broadcast
        // cannot overwrite the code field.
        if (smsTime > lastSmsTime) {
            // A null sender or one of exactly 11 characters is ignored and does not advance
            // lastSmsTime; any other sender fills the code field.
            if (phoneNum == null || phoneNum.length() == 11) {
                return;
            }
            accountAdapter.setSmsCode(code);
            lastSmsTime = smsTime;
        }
    }

    /* login success and fail end */
    private void resetLoginState() {
        loginFailAccount = null;
        loginFailPassword = null;
        mainHandler.removeCallbacks(connectTimeoutTask);
        loginResponded = true;
        stopLoading();
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long buin) {
        resetLoginState();
        // Unregistering here stops later notifications from reaching this instance while it
        // finishes.
        NotificationDispatcher.unregister(this);
        // The launch intent is reused: a normal login passes it to the main screen with isLogin
        // set to true, while a share launch forwards it as a share with request code 1.
        Intent intent = getIntent();
        if (!fromShare) {
            intent.putExtra("isLogin", true);
            ActivityNavigator.openMainWithIntent(activityContext, intent);
            finish();
        } else {
            ActivityNavigator.shareIntentForResult(activityContext, intent, 1);
            finish();
        }
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errCode, String strReason) {
        LogUtils.info("login failed ");
        resetLoginState();
        // Code 311 opens the code-receiver screen, passing the current buin, the typed
        // credentials, the login mobile and the login type.
        if(errCode==311){
            ActivityNavigator.openCodeReceiver(activityContext,
                    getBuin(),accountAdapter.getUsername(), accountAdapter.getPassword2(),CurrentUser.getInstance().getLoginMobile()
                    ,accountAdapter.getLoginType());
        } else if (errCode == 315
                || errCode == 316) {
            LogUtils.info("mobile bind is starting");
            // For codes 315 and 316 strReason must be an http or https address; anything else is
            // logged and dropped.
            if(!(strReason.startsWith("http://") || strReason.startsWith("https://"))){
                LogUtils.error("mobile bind url is invalid");
                return;
            }
            String jgapp = ApiManager.getInstance().getServerAddr("jgapp");
            // An empty server address for jgapp ends the handling without opening a page.
            if("".equals(jgapp)){
                return;
            }
            // Removes one trailing slash so the base joins cleanly with "/v3/api/...": a base
            // ending in "/" loses it, and any other base is used unchanged.
            int index = jgapp.lastIndexOf("/");
            if(index==jgapp.length()-1&&jgapp.length()!=0){
                jgapp = jgapp.substring(0,jgapp.length()-1);
            }
            // strReason is URL-encoded into the redirect parameter, while $appVer$ stays literal
            // text in the built address.
            String url = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", jgapp, AppUtils.urlEncode(strReason));
            ActivityNavigator.openMobileBindWeb(activityContext,url,0,null,false,true);
        }
    }

    /**
     * Parses loginInfo.department as the enterprise number, giving 0 when it is null or empty. If
     * that yields 0, loginInfo has no identity and the stored account holds a nonzero buin, the
     * stored one is returned; for example department "" with stored buin 5 gives 5.
     */
    public int getBuin() {
        String department = loginInfo.department;
        int buin = 0;
        if (department != null && department.length() > 0) {
            buin = Integer.parseInt(department);
        }
        if(buin == 0 && !loginInfo.hasIdentity() && AppRuntime.instance.getModelManager().getAccountInfo().getBuin()!=0){
            buin = AppRuntime.instance.getModelManager().getAccountInfo().getBuin();
        }
        return buin;
    }

    @NotificationHandler(name = "kFetchEnterpriseList")
    public void onEnterpriseList(ArrayList<EntAccount> enterpriseList) {
        if (enterpriseList.size() > 1) {
            Collections.sort(enterpriseList, (lhs, rhs) -> lhs.getEntName().compareTo(rhs.getEntName()));
            showEnterpriseFragment(enterpriseList);
            multiEnterprise = true;
        } else if (enterpriseList.size() == 1) {  //直接登录即可
            CurrentUser.getInstance().requestLoginSmsCode(accountAdapter.getMobile2(), enterpriseList.get(0).getBuin());
            multiEnterprise = false;
        } else {
            multiEnterprise = false;
            stopLoading();
            accountAdapter.onSmsCodeSent(false, 0);
        }
    }

    @NotificationHandler(name = "kSendSmsLoginCodeFailed")
    private void onSendSmsLoginCodeFailed(int result, String message) {
        stopLoading();
        accountAdapter.onSmsCodeSent(false, 0);
        // The adapter is reset to the not-sent state before the error dialog appears, so the user
        // can ask for a code again.
        LoginErrorHelper.getInstance(activityContext).showErrorDialog(getString(R.string.failed_to_get_verfication_code), result, message);
    }

    @NotificationHandler(name = "kSendSmsLoginCodeSucc")
    private void onSendSmsLoginCodeSucc(int ssoDom, int timeout) {
        stopLoading();
        accountAdapter.onSmsCodeSent(true, timeout);
        // Records the mobile together with multiEnterprise at send time; doLoginForMobile later
        // reads this to choose between verifying the code and logging in with it.
        smsCodeRequested.put(accountAdapter.getMobile2(), multiEnterprise);
    }

    @NotificationHandler(name = "kVerifySmsCodeSuccess")
    private void onVerifySmsCodeSuccess() {
        // selectedEnterprise is assigned only in setEnterprise, so this relies on a selector
        // choice having been made for the verified code.
        ActivityNavigator.openVerifyPassword(this, selectedEnterprise.getEntName(),
                LoginActivity.getEntName(selectedEnterprise), selectedEnterprise.getAccount());
        stopLoading();
        accountAdapter.clearSmsCode();
    }

    @NotificationHandler(name = "kVerifySmsCodeFailed")
    private void onVerifySmsCodeFailed(int result, String message) {
        stopLoading();
        LoginErrorHelper.getInstance(activityContext).showErrorMessage(result, message);
    }

    /**
     * Stores the chosen enterprise for onVerifySmsCodeSuccess and requests a login SMS code for
     * the typed mobile under its buin.
     */
    public void setEnterprise(EntAccount selectedEnterprise) {
        this.selectedEnterprise = selectedEnterprise;
        CurrentUser.getInstance().requestLoginSmsCode(accountAdapter.getMobile2(), selectedEnterprise.getBuin());
    }

    public String getCompanyName() {
        return loginInfo.pinyin;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUser_2() {
        return user;
    }

    public String getPassword() {
        // Returns the static failed password, which is null once resetLoginState or the automatic
        // retry has cleared it.
        return LoginActivity.loginFailPassword;
    }

    public boolean isEnterprise() {
        return loginInfo.hasIdentity();
    }

    /**
     * True once a code was sent to this mobile, whatever multiEnterprise was at the time.
     */
    public boolean isRequestSMSCode(String mobile) {
        return smsCodeRequested.containsKey(mobile);
    }

    private void startLoading() {
        setLoading(true);
    }

    /**
     * Passes its flag on to setLoginInProgress and always marks loading, which makes
     * onOptionsItemSelected ignore menu taps; login starts pass true and requestSMSCode passes
     * false.
     */
    private void setLoading(boolean smsLogin) {
        accountAdapter.setLoginInProgress(smsLogin);
        loading = true;
    }

    /**
     * Counterpart to setLoading: it re-enables the adapter inputs and lets menu taps through
     * again.
     */
    private void stopLoading() {
        accountAdapter.setInputsEnabled();
        loading = false;
    }

    /**
     * mobile login
     */
    public void loginforMobile() {
        // Logs in at once when a stored device id exists. Without one it first asks for
        // phone-state permission (code 2), and the callback logs in without checking the
        // permission result.
        String deviceId = DeviceInfo.getStoredDeviceId(this);
        if (!StringUtils.isEmpty(deviceId)){
            doLoginForMobile();
        }else {
            PermissionHelper.requestPermissionsInternal(new PermissionHelper.PermissionResultHandler() {
                @Override
                public BaseActivity getActivity() {
                    // The handler resolves its activity from YouduApp.currentActivity() rather
                    // than from this instance.
                    return (BaseActivity) YouduApp.currentActivity();
                }

                @Override
                public void onPermissionResult(int requestCode, boolean previouslyDenied) {
                    doLoginForMobile();
                }

            }, PermissionHelper.phoneStatePermissions, 2, true);
        }
    }

    private void doLoginForMobile() {
        String mobileNumber = accountAdapter.getMobile2();
        // 登录模式分为  账号密码 和  验证码
        String smsCode = accountAdapter.getSmsCode();
        // containsKey is checked first because get on a missing key returns null, which would
        // throw when unboxed. A stored true leads to verifySmsCode; an unknown mobile or a stored
        // false logs in directly with the code.
        if (smsCodeRequested.containsKey(mobileNumber) && smsCodeRequested.get(mobileNumber)) {
            CurrentUser.getInstance().verifySmsCode(smsCode);
        } else {
            YDAnalytics.getInstance().trackEvent(4);
            CurrentUser.getInstance().proceedMobileLoginWithSmsCode(smsCode);
        }
        // The loading state and the 30 second timeout are armed on both paths, after the request
        // has been sent.
        startLoading();
        loginResponded = false;
        mainHandler.postDelayed(connectTimeoutTask, MAX_CONNECT_TIME);
    }

    /**
     * user login
     */
    public void loginForUser() {
        // Same device-id and permission gate as loginforMobile, ending in doLoginForUser.
        String deviceId = DeviceInfo.getStoredDeviceId(this);
        if (!StringUtils.isEmpty(deviceId)){
            doLoginForUser();
        }else {
            PermissionHelper.requestPermissionsInternal(new PermissionHelper.PermissionResultHandler() {
                @Override
                public BaseActivity getActivity() {
                    return (BaseActivity) YouduApp.currentActivity();
                }

                @Override
                public void onPermissionResult(int requestCode, boolean previouslyDenied) {
                    doLoginForUser();
                }

            }, PermissionHelper.phoneStatePermissions, 2, true);
        }
    }

    public void doLoginForUser() {
        // Does nothing while the adapter has not been built yet.
        if (accountAdapter == null) {
            return;
        }
        YDAnalytics.getInstance().trackEvent(1);
        String name = accountAdapter.getUsername();
        String passwd = accountAdapter.getPassword2();
        // Example: a 16-character password sets passwordLengthExceed to true and a 15-character
        // one sets it to false; the full password is sent either way.
        if(passwd.length() > PASSWORD_MAX_LENGTH){
            passwordLengthExceed = true;
        }else {
            passwordLengthExceed = false;
        }
        CurrentUser.getInstance().loginWithUserName(name, getBuin(), passwd);
        startLoading();
        loginResponded = false;
        mainHandler.postDelayed(connectTimeoutTask, MAX_CONNECT_TIME);
    }

    public void initLoginInfo() {
        // 登录输入框信息
        mobile = "";
        user = "";
        UserAccountInfo accountInfo = AppRuntime.instance.getModelManager().getAccountInfo();
        if (accountInfo != null) {
            if (!StringUtils.isEmpty(accountInfo.getUserName())) {
                user = accountInfo.getUserName();
            }else if(!StringUtils.isEmpty(loginFailAccount)) {
                user = loginFailAccount;
            }
            if (!StringUtils.isEmpty(accountInfo.getMobile())) {
                mobile = accountInfo.getMobile();
            }
        }
    }

    public void requestSMSCode() {
        // Starts the SMS flow by fetching the enterprises for the typed mobile, which
        // onEnterpriseList continues; no connect timeout is armed for this request.
        setLoading(false);
        CurrentUser.getInstance().fetchEnterpriseInfo(accountAdapter.getMobile2());
    }

    /**
     * Runs 30 seconds after a login starts unless resetLoginState removed it first.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!loginResponded) {
                // Still unanswered: reconnecting stops, then onLoginFail with code 0 and an empty
                // reason matches none of its branches and only resets the state, and the timeout
                // message is shown.
                CurrentUser.getInstance().disconnectAndStopRelogin();  //在登录界面取消重新登录
                onLoginFail(0, "");
                LoginErrorHelper.getInstance(YouduApp.currentActivity()).showErrorMessage(0, getString(R.string.connect_to_server_time_out));
            }
        }
    };

    public void showEnterpriseFragment(ArrayList<EntAccount> enterpriseList) {
        // Creates the selector and adds it to fragment_enterprise_fl only once, then reuses it;
        // each call replaces the list and shows it anchored to the container.
        if (enterpriseFragment == null) {
            enterpriseFragment = new EnterpriseSelectorFragment();
            ((FragmentActivity) activityContext).getSupportFragmentManager()
                    .beginTransaction().add(R.id.fragment_enterprise_fl, enterpriseFragment)
                    .commit();
        }
        enterpriseFragment.setEnterprises(enterpriseList);
        enterpriseFragment.showAnchored(enterpriseContainer);
    }

    public void closeEnterpriseFragment(boolean isSelected) {
        // Dismissed without a choice: loading stops and the adapter shows that no code was sent.
        // multiEnterprise then mirrors whether a choice was made, and that value is what
        // onSendSmsLoginCodeSucc records.
        if (!isSelected) {
            stopLoading();
            accountAdapter.onSmsCodeSent(false, 0);
        }
        multiEnterprise = isSelected;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading, every menu tap is consumed and ignored, so the FAQ cannot open during a
        // login.
        if (loading) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.login_faq) {
            ActivityNavigator.openFaq(activityContext);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The FAQ menu is inflated only when the feature config does not hide it, so login_faq may
        // be absent from the menu.
        if(!AppFeatureConfig.instance.isFaqHidden()){
            getMenuInflater().inflate(R.menu.menu_login, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
    }
    @NotificationHandler(name = "kWebImpNotification")
    private void onWebImplNotification(int result){
        // Logs for every result, but only result 0 retries loginForUser.
        LogUtils.info("mobile binding success");
        if(result==0){
            loginForUser();
        }
    }
}
