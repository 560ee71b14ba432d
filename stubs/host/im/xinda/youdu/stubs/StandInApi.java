package im.xinda.youdu.stubs;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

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
import im.xinda.youdu.jgapi.UserState;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native Api object: one client connection to the in-process StandInServer.
 * Calls from the app act on the server; the server's answers and pushes reach the ApiCallback on
 * the main looper, as the native library delivers them.
 */
public class StandInApi extends Api {
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTED = 3;
    private static final long TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L;

    private final StandInServer server;
    private final PlatformApi platform;
    private final ApiCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());

    private StandInAccountInfo account = new StandInAccountInfo();
    private volatile int connectState = STATE_DISCONNECTED;
    private volatile boolean networkAvailable = true;
    private volatile boolean foreground = true;
    private volatile boolean reloginStopped;
    private String httpToken = "";
    private long tokenTime;
    private String deviceId;
    private final Set<Long> followed = new HashSet<>();
    private final Set<Long> followedRca = new HashSet<>();
    // SMS login in progress
    private String smsMobile;
    private String smsCode;
    private boolean smsVerified;
    // a password login waiting for its SMS code (error 311)
    private StandInServer.User pendingLogin;
    private Boolean lastStatisReport;
    // the last account was reset while signed in (the value is isSwitch)
    private Boolean resetOnSignOut;

    public StandInApi(StandInServer server, PlatformApi platform, ApiCallback callback) {
        this.server = server;
        this.platform = platform;
        this.callback = callback;
    }

    /** The callback of this client, for tests that hold a second client. */
    public ApiCallback getCallback() {
        return callback;
    }

    long gid() {
        return account.gid;
    }

    boolean isLoggedIn() {
        return account.authed && connectState == STATE_CONNECTED;
    }

    synchronized boolean follows(long gid) {
        return followed.contains(gid) || followedRca.contains(gid);
    }

    Boolean lastStatisReport() {
        return lastStatisReport;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    /** The device id once the client has logged in, null before. */
    String deviceIdIfKnown() {
        return deviceId;
    }

    private String deviceId() {
        if (deviceId == null) {
            deviceId = platform.GetApiClient().DeviceId();
        }
        return deviceId;
    }

    // ---- pushes from the server ----

    void pushNewMessage(final String sessionId, final long msgId, final long version) {
        post(() -> callback.OnNewMessage(new PushMsgInfo(sessionId, msgId, version)));
    }

    void pushSessionChanged(final String sessionId, final long version) {
        post(() -> callback.OnSessionChanged(new PushSessionInfo(sessionId, version)));
    }

    void pushMsgRead(final String sessionId, final long msgId) {
        post(() -> callback.OnMsgRead(new MsgReadInfo(sessionId, msgId)));
    }

    void pushNotice(final int type, final byte[] content) {
        post(() -> callback.OnNotice(new NoticeInfo(type, content)));
    }

    void pushUserState(final ArrayList<UserState> states) {
        final boolean rca = states.size() > 0 && followedRca.contains(states.get(0).getGid());
        post(() -> {
            if (rca) {
                callback.OnRcaUserState(states);
            } else {
                callback.OnUserState(states);
            }
        });
    }

    /** The server ends this connection (device wiped, signed in elsewhere). */
    void kickOut(final int type, final String message) {
        final long gid = account.gid;
        drop();
        signedOut();
        post(() -> {
            callback.OnConnectStateChanged();
            callback.OnKickOut(gid, type, message);
        });
    }

    // ---- login ----

    private void loginSucceeded(StandInServer.User user) {
        server.fillAccount(account, user);
        reloginStopped = false;
        connect();
        final long gid = user.gid;
        post(() -> {
            callback.OnConnectStateChanged();
            callback.OnLoginSucc(gid);
        });
    }

    private void loginFailed(final int code, final String message) {
        post(() -> callback.OnLoginFailed(code, message));
    }

    private void connect() {
        httpToken = FileCrypto.newKey();
        tokenTime = System.currentTimeMillis();
        connectState = STATE_CONNECTED;
        server.connected(this, deviceId(), Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void drop() {
        connectState = STATE_DISCONNECTED;
        server.disconnected(this);
    }

    /** Connects again with the saved account after the connection was lost. */
    private void reconnect() {
        if (!account.authed || reloginStopped || !networkAvailable || connectState == STATE_CONNECTED) {
            return;
        }
        post(() -> callback.OnReloginStart());
        if (!server.reachable()) {
            loginFailed(StandInServer.ERR_NETWORK, "server not reachable");
            return;
        }
        StandInServer.User user = server.users.get(account.gid);
        if (user == null) {
            account.authed = false;
            loginFailed(StandInServer.ERR_BAD_CREDENTIALS, "account removed");
            return;
        }
        loginSucceeded(user);
    }

    @Override
    public void LoginWithUserName(String user, int type, String pass) {
        try {
            loginSucceeded(server.checkLogin(user, type, pass));
        } catch (Endpoints.Fail f) {
            if (f.code == StandInServer.ERR_SMS_REQUIRED) {
                pendingLogin = server.findUser(user);
                smsMobile = pendingLogin.mobile;
                account.mobile = smsMobile;
            }
            loginFailed(f.code, f.getMessage());
        }
    }

    @Override
    public void ReverseLogin(String account, int buin) {
        StandInServer.User user = server.reachable() && (buin == 0 || buin == server.buin) ? server.takeLoginKey(account) : null;
        if (user == null) {
            loginFailed(StandInServer.ERR_BAD_CREDENTIALS, "jginfod:1:login key not valid");
        } else {
            loginSucceeded(user);
        }
    }

    @Override
    public void RequestLoginSmsCode(String phone, int purpose) {
        if (!server.reachable()) {
            post(() -> callback.OnSendSmsCodeFailed(StandInServer.ERR_NETWORK, "server not reachable"));
            return;
        }
        if (server.usersByMobile(phone).isEmpty()) {
            post(() -> callback.OnSendSmsCodeFailed(3, "jginfod:3:mobile not bound"));
            return;
        }
        if (purpose != 0 && purpose != server.buin) {
            post(() -> callback.OnSendSmsCodeFailed(StandInServer.ERR_NO_SUCH_ENTERPRISE, "jginfod:302:enterprise not served here"));
            return;
        }
        smsMobile = phone;
        smsVerified = false;
        smsCode = server.sendSmsCode(phone);
        post(() -> callback.OnSendSmsCodeSucc(purpose, 60));
    }

    @Override
    public void RequestExtraSmsCode() {
        String mobile = smsMobile;
        if (mobile == null || !server.reachable()) {
            post(() -> callback.OnSendSmsCodeFailed(StandInServer.ERR_NETWORK, "no login in progress"));
            return;
        }
        smsMobile = mobile;
        smsCode = server.sendSmsCode(mobile);
        post(() -> callback.OnSendSmsCodeSucc(0, 60));
    }

    private boolean codeMatches(String code) {
        return smsCode != null && smsCode.equals(code);
    }

    @Override
    public void VerifySmsCode(String smsCode) {
        if (codeMatches(smsCode)) {
            smsVerified = true;
            post(() -> callback.OnVerifySmsCodeSucc());
        } else {
            post(() -> callback.OnVerifySmsCodeFailed(StandInServer.ERR_BAD_CREDENTIALS, "jginfod:1:wrong verification code"));
        }
    }

    @Override
    public void ProceedMobileLoginWithSmsCode(String code) {
        if (!codeMatches(code)) {
            loginFailed(StandInServer.ERR_BAD_CREDENTIALS, "jginfod:1:wrong verification code");
            return;
        }
        smsVerified = true;
        List<StandInServer.User> candidates = server.usersByMobile(smsMobile);
        if (candidates.size() == 1) {
            smsCode = null;
            loginSucceeded(candidates.get(0));
        } else {
            // several accounts share the mobile: the user picks one
            final ArrayList<EntAccount> accounts = server.accountsOfMobile(smsMobile);
            post(() -> callback.OnFetchEnterpriseInfoSucc(accounts));
        }
    }

    @Override
    public void ProceedMobileLoginWithAccount(String account, String password) {
        StandInServer.User chosen = null;
        if (smsVerified) {
            for (StandInServer.User u : server.usersByMobile(smsMobile)) {
                if (u.account.equalsIgnoreCase(account)) {
                    chosen = u;
                }
            }
        }
        if (chosen == null) {
            loginFailed(3, "jginfod:3:mobile not verified for this account");
        } else if (password == null || !FileCrypto.md5Hex(password.getBytes(java.nio.charset.StandardCharsets.UTF_8)).equals(chosen.passwordMd5)) {
            loginFailed(StandInServer.ERR_BAD_CREDENTIALS, "jginfod:1:incorrect account or password");
        } else {
            smsCode = null;
            loginSucceeded(chosen);
        }
    }

    /** Finishes a password login the server answered with 311, once the SMS code matches. */
    @Override
    public void ProceedAccountLoginWithSmsCode(String code) {
        StandInServer.User user = pendingLogin;
        if (user == null) {
            loginFailed(StandInServer.ERR_BAD_CREDENTIALS, "jginfod:1:no login waiting for a code");
        } else if (!codeMatches(code)) {
            loginFailed(StandInServer.ERR_BAD_CREDENTIALS, "jginfod:1:wrong verification code");
        } else {
            pendingLogin = null;
            smsCode = null;
            loginSucceeded(user);
        }
    }

    @Override
    public void ProceedMobileBindingLogin() {
        loginFailed(3, "jginfod:3:no login waiting for a mobile binding");
    }

    @Override
    public void FetchEnterpriseInfo(String orgCode) {
        final ArrayList<EntAccount> accounts = server.reachable() ? server.accountsOfMobile(orgCode) : new ArrayList<EntAccount>();
        if (accounts.isEmpty()) {
            post(() -> callback.OnFetchEnterpriseInfoFailed(3, "jginfod:3:no account with this mobile"));
        } else {
            post(() -> callback.OnFetchEnterpriseInfoSucc(accounts));
        }
    }

    @Override
    public void FetchServerInfo(String name) {
        if (!server.reachable()) {
            post(() -> callback.OnFetchServerInfoFailed(StandInServer.ERR_NETWORK, "server not reachable", new ArrayList<ServInfo>()));
            return;
        }
        final ArrayList<ServInfo> found = server.findServers(name);
        if (found.isEmpty()) {
            post(() -> callback.OnFetchServerInfoFailed(StandInServer.ERR_NO_SUCH_ENTERPRISE, "enterprise not found", found));
        } else {
            post(() -> callback.OnFetchServerInfoSucc(found));
        }
    }

    @Override
    public void SetAccountIsAuth(boolean isAuth) {
        account.authed = isAuth;
        if (!isAuth) {
            drop();
            signedOut();
        }
    }

    /** The session ended: the account saved on this device is no longer authed either, so a reset does not bring it back. */
    private void signedOut() {
        account.authed = false;
        StandInAccountInfo saved = server.savedAccount(deviceId());
        if (saved != null) {
            saved.authed = false;
        }
        if (resetOnSignOut != null) {
            ResetLastAccount(resetOnSignOut);
        }
    }

    @Override
    public void Logout() {
        drop();
        signedOut();
        httpToken = "";
        post(() -> {
            callback.OnConnectStateChanged();
            callback.OnLogoutResult(0);
        });
    }

    /** This device forgets its last account; a signed-in session goes on and forgets it when it ends. */
    @Override
    public void ResetLastAccount(boolean isSwitch) {
        server.forgetAccount(deviceId());
        resetOnSignOut = account.authed ? isSwitch : null;
        if (!account.authed) {
            int lastBuin = account.buin;
            account = new StandInAccountInfo();
            account.lastBuin = isSwitch ? 0 : lastBuin;
        }
    }

    /** The account last saved on this device is read back once the app asks with none loaded. */
    @Override
    public AccountInfo GetLastAccountInfo() {
        if (account.gid == 0) {
            StandInAccountInfo saved = server.savedAccount(deviceId());
            if (saved != null) {
                account = saved.copy();
            }
        }
        return account;
    }

    @Override
    public void SaveAccountInfo() {
        server.saveAccount(deviceId(), account.copy());
    }

    // ---- connection ----

    @Override
    public int ConnectState() {
        return connectState;
    }

    @Override
    public void Relogin() {
        reconnect();
    }

    @Override
    public void DisconnectAndStopRelogin() {
        reloginStopped = true;
        drop();
        post(() -> callback.OnConnectStateChanged());
    }

    @Override
    public void OnReceiveKeepAliveAlarm() {
        // the keep-alive beat: a connection the server no longer holds is dropped and made again
        if (connectState == STATE_CONNECTED && !server.holds(this)) {
            connectState = STATE_DISCONNECTED;
            post(() -> callback.OnConnectStateChanged());
        }
        reconnect();
    }

    @Override
    public void SetAppOnForeground(boolean onForeground) {
        foreground = onForeground;
    }

    @Override
    public void SetNetworkAvailable(boolean available, boolean isWifi) {
        networkAvailable = available;
        if (!available && connectState == STATE_CONNECTED) {
            drop();
            post(() -> callback.OnConnectStateChanged());
        } else if (available) {
            reconnect();
        }
    }

    @Override
    public String GetHttpToken() {
        return httpToken;
    }

    @Override
    public boolean IsHttpTokenValid() {
        return isLoggedIn() && !httpToken.isEmpty() && System.currentTimeMillis() - tokenTime < TOKEN_LIFETIME_MS;
    }

    boolean tokenMatches(String token) {
        return IsHttpTokenValid() && httpToken.equals(token);
    }

    // ---- presence ----

    @Override
    public void FollowUserState(ArrayList<Long> buin) {
        follow(followed, buin, false);
    }

    @Override
    public void FollowRcaUserState(ArrayList<Long> buin) {
        follow(followedRca, buin, true);
    }

    private void follow(Set<Long> set, final ArrayList<Long> gids, final boolean rca) {
        synchronized (this) {
            set.addAll(gids);
        }
        if (!isLoggedIn()) {
            return;
        }
        final ArrayList<UserState> states = server.states(gids);
        post(() -> {
            if (rca) {
                callback.OnRcaUserState(states);
            } else {
                callback.OnUserState(states);
            }
        });
    }

    @Override
    public synchronized void UnfollowUserState(ArrayList<Long> buin) {
        followed.removeAll(buin);
    }

    @Override
    public synchronized void UnfollowRcaUserState(ArrayList<Long> buin) {
        followedRca.removeAll(buin);
    }

    @Override
    public void SetMyState(int state) {
        if (isLoggedIn()) {
            server.setState(account.gid, state);
        }
    }

    // ---- http ----

    @Override
    public CipherHttp CreateCipherHttp(String key) {
        return new StandInCipherHttp(server, this, key, true);
    }

    @Override
    public CipherHttp CreateCipherHttpIgnoreAuthed(String key) {
        return new StandInCipherHttp(server, this, key, false);
    }

    @Override
    public RedirectHttp CreateRedirectHttp(String url, String key) {
        return new StandInRedirectHttp(server, this, url, key);
    }

    @Override
    public RedirectHttp CreateRedirectHttpWithFullUrl(String url) {
        try {
            URI uri = new URI(url);
            if (!StandInServer.isLocal(uri.getHost())) {
                return null;
            }
            return new StandInRedirectHttp(server, this, "full", uri.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String GetFullUrl(String postfix, boolean isSSO) {
        if (!server.reachable()) {
            return "";
        }
        String url = server.baseUrl() + (postfix.startsWith("/") ? postfix : "/" + postfix);
        return isSSO ? url + (url.contains("?") ? "&" : "?") + "token=" + httpToken : url;
    }

    @Override
    public String GetServerAddr(String app) {
        return server.reachable() ? server.baseUrl() : "";
    }

    @Override
    public void SetStatisReportResult(boolean success) {
        lastStatisReport = success;
    }

    @Override
    public boolean CheckSignature(String str, String opt) {
        return str != null && opt != null && FileCrypto.md5Hex((str + server.buin).getBytes()).equalsIgnoreCase(opt);
    }

    @Override
    public AudioEncoder CreateAudioEncoder(String type) {
        return new StandInAudioEncoder(type);
    }

    @Override
    public AudioDecoder CreateAudioDecoder(String type) {
        return new StandInAudioDecoder(type);
    }
}
