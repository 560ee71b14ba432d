package im.xinda.youdu.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.UserState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the IM server behind the native library, kept in this process. It holds the
 * enterprise, its departments and users (loaded from org.json beside this class), sessions,
 * messages, read states, files and the connected clients (StandInApi instances), and answers
 * logins, pushes and the endpoints in Endpoints. It is only reached when the app's server
 * setting names this machine.
 */
public final class StandInServer {
    static final String DATA_FILE = "stubs/host/im/xinda/youdu/stubs/org.json";

    // error codes the app knows
    static final int ERR_NETWORK = -1;
    static final int ERR_BAD_CREDENTIALS = 1;
    static final int ERR_NOT_LOGGED_IN = 5;
    static final int ERR_NO_SUCH_ENTERPRISE = 302;
    static final int ERR_NOT_FOUND = 1000;
    static final int ERR_SESSION_GONE = 1007;
    static final int ERR_NOT_FRIEND = 1009;

    private static StandInServer instance;

    public static synchronized StandInServer get() {
        if (instance == null) {
            instance = new StandInServer();
        }
        return instance;
    }

    /** Drops all state (sessions, messages, files, clients) and reloads the data file. */
    public static synchronized void reset() {
        instance = null;
    }

    static final class User {
        long gid;
        String account;
        String passwordMd5;
        String chsName;
        String engName;
        String mobile;
        String email;
        String phone;
        int gender;
        JSONArray positions = new JSONArray();
        String avatarFileId;
        String signature = "";
        long signatureVersion;
        String language = "";
        final JSONObject settings = new JSONObject();
        final List<String> pushTokens = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();
    }

    static final class Dept {
        long id;
        long pid;
        String name;
        int sortId;
    }

    static final class Msg {
        long msgId;
        long sender;
        String content;
        long sendTime;
        JSONObject receipt;
        boolean revoked;
    }

    static final class Session {
        String id;
        int type;
        boolean group;
        String title = "";
        long initiator;
        int right;
        int version = 1;
        long activeTime;
        boolean destroyed;
        long remMsgId;
        final List<Long> members = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final Map<Long, Long> lastRead = new HashMap<>();
        final Map<Long, Long> hiddenUpTo = new HashMap<>();
        final Map<Long, Long> firstMsgId = new HashMap<>();

        long maxMsgId() {
            return msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).msgId;
        }

        Msg find(long msgId) {
            for (Msg m : msgs) {
                if (m.msgId == msgId) {
                    return m;
                }
            }
            return null;
        }
    }

    static final class Device {
        String deviceId;
        String name;
        long loginTime;
        int flag;
    }

    final Random random = new Random();

    // enterprise
    final JSONObject enterprise;
    final int buin;
    final int orgId;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Dept> depts = new LinkedHashMap<>();

    // messaging
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Integer> messageStates = new HashMap<>();
    final Map<String, JSONObject> keyValues = new HashMap<>();
    final List<long[]> receiptLog = new ArrayList<>();
    final List<String> receiptLogSessions = new ArrayList<>();
    final Map<String, JSONObject> requestAnswers = new HashMap<>();

    // files
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileNames = new HashMap<>();
    final Map<String, List<String>> sessionSpace = new HashMap<>();

    // accounts on devices
    final Map<Long, List<Device>> devices = new HashMap<>();
    final Map<String, List<long[]>> wipeLists = new HashMap<>();
    final Map<String, StandInAccountInfo> savedAccounts = new HashMap<>();
    final Map<String, Long> loginKeys = new HashMap<>();
    final Map<String, Long> qrScans = new HashMap<>();
    final Map<Long, Integer> chosenStates = new HashMap<>();
    final List<String[]> smsOutbox = new ArrayList<>();
    final List<JSONObject> feedback = new ArrayList<>();

    // side services
    final Map<String, JSONObject> voipRooms = new LinkedHashMap<>();
    final Map<String, Endpoints.HelperDesk> helperDesks = new HashMap<>();

    // clients and the address the app's settings give
    final List<StandInApi> clients = new ArrayList<>();
    private String host = "";
    private String intranetHost = "";
    private int port;

    final Endpoints endpoints = new Endpoints(this);

    private StandInServer() {
        JSONObject data = loadData();
        enterprise = data.getJSONObject("enterprise");
        buin = enterprise.getIntValue("buin");
        orgId = enterprise.getIntValue("orgId");
        JSONArray deptArray = data.getJSONArray("departments");
        for (int i = 0; i < deptArray.size(); i++) {
            JSONObject d = deptArray.getJSONObject(i);
            Dept dept = new Dept();
            dept.id = d.getLongValue("id");
            dept.pid = d.getLongValue("pid");
            dept.name = d.getString("name");
            dept.sortId = d.getIntValue("sortId");
            depts.put(dept.id, dept);
        }
        JSONArray userArray = data.getJSONArray("users");
        for (int i = 0; i < userArray.size(); i++) {
            JSONObject u = userArray.getJSONObject(i);
            User user = new User();
            user.gid = u.getLongValue("gid");
            user.account = u.getString("account");
            user.passwordMd5 = FileCrypto.md5Hex(u.getString("password").getBytes(StandardCharsets.UTF_8));
            user.chsName = u.getString("chsName");
            user.engName = u.getString("engName");
            user.mobile = u.getString("mobile");
            user.email = u.getString("email");
            user.phone = u.getString("phone");
            user.gender = u.getIntValue("gender");
            if (u.getJSONArray("positions") != null) {
                user.positions = u.getJSONArray("positions");
            }
            users.put(user.gid, user);
        }
    }

    private static JSONObject loadData() {
        try (InputStream in = open()) {
            return JSON.parseObject(new String(FileCrypto.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server data file not readable", e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("org.json");
        return in != null ? in : new FileInputStream(new File(DATA_FILE));
    }

    // ---- address from the app's settings ----

    synchronized void setAddress(String host, String intranetHost, int port) {
        this.host = host == null ? "" : host.trim();
        this.intranetHost = intranetHost == null ? "" : intranetHost.trim();
        this.port = port;
    }

    synchronized String baseUrl() {
        String h = isLocal(host) ? host : intranetHost;
        return "http://" + h + (port > 0 ? ":" + port : "");
    }

    /** True when the configured address names this machine, so the stand-in may answer. */
    synchronized boolean reachable() {
        return isLocal(host) || isLocal(intranetHost);
    }

    static boolean isLocal(String h) {
        if (h == null || h.isEmpty()) {
            return false;
        }
        if (h.equalsIgnoreCase("localhost")) {
            return true;
        }
        // only literal addresses are checked, so no name is ever looked up
        if (!h.matches("[0-9.]+") && !h.matches("[0-9a-fA-F:]+")) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(h);
            if (address.isLoopbackAddress()) {
                return true;
            }
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics != null && nics.hasMoreElements()) {
                Enumeration<InetAddress> addresses = nics.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    if (addresses.nextElement().equals(address)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    // ---- users ----

    synchronized User findUser(String name) {
        if (name == null) {
            return null;
        }
        for (User u : users.values()) {
            if (name.equalsIgnoreCase(u.account) || name.equals(u.mobile) || name.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    synchronized List<User> usersByMobile(String mobile) {
        List<User> result = new ArrayList<>();
        for (User u : users.values()) {
            if (mobile != null && mobile.equals(u.mobile)) {
                result.add(u);
            }
        }
        return result;
    }

    ServInfo servInfo() {
        String h;
        synchronized (this) {
            h = isLocal(host) ? host : intranetHost;
        }
        return new ServInfo(buin, enterprise.getString("name"), h, port);
    }

    /** Enterprises whose name, or whose buin, contains the query. */
    synchronized ArrayList<ServInfo> findServers(String query) {
        ArrayList<ServInfo> result = new ArrayList<>();
        String name = enterprise.getString("name");
        if (query != null && (name.toLowerCase().contains(query.toLowerCase()) || String.valueOf(buin).equals(query.trim()))) {
            result.add(servInfo());
        }
        return result;
    }

    synchronized ArrayList<EntAccount> accountsOfMobile(String mobile) {
        ArrayList<EntAccount> result = new ArrayList<>();
        for (User u : usersByMobile(mobile)) {
            result.add(new EntAccount(buin, enterprise.getString("name"), u.account, u.chsName));
        }
        return result;
    }

    // ---- login state ----

    /** Checks a password login; returns the user, or throws Endpoints.Fail with the login error. */
    synchronized User checkLogin(String name, int loginBuin, String password) {
        if (!reachable()) {
            throw new Endpoints.Fail(ERR_NETWORK, "server not reachable");
        }
        if (loginBuin != 0 && loginBuin != buin) {
            throw new Endpoints.Fail(ERR_NO_SUCH_ENTERPRISE, "jginfod:" + ERR_NO_SUCH_ENTERPRISE + ":enterprise not found");
        }
        User user = findUser(name);
        if (user == null || password == null
                || !FileCrypto.md5Hex(password.getBytes(StandardCharsets.UTF_8)).equals(user.passwordMd5)) {
            throw new Endpoints.Fail(ERR_BAD_CREDENTIALS, "jginfod:" + ERR_BAD_CREDENTIALS + ":incorrect account or password");
        }
        return user;
    }

    synchronized void fillAccount(StandInAccountInfo info, User user) {
        info.authed = true;
        info.lastBuin = info.buin == 0 ? buin : info.buin;
        info.buin = buin;
        info.gid = user.gid;
        info.userName = user.account;
        info.mobile = user.mobile;
        info.chsName = user.chsName;
        info.engName = user.engName;
        info.phone = user.phone;
        info.email = user.email;
        info.gender = user.gender;
        info.orgId = orgId;
        info.serverType = enterprise.getString("serverType");
        info.serverVer = enterprise.getIntValue("serverVersion");
        info.identifyToken = FileCrypto.newKey();
    }

    synchronized void connected(StandInApi client, String deviceId, String deviceName) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        List<Device> list = devices.get(client.gid());
        if (list == null) {
            list = new ArrayList<>();
            devices.put(client.gid(), list);
        }
        Device device = null;
        for (Device d : list) {
            if (d.deviceId.equals(deviceId)) {
                device = d;
            }
        }
        if (device == null) {
            device = new Device();
            device.deviceId = deviceId;
            list.add(device);
        }
        device.name = deviceName;
        device.loginTime = System.currentTimeMillis() / 1000;
        device.flag = 1;
        pushUserState(client.gid());
    }

    synchronized void disconnected(StandInApi client) {
        if (clients.remove(client)) {
            pushUserState(client.gid());
        }
    }

    synchronized boolean isOnline(long gid) {
        for (StandInApi c : clients) {
            if (c.gid() == gid) {
                return true;
            }
        }
        return false;
    }

    synchronized ArrayList<UserState> states(List<Long> gids) {
        ArrayList<UserState> result = new ArrayList<>();
        for (Long gid : gids) {
            Integer chosen = chosenStates.get(gid);
            result.add(new UserState(gid, !isOnline(gid) ? 0 : chosen != null ? chosen : 1));
        }
        return result;
    }

    /** A state the user chose while online (0 offline, 1 online, others as the client names them). */
    synchronized void setState(long gid, int state) {
        chosenStates.put(gid, state);
        pushUserState(gid);
    }

    private synchronized void pushUserState(long gid) {
        ArrayList<UserState> state = states(Collections.singletonList(gid));
        for (StandInApi c : clients) {
            if (c.follows(gid)) {
                c.pushUserState(state);
            }
        }
    }

    /** Connected clients of a user, leaving out the one that made the request. */
    synchronized List<StandInApi> clientsOf(long gid, StandInApi except) {
        List<StandInApi> result = new ArrayList<>();
        for (StandInApi c : clients) {
            if (c.gid() == gid && c != except) {
                result.add(c);
            }
        }
        return result;
    }

    synchronized StandInAccountInfo savedAccount(String deviceId) {
        return savedAccounts.get(deviceId);
    }

    synchronized void saveAccount(String deviceId, StandInAccountInfo account) {
        savedAccounts.put(deviceId, account);
    }

    synchronized String sendSmsCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsOutbox.add(new String[]{mobile, code});
        return code;
    }

    /** The SMS messages the server has sent, as {mobile, text}. */
    public synchronized List<String[]> smsOutbox() {
        return new ArrayList<>(smsOutbox);
    }

    /** Issues a one-time key that logs the given account in through ReverseLogin. */
    public synchronized String issueLoginKey(String account) {
        User user = findUser(account);
        if (user == null) {
            return null;
        }
        String key = FileCrypto.newKey();
        loginKeys.put(key, user.gid);
        return key;
    }

    synchronized User takeLoginKey(String key) {
        Long gid = loginKeys.remove(key);
        return gid == null ? null : users.get(gid);
    }

    /** The failure a request meets before reaching an endpoint, or null when it may go on. */
    StandInHttpResp check(StandInApi client, boolean needsAuth) {
        if (!reachable()) {
            return StandInHttpResp.transportError(7, 7, "could not connect to " + baseUrl());
        }
        if (needsAuth && !client.isLoggedIn()) {
            return StandInHttpResp.transportError(ERR_NOT_LOGGED_IN, 0, "not logged in");
        }
        return null;
    }
}
