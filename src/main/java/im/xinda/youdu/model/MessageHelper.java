/*
 * Turns the signed-in user's stored users, sessions and messages into what the screens show: names
 * and titles, unread and notice counts, display items and one-line summaries. Most helpers reach
 * the user's models through models(), which asks AppSessionManager for the current session on
 * every call. Message content goes from parseMessageContent, which uses convertContent to
 * Base64-decode any content that is not JSON, into fillDisplayFields. That method sets the raw
 * msgType, fills the text parts and media infos, and then replaces the type with the chat row kind
 * from displayType. toChatMessage, parseMergedForwards, recordSummary and getDetailText all build
 * on that path, while the last group sorts the department tree and applies contact states to it.
 */
package im.xinda.youdu.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppDataProvider;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.EntInfo;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.TempMessage;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.CallSession;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.FileRef;
import im.xinda.youdu.item.MatchResultInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.MessagePart;
import im.xinda.youdu.item.SelfDefineInfo;
import im.xinda.youdu.item.RecentSessionItem;
import im.xinda.youdu.item.UIAudioInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.item.UIVideoInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ContactInfo;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers on users, sessions and messages: display names and titles, the message content
 * JSON ({"msgType", "text": [{"txt"}|{"em"}|{"img"}|{"atList"}], file/audio/video fields ...}) and
 * the display items built from it.
 */
public final class MessageHelper {

    /**
     * The class holds only static helpers and no state, so it is never instantiated.
     */
    private MessageHelper() {
    }

    /**
     * The session is looked up on every call and never cached, so the helpers follow whichever
     * user session is current. The result is dereferenced without a null check, so callers need a
     * signed-in session.
     */
    private static AppModelManager2 models() {
        return AppSessionManager.getUserSession();
    }

    // ---------------------------------------------------------------- users

    /**
     * Chinese name, then English name, then account; "" for a missing user.
     */
    public static String getDisplayName(UserInfo user) {
        // A null user gives an empty string, so callers can concatenate the result or show it
        // without a null check.
        if (user == null)
            return "";
        if (!StringUtils.isEmpty(user.getChsName()))
            return user.getChsName();
        if (!StringUtils.isEmpty(user.getEngName()))
            return user.getEngName();
        // Empty strings count as missing at each step. For example, chsName "" and engName "Tom"
        // give "Tom". A user with no names and a null account gives "".
        return user.getAccount() == null ? "" : user.getAccount();
    }

    /**
     * A gid the org model cannot resolve reaches getDisplayName as null and yields "".
     */
    public static String getNameOfGid(long gid) {
        return getDisplayName(models().getOrgModel().getUser(gid));
    }

    /**
     * Unlike getDisplayName, this skips the English name and goes straight from the Chinese name
     * to the account.
     */
    public static String getChsNameOrAccount(UserInfo user) {
        if (user == null)
            return "";
        if (!StringUtils.isEmpty(user.getChsName()))
            return user.getChsName();
        return user.getAccount() == null ? "" : user.getAccount();
    }

    public static String getChsNameOrAccount(long gid) {
        return getChsNameOrAccount(models().getOrgModel().getUser(gid));
    }

    /**
     * A user of another enterprise than entId carries that enterprise's name: "name@enterprise".
     */
    public static String formatUserName(UserInfo user, int entId) {
        // The name is computed before the null check, so a null user still returns "".
        String name = getDisplayName(user);
        // Users of the given enterprise, and null users, keep the plain name. Only a user whose
        // entId differs gets the enterprise suffix, for example "Li@Sales Co" when the user is in
        // enterprise 2 and entId is 1.
        if (user == null || user.getEntId() == entId)
            return name;
        String entName = getEnterpriseName(user.getEntId());
        // An unknown enterprise or one with an empty name adds no "@", so the result never ends in
        // a bare "@".
        return StringUtils.isEmpty(entName) ? name : name + "@" + entName;
    }

    /**
     * This returns null when the org model has no record for entId, and both callers handle that
     * null.
     */
    private static String getEnterpriseName(int entId) {
        EntInfo info = models().getOrgModel().getRacById(entId);
        return info == null ? null : info.getName();
    }

    /**
     * The enterprise of a colleague from another enterprise; "" for one's own enterprise.
     */
    public static String getOrgName(long gid) {
        // Whether the colleague belongs to another enterprise is decided from the gid alone, and
        // so is the enterprise id on the next line.
        if (!UserInfo.isOtherEnt(gid))
            return "";
        String name = getEnterpriseName(UserInfo.getEntId(gid));
        return name == null ? "" : name;
    }

    /** The line under a user's name (the Me tab head): the work signature once one is set, else the department. */
    public static String getUserDeptName(long gid) {
        // The label is checked first, so a non-empty signature always wins over the department.
        String signature = models().getOrgModel().getUserLabel(gid);
        if (!StringUtils.isEmpty(signature))
            return signature;
        UserInfo user = models().getOrgModel().getUser(gid);
        if (user == null)
            return "";
        // The department is shown relative to the user's own enterprise. A null department becomes
        // "".
        String dept = user.getDisplayDepartment(user.getEntId());
        return dept == null ? "" : dept;
    }

    /**
     * What this client's connection to the server is doing.
     */
    public static String getConnectionStatusText() {
        // State 3 maps to connected, 1 or 2 to connecting, and any other value, such as 0, to not
        // connected.
        int state = ApiManager.getInstance().getConnectState();
        if (state == 3)
            return ResourceUtils.getString(AppResources.StringRes.connected);
        if (state == 1 || state == 2)
            return ResourceUtils.getString(AppResources.StringRes.connecting);
        return ResourceUtils.getString(AppResources.StringRes.not_connected);
    }

    /**
     * A user the server no longer knows: shown as deleted.
     */
    public static UserInfo createDeletedUser(long gid) {
        UserInfo user = new UserInfo();
        user.setGid(gid);
        user.setDeleted(true);
        // The gid's digits become the Chinese name, so getDisplayName shows, for example, "10023"
        // rather than an empty name.
        user.setChsName(String.valueOf(gid));
        return user;
    }

    /**
     * Stands in for a user whose details are not loaded yet.
     */
    public static UserInfo createPlaceholderUser(long gid) {
        UserInfo user = new UserInfo();
        user.setGid(gid);
        user.setFake(true);
        // The empty Chinese name makes getDisplayName fall through to the English name and then
        // the account, and the fake flag marks the user as not yet loaded.
        user.setChsName("");
        return user;
    }

    public static ContactInfo toContactInfo(UserInfo user) {
        // A null user becomes a contact with gid 0 and an empty name, not null.
        if (user == null)
            return new ContactInfo(0L, "");
        return new ContactInfo(user.getGid(), getDisplayName(user));
    }

    /**
     * A member row: the gid is kept as sort key, the shown name (what the member list binds and
     * sorts by) and position as title.
     */
    public static RecentSessionItem toContactItem(UserInfo user) {
        // The user must not be null, because its gid is read directly. The display name fills both
        // name slots, so binding and sorting use the same text.
        return new RecentSessionItem(user.getGid(), getDisplayName(user), getDisplayName(user),
                user.getDisplayPosition(), false, null);
    }

    public static boolean isStarredUser(long gid) {
        return models().getFileModel().isFreqUser(gid);
    }

    public static boolean isStarredSession(String sessionId) {
        return models().getFileModel().isFreqSession(sessionId);
    }

    /**
     * Members are ordered by name as Chinese collation sorts them, then by gid.
     */
    public static int compareUserOrder(long gid1, long gid2) {
        // Equal gids return at once and skip two name lookups.
        if (gid1 == gid2)
            return 0;
        // A Chinese collator orders the names, and the gid breaks ties, so two distinct users
        // never compare as equal. For example, two users named "Wang" with gids 5 and 9 order 5
        // before 9.
        int ret = Collator.getInstance(Locale.CHINA).compare(getNameOfGid(gid1), getNameOfGid(gid2));
        return ret != 0 ? ret : Long.compare(gid1, gid2);
    }

    // ---------------------------------------------------------------- sessions

    /**
     * The session's title; without one, the peer's name or the first members' names.
     */
    public static String buildSessionTitle(SessionInfo session) {
        // A null session gives "". An explicit title comes next, then the peer's name for a
        // one-to-one chat, and then the names of the group's members.
        if (session == null)
            return "";
        if (!StringUtils.isEmpty(session.getTitle()))
            return session.getTitle();
        if (!session.isGroupChat())
            return getNameOfGid(session.getPeerGid());
        List<Long> members = session.getMembers();
        if (members == null)
            return "";
        // Up to three member names are joined with "、". Members [1, 2, 3, 4] give "A、B、C", and an
        // empty member list gives "".
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Long gid : members) {
            // The loop stops after three names however many members the group has.
            if (n == 3)
                break;
            // The separator goes only between names, never before the first.
            if (sb.length() > 0)
                sb.append("、");
            sb.append(getNameOfGid(gid));
            n++;
        }
        return sb.toString();
    }

    /**
     * The span carries only the plain title, with no styling.
     */
    public static CharSequence buildSessionNameSpan(SessionInfo session) {
        return new SpannableString(buildSessionTitle(session));
    }

    public static String getSessionNameById(String sessionId) {
        return buildSessionTitle(models().getSessionModel().findSession(sessionId));
    }

    /**
     * This is the same lookup as getSessionNameById, which returns "" when the session is not
     * found.
     */
    public static String getSessionTitle(String sessionId) {
        return getSessionNameById(sessionId);
    }

    public static boolean isSessionNotifyOff(SessionInfo session) {
        // A null session is never reported as muted.
        return session != null && models().getCacheModel().isSessionMuted(session.getSessionId());
    }

    /**
     * Counts kept locally are keyed by the session's cell id; a session without one counts the
     * messages past its read position.
     */
    public static void fillUnreadCounts(List<SessionInfo> sessions, Map<Long, Integer> counts) {
        // If either argument is null, nothing is changed.
        if (sessions == null || counts == null)
            return;
        for (SessionInfo session : sessions) {
            // Counts are looked up by the session's cell id, and every element of the list must be
            // non-null.
            Integer count = counts.get(session.getCellId());
            // With counts {7: 3}, a session with cell id 7 gets 3, while a session with cell id 8
            // falls back to its own getUnreadMsgCount().
            session.setUnreadCount(count != null ? count : session.getUnreadMsgCount());
        }
    }

    public static int getTotalUnreadCount() {
        // A null map gives 0, and null values are skipped, so counts {1: 2, 2: null, 3: 5} sum to
        // 7.
        Map<Long, Integer> counts = models().getFileModel().getUnreadCounts();
        int total = 0;
        if (counts != null) {
            for (Integer count : counts.values()) {
                if (count != null)
                    total += count;
            }
        }
        return total;
    }

    /**
     * A call room as the server describes it: {sessionId, initiator, voipType (0 audio, 1 video),
     * closed, channelId, devId, members: [{gid, state, deviceId}]}.
     */
    public static CallSession parseGroupInfo(JSONObject json) {
        // A null JSON gives a null session, not an empty one.
        if (json == null)
            return null;
        // The session is active unless "closed" is true. A missing "closed" reads as false, so the
        // session counts as active.
        CallSession session = new CallSession(!json.getBooleanValue("closed"));
        session.setSessionId(json.getString("sessionId"));
        String channelId = json.getString("channelId");
        // Without a channelId, the sessionId doubles as the channel.
        session.setChannelId(channelId != null ? channelId : json.getString("sessionId"));
        session.setDevId(json.getString("devId"));
        session.setVoipType(json.getIntValue("voipType"));
        List<Long> members = new ArrayList<>();
        List<Long> joined = new ArrayList<>();
        JSONArray array = json.getJSONArray("members");
        if (array != null) {
            // A member may be an object or a bare number. For example, [{gid: 5, state: 1}, {gid:
            // 6, state: 0}, 7] gives members [5, 6, 7] and joined [5]. Bare numbers are never
            // counted as joined, and items of any other type are skipped.
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    members.add(((JSONObject) item).getLongValue("gid"));
                    // state 1: in the call; 0 invited
                    if (((JSONObject) item).getIntValue("state") == 1)
                        joined.add(((JSONObject) item).getLongValue("gid"));
                } else if (item instanceof Number)
                    members.add(((Number) item).longValue());
            }
        }
        session.setMembers(members);
        session.setJoined(joined);
        return session;
    }

    public static boolean isGroupSession(MessageInfo message) {
        // Whether a session is a group is read from the session id alone. A null message gives
        // false.
        return message != null && SessionInfo.isGroupSessionId(message.getSessionId());
    }

    /**
     * True when the message mentions this user (normally or as an alarm).
     */
    public static boolean isMentionedMe(MessageInfo message) {
        if (message == null)
            return false;
        // The message model holds, per session id, a pair of message id lists. A message counts as
        // a mention when its id is in either list of its session's pair.
        HashMap<String, Pair<List<Long>, List<Long>>> atIds = models().getMessageModel().getPendingMessages();
        Pair<List<Long>, List<Long>> ids = atIds == null ? null : atIds.get(message.getSessionId());
        if (ids == null)
            return false;
        return (ids.first != null && ids.first.contains(message.getMsgId()))
                || (ids.second != null && ids.second.contains(message.getMsgId()));
    }

    // ---------------------------------------------------------------- apps

    public static AppInfo findAppById(List<AppInfo> apps, String appId) {
        // This returns the first app whose id equals appId. Null inputs or no match give null.
        if (apps == null || appId == null)
            return null;
        for (AppInfo app : apps) {
            if (appId.equals(app.getAppId()))
                return app;
        }
        return null;
    }

    /**
     * The apps the enterprise shows (pinned): (system apps, enterprise apps), each in list order,
     * as the workspace's and the app list's "system" and "enterprise" groups take them.
     */
    public static Pair<ArrayList<AppInfo>, ArrayList<AppInfo>> splitAppsByPin(List<AppInfo> apps) {
        // Unpinned apps are dropped. Pinned assistant apps go to the first list and all other
        // pinned apps to the second, each keeping the input order. A null list gives two empty
        // lists.
        ArrayList<AppInfo> system = new ArrayList<>();
        ArrayList<AppInfo> others = new ArrayList<>();
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app.isPinned())
                    (app.isAssistant() ? system : others).add(app);
            }
        }
        return new Pair<>(system, others);
    }

    public static int getNoticeCountByAppId(List<AppNotice> notices, String appId) {
        // The counts of every notice with a matching app id are summed, so several notices of one
        // app add up.
        int count = 0;
        if (notices == null || appId == null)
            return 0;
        for (AppNotice notice : notices) {
            if (appId.equals(notice.getAppId()))
                count += notice.getCount();
        }
        return count;
    }

    /**
     * The count of every notice in the list is summed, whatever app it belongs to. A null list
     * gives 0.
     */
    public static int getAppNoticeCount() {
        List<AppNotice> notices = models().getFileModel().getNoticeList();
        int count = 0;
        if (notices != null) {
            for (AppNotice notice : notices)
                count += notice.getCount();
        }
        return count;
    }

    /**
     * Notices of the desk assistant app; they are not counted on the app badge.
     */
    public static int getDeskAssistantCount() {
        return getNoticeCountByAppId(models().getFileModel().getNoticeList(), "sysHtmlDeskAssistant");
    }

    /**
     * This is true as soon as the summed notice count is above zero.
     */
    public static boolean hasUnreadAppNotice() {
        return getAppNoticeCount() > 0;
    }

    public static boolean containsItemName(List<FileRef> items, String name) {
        if (items == null || name == null)
            return false;
        // A ref matches when its file id equals name. Null inputs give false.
        for (FileRef ref : items) {
            if (name.equals(ref.getFileId()))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- build flags

    /**
     * The build hides the assistant (and the channels it brings).
     */
    public static boolean isActiveAccount() {
        // Without a data provider this is false. Otherwise it is the negation of the provider's
        // isReady().
        AppDataProvider provider = AppRuntime.instance.getAppDataProvider();
        return provider != null && !provider.isReady();
    }

    /**
     * The build logs in with an account only, so the account form is the one shown.
     */
    public static boolean hasPendingAccount() {
        // Without a data provider this is false. Otherwise it is the negation of the provider's
        // isActive(), the same call canForward in CurrentUser reads.
        AppDataProvider provider = AppRuntime.instance.getAppDataProvider();
        return provider != null && !provider.isActive();
    }

    // ---------------------------------------------------------------- message content

    /**
     * The message's content JSON (the assistant's Base64 contents decoded); null when it does not parse.
     */
    public static JSONObject parseMessageContent(MessageInfo message) {
        // A null message or null content returns null at once, without logging.
        if (message == null || message.getContent() == null)
            return null;
        try {
            // A parse failure, including text that does not decode to valid JSON, is logged and
            // gives null, so callers check for null instead of catching.
            return JSON.parseObject(convertContent(message.getContent()));
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }

    public static int getMsgType(JSONObject content) {
        // Null content gives -1, which every switch on the type sends to its default branch. A
        // present object with no "msgType" reads as 0.
        return content == null ? -1 : content.getIntValue("msgType");
    }

    /**
     * Contents the server sends Base64 encoded are decoded; JSON passes as it is.
     */
    public static String convertContent(String content) {
        if (content == null)
            return null;
        // Leading whitespace is ignored for the "{" test, but JSON content is returned untrimmed.
        String trimmed = content.trim();
        if (trimmed.startsWith("{"))
            return content;
        try {
            // Any other content is Base64-decoded as UTF-8 text. If decoding throws, the original
            // text comes back unchanged, and parseMessageContent then usually fails to parse it
            // and returns null.
            return new String(Base64.decode(trimmed, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return content;
        }
    }

    /**
     * A tip (type 21) that this user is not to see: an "others" entry for this gid with
     * "unDisplay".
     */
    public static boolean isUnDisplayed(JSONObject content) {
        if (content == null)
            return false;
        JSONArray others = content.getJSONArray("others");
        if (others == null)
            return false;
        // The signed-in gid is read once, and every "others" entry is checked against it.
        long me = models().getAccountInfo().getGid();
        for (int i = 0; i < others.size(); i++) {
            // Each entry of "others" must be a JSON object. An entry needs both this gid in its
            // "gids" and "unDisplay" true. For example, others [{gids: [5], unDisplay: true}]
            // hides the tip from gid 5 only.
            JSONObject other = others.getJSONObject(i);
            JSONArray gids = other.getJSONArray("gids");
            if (gids != null && containsGid(gids, me) && other.getBooleanValue("unDisplay"))
                return true;
        }
        return false;
    }

    /**
     * Only numeric entries are compared, so a gid written as a string never matches.
     */
    private static boolean containsGid(JSONArray gids, long gid) {
        for (int j = 0; j < gids.size(); j++) {
            Object value = gids.get(j);
            if (value instanceof Number && ((Number) value).longValue() == gid)
                return true;
        }
        return false;
    }

    /**
     * A recall tip whose text may be edited again by its sender.
     */
    public static boolean isReeditable(JSONObject content) {
        // A missing or false "reEdit" means the tip cannot be edited again.
        return content != null && content.getBooleanValue("reEdit");
    }

    /**
     * Mentions in forwarded text become plain text: the mention list and mentioned users go.
     */
    public static void normalizeAtMessage(JSONObject content) {
        // content must be non-null, because it is dereferenced at once.
        JSONArray text = content.getJSONArray("text");
        if (text != null) {
            // The loop walks backwards, so removing a segment never shifts the indices it still
            // has to visit.
            for (int i = text.size() - 1; i >= 0; i--) {
                Object item = text.get(i);
                if (item instanceof JSONObject && ((JSONObject) item).containsKey("atList"))
                    text.remove(i);
            }
        }
        content.remove("atUser");
        content.remove("reference");
        // Once the mentions and the quote are gone, the message is retyped as 0, the plain text
        // row in displayType.
        content.put("msgType", 0);
    }

    /**
     * Read receipt states {"gid": read} as (unread gids, read gids).
     */
    public static Pair<List<Long>, List<Long>> splitMemberIdsByFlag(JSONObject receipts) {
        // Each key is parsed as a gid. Only a value of exactly Boolean true counts as read, while
        // false, numbers or null count as unread. For example, {"5": true, "6": false} gives ([6],
        // [5]).
        List<Long> unread = new ArrayList<>();
        List<Long> read = new ArrayList<>();
        if (receipts != null) {
            for (Map.Entry<String, Object> entry : receipts.entrySet()) {
                try {
                    long gid = Long.parseLong(entry.getKey());
                    (Boolean.TRUE.equals(entry.getValue()) ? read : unread).add(gid);
                } catch (NumberFormatException e) {
                    // A key that is not a number is logged and skipped, so one bad entry does not
                    // drop the rest.
                    LogUtils.logThrowable(e);
                }
            }
        }
        return new Pair<>(unread, read);
    }

    /**
     * A segment contributes its "txt", else its "em", else its link title. Image segments and
     * non-object items contribute nothing. A null array gives "".
     */
    private static String joinText(JSONArray text) {
        StringBuilder sb = new StringBuilder();
        if (text == null)
            return "";
        for (int i = 0; i < text.size(); i++) {
            Object item = text.get(i);
            if (!(item instanceof JSONObject))
                continue;
            JSONObject seg = (JSONObject) item;
            if (seg.containsKey("txt"))
                sb.append(seg.getString("txt"));
            else if (seg.containsKey("em"))
                sb.append(seg.getString("em"));
            else if (seg.containsKey("link"))
                sb.append(seg.getJSONObject("link").getString("title"));
        }
        return sb.toString();
    }

    /** The ranges of the text's link segments ({"link": {"title", "url"}}) in the joined text. */
    private static void addLinks(MessagePart part, JSONArray text) {
        for (int i = 0; text != null && i < text.size(); i++) {
            if (text.get(i) instanceof JSONObject && ((JSONObject) text.get(i)).containsKey("link")) {
                JSONObject link = ((JSONObject) text.get(i)).getJSONObject("link");
                // A link starts where the joined text of all earlier segments ends and spans its
                // title. For example, [{txt: "see "}, {link: {title: "doc", url: u}}] gives the
                // range 4 to 7.
                int start = joinText(new JSONArray(text.subList(0, i))).length();
                part.getLinks().getLinks().add(new SelfDefineInfo.Link(start, start + link.getString("title").length(), link.getString("url")));
            }
        }
    }

    /**
     * The text of a tip in the app's language ("simplified", "traditional" or "english").
     */
    private static String tipText(JSONObject content) {
        String key;
        // Language type 1 reads "traditional", 2 reads "english", and any other value reads
        // "simplified".
        switch (LanguageUtil.getLanguageType()) {
            case 1:
                key = "traditional";
                break;
            case 2:
                key = "english";
                break;
            default:
                key = "simplified";
                break;
        }
        JSONArray text = content.getJSONArray(key);
        // If the language's array is missing, the generic "text" array is used. If both are
        // missing, joinText gives "".
        if (text == null)
            text = content.getJSONArray("text");
        return joinText(text);
    }

    public static void fillFileInfo(UIFileInfo info, JSONObject json) {
        if (info == null || json == null)
            return;
        // The size is read as an int, and the local path and state are refreshed right after from
        // the attachment record.
        info.setFileId(json.getString("id"));
        info.setFileName(json.getString("name"));
        info.setFileSize(json.getIntValue("size"));
        refreshFileState(info);
    }

    public static void fillImageInfo(UIImageInfo info, JSONObject json) {
        if (info == null || json == null)
            return;
        // The shared file fields and the state come first, and then the image's own dimensions.
        fillFileInfo(info, json);
        info.setWidth(json.getIntValue("width"));
        info.setHeight(json.getIntValue("height"));
        // Only an "isGif" of exactly 1 marks the image as animated.
        info.setAnimated(json.getIntValue("isGif") == 1);
        info.setOriginal(json.getBooleanValue("isOrig"));
    }

    public static void fillAudioInfo(UIAudioInfo info, JSONObject json) {
        if (info == null || json == null)
            return;
        fillFileInfo(info, json);
        // "time" is read as an int, in whatever unit the content uses.
        info.setDuration(json.getIntValue("time"));
    }

    public static void fillVideoInfo(UIVideoInfo info, JSONObject json) {
        if (info == null || json == null)
            return;
        fillFileInfo(info, json);
        info.setWidth(json.getIntValue("width"));
        info.setHeight(json.getIntValue("height"));
        info.setDuration(json.getIntValue("time"));
    }

    /**
     * Where the file is kept locally and whether it is there, from its attachment record.
     */
    public static void refreshFileState(UIFileInfo info) {
        // Without a file id there is no attachment to look up, so the path and state are left
        // unchanged.
        if (info == null || StringUtils.isEmpty(info.getFileId())) {
            return;
        }
        Attachment attachment = models().getFileDataModel().findAttachment(info.getFileId());
        String path = attachment == null ? null : attachment.getPath();
        info.setLocalPath(path);
        // The order of checks matters. A file present on disk counts as existing even when its
        // record says it is not on the server. Next come not in server and failed, and everything
        // else is pending, including when there is no attachment record at all.
        if (!StringUtils.isEmpty(path) && FileUtils.fileExists(path)) {
            info.setState(UIFileInfo.State.EXITS);
        } else if (attachment != null && attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            info.setState(UIFileInfo.State.NOT_IN_SERVER);
        } else if (attachment != null && attachment.getState() == Attachment.AttachmentState.FAILED.getValue()) {
            info.setState(UIFileInfo.State.FAILED);
        } else {
            info.setState(UIFileInfo.State.PENDING);
        }
    }

    /**
     * Fills a display item from message content: type, text parts and the images, file, voice
     * or video it carries.
     */
    public static void fillDisplayFields(MessageItem item, JSONObject content) {
        // For null input the item is left untouched, including its type.
        if (item == null || content == null)
            return;
        int type = getMsgType(content);
        // The raw msgType is stored first, and displayType replaces it at the end with the row
        // kind, using the parts filled below.
        item.setType(type);
        switch (type) {
            case 1: {
                JSONArray text = content.getJSONArray("text");
                int part = 0;
                StringBuilder sb = new StringBuilder();
                // Each image segment closes the current text part. For example, [txt "a", img X,
                // txt "b"] gives part 0 "a", image 0 X and part 1 "b". Only the first two images
                // fill image infos.
                for (int i = 0; text != null && i < text.size(); i++) {
                    JSONObject seg = text.getJSONObject(i);
                    if (seg.containsKey("img")) {
                        item.getPart(part).setText(sb.toString());
                        sb.setLength(0);
                        if (part < 2) {
                            fillImageInfo(item.getImageInfo(part), seg.getJSONObject("img"));
                            part++;
                        }
                    } else if (seg.containsKey("txt")) {
                        sb.append(seg.getString("txt"));
                    } else if (seg.containsKey("em")) {
                        sb.append(seg.getString("em"));
                    }
                }
                // The text after the last image goes into the part following the images that were
                // kept.
                item.getPart(part).setText(sb.toString());
                break;
            }
            case 3:
            case 11:
                // Types 3 and 11 read the file fields from the top level of the content, while
                // type 18 reads them from the nested "file" object.
                fillFileInfo(item.getFileInfo(), content);
                break;
            case 4:
                fillAudioInfo(item.getAudioInfo(), content);
                break;
            case 13:
                fillVideoInfo(item.getVideoInfo(), content);
                break;
            case 16:
                // Type 16 fills the first image from the nested "img" object and sets no text
                // parts.
                fillImageInfo(item.getFirstImage(), content.getJSONObject("img"));
                break;
            case 18:
                fillFileInfo(item.getFileInfo(), content.getJSONObject("file"));
                break;
            case 12:
                // A merged record shows its title as text and as the link title. The content and
                // the summary are both the first four lines from recordSummary.
                item.getPrimaryPart().setText(content.getString("title"));
                item.getLinkInfo().setTitle(content.getString("title"));
                item.getLinkInfo().setContent(recordSummary(content.getJSONArray("list")));
                item.getLinkInfo().setSummary(item.getLinkInfo().getContent());
                break;
            case 20:
                // A recall record only marks tip type 3 here, and toChatMessage then fills in who
                // recalled it.
                item.getSourceInfo().setTipType(3);
                break;
            case 21:
                item.getSourceInfo().setTipType(2);
                // Tip type 2 carries the localized tip text, which also fills the primary part.
                item.getSourceInfo().setText(tipText(content));
                item.getPrimaryPart().setText(tipText(content));
                break;
            case 26: {
                String title = content.getString("title");
                String address = content.getString("address");
                // The address goes on a second line only when present, for example "Cafe\nMain St"
                // or just "Cafe".
                item.getPrimaryPart().setText(StringUtils.isEmpty(address) ? title : title + "\n" + address);
                // the location row shows the place and its map picture
                item.getMeetingInfo().setTitle(title);
                item.getMeetingInfo().setAddress(address);
                item.getMeetingInfo().setImageUrl(content.getString("fileId"));
                UIImageInfo image = item.getFirstImage();
                // "fileId" serves both as the map picture's URL and as the first image's file id,
                // so the image gets a local path and state.
                image.setFileId(content.getString("fileId"));
                refreshFileState(image);
                break;
            }
            default: {
                JSONArray text = content.getJSONArray("text");
                // Mention names are read only from a first segment that holds "atList". An
                // "atList" segment anywhere else adds nothing to the shown text, because joinText
                // ignores it.
                if (text != null && text.size() > 0 && text.get(0) instanceof JSONObject
                        && ((JSONObject) text.get(0)).containsKey("atList")) {
                    JSONArray names = ((JSONObject) text.get(0)).getJSONArray("atList");
                    item.setAtNames(names.toJavaList(String.class));
                }
                JSONArray atUser = content.getJSONArray("atUser");
                if (atUser != null)
                    item.setAtUserIds(atUser.toJavaList(Long.class));
                item.getPrimaryPart().setText(joinText(text));
                addLinks(item.getPrimaryPart(), text);
                JSONObject reference = content.getJSONObject("reference");
                // A "reference" object turns the item into a quoted reply. The quoted sender, time
                // and joined text fill the location info, and displayType maps type 10 with a
                // reference to row kind 7.
                if (reference != null) {
                    item.getLocationInfo().setSessionId(reference.getString("sessionId"));
                    item.getLocationInfo().setMsgId(reference.getLongValue("msgId"));
                    item.getLocationInfo().setSender(reference.getLongValue("sender"));
                    item.getLocationInfo().setSenderName(reference.getString("senderName"));
                    item.getLocationInfo().setTime(reference.getLongValue("time"));
                    item.getLocationInfo().setText(joinText(reference.getJSONArray("text")));
                }
                break;
            }
        }
        // The final row kind replaces the raw msgType, so later readers such as toChatMessage and
        // getChatImages see row kinds, not content types.
        item.setType(displayType(type, content, item));
    }

    /**
     * The chat row kind of a content type: 0 text, 1 image, 2 file, 3 voice, 4 tip, 5 text with
     * images, 6 not supported, 7 quoted reply, 8 merged record, 9 video, 22 vote, 24 location.
     */
    private static int displayType(int msgType, JSONObject content, MessageItem item) {
        switch (msgType) {
            case 0:
            case 7:
            case 15:
                return 0;
            case 10:
                // Type 10 becomes a quoted reply row only when a reference is present, and a plain
                // text row otherwise.
                return content.containsKey("reference") ? 7 : 0;
            case 1:
            case 16:
                // An image message with no text in parts 0 and 1 and no second image is a pure
                // image row (1). A caption or a second image makes it mixed (5). For example, a
                // single image gives 1, and "hi" plus an image gives 5.
                boolean textless = StringUtils.isEmpty(item.getPart(0).getText()) && StringUtils.isEmpty(item.getPart(1).getText())
                        && !item.getImageInfo(1).hasFileId();
                return textless ? 1 : 5;
            case 3:
            case 11:
            case 18:
                return 2;
            case 4:
                return 3;
            case 20:
            case 21:
                return 4;
            case 12:
                return 8;
            case 13:
                return 9;
            case 22:
                return 22;
            case 26:
                return 24;
            // Every other type, including -1 for content that did not parse, becomes the
            // unsupported row.
            default:
                return 6;
        }
    }

    /** The first lines of a merged record: "sender: text" per message. */
    private static String recordSummary(JSONArray list) {
        StringBuilder sb = new StringBuilder();
        // At most four entries are summarized. Each entry's content is converted and then parsed
        // again by getDetailText, so Base64 entries work, and a nested record shows as its history
        // marker and title.
        for (int i = 0; list != null && i < list.size() && i < 4; i++) {
            JSONObject entry = list.getJSONObject(i);
            MessageInfo inner = new MessageInfo();
            inner.setContent(convertContent(entry.getString("content")));
            sb.append(sb.length() > 0 ? "\n" : "").append(entry.getString("senderName")).append(": ").append(getDetailText(inner));
        }
        return sb.toString();
    }

    public static MessageItem toChatMessage(MessageInfo message) {
        MessageItem item = new MessageItem();
        // A null message yields a blank item, not null.
        if (message == null)
            return item;
        // The display fields come first, because the recall text below depends on the row kind and
        // the tip type set here.
        fillDisplayFields(item, parseMessageContent(message));
        // The row's fields as the chat list reads them: msgId holds the session, sendTime the
        // sender, senderId the sender's name, fileSize the message id, uploaded "sent by me".
        item.setMsgId(message.getSessionId());
        item.setSenderId(getNameOfGid(message.getSender()));
        item.setSendTime(message.getSender());
        item.setTime(message.getSendTime());
        item.setFileSize(message.getMsgId());
        // The row counts as sent by me when the sender is the signed-in gid, and this also picks
        // "you" in the recall text.
        item.setUploaded(message.getSender() == models().getAccountInfo().getGid());
        if (message.getReceipt() != null) {
            Pair<List<Long>, List<Long>> states = splitMemberIdsByFlag(message.getReceipt());
            // The total is read plus unread and done is read. For example, {"5": true, "6": false,
            // "7": true} gives total 3 and done 2.
            item.setTotalCount(states.first.size() + states.second.size());
            item.setDoneCount(states.second.size());
        }
        // Row kind 4 covers types 20 and 21, but only type 20 sets tip type 3, so only recall
        // records get this text.
        if (item.getType() == 4 && item.getSourceInfo().getTipType() == 3)
            item.getSourceInfo().setText(ResourceUtils.getString(AppResources.StringRes.fs_recalled_a_msg,
                    item.isUploaded() ? ResourceUtils.getString(R.string.you) : item.getSenderId()));
        item.setMsgState(message.getMsgState());
        item.setLocalId(message.getId());
        item.setRead(message.isRead());
        item.setDeleted(message.isDeleted());
        return item;
    }

    /**
     * The messages a compound message (type 12) carries, each with its sender and time.
     */
    public static List<MessageItem> parseMergedForwards(MessageInfo message) {
        List<MessageItem> items = new ArrayList<>();
        JSONObject content = parseMessageContent(message);
        // Content that does not parse, or has no "list", gives an empty list.
        JSONArray list = content == null ? null : content.getJSONArray("list");
        if (list == null)
            return items;
        for (int i = 0; i < list.size(); i++) {
            JSONObject forwarded = list.getJSONObject(i);
            MessageItem item = new MessageItem();
            String encoded = forwarded.getString("content");
            JSONObject inner = null;
            try {
                // A failed parse is logged, and inner stays null, so the item keeps blank display
                // fields but still gets its sender and times below.
                inner = JSON.parseObject(convertContent(encoded));
            } catch (Exception e) {
                LogUtils.logThrowable(e);
            }
            fillDisplayFields(item, inner);
            item.setSenderId(forwarded.getString("senderName"));
            item.setSendTime(forwarded.getLongValue("sender"));
            item.setTime(forwarded.getLongValue("sendTime"));
            items.add(item);
        }
        return items;
    }

    /**
     * The contents to send when a message is forwarded: mode 0 to the file assistant, 1 from an
     * assistant session, 2 otherwise. Text goes as it was; from an assistant session a mixed
     * message splits into its text and each image, as the assistant stores them apart.
     */
    public static List<String> buildSendPayloads(MessageItem item, String content, int mode) {
        List<String> payloads = new ArrayList<>();
        // Anything but mode 1 with an image row (1) or a mixed row (5) is sent as one unchanged
        // payload. The check uses the row kind set by fillDisplayFields.
        if (mode != 1 || (item.getType() != 1 && item.getType() != 5)) {
            payloads.add(content);
            return payloads;
        }
        // In the splitting path, content must already be JSON text, because it is parsed without
        // convertContent.
        JSONObject json = JSON.parseObject(content);
        JSONArray text = json.getJSONArray("text");
        JSONArray plain = new JSONArray();
        for (int i = 0; text != null && i < text.size(); i++) {
            JSONObject seg = text.getJSONObject(i);
            if (seg.containsKey("img")) {
                // Each image segment becomes its own type 1 message whose text holds only that
                // segment.
                JSONObject image = new JSONObject();
                JSONArray one = new JSONArray();
                one.add(seg);
                image.put("msgType", 1);
                image.put("text", one);
                payloads.add(image.toJSONString());
            } else {
                plain.add(seg);
            }
        }
        // All non-image segments are merged into one type 0 message placed first. For example,
        // [txt "hi", img A, img B] gives [text "hi", image A, image B], and an image-only message
        // gives only image payloads.
        if (!plain.isEmpty()) {
            JSONObject textMsg = new JSONObject();
            textMsg.put("msgType", 0);
            textMsg.put("text", plain);
            payloads.add(0, textMsg.toJSONString());
        }
        return payloads;
    }

    public static TempMessage toTempMessage(MessageInfo message) {
        // message must be non-null. The content is copied as stored, without any Base64 decoding.
        TempMessage temp = new TempMessage();
        temp.setSessionId(message.getSessionId());
        temp.setSender(message.getSender());
        temp.setContent(message.getContent());
        temp.setMsgId(message.getMsgId());
        temp.setType(message.getType());
        temp.setSendTime(message.getSendTime());
        return temp;
    }

    /** A recall record names its sender in its own text: lists and notifications add no "name: ". */
    public static boolean isRecallRecord(MessageInfo message) {
        // Content that does not parse reads as -1, so it never counts as a recall.
        return getMsgType(parseMessageContent(message)) == 20;
    }

    /**
     * One line for session lists and notifications.
     */
    public static String getDetailText(MessageInfo message) {
        JSONObject content = parseMessageContent(message);
        // Content that does not parse gives an empty line.
        if (content == null)
            return "";
        switch (getMsgType(content)) {
            case 1: {
                MessageItem item = new MessageItem();
                // Text with images is rebuilt through fillDisplayFields. Three text parts are
                // joined, with the picture marker after parts 0 and 1 when that image is present,
                // so "a", an image and "b" read as "a" followed by the marker and "b".
                fillDisplayFields(item, content);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    sb.append(item.getPart(i).getText() == null ? "" : item.getPart(i).getText());
                    if (i < 2 && item.getImageInfo(i).hasFileId())
                        sb.append(ResourceUtils.getString(AppResources.StringRes.pic_with_bracket));
                }
                return sb.toString();
            }
            case 3:
            case 11:
                return ResourceUtils.getString(AppResources.StringRes.file_with_bracket) + content.getString("name");
            case 18: {
                JSONObject file = content.getJSONObject("file");
                // Without a nested "file" object, only the file marker is shown.
                return ResourceUtils.getString(AppResources.StringRes.file_with_bracket) + (file == null ? "" : file.getString("name"));
            }
            case 4:
                return "[" + ResourceUtils.getString(R.string.voice) + "]";
            case 13:
                return ResourceUtils.getString(AppResources.StringRes.video_with_bracket);
            case 16:
                return ResourceUtils.getString(AppResources.StringRes.pic_with_bracket);
            case 12:
                return ResourceUtils.getString(AppResources.StringRes.history_with_bracket) + content.getString("title");
            case 26:
                return ResourceUtils.getString(AppResources.StringRes.location_with_bracket) + content.getString("title");
            case 20:
                // The recall line names "you" when the signed-in user recalled the message, and
                // otherwise the sender's name.
                return ResourceUtils.getString(AppResources.StringRes.fs_recalled_a_msg,
                        message.getSender() == models().getAccountInfo().getGid() ? ResourceUtils.getString(R.string.you) : getNameOfGid(message.getSender()));
            case 21:
                return tipText(content);
            default:
                // Any other type that has a "text" array, such as 0 or 10, shows its joined text.
                // Only content without one shows the unsupported marker.
                if (content.containsKey("text"))
                    return joinText(content.getJSONArray("text"));
                return ResourceUtils.getString(AppResources.StringRes.msg_not_support_with_bracket);
        }
    }

    /**
     * (title, text) of a message notification: the session's name and "sender: text" for groups;
     * the assistant's messages show the text alone.
     */
    public static Pair<String, String> buildNotificationText(MessageInfo message, boolean assistant) {
        String title = getSessionNameById(message.getSessionId());
        String text = getDetailText(message);
        // Group messages get a "sender: " prefix, except in assistant notifications and recall
        // records, whose text already names the sender.
        if (!assistant && isGroupSession(message) && !isRecallRecord(message))
            text = getNameOfGid(message.getSender()) + ": " + text;
        return new Pair<>(title, text);
    }

    public static String getUnsupportedTip(MessageItem item) {
        // The item is not read, so every unsupported message gets the same marker.
        return ResourceUtils.getString(AppResources.StringRes.msg_not_support_with_bracket);
    }

    /**
     * The images among items[begin..end) and the position in that list of the image of
     * items[begin].
     */
    public static Pair<List<ChatImageInfo>, Integer> getChatImages(List<MessageItem> items, int beginIndex, int endIndex) {
        List<ChatImageInfo> images = new ArrayList<>();
        int position = 0;
        if (items == null)
            return new Pair<>(images, 0);
        // The range is clamped to the list, so an end past the last item or a negative begin is
        // safe.
        int end = Math.min(endIndex, items.size());
        for (int i = Math.max(0, beginIndex); i < end; i++) {
            MessageItem item = items.get(i);
            // Only image (1) and mixed (5) rows hold chat images, and each contributes up to its
            // two image infos.
            if (item.getType() != 1 && item.getType() != 5)
                continue;
            if (i == beginIndex)
                position = images.size();
            for (int k = 0; k < 2; k++) {
                if (item.getImageInfo(k).hasFileId())
                    images.add(ChatImageInfo.fromMessage(item, k));
            }
        }
        return new Pair<>(images, position);
    }

    public static UIFileInfo toUIFileInfo(File file) {
        UIFileInfo info = new UIFileInfo();
        info.setFileId(file.getFileId());
        info.setFileName(file.getName());
        info.setLocalPath(file.getPath());
        // The file length is cast to int for the size field. The state depends only on whether the
        // path exists on disk.
        info.setFileSize((int) file.length());
        info.setState(FileUtils.fileExists(file.getPath()) ? UIFileInfo.State.EXITS : UIFileInfo.State.PENDING);
        return info;
    }

    // ---------------------------------------------------------------- text on screen

    public static SpannableStringBuilder buildRichText(Context context, String content) {
        return new MessageTextParser().parseSummary(context, content, true);
    }

    /**
     * The first occurrence of keyword in text (ignoring case) is highlighted.
     */
    public static CharSequence highlightKeyword(Context context, String keyword, String text) {
        if (text == null)
            return "";
        if (StringUtils.isEmpty(keyword))
            return text;
        // Both texts are lower-cased in the ROOT locale. The range starts at the match and spans
        // the keyword's length, so "AB" in "xab" highlights 1 to 3.
        int start = text.toLowerCase(Locale.ROOT).indexOf(keyword.toLowerCase(Locale.ROOT));
        if (start < 0)
            return text;
        return AppUtils.highlightMatch(text, new Pair<>(start, start + keyword.length()));
    }

    /**
     * offset is where the matched field starts in the shown name.
     */
    public static CharSequence highlightMatch(String name, int offset, MatchResultInfo info) {
        if (info == null || !info.getHasMatch())
            return name == null ? "" : name;
        // The match's start is shifted by offset into the shown name. For example, offset 3, start
        // 1 and length 2 highlight 4 to 6.
        int start = offset + info.getStart();
        return AppUtils.highlightMatch(name, new Pair<>(start, start + info.getLength()));
    }

    /**
     * Text size in pixels for a font level, in the order of the size descriptions (0 small, 1
     * standard, the setting's default, up to 5 extreme large).
     */
    public static float getFontSize(int level) {
        int[] sizes = {AppResources.DimenRes.chat_font_small, AppResources.DimenRes.chat_font_standard,
                AppResources.DimenRes.chat_font_medium, AppResources.DimenRes.chat_font_large,
                AppResources.DimenRes.chat_font_extra_large, AppResources.DimenRes.chat_font_extrem_large};
        // The level is clamped to the table, so -1 gives the small size and 9 gives the extreme
        // large one.
        return AppRuntime.getContext().getResources().getDimension(sizes[Math.max(0, Math.min(level, sizes.length - 1))]);
    }

    /**
     * 0 within the last 7 days, 1 within the last month, 2 earlier.
     */
    public static int getTimeType(long time) {
        long now = System.currentTimeMillis();
        // The day check comes first. A time 3 days ago gives 0 even at the turn of a month, and
        // the month check only decides between 1 and 2.
        if (TimeFormatter.dayDiff(time, now) < 7)
            return 0;
        if (TimeFormatter.monthDiff(time, now) < 1)
            return 1;
        return 2;
    }

    public static String getSimpleClassName(Class<?> cls) {
        return cls.getSimpleName();
    }

    // ---------------------------------------------------------------- department tree

    /**
     * Members at the top of the tree (deptId 0) that no sub-department lists go under an
     * "unspecified group" node (deptId -1000), which is never fetched from the server.
     */
    public static void ensureUngroupedNode(UiDepartmentInfo dept) {
        // This applies only to the root (deptId 0) when it has sub-departments. Existing
        // sub-departments are needed, so a root holding only users is left as it is.
        if (dept == null || dept.getDeptId() != 0L || dept.getSubDepartments() == null || dept.getSubDepartments().isEmpty())
            return;
        for (UiDepartmentInfo child : dept.getSubDepartments()) {
            // An existing -1000 node means the work is done, so repeated calls never add a second
            // one.
            if (child.getDeptId() == -1000L)
                return;
        }
        // Without root users there is nothing to group, and no empty node is added.
        if (dept.getUsers() == null || dept.getUsers().isEmpty())
            return;
        UiDepartmentInfo ungrouped = new UiDepartmentInfo();
        ungrouped.setDeptId(-1000L);
        ungrouped.setParentId(dept.getDeptId());
        ungrouped.setLevel(dept.getLevel() + 1);
        ungrouped.setDeptName(DepartmentModel.unspecifiedGroupName);
        // The new node is given the root's user list as getUsers() returns it, and it sits one
        // level below the root.
        ungrouped.setUsers(dept.getUsers());
        dept.getSubDepartments().add(ungrouped);
    }

    /**
     * Sorts a node's users (by name or by their order) and its sub-departments, recursively.
     */
    public static void refreshTreeState(UiDepartmentInfo node, final boolean byName, final boolean asc) {
        if (node == null)
            return;
        if (node.getUsers() != null) {
            // One collator per node serves every comparison of that node's sort.
            final Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(node.getUsers(), new Comparator<im.xinda.youdu.item.UISimpleUserInfo>() {
                @Override
                public int compare(im.xinda.youdu.item.UISimpleUserInfo a, im.xinda.youdu.item.UISimpleUserInfo b) {
                    // Sorting is by name in Chinese collation, with null names as "", or by gid
                    // when byName is false. asc false reverses the order.
                    int ret = byName ? collator.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName())
                            : Long.compare(a.getGid(), b.getGid());
                    return asc ? ret : -ret;
                }
            });
        }
        if (node.getSubDepartments() != null) {
            for (UiDepartmentInfo child : node.getSubDepartments())
                refreshTreeState(child, byName, asc);
        }
    }

    /**
     * Applies the given states to the users shown in the department tree (sub-departments
     * included) and returns the gids it holds among them.
     */
    public static List<Long> collectOnlineUserIds(UiDepartmentInfo dept, List<UserState> states) {
        List<Long> found = new ArrayList<>();
        if (dept == null || states == null)
            return found;
        Map<Long, Integer> byGid = new HashMap<>();
        // If a gid appears twice in states, the later state wins.
        for (UserState state : states)
            byGid.put(state.getGid(), state.getState());
        // Every department in the tree is visited, so a user listed in two departments is updated
        // in both and appears twice in the result.
        applyStates(dept, byGid, found);
        return found;
    }

    private static void applyStates(UiDepartmentInfo dept, Map<Long, Integer> byGid, List<Long> found) {
        if (dept.getUsers() != null) {
            boolean changed = false;
            for (im.xinda.youdu.item.UISimpleUserInfo user : dept.getUsers()) {
                Integer state = byGid.get(user.getGid());
                if (state != null) {
                    user.setContactState(state);
                    found.add(user.getGid());
                    changed = true;
                }
            }
            // Only lists where some user's state changed are re-sorted, which spares untouched
            // departments.
            if (changed)
                AppUtils.sortContacts(dept.getUsers());
        }
        if (dept.getSubDepartments() != null) {
            for (UiDepartmentInfo child : dept.getSubDepartments())
                applyStates(child, byGid, found);
        }
    }
}
