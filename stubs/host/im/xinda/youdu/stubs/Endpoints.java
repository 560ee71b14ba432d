/*
 * Answers the app's server requests inside the test process, keeping all state in the
 * StandInServer s. The constructor maps endpoint paths to handlers. handle parses the body, uses
 * its "req" object when present and, under the lock on s, resolves the caller's user, refusing a
 * caller who is not logged in except on the open routes. A thrown Fail becomes a status answer
 * with its code, any other runtime error becomes code 2, and paths in missingEndpoints answer HTTP
 * 404. Handlers push session, message and notice signals to the members' clients, and handleOnce
 * replays a stored successful answer for a repeated request id.
 */
package im.xinda.youdu.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.model.YDURL;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the IM server's HTTP endpoints: each YDURL endpoint the app posts to is answered
 * by reading or changing the StandInServer's state. Answers carry "status":{"code","msg"}.
 */
final class Endpoints {

    /** An answer with a non-zero status code. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as an endpoint sees it. */
    static final class Call {
        StandInApi client;
        StandInServer.User me;
        JSONObject body;
        JSONObject req;
    }

    interface Handler {
        JSONObject answer(Call c);
    }

    /** The help-desk conversation of one user (helper service). */
    static final class HelperDesk {
        /** The conversation's first id: the client keeps its welcome and guide at the two ids up to it, the desk's messages follow. */
        static final long FIRST = 2;
        final List<JSONObject> msgs = new ArrayList<>();
        long lastRead = FIRST;
        long activeTime;
        final Map<String, byte[]> files = new HashMap<>();
    }

    private final StandInServer s;
    private final Map<String, Handler> routes = new HashMap<>();
    /** Endpoints answered without a logged-in account. */
    private final Set<String> openRoutes = new java.util.HashSet<>(java.util.Arrays.asList(
            YDURL.Security.WIPELIST.getUrl(), YDURL.Security.DeviceWiped.getUrl(), YDURL.Upgrade.ServerInfo.getUrl()));

    Endpoints(StandInServer server) {
        this.s = server;
        // messages
        Handler send = this::sendMessage;
        route(YDURL.Message.Send, send);
        route(YDURL.Message.SendAt, send);
        route(YDURL.Message.SendApp, send);
        route(YDURL.RCA.MessageSend, send);
        route(YDURL.Message.SendSms, this::sendSms);
        route(YDURL.Message.List, this::messageList);
        route(YDURL.Message.LastList, this::lastMessages);
        route(YDURL.Message.ReadSet, this::readSet);
        route(YDURL.Message.RevocationMessage, this::recall);
        route(YDURL.RCA.MessageRecall, this::recall);
        route(YDURL.Message.EventGet, this::events);
        route(YDURL.Message.EventRead, this::eventRead);
        route(YDURL.Message.ReceiptStatus, this::receiptStatus);
        route(YDURL.Message.ReceiptMultiSet, this::receiptRead);
        route(YDURL.Message.ReceiptNew, this::receiptUpdates);
        route(YDURL.Message.TipsLower, c -> ok().fluentPut("time", System.currentTimeMillis())
                .fluentPut("tips", s.enterprise.getJSONObject("tips")));
        route(YDURL.Message.State.Single, this::stateSingle);
        route(YDURL.Message.State.Multi, this::stateMulti);
        route(YDURL.Message.State.Set, this::stateSet);
        // sessions
        route(YDURL.Session.CreateSingle, c -> openSession(c, false));
        route(YDURL.Session.CreateMulti, c -> openSession(c, false));
        route(YDURL.RCA.SessionOpen, c -> openSession(c, true));
        route(YDURL.Session.CreateAppSession, this::openAppSession);
        route(YDURL.Session.List, this::sessionList);
        route(YDURL.Session.HistorySnippet, this::historySnippet);
        route(YDURL.Session.UnreadSnippet, this::unreadSnippet);
        route(YDURL.Session.Remove, this::removeSessions);
        route(YDURL.Session.TitleUpdated, this::updateSession);
        route(YDURL.Session.MemberUpdated, this::updateSession);
        route(YDURL.Session.UpdateAdmin, this::updateSession);
        route(YDURL.Session.UpdateRight, this::updateSession);
        route(YDURL.RCA.SessionUpdate, this::updateSession);
        route(YDURL.Session.Exit, this::exitSession);
        route(YDURL.RCA.SessionExit, this::exitSession);
        route(YDURL.Session.Destroy, this::destroySession);
        route(YDURL.RCA.SessionDestroy, this::destroySession);
        // organisation
        route(YDURL.Organization.UserList, this::userList);
        route(YDURL.RCA.UserList, this::userList);
        route(YDURL.Organization.UserDetail, this::userDetail);
        route(YDURL.RCA.UserDetail, this::userDetail);
        route(YDURL.Organization.UserUpdate, this::userUpdate);
        route(YDURL.Organization.Expand, this::expand);
        route(YDURL.RCA.Expand, this::expand);
        route(YDURL.Organization.EnterpriseName, c -> {
            if (c.body.getIntValue("buin") != s.buin) {
                throw new Fail(StandInServer.ERR_NO_SUCH_ENTERPRISE, "enterprise not found");
            }
            return ok().fluentPut("name", s.enterprise.getString("name"));
        });
        route(YDURL.Organization.AuthUpdate, this::changePassword);
        route(YDURL.Organization.SignatureList, this::signatureList);
        route(YDURL.Organization.SignatureSet, c -> {
            checkProfileChange();
            c.me.signature = c.body.getString("sign");
            c.me.signatureVersion++;
            return ok().fluentPut("version", c.me.signatureVersion);
        });
        route(YDURL.Organization.DBFileIdGet, c -> {
            String fileId = s.orgDatabaseFileId();
            if (fileId == null) {
                throw new Fail(StandInServer.ERR_NOT_FOUND, "no organisation database file; expand the departments");
            }
            return ok().fluentPut("fileId", fileId);
        });
        route(YDURL.RCA.List, c -> ok().fluentPut("lst", new JSONArray()));
        // files
        route(YDURL.Avatar.Switch, c -> ok().fluentPut("switch", s.enterprise.getIntValue("avatarSwitch")));
        route(YDURL.Avatar.UserFileIdList, this::avatarList);
        route(YDURL.Avatar.GetSessionFileId, this::sessionAvatar);
        route(YDURL.SessionSpace.MoveTo, this::moveToSpace);
        route(YDURL.RCA.File.Search, this::searchFile);
        route(YDURL.QINIUUPLOAD.UPLOAD_API_TYPE, c -> ok().fluentPut("type", s.enterprise.getString("uploadType")));
        Handler noCloud = c -> {
            throw new Fail(1001, "cloud storage is not the upload type of this server");
        };
        route(YDURL.QINIUUPLOAD.QINIU_UPLOAD_TOKEN, noCloud);
        route(YDURL.QINIUUPLOAD.QINIU_UPLOAD_RECORD, noCloud);
        route(YDURL.QINIUUPLOAD.QINIU_GET_DOWNLOAD_URL, c -> {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "no cloud file " + c.body.getString("fileId"));
        });
        // settings
        route(YDURL.Setting.Get, c -> ok().fluentPut("ack", c.me.settings));
        route(YDURL.Setting.Set, c -> {
            c.me.settings.put(c.req.getString("sessionId"), c.req.getBooleanValue("on"));
            return ok();
        });
        route(YDURL.Setting.LanguageSet, c -> {
            JSONArray cfgs = c.req.getJSONArray("cfgs");
            for (int i = 0; cfgs != null && i < cfgs.size(); i++) {
                c.me.settings.put(cfgs.getJSONObject(i).getString("field"), cfgs.getJSONObject(i).get("value"));
            }
            return ok();
        });
        route(YDURL.Setting.KeyValueGet, c -> {
            // a value the user keeps for himself, else the enterprise's
            JSONObject value = s.keyValues.get(c.me.gid + "/" + c.body.getString("key"));
            value = value != null ? value : s.keyValues.get(c.body.getString("key"));
            JSONObject answer = ok().fluentPut("exists", value != null);
            if (value != null) {
                answer.fluentPut("version", value.getLongValue("version")).fluentPut("value", value.getString("value"));
            }
            return answer;
        });
        route(YDURL.Setting.KeyValueSet, c -> {
            String key = ("user".equals(c.body.getString("scope")) ? c.body.get("owner") + "/" : "") + c.body.getString("key");
            JSONObject old = s.keyValues.get(key);
            long version = old == null ? 1 : old.getLongValue("version") + 1;
            s.keyValues.put(key, new JSONObject().fluentPut("value", c.body.getString("value"))
                    .fluentPut("scope", c.body.getString("scope")).fluentPut("owner", c.body.get("owner"))
                    .fluentPut("version", version));
            return ok().fluentPut("version", version);
        });
        route(YDURL.Setting.CommonConfig, c -> ok().fluentPut("cfg", s.enterprise.getJSONObject("commonConfig")));
        route(YDURL.Setting.IMG_AUTO_DOWNLOAD_SIZE, c -> {
            JSONObject answer = ok();
            answer.putAll(s.enterprise.getJSONObject("imgAutoDownloadSize"));
            return answer;
        });
        route(YDURL.Token.Set, c -> {
            c.me.pushTokens.add(c.body.getString("appId") + ":" + c.body.getString("token"));
            return ok();
        });
        route(YDURL.Upgrade.ServerInfo, c -> {
            JSONObject upgrade = s.enterprise.getJSONObject("upgrade");
            return ok().fluentPut("ack", new JSONObject().fluentPut("type", upgrade.getString("type"))
                    .fluentPut("version", upgrade.getIntValue("version")));
        });
        // security, invitations, QR login
        route(YDURL.Security.DeviceList, this::deviceList);
        route(YDURL.Security.DeviceWipe, this::wipeDevice);
        route(YDURL.Security.WIPELIST, this::wipeList);
        route(YDURL.Security.DeviceWiped, this::deviceWiped);
        routes.put("/v3/api/jgsecurity/client.list", this::clientList);
        routes.put("/v3/api/jgsecurity/client.kick", c -> {
            if (!s.kickClient(c.me.account, c.req.getString("deviceId"))) {
                throw new Fail(StandInServer.ERR_NOT_FOUND, "no client signed in on this device");
            }
            return ok();
        });
        route(YDURL.Invitation.INVITATION_GET, c -> {
            JSONObject answer = ok();
            answer.putAll(s.enterprise.getJSONObject("invitation"));
            return answer;
        });
        route(YDURL.Invitation.INVITE_SMSSEND, c -> {
            JSONArray gids = c.body.getJSONArray("gids");
            for (int i = 0; gids != null && i < gids.size(); i++) {
                StandInServer.User u = user(gids.getLongValue(i));
                s.smsOutbox.add(new String[]{u.mobile, c.body.getString("content")});
            }
            return ok();
        });
        route(YDURL.QRCode.Scan, c -> {
            s.qrScans.put(c.body.getString("uuid"), c.me.gid);
            return ok();
        });
        route(YDURL.QRCode.Confirm, c -> {
            String uuid = c.req.getString("uuid");
            long[] login = s.qrLogins.get(uuid);
            Long scanner = s.qrScans.get(uuid);
            if (login == null || login[0] != 0 || (scanner != null && scanner != c.me.gid)) {
                throw new Fail(StandInServer.ERR_NOT_FOUND, "QR code not valid");
            }
            login[0] = c.req.getIntValue("action") == 1 ? 1 : 2;
            login[1] = c.me.gid;
            s.qrScans.remove(uuid);
            return ok();
        });
        // calls
        route(YDURL.VOIP.Config, c -> ok().fluentPut("rsp", s.enterprise.getJSONObject("voip")));
        route(YDURL.VOIP.CreateRoom, this::createRoom);
        route(YDURL.VOIP.JoinRoom, c -> roomMember(c, 1, ACTION_JOIN));
        // reason 2 is a refusal; leaving and cancelling are both a leave
        route(YDURL.VOIP.LeaveRoom, c -> roomMember(c, 2, c.req.getIntValue("reason") == 2 ? ACTION_REFUSE : ACTION_LEAVE));
        route(YDURL.VOIP.ChangeType, c -> {
            room(c).put("voipType", c.req.getIntValue("voipType"));
            notifyRoom(room(c), c, ACTION_TYPE_CHANGE);
            return ok();
        });
        route(YDURL.VOIP.GetRoomInfo, c -> ok().fluentPut("rsp", room(c)));
        route(YDURL.VOIP.MyRoom, c -> {
            for (JSONObject room : s.voipRooms.values()) {
                if (!room.getBooleanValue("closed") && roomState(room, c.me.gid) == 1) {
                    return ok().fluentPut("rsp", room);
                }
            }
            throw new Fail(StandInServer.ERR_NOT_FOUND, "not in a call");
        });
        route(YDURL.VOIP.Session, c -> {
            JSONArray list = new JSONArray();
            for (JSONObject room : s.voipRooms.values()) {
                if (!room.getBooleanValue("closed") && roomState(room, c.me.gid) >= 0) {
                    list.add(room.getString("sessionId"));
                }
            }
            return ok().fluentPut("sessList", list);
        });
    }

    private void route(YDURL.EndpointUrl url, Handler handler) {
        routes.put(url.getUrl(), handler);
    }

    static JSONObject ok() {
        return new JSONObject().fluentPut("status", new JSONObject().fluentPut("code", 0).fluentPut("msg", ""));
    }

    private static StandInHttpResp failure(int code, String message) {
        return StandInHttpResp.json(new JSONObject().fluentPut("status",
                new JSONObject().fluentPut("code", code).fluentPut("msg", message)));
    }

    // ---- entry points ----

    StandInHttpResp handle(StandInApi client, String path, String body) {
        Handler handler = s.missingEndpoints.contains(path) ? null : routes.get(path);
        if (handler == null && !s.missingEndpoints.contains(path)) {
            if (path != null && path.startsWith("/v3/api/jgfile/") && path.contains("search")) {
                handler = this::searchFile;
            }
        }
        if (handler == null) {
            return StandInHttpResp.httpError(404);
        }
        Call c = new Call();
        c.client = client;
        JSONObject json;
        try {
            json = body == null || body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        } catch (RuntimeException e) {
            return failure(400, "request is not JSON");
        }
        c.body = json == null ? new JSONObject() : json;
        c.req = c.body.getJSONObject("req") != null ? c.body.getJSONObject("req") : c.body;
        synchronized (s) {
            c.me = client.isLoggedIn() ? s.users.get(client.gid()) : null;
            if (c.me == null && !openRoutes.contains(path)) {
                return StandInHttpResp.transportError(StandInServer.ERR_NOT_LOGGED_IN, 0, "not logged in");
            }
            try {
                return StandInHttpResp.json(handler.answer(c));
            } catch (Fail f) {
                return failure(f.code, f.getMessage());
            } catch (RuntimeException e) {
                // a request without the fields the endpoint reads
                return failure(2, "bad request: " + e);
            }
        }
    }

    StandInHttpResp handleOnce(StandInApi client, String path, String body, String requestId) {
        if (requestId == null) {
            return handle(client, path, body);
        }
        String key = client.gid() + "|" + path + "|" + requestId;
        synchronized (s) {
            JSONObject earlier = s.requestAnswers.get(key);
            if (earlier != null) {
                return StandInHttpResp.json(earlier);
            }
            StandInHttpResp resp = handle(client, path, body);
            if (resp.IsJsonStatusCodeOk()) {
                s.requestAnswers.put(key, JSON.parseObject(resp.Body()));
            }
            return resp;
        }
    }

    // ---- helpers on state ----

    private StandInServer.User user(long gid) {
        StandInServer.User u = s.users.get(gid);
        if (u == null) {
            throw new Fail(StandInServer.ERR_NOT_FRIEND, "unknown user " + gid);
        }
        return u;
    }

    private StandInServer.Session session(Call c, String sessionId) {
        StandInServer.Session session = s.sessions.get(sessionId);
        if (session == null || session.destroyed || !session.members.contains(c.me.gid)) {
            throw new Fail(StandInServer.ERR_SESSION_GONE, "session " + sessionId + " not available");
        }
        return session;
    }

    private static long lastRead(StandInServer.Session session, long gid) {
        Long read = session.lastRead.get(gid);
        return read == null ? 0 : read;
    }

    private static boolean hidden(StandInServer.Session session, long gid) {
        Long upTo = session.hiddenUpTo.get(gid);
        return upTo != null && session.maxMsgId() <= upTo;
    }

    private JSONObject userJson(StandInServer.User u) {
        JSONObject json = new JSONObject().fluentPut("gid", u.gid).fluentPut("account", u.account)
                .fluentPut("chsName", u.chsName).fluentPut("engName", u.engName)
                .fluentPut("gender", u.gender).fluentPut("mobile", u.mobile)
                .fluentPut("email", u.email).fluentPut("phone", u.phone);
        if (!u.customAttrs.isEmpty()) {
            json.put("customAttr", java.util.Base64.getEncoder().encodeToString(
                    u.customAttrs.toJSONString().getBytes(StandardCharsets.UTF_8)));
        }
        return json;
    }

    /** A recalled message is answered as the recall record the app keeps (msgType 20, no text). */
    private static final String RECALLED = "{\"text\":[],\"msgType\":20}";

    private JSONObject messageJson(StandInServer.Session session, StandInServer.Msg m) {
        JSONObject json = new JSONObject().fluentPut("buin", s.buin).fluentPut("sessionId", session.id)
                .fluentPut("sender", m.sender).fluentPut("content", m.revoked ? RECALLED : m.content)
                .fluentPut("msgId", m.msgId).fluentPut("sendTime", m.sendTime);
        if (m.receipt != null) {
            json.put("receipt", m.receipt);
        }
        return json;
    }

    /** A session as one member sees it: the own read position etc., and the shared part. */
    private JSONObject sessionJson(StandInServer.Session session, long gid) {
        JSONObject comm = new JSONObject().fluentPut("sessionId", session.id).fluentPut("type", session.type)
                .fluentPut("isGroup", session.group).fluentPut("maxMsgId", session.maxMsgId())
                .fluentPut("activeTime", session.activeTime).fluentPut("version", session.version)
                .fluentPut("title", session.title).fluentPut("initiator", session.initiator)
                .fluentPut("right", session.right).fluentPut("member", new JSONArray(new ArrayList<Object>(session.members)));
        Long first = session.firstMsgId.get(gid);
        // recalled messages past the read position don't count as unread
        int recalled = 0;
        for (StandInServer.Msg m : session.msgs) {
            if (m.revoked && m.msgId > lastRead(session, gid)) {
                recalled++;
            }
        }
        return new JSONObject().fluentPut("sessionId", session.id).fluentPut("maxMsgId", session.maxMsgId())
                .fluentPut("activeTime", session.activeTime).fluentPut("version", session.version)
                .fluentPut("lastReadMsgId", lastRead(session, gid))
                .fluentPut("firstMsgId", first == null ? 0 : first)
                .fluentPut("visibility", recalled).fluentPut("sessionRight", 0)
                .fluentPut("remMsgId", session.remMsgId).fluentPut("commSession", comm);
    }

    /** Pushes a session change to the members' clients (and to former members given in also). */
    void notifySessionChanged(StandInServer.Session session, StandInApi except, List<Long> also) {
        Set<Long> gids = new LinkedHashSet<>(session.members);
        if (also != null) {
            gids.addAll(also);
        }
        for (Long gid : gids) {
            for (StandInApi c : s.clientsOf(gid, except)) {
                c.pushSessionChanged(session.id, session.version);
            }
        }
    }

    // ---- messages ----

    private StandInServer.Msg append(StandInServer.Session session, long sender, String content) {
        StandInServer.Msg m = new StandInServer.Msg();
        m.msgId = session.maxMsgId() + 1;
        m.sender = sender;
        m.content = content;
        m.sendTime = System.currentTimeMillis();
        session.msgs.add(m);
        session.activeTime = m.sendTime;
        session.lastRead.put(sender, m.msgId);
        return m;
    }

    private JSONObject sendMessage(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        StandInServer.Msg m = append(session, c.me.gid, c.req.getString("content"));
        m.receipt = c.req.getJSONObject("receipt");
        for (Long gid : session.members) {
            for (StandInApi client : s.clientsOf(gid, c.client)) {
                client.pushNewMessage(session.id, m.msgId, session.version);
            }
        }
        return ok().fluentPut("result", new JSONObject().fluentPut("timex", m.sendTime).fluentPut("msgId", m.msgId));
    }

    long sendAs(StandInServer.User me, String sessionId, String content) {
        Call c = new Call();
        c.me = me;
        c.req = new JSONObject().fluentPut("sessionId", sessionId).fluentPut("content", content);
        return sendMessage(c).getJSONObject("result").getLongValue("msgId");
    }

    /** A system message (kind "system", sender 0) or a broadcast ("broadcast") to one user: its "<kind>-<gid>" session (type 3 or 2) keeps it. */
    long notice(String kind, long sender, StandInServer.User to, String content) {
        String id = kind + "-" + to.gid;
        StandInServer.Session session = s.sessions.get(id);
        if (session == null) {
            session = new StandInServer.Session();
            session.id = id;
            session.type = "broadcast".equals(kind) ? 2 : 3;
            session.members.add(to.gid);
            s.sessions.put(id, session);
        }
        StandInServer.Msg m = append(session, sender, content);
        notifySessionChanged(session, null, null);
        for (StandInApi client : s.clientsOf(to.gid, null)) {
            client.pushNewMessage(session.id, m.msgId, session.version);
        }
        return m.msgId;
    }

    /** The enterprise's SMS gateway: 1201 without one, 12 for a user not among its senders; a number that is no mobile (11 digits from 1) fails. */
    void readAs(StandInServer.User me, String sessionId, long msgId) {
        Call c = new Call();
        c.me = me;
        c.req = new JSONObject().fluentPut("sessionId", sessionId).fluentPut("msgId", msgId);
        readSet(c);
    }

    private JSONObject sendSms(Call c) {
        JSONObject gateway = s.enterprise.getJSONObject("sms");
        if (gateway == null || !gateway.getBooleanValue("gateway")) {
            throw new Fail(StandInServer.ERR_NO_SMS_GATEWAY, "no sms gateway");
        }
        JSONArray senders = gateway.getJSONArray("senders");
        if (senders == null || !senders.toJavaList(Long.class).contains(c.me.gid)) {
            throw new Fail(StandInServer.ERR_NO_PERMISSION, "no permission to send sms");
        }
        JSONArray mobiles = c.req.getJSONArray("mobiles");
        JSONArray sent = new JSONArray();
        JSONArray failed = new JSONArray();
        for (int i = 0; mobiles != null && i < mobiles.size(); i++) {
            String mobile = mobiles.getString(i);
            if (mobile == null || !mobile.matches("1[0-9]{10}")) {
                failed.add(mobile);
            } else {
                s.smsOutbox.add(new String[]{mobile, c.req.getString("content")});
                sent.add(mobile);
            }
        }
        String id = "sms-" + c.me.gid;
        StandInServer.Session session = s.sessions.get(id);
        if (session == null) {
            session = new StandInServer.Session();
            session.id = id;
            session.type = 5;
            session.members.add(c.me.gid);
            s.sessions.put(id, session);
        }
        StandInServer.Msg m = append(session, c.me.gid, c.req.getString("content"));
        return ok().fluentPut("result", new JSONObject().fluentPut("timex", m.sendTime).fluentPut("msgId", m.msgId)
                .fluentPut("success", new JSONObject().fluentPut("mobiles", sent))
                .fluentPut("fail", new JSONObject().fluentPut("mobiles", failed)));
    }

    private JSONObject messageList(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        long from = c.req.getLongValue("from");
        long to = c.req.getLongValue("to");
        JSONArray list = new JSONArray();
        for (StandInServer.Msg m : session.msgs) {
            if (m.msgId >= from && m.msgId <= to) {
                list.add(messageJson(session, m));
            }
        }
        return ok().fluentPut("msgList", list);
    }

    private JSONObject lastMessages(Call c) {
        JSONArray ids = c.body.getJSONArray("sessions");
        JSONArray msgs = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            StandInServer.Session session = s.sessions.get(ids.getString(i));
            if (session == null || !session.members.contains(c.me.gid)) {
                continue;
            }
            if (!session.msgs.isEmpty()) {
                msgs.add(messageJson(session, session.msgs.get(session.msgs.size() - 1)));
            }
        }
        return ok().fluentPut("ack", new JSONObject().fluentPut("msgs", msgs));
    }

    private JSONObject readSet(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        long msgId = Math.min(c.req.getLongValue("msgId"), session.maxMsgId());
        if (msgId > lastRead(session, c.me.gid)) {
            session.lastRead.put(c.me.gid, msgId);
            for (StandInApi other : s.clientsOf(c.me.gid, c.client)) {
                other.pushMsgRead(session.id, msgId);
            }
        }
        if (!c.req.getBooleanValue("keepReceipt")) {
            for (StandInServer.Msg m : session.msgs) {
                if (m.msgId <= msgId) {
                    markReceipt(session, m, c.me.gid);
                }
            }
        }
        return ok();
    }

    private JSONObject recall(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        StandInServer.Msg m = session.find(c.req.getLongValue("msgId"));
        if (m == null || m.revoked) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "message not found");
        }
        if (m.sender != c.me.gid) {
            throw new Fail(1, "only the sender may recall a message");
        }
        m.revoked = true;
        session.version++;
        notifySessionChanged(session, c.client, null);
        // the members' apps learn it as a sync event (eventType 11: the session and the message)
        for (Long gid : session.members) {
            s.users.get(gid).events.add(new JSONObject().fluentPut("id", ++eventId).fluentPut("eventType", 11)
                    .fluentPut("content", new JSONObject().fluentPut("sessionId", session.id).fluentPut("msgId", m.msgId)));
            for (StandInApi client : s.clientsOf(gid, null)) {
                client.pushNotice(4, new byte[0]);
            }
        }
        return ok();
    }

    private JSONObject events(Call c) {
        return ok().fluentPut("events", new JSONArray(new ArrayList<Object>(c.me.events)));
    }

    private JSONObject eventRead(Call c) {
        long id = c.body.getLongValue("id");
        // the app reads up to the highest id it handled
        boolean found = false;
        for (Iterator<JSONObject> it = c.me.events.iterator(); it.hasNext(); ) {
            if (it.next().getLongValue("id") <= id) {
                it.remove();
                found = true;
            }
        }
        if (found) {
            return ok();
        }
        throw new Fail(StandInServer.ERR_NOT_FOUND, "no event " + id);
    }

    private void markReceipt(StandInServer.Session session, StandInServer.Msg m, long reader) {
        if (m.receipt == null || !m.receipt.containsKey("" + reader) || m.receipt.getBooleanValue("" + reader)) {
            return;
        }
        m.receipt.put("" + reader, true);
        s.receiptLog.add(new long[]{s.receiptLog.size() + 1, m.msgId, reader, m.sender});
        s.receiptLogSessions.add(session.id);
    }

    private JSONObject receiptStatus(Call c) {
        StandInServer.Session session = session(c, c.body.getString("sessionId"));
        StandInServer.Msg m = session.find(c.body.getLongValue("msgId"));
        JSONArray read = new JSONArray();
        if (m != null && m.receipt != null) {
            for (String gid : m.receipt.keySet()) {
                if (m.receipt.getBooleanValue(gid)) {
                    read.add(Long.parseLong(gid));
                }
            }
        }
        return ok().fluentPut("read", read);
    }

    private JSONObject receiptRead(Call c) {
        StandInServer.Session session = session(c, c.body.getString("sessionId"));
        JSONArray ids = c.body.getJSONArray("msgIds");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            StandInServer.Msg m = session.find(ids.getLongValue(i));
            if (m != null) {
                markReceipt(session, m, c.me.gid);
            }
        }
        return ok();
    }

    private JSONObject receiptUpdates(Call c) {
        long version = c.body.getLongValue("version");
        Map<String, JSONObject> items = new java.util.LinkedHashMap<>();
        for (int i = 0; i < s.receiptLog.size(); i++) {
            long[] entry = s.receiptLog.get(i);
            if (entry[0] <= version || entry[3] != c.me.gid) {
                continue;
            }
            String key = s.receiptLogSessions.get(i) + "|" + entry[1];
            JSONObject item = items.get(key);
            if (item == null) {
                item = new JSONObject().fluentPut("sessionId", s.receiptLogSessions.get(i))
                        .fluentPut("msgId", entry[1]).fluentPut("read", new JSONArray());
                items.put(key, item);
            }
            item.getJSONArray("read").add(entry[2]);
        }
        return ok().fluentPut("version", s.receiptLog.size()).fluentPut("list", new JSONArray(new ArrayList<Object>(items.values())));
    }

    private static String stateKey(long gid, String sessionId, long msgId) {
        return gid + "|" + sessionId + "|" + msgId;
    }

    private int state(Call c, String sessionId, long msgId) {
        Integer state = s.messageStates.get(stateKey(c.me.gid, sessionId, msgId));
        return state == null ? 0 : state;
    }

    private JSONObject stateSingle(Call c) {
        JSONObject msg = c.body.getJSONObject("msg");
        session(c, msg.getString("sessionId"));
        return ok().fluentPut("state", state(c, msg.getString("sessionId"), msg.getLongValue("msgId")));
    }

    private JSONObject stateMulti(Call c) {
        JSONObject msg = c.body.getJSONObject("msg");
        session(c, msg.getString("sessionId"));
        JSONArray ids = msg.getJSONArray("msgId");
        JSONArray states = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            states.add(new JSONObject().fluentPut("msgId", ids.getLongValue(i))
                    .fluentPut("state", state(c, msg.getString("sessionId"), ids.getLongValue(i))));
        }
        return ok().fluentPut("state", states);
    }

    private JSONObject stateSet(Call c) {
        JSONObject msg = c.body.getJSONObject("msgState");
        session(c, msg.getString("sessionId"));
        JSONArray ids = msg.getJSONArray("msgId");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            s.messageStates.put(stateKey(c.me.gid, msg.getString("sessionId"), ids.getLongValue(i)), msg.getIntValue("state"));
        }
        return ok();
    }

    // ---- sessions ----

    private JSONObject openSession(Call c, boolean rca) {
        JSONArray memberArray = c.req.getJSONArray("member");
        List<Long> members = new ArrayList<>();
        members.add(c.me.gid);
        for (int i = 0; memberArray != null && i < memberArray.size(); i++) {
            long gid = memberArray.getLongValue(i);
            user(gid);
            if (!members.contains(gid)) {
                members.add(gid);
            }
        }
        boolean single = !c.req.containsKey("title") && members.size() <= 2;
        StandInServer.Session session;
        if (single) {
            long peer = members.size() == 2 ? members.get(1) : c.me.gid;
            String id = Math.min(c.me.gid, peer) + "-" + Math.max(c.me.gid, peer);
            session = s.sessions.get(id);
            if (session == null || session.destroyed) {
                session = new StandInServer.Session();
                session.id = id;
                session.type = rca ? 10 : 0;
                session.members.addAll(members);
                session.initiator = c.me.gid;
                session.activeTime = System.currentTimeMillis();
                s.sessions.put(id, session);
            }
        } else {
            session = new StandInServer.Session();
            session.id = UUID.randomUUID().toString();
            session.type = rca ? 11 : 1;
            session.group = c.req.getBooleanValue("isGroup");
            session.title = c.req.getString("title") == null ? "" : c.req.getString("title");
            // members may rename it, invite and leave until the owner takes a right away
            session.right = 7;
            session.members.addAll(members);
            session.initiator = c.me.gid;
            session.activeTime = System.currentTimeMillis();
            s.sessions.put(session.id, session);
        }
        session.hiddenUpTo.remove(c.me.gid);
        notifySessionChanged(session, c.client, null);
        return ok().fluentPut("sessInfo", sessionJson(session, c.me.gid));
    }

    private JSONObject openAppSession(Call c) {
        String appId = c.body.getString("appId");
        if (appId == null || appId.isEmpty()) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "no app id");
        }
        if (!s.hasApp(appId)) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "no app " + appId);
        }
        String id = appId + "-" + c.me.gid;
        StandInServer.Session session = s.sessions.get(id);
        if (session == null || session.destroyed) {
            session = new StandInServer.Session();
            session.id = id;
            session.type = 6;
            session.members.add(c.me.gid);
            session.initiator = c.me.gid;
            session.activeTime = System.currentTimeMillis();
            s.sessions.put(id, session);
        }
        session.hiddenUpTo.remove(c.me.gid);
        return ok().fluentPut("sessInfo", sessionJson(session, c.me.gid));
    }

    private JSONObject sessionList(Call c) {
        JSONArray ids = c.req.getJSONArray("sessionIds");
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            StandInServer.Session session = s.sessions.get(ids.getString(i));
            if (session != null && (session.members.contains(c.me.gid) || session.lastRead.containsKey(c.me.gid))) {
                list.add(sessionJson(session, c.me.gid));
            }
        }
        return ok().fluentPut("sessList", list);
    }

    private List<StandInServer.Session> mySessions(Call c) {
        List<StandInServer.Session> mine = new ArrayList<>();
        for (StandInServer.Session session : s.sessions.values()) {
            if (!session.destroyed && session.members.contains(c.me.gid) && !hidden(session, c.me.gid)) {
                mine.add(session);
            }
        }
        Collections.sort(mine, (a, b) -> Long.compare(b.activeTime, a.activeTime));
        return mine;
    }

    private JSONObject historySnippet(Call c) {
        long from = c.req.getLongValue("from");
        int count = c.req.containsKey("count") ? c.req.getIntValue("count") : Integer.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (StandInServer.Session session : mySessions(c)) {
            if (session.activeTime > from && list.size() < count) {
                list.add(sessionJson(session, c.me.gid));
            }
        }
        return ok().fluentPut("sessList", list);
    }

    private JSONObject unreadSnippet(Call c) {
        JSONArray list = new JSONArray();
        for (StandInServer.Session session : mySessions(c)) {
            if (session.maxMsgId() > lastRead(session, c.me.gid)) {
                list.add(sessionJson(session, c.me.gid));
            }
        }
        return ok().fluentPut("sessList", list);
    }

    private JSONObject removeSessions(Call c) {
        JSONArray list = c.body.getJSONArray("session");
        for (int i = 0; list != null && i < list.size(); i++) {
            StandInServer.Session session = s.sessions.get(list.getJSONObject(i).getString("id"));
            if (session != null && session.members.contains(c.me.gid)) {
                session.hiddenUpTo.put(c.me.gid, list.getJSONObject(i).getLongValue("msgId"));
            }
        }
        for (StandInApi other : s.clientsOf(c.me.gid, c.client)) {
            other.pushNotice(4, new byte[0]);
        }
        return ok();
    }

    /** Title, member, owner and right changes of a group session (RCA.SessionUpdate takes any of them). */
    private JSONObject updateSession(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        List<Long> before = new ArrayList<>(session.members);
        boolean owner = session.initiator == c.me.gid;
        if (c.req.containsKey("title")) {
            if (session.type == 0 || session.type == 10) {
                throw new Fail(1, "a single chat has no title");
            }
            if (!owner && (session.right & 1) == 0) {
                throw new Fail(1, "only the owner may rename this group");
            }
            session.title = c.req.getString("title");
        }
        JSONArray add = c.req.getJSONArray("add");
        if (add != null && add.size() > 0 && !owner && (session.right & 2) == 0) {
            throw new Fail(1, "only the owner may invite to this group");
        }
        for (int i = 0; add != null && i < add.size(); i++) {
            user(add.getLongValue(i));
            if (!session.members.contains(add.getLongValue(i))) {
                session.members.add(add.getLongValue(i));
            }
        }
        JSONArray rem = c.req.getJSONArray("rem");
        if (rem != null && rem.size() > 0 && !owner) {
            throw new Fail(1, "only the owner may remove members");
        }
        for (int i = 0; rem != null && i < rem.size(); i++) {
            session.members.remove(Long.valueOf(rem.getLongValue(i)));
        }
        Long newOwner = c.req.containsKey("initiator") ? c.req.getLong("initiator") : c.req.getLong("owner");
        if (newOwner != null) {
            if (!owner || !session.members.contains(newOwner)) {
                throw new Fail(1, "only the owner may hand the session to a member");
            }
            session.initiator = newOwner;
        }
        if (c.req.containsKey("right")) {
            if (!owner) {
                throw new Fail(1, "only the owner may change the rights");
            }
            session.right = c.req.getIntValue("right");
        }
        session.version++;
        notifySessionChanged(session, c.client, before);
        JSONObject answer = ok();
        answer.putAll(sessionJson(session, c.me.gid));
        return answer;
    }

    private JSONObject exitSession(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        if (session.type == 0 || session.type == 10) {
            throw new Fail(1, "a single chat cannot be left");
        }
        if (session.initiator != c.me.gid && (session.right & 4) == 0) {
            throw new Fail(1, "the owner does not let members leave this group");
        }
        session.members.remove(Long.valueOf(c.me.gid));
        if (session.initiator == c.me.gid && !session.members.isEmpty()) {
            session.initiator = session.members.get(0);
        }
        session.version++;
        notifySessionChanged(session, c.client, Collections.singletonList(c.me.gid));
        return ok();
    }

    private JSONObject destroySession(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        if (session.initiator != c.me.gid) {
            throw new Fail(1, "only the owner may dissolve the session");
        }
        session.destroyed = true;
        session.version++;
        notifySessionChanged(session, c.client, null);
        return ok();
    }

    // ---- organisation ----

    private JSONObject userList(Call c) {
        JSONArray gids = c.body.getJSONArray("gids");
        JSONArray found = new JSONArray();
        JSONArray absence = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            StandInServer.User u = s.users.get(gids.getLongValue(i));
            if (u == null) {
                absence.add(gids.getLongValue(i));
            } else {
                found.add(userJson(u));
            }
        }
        return ok().fluentPut("userInfoListAck", new JSONObject().fluentPut("user", found)
                .fluentPut("deleteList", new JSONArray()).fluentPut("absence", absence));
    }

    private JSONObject userDetail(Call c) {
        StandInServer.User u = s.users.get(c.body.getLongValue("gid"));
        if (u == null) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "user not found");
        }
        JSONArray positions = new JSONArray();
        for (int i = 0; i < u.positions.size(); i++) {
            JSONObject p = u.positions.getJSONObject(i);
            StandInServer.Dept dept = s.depts.get(p.getLongValue("deptId"));
            positions.add(new JSONObject().fluentPut("deptId", p.getLongValue("deptId"))
                    .fluentPut("position", p.getString("position")).fluentPut("weight", p.getIntValue("weight"))
                    .fluentPut("deptName", dept == null ? "" : dept.name));
        }
        return ok().fluentPut("userDetail", new JSONObject().fluentPut("userInfo", userJson(u))
                .fluentPut("deleted", false).fluentPut("positions", positions));
    }

    private JSONObject userUpdate(Call c) {
        long gid = c.req.containsKey("gid") ? c.req.getLongValue("gid") : c.me.gid;
        if (gid != c.me.gid) {
            throw new Fail(1, "only the own profile may be changed");
        }
        checkProfileChange();
        StandInServer.User u = c.me;
        if (c.req.containsKey("name")) u.chsName = c.req.getString("name");
        if (c.req.containsKey("chsName")) u.chsName = c.req.getString("chsName");
        if (c.req.containsKey("engName")) u.engName = c.req.getString("engName");
        if (c.req.containsKey("mobile")) u.mobile = c.req.getString("mobile");
        if (c.req.containsKey("email")) u.email = c.req.getString("email");
        if (c.req.containsKey("phone")) u.phone = c.req.getString("phone");
        if (c.req.containsKey("gender")) u.gender = c.req.getIntValue("gender");
        JSONArray posInfo = c.req.getJSONArray("posInfo");
        for (int i = 0; posInfo != null && i < posInfo.size(); i++) {
            for (int j = 0; j < u.positions.size(); j++) {
                if (u.positions.getJSONObject(j).getLongValue("deptId") == posInfo.getJSONObject(i).getLongValue("deptId")) {
                    u.positions.getJSONObject(j).put("position", posInfo.getJSONObject(i).getString("position"));
                }
            }
        }
        if (c.req.containsKey("customAttr")) {
            JSONArray attrs = JSON.parseArray(new String(java.util.Base64.getDecoder().decode(c.req.getString("customAttr")), StandardCharsets.UTF_8));
            for (int i = 0; i < attrs.size(); i++) {
                setCustomAttr(u, attrs.getJSONObject(i).getString("key"), attrs.getJSONObject(i).getString("value"));
            }
        }
        return ok();
    }

    /** Refuses a profile change the administrator does not allow (1045 locked, 1044 kept in RTX). */
    private void checkProfileChange() {
        if (s.profileRefusal != 0) {
            throw new Fail(s.profileRefusal, s.profileRefusal == 1044 ? "profiles are kept in RTX" : "profile changes are locked");
        }
    }

    /** Sets one of the enterprise's custom fields (commonConfig.customAttrs) when it may be changed. */
    private void setCustomAttr(StandInServer.User u, String key, String value) {
        JSONArray fields = s.enterprise.getJSONObject("commonConfig").getJSONArray("customAttrs");
        JSONObject field = null;
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.getJSONObject(i).getString("key").equals(key)) {
                field = fields.getJSONObject(i);
            }
        }
        if (field == null || !field.getBooleanValue("modifiable")) {
            throw new Fail(1045, "field " + key + " may not be changed");
        }
        for (int i = 0; i < u.customAttrs.size(); i++) {
            if (u.customAttrs.getJSONObject(i).getString("key").equals(key)) {
                u.customAttrs.remove(i);
                break;
            }
        }
        u.customAttrs.add(new JSONObject().fluentPut("key", key).fluentPut("name", field.getString("name")).fluentPut("value", value));
    }

    private JSONObject changePassword(Call c) {
        if (!c.me.passwordMd5.equals(c.req.getString("oldStdPwd"))) {
            throw new Fail(1043, "current password is wrong");
        }
        String newPassword = c.req.getString("newStdPwd");
        if (newPassword == null || newPassword.isEmpty()) {
            throw new Fail(1, "no new password");
        }
        c.me.passwordMd5 = newPassword;
        return ok();
    }

    private JSONObject expand(Call c) {
        if (c.body.containsKey("entId")) {
            throw new Fail(StandInServer.ERR_NOT_FRIEND, "no partner enterprise " + c.body.getIntValue("entId"));
        }
        long deptId = c.req.getLongValue("deptId");
        JSONArray deptArray = new JSONArray();
        for (StandInServer.Dept d : s.depts.values()) {
            if (d.pid == deptId) {
                deptArray.add(new JSONObject().fluentPut("id", d.id).fluentPut("pid", d.pid)
                        .fluentPut("name", d.name).fluentPut("sortId", d.sortId));
            }
        }
        JSONArray userArray = new JSONArray();
        JSONArray relations = new JSONArray();
        for (StandInServer.User u : s.users.values()) {
            for (int i = 0; i < u.positions.size(); i++) {
                JSONObject p = u.positions.getJSONObject(i);
                if (p.getLongValue("deptId") == deptId) {
                    userArray.add(userJson(u));
                    relations.add(new JSONObject().fluentPut("gid", u.gid).fluentPut("position", p.getString("position"))
                            .fluentPut("weight", p.getIntValue("weight")).fluentPut("sortId", p.getIntValue("sortId")));
                }
            }
        }
        return ok().fluentPut("deptExpandAck", new JSONObject().fluentPut("dept", deptArray)
                .fluentPut("user", userArray).fluentPut("relation", relations));
    }

    private JSONObject signatureList(Call c) {
        JSONArray asked = c.body.getJSONArray("gidList");
        JSONArray items = new JSONArray();
        for (int i = 0; asked != null && i < asked.size(); i++) {
            StandInServer.User u = s.users.get(asked.getJSONObject(i).getLongValue("gid"));
            if (u != null && u.signatureVersion > asked.getJSONObject(i).getLongValue("version")) {
                items.add(new JSONObject().fluentPut("gid", u.gid).fluentPut("version", u.signatureVersion)
                        .fluentPut("value", u.signature));
            }
        }
        return ok().fluentPut("itemList", items);
    }

    // ---- files ----

    private JSONObject avatarList(Call c) {
        JSONArray gids = c.body.getJSONArray("gids");
        JSONArray list = new JSONArray();
        for (int i = 0; gids != null && i < gids.size(); i++) {
            StandInServer.User u = s.users.get(gids.getLongValue(i));
            if (u != null && u.avatarFileId != null) {
                list.add(new JSONObject().fluentPut("gid", u.gid).fluentPut("fileId", u.avatarFileId));
            }
        }
        return ok().fluentPut("list", list);
    }

    private JSONObject sessionAvatar(Call c) {
        StandInServer.Session session = session(c, c.body.getString("sessionId"));
        for (Long gid : session.members) {
            StandInServer.User u = s.users.get(gid);
            if ((session.type == 0 || session.type == 10) && gid != c.me.gid && u != null && u.avatarFileId != null) {
                return ok().fluentPut("fileId", u.avatarFileId);
            }
        }
        throw new Fail(StandInServer.ERR_NOT_FOUND, "session has no avatar");
    }

    private JSONObject moveToSpace(Call c) {
        String fileId = c.body.getString("fileId");
        if (!s.files.containsKey(fileId)) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "file not found");
        }
        session(c, c.body.getString("bucketId"));
        List<String> space = s.sessionSpace.get(c.body.getString("bucketId"));
        if (space == null) {
            space = new ArrayList<>();
            s.sessionSpace.put(c.body.getString("bucketId"), space);
        }
        if (!space.contains(fileId)) {
            space.add(fileId);
        }
        s.fileNames.put(fileId, c.body.getString("fileName"));
        return ok().fluentPut("fileGuid", fileId);
    }

    private JSONObject searchFile(Call c) {
        String fileId = c.body.getString("fileId");
        boolean exists = fileId != null && s.files.containsKey(fileId);
        JSONObject answer = ok().fluentPut("exist", exists).fluentPut("exceed", false);
        if (exists) {
            answer.put("fileGuid", fileId);
        }
        return answer;
    }

    /** Stores an uploaded local file (decrypted with key when given) and answers its id. */
    StandInHttpResp upload(StandInApi client, String path, String localPath, String name, String key,
                           String sessionId, String previewPath, CipherHttpCallback cb) {
        byte[] data = FileCrypto.read(localPath);
        if (data == null) {
            return StandInHttpResp.transportError(26, 26, "cannot read " + localPath);
        }
        if (key != null && !key.isEmpty() && FileCrypto.isEncrypted(data)) {
            data = FileCrypto.decrypt(data, key);
            if (data == null) {
                return StandInHttpResp.transportError(26, 26, "cannot decrypt " + localPath);
            }
        }
        progress(cb, data.length);
        String fileId = FileCrypto.md5Hex(data);
        synchronized (s) {
            // a space upload names a session's space (group zone) or else the user's net-disk bucket
            boolean space = path != null && path.endsWith("/space.upload") && sessionId != null && !sessionId.isEmpty();
            if (sessionId != null && !sessionId.isEmpty() && !(space && !s.sessions.containsKey(sessionId))) {
                StandInServer.Session session = s.sessions.get(sessionId);
                if (session == null || !session.members.contains(client.gid())) {
                    return failure(StandInServer.ERR_SESSION_GONE, "session " + sessionId + " not available");
                }
            }
            if (space) {
                String bucket = s.sessions.containsKey(sessionId) ? sessionId : client.gid() + ":" + sessionId;
                s.sessionSpace.computeIfAbsent(bucket, k -> new ArrayList<>()).remove(fileId);
                s.sessionSpace.get(bucket).add(fileId);
            }
            s.files.put(fileId, data);
            s.fileNames.put(fileId, name == null ? new File(localPath).getName() : name);
            byte[] preview = FileCrypto.read(previewPath);
            if (preview != null) {
                s.files.put(fileId + "_preview", preview);
            }
            if (YDURL.Avatar.Upload.getUrl().equals(path)) {
                s.users.get(client.gid()).avatarFileId = fileId;
            }
        }
        return StandInHttpResp.json(ok().fluentPut("fileId", fileId).fluentPut("fileGuid", fileId));
    }

    /** Writes a stored file to localPath, encrypted with key when given. */
    StandInHttpResp download(StandInApi client, String path, String request, String localPath, String key,
                             CipherHttpCallback cb, StandInCipherHttp http) {
        String fileId = request;
        if (request != null && request.startsWith("{")) {
            JSONObject json = JSON.parseObject(request);
            fileId = json.getString("fileId") != null ? json.getString("fileId") : json.getString("id");
        }
        if (path != null && path.contains("video.pre")) {
            fileId = fileId + "_preview";
        }
        byte[] data;
        synchronized (s) {
            data = fileId == null ? null : s.files.get(fileId);
        }
        if (data == null) {
            return failure(StandInServer.ERR_NOT_FOUND, "file not found");
        }
        return writeFile(data, localPath, key, cb, http);
    }

    private StandInHttpResp writeFile(byte[] data, String localPath, String key, CipherHttpCallback cb, StandInCipherHttp http) {
        progress(cb, data.length);
        if (http != null && http.isCancelled()) {
            return StandInHttpResp.transportError(42, 42, "cancelled");
        }
        byte[] out = data;
        if (key != null && !key.isEmpty()) {
            try {
                out = FileCrypto.encrypt(data, key);
            } catch (GeneralSecurityException e) {
                return StandInHttpResp.transportError(23, 23, "cannot encrypt");
            }
        }
        if (!FileCrypto.write(localPath, out)) {
            return StandInHttpResp.transportError(23, 23, "cannot write " + localPath);
        }
        return StandInHttpResp.file(data.length);
    }

    private static void progress(CipherHttpCallback cb, long total) {
        if (cb == null) {
            return;
        }
        long step = Math.max(total / 4, 1);
        for (long done = Math.min(step, total); ; done = Math.min(done + step, total)) {
            cb.OnProgress(total, done, 0, 0);
            if (done >= total) {
                break;
            }
        }
    }

    // ---- security ----

    private JSONObject deviceList(Call c) {
        JSONArray items = new JSONArray();
        List<StandInServer.Device> list = s.devices.get(c.me.gid);
        for (int i = 0; list != null && i < list.size(); i++) {
            StandInServer.Device d = list.get(i);
            items.add(new JSONObject().fluentPut("deviceId", d.deviceId).fluentPut("deviceName", d.name)
                    .fluentPut("deviceLabel", "Android").fluentPut("loginTime", d.loginTime).fluentPut("flag", d.flag));
        }
        return ok().fluentPut("items", items);
    }

    private JSONObject wipeDevice(Call c) {
        if (!s.wipeDevice(c.me.account, c.body.getString("deviceId"))) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "device not found");
        }
        return ok();
    }

    /** The account's signed-in clients; "current" marks the one asking. */
    private JSONObject clientList(Call c) {
        JSONArray items = new JSONArray();
        List<StandInServer.Device> list = s.devices.get(c.me.gid);
        for (int i = 0; list != null && i < list.size(); i++) {
            StandInServer.Device d = list.get(i);
            if (s.isSignedIn(c.me.gid, d.deviceId)) {
                items.add(new JSONObject().fluentPut("clientType", d.clientType).fluentPut("loginState", 1)
                        .fluentPut("loginTime", d.loginTime).fluentPut("deviceId", d.deviceId).fluentPut("version", "")
                        .fluentPut("current", d.deviceId.equals(c.client.deviceIdIfKnown())));
            }
        }
        return ok().fluentPut("items", items);
    }

    private JSONObject wipeList(Call c) {
        List<long[]> wipes = s.wipeLists.get(c.body.getString("deviceId"));
        JSONArray items = new JSONArray();
        for (int i = 0; wipes != null && i < wipes.size(); i++) {
            items.add(new JSONObject().fluentPut("buin", wipes.get(i)[0]).fluentPut("gid", wipes.get(i)[1]));
        }
        return ok().fluentPut("items", items);
    }

    private JSONObject deviceWiped(Call c) {
        List<long[]> wipes = s.wipeLists.get(c.body.getString("deviceId"));
        long gid = c.body.getLongValue("gid");
        for (Iterator<long[]> it = wipes == null ? null : wipes.iterator(); it != null && it.hasNext(); ) {
            if (it.next()[1] == gid) {
                it.remove();
            }
        }
        StandInServer.Device device = s.device(gid, c.body.getString("deviceId"));
        if (device != null) {
            device.flag = 2;
        }
        return ok();
    }

    // ---- calls ----

    private JSONObject room(Call c) {
        JSONObject room = s.voipRooms.get(c.req.getString("sessionId"));
        if (room == null || room.getBooleanValue("closed") || roomState(room, c.me.gid) < 0) {
            throw new Fail(StandInServer.ERR_NOT_FOUND, "no call in this session");
        }
        return room;
    }

    /** -1 not in the room, 0 invited, 1 joined, 2 left. */
    private static int roomState(JSONObject room, long gid) {
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.size(); i++) {
            if (members.getJSONObject(i).getLongValue("gid") == gid) {
                return members.getJSONObject(i).getIntValue("state");
            }
        }
        return -1;
    }

    /** The call actions of the app's sync events (eventType 15): invite, refuse, join, leave, type change. */
    private static final int ACTION_INVITE = 0, ACTION_REFUSE = 1, ACTION_JOIN = 2, ACTION_LEAVE = 3, ACTION_TYPE_CHANGE = 4;
    private static final int ERR_CALLEE_BUSY = 1102, ERR_CALL_GOING_ON = 1104;
    private long eventId;

    /** Opens a call in the session, or adds the invited members to the call the caller is in. */
    private JSONObject createRoom(Call c) {
        StandInServer.Session session = session(c, c.req.getString("sessionId"));
        JSONObject room = s.voipRooms.get(session.id);
        if (room != null && !room.getBooleanValue("closed") && roomState(room, c.me.gid) != 1) {
            throw new Fail(ERR_CALL_GOING_ON, "a call is already going on in this session");
        }
        if (room == null || room.getBooleanValue("closed")) {
            room = new JSONObject().fluentPut("sessionId", session.id).fluentPut("initiator", c.me.gid)
                    .fluentPut("voipType", c.req.getIntValue("voipType")).fluentPut("createTime", System.currentTimeMillis())
                    .fluentPut("closed", false).fluentPut("members", new JSONArray());
            busyCheck(c.me.gid);
            room.getJSONArray("members").add(new JSONObject().fluentPut("gid", c.me.gid).fluentPut("state", 1)
                    .fluentPut("deviceId", deviceOf(c)));
        }
        JSONArray peers = c.req.getJSONArray("members");
        for (int i = 0; peers != null && i < peers.size(); i++) {
            long peer = peers.getLongValue(i);
            if (!session.members.contains(peer)) {
                throw new Fail(StandInServer.ERR_NOT_FRIEND, "not a member of the session");
            }
            busyCheck(peer);
        }
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; peers != null && i < peers.size(); i++) {
            if (roomState(room, peers.getLongValue(i)) == -1) {
                members.add(new JSONObject().fluentPut("gid", peers.getLongValue(i)).fluentPut("state", 0));
            } else {
                memberOf(room, peers.getLongValue(i)).put("state", 0);
            }
        }
        s.voipRooms.put(session.id, room);
        notifyRoom(room, c, ACTION_INVITE);
        return ok();
    }

    /** A user who is invited to or in another open call can't be called. */
    private void busyCheck(long gid) {
        for (JSONObject other : s.voipRooms.values()) {
            int state = roomState(other, gid);
            if (!other.getBooleanValue("closed") && (state == 0 || state == 1)) {
                throw new Fail(ERR_CALLEE_BUSY, "in another call");
            }
        }
    }

    private static JSONObject memberOf(JSONObject room, long gid) {
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.size(); i++) {
            if (members.getJSONObject(i).getLongValue("gid") == gid) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private static String deviceOf(Call c) {
        return c.client == null ? null : c.client.deviceIdIfKnown();
    }

    /**
     * The caller joins or leaves; the call ends when nobody is in it any more (also when its caller
     * leaves before anyone answered), and a one-to-one call when either party refuses or leaves.
     */
    private JSONObject roomMember(Call c, int state, int action) {
        JSONObject room = room(c);
        JSONObject me = memberOf(room, c.me.gid);
        me.put("state", state);
        me.put("deviceId", deviceOf(c));
        JSONArray active = activeMembers(room);
        boolean anyoneIn = false;
        for (int i = 0; i < active.size(); i++) {
            anyoneIn |= active.getJSONObject(i).getIntValue("state") == 1;
        }
        int type = s.sessions.get(room.getString("sessionId")).type;
        if (!anyoneIn || action != ACTION_JOIN && (type == 0 || type == 10)) {
            room.put("closed", true);
        }
        notifyRoom(room, c, action);
        return ok();
    }

    /** The members invited to the call or in it: gid and state (0 invited, 1 in it). */
    private static JSONArray activeMembers(JSONObject room) {
        JSONArray active = new JSONArray();
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.size(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getIntValue("state") != 2) {
                active.add(new JSONObject().fluentPut("gid", member.getLongValue("gid")).fluentPut("state", member.getIntValue("state")));
            }
        }
        return active;
    }

    /**
     * Each change of a call reaches everyone ever in it as a sync event (eventType 15: the room with
     * its active members, who did it, what and from which device), announced by the sessions-changed
     * notice after which the app pulls its events.
     */
    private void notifyRoom(JSONObject room, Call c, int action) {
        JSONObject content = new JSONObject().fluentPut("sessionId", room.getString("sessionId"))
                .fluentPut("voipType", room.getIntValue("voipType")).fluentPut("closed", room.getBooleanValue("closed"))
                .fluentPut("members", activeMembers(room)).fluentPut("sender", c.me.gid).fluentPut("action", action)
                .fluentPut("devId", deviceOf(c));
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.size(); i++) {
            long gid = members.getJSONObject(i).getLongValue("gid");
            s.users.get(gid).events.add(new JSONObject().fluentPut("id", ++eventId).fluentPut("eventType", 15)
                    .fluentPut("content", content));
            for (StandInApi client : s.clientsOf(gid, null)) {
                client.pushNotice(4, new byte[0]);
            }
        }
    }

    /** The user acts on a call as his app would (create, join, leave, change type), from no client of this process. */
    JSONObject callAs(StandInServer.User me, YDURL.EndpointUrl url, JSONObject req) {
        Call c = new Call();
        c.me = me;
        c.body = new JSONObject().fluentPut("req", req);
        c.req = req;
        return routes.get(url.getUrl()).answer(c);
    }

    // ---- side services (redirect HTTP) ----

    private HelperDesk desk(StandInApi client) {
        StandInServer.User me = s.users.get(client.gid());
        String key = me.account;
        HelperDesk desk = s.helperDesks.get(key);
        if (desk == null) {
            desk = new HelperDesk();
            s.helperDesks.put(key, desk);
        }
        return desk;
    }

    /** The helper identifies its conversation by the Base64 of "buin-account"; it must be the caller's. */
    private void checkDesk(StandInApi client, String sessId) {
        StandInServer.User me = s.users.get(client.gid());
        String expected = android.util.Base64.encodeToString((s.buin + "-" + me.account).getBytes(StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
        if (!expected.equals(sessId)) {
            throw new Fail(StandInServer.ERR_SESSION_GONE, "help-desk conversation not found");
        }
    }

    StandInHttpResp redirect(StandInApi client, String service, String path, String body) {
        JSONObject json = body == null || body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        JSONObject req = json.getJSONObject("req") != null ? json.getJSONObject("req") : json;
        synchronized (s) {
            try {
                if ("upgrade".equals(service) && YDURL.Upgrade.Info.getUrl().equals(path)) {
                    JSONObject upgrade = s.enterprise.getJSONObject("upgrade");
                    boolean newer = upgrade.getIntValue("versionCode") > json.getJSONObject("info").getIntValue("cVer");
                    return StandInHttpResp.json(ok().fluentPut("rsp", new JSONObject().fluentPut("hasNewVersion", newer)
                            .fluentPut("verStr", upgrade.getString("verStr")).fluentPut("isForce", upgrade.getBooleanValue("force"))
                            .fluentPut("url", newer ? upgrade.getString("url") : "")
                            .fluentPut("hisUrl", "").fluentPut("descUrl", "").fluentPut("upDesc", upgrade.getString("desc"))));
                }
                if ("statisc".equals(service) && YDURL.Setting.Check.getUrl().equals(path)) {
                    s.feedback.add(new JSONObject().fluentPut("statis", json.get("data")).fluentPut("gid", client.gid()));
                    return StandInHttpResp.json(ok());
                }
                if (!"helper".equals(service)) {
                    return StandInHttpResp.httpError(404);
                }
                checkDesk(client, req.getString("sessId"));
                return StandInHttpResp.json(helper(client, path, req));
            } catch (Fail f) {
                return failure(f.code, f.getMessage());
            }
        }
    }

    private JSONObject helper(StandInApi client, String path, JSONObject req) {
        HelperDesk desk = desk(client);
        StandInServer.User me = s.users.get(client.gid());
        long now = System.currentTimeMillis() / 1000;
        if (YDURL.Assistant.SignIn.getUrl().equals(path)) {
            JSONObject helper = s.enterprise.getJSONObject("helper");
            JSONArray text = new JSONArray();
            text.add(new JSONObject().fluentPut("txt", helper.getString("welcome")));
            desk.activeTime = now;
            return ok().fluentPut("rsp", new JSONObject().fluentPut("msgType", 0).fluentPut("text", text)
                    .fluentPut("article", helper.getJSONArray("articles")));
        }
        if (YDURL.Assistant.SessionInfo.getUrl().equals(path)) {
            long max = desk.msgs.isEmpty() ? HelperDesk.FIRST : desk.msgs.get(desk.msgs.size() - 1).getLongValue("msgId");
            return ok().fluentPut("rsp", new JSONObject().fluentPut("firstMsgId", HelperDesk.FIRST)
                    .fluentPut("lastReadMsgId", desk.lastRead).fluentPut("maxMsgId", max)
                    .fluentPut("activeTime", desk.activeTime));
        }
        if (YDURL.Assistant.MessageList.getUrl().equals(path)) {
            long from = req.getLongValue("from");
            long count = req.getLongValue("count");
            JSONArray list = new JSONArray();
            // "from" is the first id wanted (the client asks from = last id it has + 1)
            for (JSONObject m : desk.msgs) {
                if (m.getLongValue("msgId") >= from && list.size() < count) {
                    list.add(m);
                }
            }
            return ok().fluentPut("rsp", list);
        }
        if (YDURL.Assistant.HasRead.getUrl().equals(path)) {
            desk.lastRead = Math.max(desk.lastRead, req.getLongValue("msgId"));
            return ok();
        }
        if (YDURL.Assistant.Send.getUrl().equals(path)) {
            JSONObject m = new JSONObject().fluentPut("msgId", HelperDesk.FIRST + desk.msgs.size() + 1L).fluentPut("time", now)
                    .fluentPut("sender", me.account).fluentPut("content", req.getString("content"));
            desk.msgs.add(m);
            desk.lastRead = m.getLongValue("msgId");
            desk.activeTime = now;
            return ok().fluentPut("rsp", new JSONObject().fluentPut("msgId", m.getLongValue("msgId")).fluentPut("time", now));
        }
        if (YDURL.Assistant.SendExtend.getUrl().equals(path)) {
            for (JSONObject m : desk.msgs) {
                if (m.getLongValue("msgId") == req.getLongValue("msgId")) {
                    m.put("extend", req.getString("content"));
                    return ok();
                }
            }
            throw new Fail(StandInServer.ERR_NOT_FOUND, "message not found");
        }
        throw new Fail(StandInServer.ERR_NOT_FOUND, "unknown helper request");
    }

    /** The support staff writes to the account's help-desk conversation; returns the message id. */
    long deskReply(StandInServer.User user, String content) {
        HelperDesk desk = s.helperDesks.get(user.account);
        if (desk == null) {
            desk = new HelperDesk();
            s.helperDesks.put(user.account, desk);
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject m = new JSONObject().fluentPut("msgId", HelperDesk.FIRST + desk.msgs.size() + 1L).fluentPut("time", now)
                .fluentPut("sender", "support").fluentPut("content", content);
        desk.msgs.add(m);
        desk.activeTime = now;
        return m.getLongValue("msgId");
    }

    List<JSONObject> deskMessages(String account) {
        HelperDesk desk = s.helperDesks.get(account);
        return desk == null ? new ArrayList<>() : new ArrayList<>(desk.msgs);
    }

    /** Multipart posts: help-desk uploads, crash reports and feedback. */
    StandInHttpResp multipart(StandInApi client, String service, String path, Map<String, String> text, Map<String, String> fileParts) {
        synchronized (s) {
            try {
                JSONObject record = new JSONObject(new java.util.LinkedHashMap<String, Object>(text));
                if ("helper".equals(service)) {
                    checkDesk(client, text.get("sessId"));
                    HelperDesk desk = desk(client);
                    for (String part : fileParts.values()) {
                        byte[] data = FileCrypto.read(part);
                        if (data == null) {
                            throw new Fail(1, "file part not readable");
                        }
                        desk.files.put(text.get("fileId") != null ? text.get("fileId") : FileCrypto.md5Hex(data), data);
                    }
                    return StandInHttpResp.json(ok());
                }
                if ("full".equals(service) && !client.tokenMatches(text.get("token"))) {
                    throw new Fail(StandInServer.ERR_NOT_LOGGED_IN, "token not valid");
                }
                if (!"full".equals(service) && !"feedback".equals(service) || s.missingEndpoints.contains(path)) {
                    return StandInHttpResp.httpError(404);
                }
                JSONObject attached = new JSONObject();
                JSONObject uploads = new JSONObject();
                for (Map.Entry<String, String> part : fileParts.entrySet()) {
                    byte[] data = FileCrypto.read(part.getValue());
                    attached.put(part.getKey(), data == null ? -1 : data.length);
                    uploads.put(part.getKey(), data);
                }
                record.put("path", path);
                record.put("files", attached);
                record.put("uploads", uploads);
                record.put("gid", client.gid());
                s.feedback.add(record);
                return StandInHttpResp.json(ok().fluentPut("code", 0));
            } catch (Fail f) {
                return failure(f.code, f.getMessage());
            }
        }
    }

    /** Help-desk file download: the conversation is named by the "sessId" part. */
    StandInHttpResp helperDownload(StandInApi client, Map<String, String> text, String fileId, String localPath, CipherHttpCallback cb) {
        byte[] data;
        synchronized (s) {
            try {
                checkDesk(client, text.get("sessId"));
            } catch (Fail f) {
                return failure(f.code, f.getMessage());
            }
            data = desk(client).files.get(fileId);
        }
        if (data == null) {
            return failure(StandInServer.ERR_NOT_FOUND, "file not found");
        }
        return writeFile(data, localPath, null, cb, null);
    }

    /** Reports stored by the side services (feedback, crash reports, statistics), for tests. */
    List<JSONObject> feedback() {
        synchronized (s) {
            return new ArrayList<>(s.feedback);
        }
    }
}
