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
import java.util.UUID;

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
    static final int ERR_NO_PERMISSION = 12;
    static final int ERR_NO_SMS_GATEWAY = 1201;
    static final int ERR_SMS_REQUIRED = 311;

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
        /** The custom profile fields the user filled: [{key, name, value}]. */
        JSONArray customAttrs = new JSONArray();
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
        /** 0 in use, 1 wipe command sent, 2 data wiped (as the device list shows them). */
        int flag;
        /** As ClientItem numbers the kinds: 3 this Android app, 0 PC, 5 Mac, 6 web... */
        int clientType = 3;
        /** Signed in from a client program other than this app (no StandInApi here). */
        boolean signedInElsewhere;
    }

    final Random random = new Random();

    // enterprise
    final JSONObject enterprise;
    /** Accounts that users' mobiles hold at enterprises served elsewhere: {buin, entName, account, name, mobile}. */
    final JSONArray otherAccounts;
    /** The step an administrator requires of an account at password login (311 SMS code, 315/316/317 bind a mobile). */
    final Map<Long, Integer> loginChecks = new HashMap<>();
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
    /** QR logins desktop clients opened: uuid -> {state (0 waiting, 1 confirmed, 2 refused), gid that answered}. */
    final Map<String, long[]> qrLogins = new HashMap<>();
    final Map<Long, Integer> chosenStates = new HashMap<>();
    /** Profile changes the administrator refuses: 1045 locked, 1044 profiles come from RTX (0 allowed). */
    int profileRefusal;
    /** Endpoints this server (an older version) does not have: they answer HTTP 404. */
    final java.util.Set<String> missingEndpoints = new java.util.HashSet<>();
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
        otherAccounts = data.containsKey("otherEnterpriseAccounts") ? data.getJSONArray("otherEnterpriseAccounts") : new JSONArray();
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
        if (enterprise.containsKey("apps")) {
            publishApps(enterprise.getJSONArray("apps"));
        }
        if (enterprise.containsKey("workPanel")) {
            keyValues.put("ydEntAppWorkPanel", new JSONObject().fluentPut("value", enterprise.getJSONObject("workPanel").toJSONString())
                    .fluentPut("scope", "app").fluentPut("version", 1L));
        }
    }

    /**
     * The administrator publishes the enterprise's app list: the app reads it from the key
     * "entAppList:<buin>", each app's "payload" (url, packageName/className, ...) as Base64 JSON "param";
     * connected clients are told to fetch it again.
     */
    public synchronized void publishApps(JSONArray apps) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < apps.size(); i++) {
            JSONObject app = (JSONObject) apps.getJSONObject(i).clone();
            JSONObject payload = (JSONObject) app.remove("payload");
            if (payload != null) {
                app.put("param", java.util.Base64.getEncoder().encodeToString(payload.toJSONString().getBytes(StandardCharsets.UTF_8)));
            }
            list.add(app);
        }
        JSONObject old = keyValues.get("entAppList:" + buin);
        keyValues.put("entAppList:" + buin, new JSONObject().fluentPut("value", list.toJSONString()).fluentPut("scope", "app")
                .fluentPut("version", old == null ? 1L : old.getLongValue("version") + 1));
        // the connected clients hear that the app list changed (notice type 5)
        for (StandInApi c : clients) {
            if (c.isLoggedIn()) {
                c.pushNotice(5, "{\"type\":1}".getBytes(StandardCharsets.UTF_8));
            }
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
        for (int i = 0; i < otherAccounts.size(); i++) {
            JSONObject a = otherAccounts.getJSONObject(i);
            if (a.getString("mobile").equals(mobile)) {
                result.add(new EntAccount(a.getIntValue("buin"), a.getString("entName"), a.getString("account"), a.getString("name")));
            }
        }
        return result;
    }

    /** The administrator requires a step of the account at password login: 311, 315, 316 or 317 (0 for none). */
    public synchronized void requireLoginCheck(String account, int code) {
        User user = findUser(account);
        if (code == 0) {
            loginChecks.remove(user.gid);
        } else {
            loginChecks.put(user.gid, code);
        }
    }

    /** What a login that meets a required step is told: the binding page (a url, or {"url"} for 317) or the SMS step. */
    private String checkMessage(int code, User user) {
        String page = baseUrl() + "/v3/html/mobile/bind?account=" + user.account;
        if (code == ERR_SMS_REQUIRED) {
            return "jginfod:311:SMS verification required";
        }
        return code == 317 ? new JSONObject().fluentPut("url", page).toJSONString() : page;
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
        Integer check = loginChecks.get(user.gid);
        if (check != null) {
            throw new Endpoints.Fail(check, checkMessage(check, user));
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
        device.flag = 0;
        pushUserState(client.gid());
    }

    synchronized Device device(long gid, String deviceId) {
        List<Device> list = devices.get(gid);
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).deviceId.equals(deviceId)) {
                return list.get(i);
            }
        }
        return null;
    }

    /** The account signs in from another client program (clientType as ClientItem numbers it: 0 PC, 5 Mac, 6 web) on deviceId. */
    public synchronized void signInElsewhere(String account, int clientType, String deviceId) {
        long gid = findUser(account).gid;
        Device d = device(gid, deviceId);
        if (d == null) {
            d = new Device();
            d.deviceId = deviceId;
            if (!devices.containsKey(gid)) {
                devices.put(gid, new ArrayList<Device>());
            }
            devices.get(gid).add(d);
        }
        d.name = "client " + clientType;
        d.clientType = clientType;
        d.loginTime = System.currentTimeMillis() / 1000;
        d.flag = 0;
        d.signedInElsewhere = true;
        pushUserState(gid);
    }

    /** Whether the account's client on deviceId is signed in (connected here, or signed in elsewhere). */
    synchronized boolean isSignedIn(long gid, String deviceId) {
        Device d = device(gid, deviceId);
        if (d != null && d.signedInElsewhere) {
            return true;
        }
        for (StandInApi c : clientsOf(gid, null)) {
            if (deviceId.equals(c.deviceIdIfKnown())) {
                return true;
            }
        }
        return false;
    }

    /** One client of the account logs its client on deviceId out (the client manager's kick); false when none is signed in there. */
    public synchronized boolean kickClient(String account, String deviceId) {
        long gid = findUser(account).gid;
        if (!isSignedIn(gid, deviceId)) {
            return false;
        }
        device(gid, deviceId).signedInElsewhere = false;
        pushUserState(gid);
        for (StandInApi c : clientsOf(gid, null)) {
            if (deviceId.equals(c.deviceIdIfKnown())) {
                c.kickOut(1, "logged out by another client of this account");
            }
        }
        return true;
    }

    /** A client of the account sends the wipe command for deviceId: the device is logged out and wipes the account's data when it next checks. */
    public synchronized boolean wipeDevice(String account, String deviceId) {
        long gid = findUser(account).gid;
        Device device = device(gid, deviceId);
        if (device == null) {
            return false;
        }
        device.flag = 1;
        device.signedInElsewhere = false;
        List<long[]> wipes = wipeLists.get(deviceId);
        if (wipes == null) {
            wipes = new ArrayList<>();
            wipeLists.put(deviceId, wipes);
        }
        wipes.add(new long[]{buin, gid});
        for (StandInApi other : clientsOf(gid, null)) {
            if (deviceId.equals(other.deviceIdIfKnown())) {
                other.kickOut(2, "this device was wiped");
            }
        }
        return true;
    }

    synchronized void disconnected(StandInApi client) {
        if (clients.remove(client)) {
            pushUserState(client.gid());
        }
    }

    synchronized boolean holds(StandInApi client) {
        return clients.contains(client);
    }

    /**
     * The server loses the account's connections without the clients noticing (a proxy dropped
     * them): pushes stop reaching them until a keep-alive beat finds out and they connect again.
     */
    public synchronized void loseConnections(String account) {
        for (StandInApi c : clientsOf(findUser(account).gid, null)) {
            disconnected(c);
        }
    }

    /** The support staff answers in the account's help-desk conversation (content as the app sends it: Base64 of the message JSON). */
    public synchronized long deskReply(String account, String content) {
        return endpoints.deskReply(findUser(account), content);
    }

    /** The account's help-desk conversation as the desk keeps it: {msgId, time, sender, content}. */
    public synchronized List<JSONObject> deskMessages(String account) {
        return endpoints.deskMessages(account);
    }

    /** An enterprise app tells the account it has count new items (notice type 3 to its clients). */
    public synchronized void appNotice(String account, String appId, int count, String tip) {
        byte[] notice = new JSONObject().fluentPut("appId", appId).fluentPut("count", count).fluentPut("tip", tip)
                .toJSONString().getBytes(StandardCharsets.UTF_8);
        for (StandInApi c : clientsOf(findUser(account).gid, null)) {
            c.pushNotice(3, notice);
        }
    }

    /** What the side services received (feedback, crash reports, statistics): the text parts, "path", "files" (part sizes), "uploads" (part bytes), "gid". */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(feedback);
    }

    synchronized boolean isOnline(long gid) {
        for (StandInApi c : clients) {
            if (c.gid() == gid) {
                return true;
            }
        }
        return elsewhereState(gid) != 0;
    }

    /** The state a client program signed in elsewhere gives: 1 PC, 9 Mac, 2 web online; 0 when none is. */
    private int elsewhereState(long gid) {
        List<Device> list = devices.get(gid);
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).signedInElsewhere) {
                int type = list.get(i).clientType;
                return type == 5 ? 9 : type == 6 ? 2 : 1;
            }
        }
        return 0;
    }

    /** A user signed in on a phone here only is mobile online (4); a PC, Mac or web client signed in elsewhere gives its state. */
    synchronized ArrayList<UserState> states(List<Long> gids) {
        ArrayList<UserState> result = new ArrayList<>();
        for (Long gid : gids) {
            Integer chosen = chosenStates.get(gid);
            int elsewhere = elsewhereState(gid);
            result.add(new UserState(gid, !isOnline(gid) ? 0 : chosen != null ? chosen : elsewhere != 0 || clientsOf(gid, null).isEmpty() ? elsewhere : 4));
        }
        return result;
    }

    /** The administrator refuses profile changes (name, fields, signature): 1045 locked, 1044 kept in RTX, 0 allows them. */
    public synchronized void refuseProfileChanges(int code) {
        profileRefusal = code;
    }

    /** Acts as an older server without these endpoints (they answer HTTP 404); no paths restores them. */
    public synchronized void withoutEndpoints(String... paths) {
        missingEndpoints.clear();
        missingEndpoints.addAll(java.util.Arrays.asList(paths));
    }

    /** The administrator makes an enterprise group of these accounts (the first one owns it); returns its session id. */
    public synchronized String createEnterpriseGroup(String title, String... accounts) {
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.type = 1;
        session.group = true;
        session.title = title;
        for (String account : accounts) {
            session.members.add(findUser(account).gid);
        }
        session.initiator = session.members.get(0);
        session.activeTime = System.currentTimeMillis();
        sessions.put(session.id, session);
        endpoints.notifySessionChanged(session, null, null);
        return session.id;
    }

    /** The session as the server keeps it: type, isGroup, title, initiator, right, member, destroyed; null when unknown. */
    public synchronized JSONObject sessionOf(String sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : new JSONObject().fluentPut("type", session.type).fluentPut("isGroup", session.group)
                .fluentPut("title", session.title).fluentPut("initiator", session.initiator).fluentPut("right", session.right)
                .fluentPut("member", new ArrayList<>(session.members)).fluentPut("destroyed", session.destroyed);
    }

    /** The administrator allows (true) or forbids users to change their avatars. */
    public synchronized void setAvatarSwitch(boolean on) {
        enterprise.put("avatarSwitch", on ? 1 : 0);
    }

    /** The profile the server keeps of the account: chsName, gender, mobile, phone, email, positions, customAttrs, signature, avatar. */
    public synchronized JSONObject profileOf(String account) {
        User u = findUser(account);
        return new JSONObject().fluentPut("chsName", u.chsName).fluentPut("gender", u.gender).fluentPut("mobile", u.mobile)
                .fluentPut("phone", u.phone).fluentPut("email", u.email).fluentPut("positions", u.positions)
                .fluentPut("customAttrs", u.customAttrs).fluentPut("signature", u.signature).fluentPut("avatar", u.avatarFileId);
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

    synchronized void forgetAccount(String deviceId) {
        savedAccounts.remove(deviceId);
    }

    synchronized String sendSmsCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsOutbox.add(new String[]{mobile, "Verification code " + code + " (" + enterprise.getString("name") + "), valid for 60 seconds."});
        return code;
    }

    /** The administrator connects (true) or removes (false) the enterprise's SMS gateway. */
    public synchronized void setSmsGateway(boolean on) {
        enterprise.getJSONObject("sms").put("gateway", on);
    }

    /** The SMS messages the server has sent, as {mobile, text}. */
    public synchronized List<String[]> smsOutbox() {
        return new ArrayList<>(smsOutbox);
    }

    /** The account sends content from another device (a test plays the other side): stored and pushed as a send; returns its msgId. */
    public synchronized long sendAs(String account, String sessionId, String content) {
        return endpoints.sendAs(findUser(account), sessionId, content);
    }

    /** The administrator sends the account a system message (kind "system") or a broadcast (kind "broadcast", from sender); returns its msgId. */
    public synchronized long notice(String kind, String sender, String account, String content) {
        return endpoints.notice(kind, sender == null ? 0 : findUser(sender).gid, findUser(account), content);
    }

    /** A desktop client opens a QR login; returns the uuid its QR code carries. */
    /** The account acts as its app would (YDURL.VOIP create, join, leave, change type of the session's call; a recall); answers the endpoint's reply or throws its failure. */
    public synchronized JSONObject callAs(String account, im.xinda.youdu.model.YDURL.EndpointUrl url, JSONObject req) {
        return endpoints.callAs(findUser(account), url, req);
    }

    /** How many sync events the account's app has not read yet. */
    public synchronized int pendingEvents(String account) {
        return findUser(account).events.size();
    }

    /** A copy of the session's call as the server keeps it, or null when none was made. */
    public synchronized JSONObject callOf(String sessionId) {
        JSONObject room = voipRooms.get(sessionId);
        return room == null ? null : JSON.parseObject(room.toJSONString());
    }

    public synchronized String openQrLogin() {
        String uuid = UUID.randomUUID().toString();
        qrLogins.put(uuid, new long[]{0, 0});
        return uuid;
    }

    /** What the desktop client learns of its QR login: {state (0 waiting, 1 confirmed, 2 refused), gid}, or null. */
    public synchronized long[] qrLogin(String uuid) {
        long[] login = qrLogins.get(uuid);
        return login == null ? null : login.clone();
    }

    /** The account reads the session up to msgId on another device: its read position and receipts move. */
    public synchronized void readAs(String account, String sessionId, long msgId) {
        endpoints.readAs(findUser(account), sessionId, msgId);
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

    final StandInPackageHost packages = new StandInPackageHost();

    /**
     * The administrator publishes a client version: the upgrade service offers it to clients with
     * a lower version code, and its package is served on this machine.
     */
    public synchronized void publishUpgrade(String verStr, int versionCode, String desc, byte[] apk) throws IOException {
        JSONObject upgrade = enterprise.getJSONObject("upgrade");
        upgrade.put("url", packages.publish(java.net.URI.create(baseUrl()).getHost(), "client-" + verStr + ".apk", apk));
        upgrade.put("verStr", verStr);
        upgrade.put("versionCode", versionCode);
        upgrade.put("desc", desc);
    }

    /** The enterprise publishes an app of this id (its app list holds it). */
    synchronized boolean hasApp(String appId) {
        JSONObject apps = keyValues.get("entAppList:" + buin);
        for (Object app : apps == null ? new JSONArray() : JSON.parseArray(apps.getString("value"))) {
            if (appId.equals(((JSONObject) app).getString("appId"))) {
                return true;
            }
        }
        return false;
    }

    /** A web app offers a file for download: it is served on this machine; its address is returned. */
    public synchronized String serveWebFile(String name, byte[] body) throws IOException {
        return packages.publish(java.net.URI.create(baseUrl()).getHost(), name, body);
    }

    /** The value kept on the server under key (kv.set), or null. */
    public synchronized String valueOf(String key) {
        JSONObject value = keyValues.get(key);
        return value == null ? null : value.getString("value");
    }

    /** A switch or field the account keeps on the server (Setting.Set, LanguageSet), or null. */
    public synchronized Object settingOf(String account, String key) {
        return findUser(account).settings.get(key);
    }

    /** The published package is removed from the download host; the version is still offered. */
    public synchronized void withdrawPackage(String verStr) {
        packages.withdraw("client-" + verStr + ".apk");
    }

    // ---- organisation database (the app's search index) ----

    private boolean orgDbPublished;

    /** The administrator generates the organisation database clients download (true) or withdraws it (false). */
    public synchronized void publishOrgDatabase(boolean on) {
        orgDbPublished = on;
    }

    /**
     * Builds the organisation database from the current departments and users (t_dept, t_user,
     * t_deptuser and the search table t_search: each user's account, names and name parts), keeps it
     * with the files and returns its file id (the same while the organisation is unchanged); null
     * while none is published.
     */
    synchronized String orgDatabaseFileId() {
        if (!orgDbPublished) {
            return null;
        }
        try {
            File file = File.createTempFile("standin-org", ".db");
            file.delete();
            StringBuilder content = new StringBuilder();
            android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                db.execSQL("CREATE TABLE t_dept (deptId INTEGER PRIMARY KEY, deptName TEXT, sortId INTEGER, parentId INTEGER)");
                db.execSQL("CREATE TABLE t_user (gid INTEGER PRIMARY KEY, account TEXT, chsName TEXT, engName TEXT, gender INTEGER,"
                        + " mobile TEXT, email TEXT, phone TEXT, deleted INTEGER)");
                db.execSQL("CREATE TABLE t_deptuser (deptId INTEGER NOT NULL, gid INTEGER NOT NULL, position TEXT NOT NULL,"
                        + " posWeight INTEGER NOT NULL, sortId INTEGER NOT NULL, PRIMARY KEY (deptId, gid))");
                db.execSQL("CREATE TABLE t_search (gid INTEGER NOT NULL, value TEXT NOT NULL)");
                for (Dept d : depts.values()) {
                    Object[] row = {d.id, d.name, d.sortId, d.pid};
                    db.execSQL("INSERT INTO t_dept VALUES (?,?,?,?)", row);
                    content.append(java.util.Arrays.toString(row));
                }
                for (User u : users.values()) {
                    Object[] row = {u.gid, u.account, u.chsName, u.engName, u.gender, u.mobile, u.email, u.phone};
                    db.execSQL("INSERT INTO t_user VALUES (?,?,?,?,?,?,?,?,0)", row);
                    content.append(java.util.Arrays.toString(row));
                    for (int i = 0; i < u.positions.size(); i++) {
                        JSONObject p = u.positions.getJSONObject(i);
                        Object[] place = {p.getLongValue("deptId"), u.gid, p.getString("position"), p.getIntValue("weight"), p.getIntValue("sortId")};
                        db.execSQL("INSERT INTO t_deptuser VALUES (?,?,?,?,?)", place);
                        content.append(java.util.Arrays.toString(place));
                    }
                    java.util.Set<String> values = new java.util.LinkedHashSet<>(java.util.Arrays.asList(u.account, u.chsName, u.engName));
                    values.addAll(java.util.Arrays.asList(u.chsName.split(" ")));
                    for (String value : values) {
                        db.execSQL("INSERT INTO t_search VALUES (?,?)", new Object[]{u.gid, value});
                    }
                }
            } finally {
                db.close();
            }
            byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                data = FileCrypto.readAll(in);
            }
            file.delete();
            String fileId = "orgdb-" + FileCrypto.md5Hex(content.toString().getBytes(StandardCharsets.UTF_8));
            files.put(fileId, data);
            return fileId;
        } catch (IOException e) {
            throw new IllegalStateException("organisation database not written", e);
        }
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
