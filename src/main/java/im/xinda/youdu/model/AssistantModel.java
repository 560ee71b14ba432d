/*
 * Runs the assistant chat session stored under the fixed id "assistant-10000". It creates that
 * session locally with two seeded messages, syncs its message-id range from a helper service,
 * fills gaps in the local message table from the server, and sends text, image and file messages
 * to the session. Every helper request carries a JSON body of the form {"req": {...}} whose sessId
 * is getSessionId(), and a successful answer is read from its "rsp" member. An outgoing message
 * goes through three steps: it is saved as unsent, its attachment is uploaded, and then it is sent
 * remotely; a successful send can also start a log upload, push messages the client skipped, and
 * post an auto reply. Per-account timestamps (pull, send, auto reply, log upload) live in a
 * PreferenceStore named after the account, while the sign-in reply and the auto-reply content are
 * cached in the data manager's file cache.
 */
package im.xinda.youdu.model;

import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.cache.FileCache;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.LocalMessage;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.storage.MessageDb;
import im.xinda.youdu.storage.UserAccountInfo;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskRunner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the MessageStore operations (pull, load, send, resend, delete, close, image download)
 * for the single assistant session, using the account info from context to key every request and
 * preference.
 */
public class AssistantModel extends MessageStore {

    /**
     * Title and link text read from resources by loadStrings; they are static, so the static
     * content builders and every instance share them.
     */
    public static String suggestions;
    public static String usageGuide;

    /**
     * Highest message id already announced by sendExtendNotify, held only in memory; it raises the
     * lower bound of the next push so the same ids are not dispatched twice.
     */
    private long pushedTime;
    /**
     * Outcome of the last sync in pullMessages: 0 when updateSessionRange started a push, 1 when
     * it did not, 2 when the session-info request returned null.
     */
    private int replyState = 0;
    /**
     * Local values of messages whose own content is a log upload (msgType 3); uploadAttachment
     * adds them, and sendRemote checks them to skip the extra automatic log upload and removes
     * them after the request.
     */
    private HashSet<Long> logUploadIds = new HashSet<>();
    private AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Source of the account info, session model, data manager and file model used by nearly every
     * method.
     */
    private final AppModelManager2 context;

    /**
     * Public so the two strings can be read again later; the static block below runs it only once,
     * when the class loads.
     */
    public static void loadStrings() {
        suggestions = ResourceUtils.getString(AppResources.StringRes.suggestions, new Object[0]);
        usageGuide = ResourceUtils.getString(AppResources.StringRes.usage_guide, new Object[0]);
    }

    /**
     * Counter behind nextSequence, which turns it into the low two digits of local helper-message
     * ids.
     */
    private int sequence = 0;

    static {
        loadStrings();
    }

    protected AssistantModel(AppModelManager2 context) {
        this.context = context;
    }

    /**
     * Creates the assistant session only when none exists yet, and seeds it with the welcome
     * message at firstId + 1 and the guide message at firstId + 2, both from sender 0 at the
     * session's active time. It returns the new session, or null when one already exists, so null
     * means "nothing created" rather than an error. updateSessionRange passes the server's first
     * id minus 2: with a server first id of 12, the welcome message gets id 11 and the guide
     * message gets id 12.
     */
    public SessionInfo createSession(final long firstId, final long lastId, final long maxId, final long time) {
        SessionInfo session = context.getSessionModel().findSession("assistant-10000");
        if(session == null) {
            // A zero time falls back to the current clock, so the session and both seeded messages
            // never carry time 0.
            long timeToSet = time;
            if(time == 0) {
                timeToSet = System.currentTimeMillis();
            }
            session = new SessionInfo();
            session.setSessionId("assistant-10000");
            session.setMaxMsgId(0L);
            session.setFirstMsgId(firstId);
            session.setLastReadMsgId(lastId);
            session.setMaxMsgId(maxId);
            session.setActiveTime(timeToSet);
            session.setTitle(suggestions);
            session.setType(100);
            // The session row and both seeded messages are written right away through the data
            // manager, the session first.
            context.getDataManager().updateSession(session);
            MessageInfo msg = buildWelcomeMessage(firstId + 1, timeToSet);
            context.getDataManager().saveMessage(msg);
            msg = buildGuideMessage(firstId + 2, timeToSet);
            context.getDataManager().saveMessage(msg);

            return session;
        } else {
            return null;
        }
    }

    /**
     * Builds content in the same form that wrapMessage and toMessageInfo store: a JSON object with
     * msgType 0 and a "text" array of parts, here a single {"txt": welcome string}, serialized and
     * then Base64-encoded by encodeBase64.
     */
    public static String buildWelcomeContent() {
        JSONObject contentJson = new JSONObject();
        JSONArray arrayJson = new JSONArray();

        JSONObject json = new JSONObject();
        json.put("txt", ResourceUtils.getString(AppResources.StringRes.welcome_string, new Object[0]));
        arrayJson.add(json);

        contentJson.put("text", arrayJson);
        contentJson.put("msgType", 0);
        String content = encodeBase64(JSON.toJSONString(contentJson));
        return content;
    }

    /**
     * Uses the same encoding as buildWelcomeContent, with three parts in order: a txt part, a link
     * part {"link": {"title": usageGuide, "url": FAQ index URL}}, and a closing txt part.
     */
    public static String buildGuideContent() {
        JSONObject contentJson = new JSONObject();
        JSONArray arrayJson = new JSONArray();

        JSONObject json = new JSONObject();
        json.put("txt", ResourceUtils.getString(AppResources.StringRes.click_usage_guide, new Object[0]));
        arrayJson.add(json);

        JSONObject linkJson = new JSONObject();
        // json is reassigned to a fresh object for the link, so the txt part already in the array
        // keeps its own instance and is not overwritten.
        json = new JSONObject();
        json.put("title", usageGuide);
        json.put("url", YDURL.Html.FaqIndex.getUrl());
        linkJson.put("link", json);
        arrayJson.add(linkJson);

        json = new JSONObject();
        json.put("txt", ResourceUtils.getString(AppResources.StringRes.find_a_solution_in_faq, new Object[0]));
        arrayJson.add(json);

        contentJson.put("text", arrayJson);
        contentJson.put("msgType", 0);
        String content = encodeBase64(JSON.toJSONString(contentJson));
        return content;
    }

    /**
     * Wraps the welcome content as a delivered (MSG_SUCC) message from sender 0 in the assistant
     * session, so it is stored like any received message.
     */
    private MessageInfo buildWelcomeMessage(long msgId, long time) {
        MessageInfo info = new MessageInfo();
        info.setSessionId("assistant-10000");
        info.setMsgId(msgId);
        info.setSendTime(time);
        info.setSender(0L);
        info.setContent(AssistantModel.buildWelcomeContent());
        info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());

        return info;
    }

    /**
     * Same as buildWelcomeMessage, carrying the guide content; createSession gives it the id after
     * the welcome message.
     */
    private MessageInfo buildGuideMessage(long msgId, long time) {
        MessageInfo info = new MessageInfo();
        info.setSessionId("assistant-10000");
        info.setMsgId(msgId);
        info.setSendTime(time);
        info.setSender(0L);
        info.setContent(AssistantModel.buildGuideContent());
        info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());

        return info;
    }

    public static String encodeBase64(String content) {
        // getBytes() uses the platform default charset, and NO_WRAP keeps the output on one line,
        // which matters because the result is sent as a JSON string value.
        return Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
    }


    /**
     * Session key sent as sessId with every helper request, and also as token in uploads: the
     * Base64 of buin, a hyphen and the user name, so buin 5 with user name "user1" encodes the
     * string "5-user1".
     */
    public String getSessionId() {
        return encodeBase64(context.getAccountInfo().getBuin() + "-" + context.getAccountInfo().getUserName());
    }

    /**
     * Returns at once when MessageHelper.isActiveAccount() is true. Otherwise it decides on the
     * global executor whether to fetch the server's session range, applies that range through
     * updateSessionRange, and records the outcome in replyState.
     */
    @Override
    public void pullMessages(final boolean sync) {
        if (MessageHelper.isActiveAccount()) {
            return;
        }

        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // A true sync argument always fetches; otherwise the checks below can turn it on.
                boolean needSync = sync;
                int hour = TimeFormatter.currentHour();
                long lastPullTime = getPullTime();
                // The checks below run only on the first pull (no saved pull time) or between
                // 10:00 and 17:59 by the current hour.
                if(lastPullTime == 0 || (hour >= 10 && hour < 18)) {
                    long lastMessageTime = getSendTime();
                    // Resync when the last pull is more than 10 minutes old while the last send is
                    // less than 40 minutes old; at 14:00, with the last pull at 13:45 and the last
                    // send at 13:30, 15 > 10 and 30 < 40, so it syncs.
                    if(lastPullTime + 10*60*1000 < System.currentTimeMillis() && lastMessageTime + 40*60*1000 > System.currentTimeMillis()) {
                        needSync = true;
                    }
                    // Resync also when the last pull fell on a different day than today, however
                    // recent the send was.
                    if(TimeFormatter.currentDay() != TimeFormatter.dayOf(lastPullTime)) {
                        needSync = true;
                    }
                }

                if(needSync) {
                    JSONObject json = fetchSessionInfo();

                    if(json != null) {
                        long lastId = json.getLongValue("lastReadMsgId");
                        long maxId = json.getLongValue("maxMsgId");
                        long firstId = json.getLongValue("firstMsgId");
                        // The server gives activeTime in seconds; it is multiplied by 1000 to
                        // match the millisecond times used locally.
                        long lastActiveTime = json.getLongValue("activeTime")*1000;

                        if(updateSessionRange(firstId, lastId, maxId, lastActiveTime)) {
                            replyState = 0;
                        } else {
                            replyState = 1;
                        }
                        // The pull time is saved only when the server answered, so a failed
                        // request does not push the next 10-minute window forward.
                        savePullTime();
                    } else {
                        // Server Request Failed
                        replyState = 2;
                    }
                }
            }
        });
    }

    /**
     * Store for the cached helper message and auto-reply content. It is the data manager's file
     * cache, not the per-account PreferenceStore that holds the timestamps below.
     */
    private PreferenceStore getPreferences()
    {
        return context.getDataManager().getFileCache();
    }

    /**
     * Returns the counter modulo 100, so the values run 1, 2 … 99, then 0 on the 100th call and 1
     * again on the 101st.
     */
    private int nextSequence() {
        sequence++;
        return sequence % 100;
    }

    /**
     * Turns a sign-in reply into a cached helper message {time, msgId, content} and also caches
     * the reply's "article" array as auto-reply content. It returns the wrapper, or null for a
     * null reply, in which case both caches stay unchanged.
     */
    private JSONObject saveHelperMessage(JSONObject msg) {
        if (msg == null) {
            return null;
        } else {
            SessionInfo info = context.getSessionModel().findSession("assistant-10000");
            // The sign-in at login may come before the session is made: then it counts from now and id 0.
            if (info == null) info = new SessionInfo();
            // The time is never earlier than the current clock or the session's stored active
            // time.
            final long activeTime = Math.max(info.getActiveTime(), System.currentTimeMillis());
            // The id is negative, built from the session's max id and the sequence: max id 12 with
            // sequence 3 gives -1203.
            final long msgId = -info.getMaxMsgId()*100 + -nextSequence();

            JSONObject json = new JSONObject();
            json.put("time", activeTime);
            json.put("msgId", msgId);
            json.put("content", msg);
            // msgType 100 is set on the same object that json already references, so the cached
            // copy written below carries it too.
            msg.put("msgType", 100);

            // The auto reply reuses the reply's "article" array under msgType 101; a reply without
            // "article" stores content null.
            JSONObject autoReply = new JSONObject();
            autoReply.put("content", msg.getJSONArray("article"));
            autoReply.put("msgType", 101);
            saveAutoReplyContent(autoReply);
            // Overwrites any earlier cached helper message; loadHelperMessage reads this key back.
            getPreferences().putString("KEY_ASSISTANT_HELPER_MESSAGE", json.toJSONString());
            return json;
        }
    }

    private void saveAutoReplyContent(JSONObject msg) {
        // A null argument leaves the previously cached auto reply in place.
        if(msg == null)
            return;

        getPreferences().putString("KEY_ASSISTANT_AUTO_REPLY_CONTENT", msg.toJSONString());
    }

    /**
     * Returns the cached auto-reply JSON. When the stored text fails to parse, the key is reset to
     * "{}" and null is returned, so the next load gets an empty object instead of null.
     * sendAutoReply falls back to a fresh sign-in only on null.
     */
    private JSONObject loadAutoReplyContent() {
        try {
            String content = getPreferences().getString("KEY_ASSISTANT_AUTO_REPLY_CONTENT");
            return JSON.parseObject(content);
        } catch(Exception e) {
            getPreferences().putString("KEY_ASSISTANT_AUTO_REPLY_CONTENT", "{}");
            LogUtils.logThrowable(e);
            return null;
        }
    }

    @Override
    protected void deleteMessage(long msgId) {
        context.getDataManager().getMemberStore().deleteRecord("assistant-10000", msgId);
    }

    /**
     * Builds a local, non-persisted message whose id is the negated argument; sendAutoReply passes
     * the server id of the message just sent, so 57 becomes -57, and the content is the JSON
     * re-encoded by encodeJson.
     */
    private LocalMessage wrapMessage(long id, long time, JSONObject json) {
        MessageInfo info = new MessageInfo();
        info.setSessionId("assistant-10000");
        info.setMsgId(-id);
        info.setSendTime(time);
        info.setSender(0L);
        info.setContent(encodeJson(json));

        return new LocalMessage(info);
    }

    /**
     * Posts the cached auto reply after a successful send, only for accounts whose buin is 0 and
     * at most once per 30 minutes. When nothing is cached it signs in first, and in that case it
     * also announces the refreshed helper message.
     */
    private void sendAutoReply(long id, long time) {
        if(context.getAccountInfo().getBuin() != 0)
            return;

        long curTime = System.currentTimeMillis();
        long autoReplyTime = getAutoReplyTime();
        // Skips when the last auto reply lies less than 30 minutes in the past; a saved time later
        // than now does not block. With the last reply at 10:00, a send at 10:20 is skipped and a
        // send at 10:31 gets a reply.
        if(curTime - 30*60*1000 < autoReplyTime && curTime > autoReplyTime)
            return;

        JSONObject json = loadAutoReplyContent();
        boolean hasContent = (json != null);
        // Signing in refreshes the cache through saveHelperMessage, so the second load can find
        // content the first did not.
        if (json == null) {
            signIn();
            json = loadAutoReplyContent();
        }

        if (json != null) {
            // The time is saved before the record is written and posted, so the 30-minute window
            // starts even if a later step throws.
            saveAutoReplyTime();
            LocalMessage msg = wrapMessage(id, time, json);
            context.getDataManager().getMemberStore().saveRecord(msg);

            try {
                // Blocks this background thread for one second before posting; an interrupt only
                // ends the wait early.
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            NotificationDispatcher.post("NOTIFICATION_RECEIVER_REPLY_MESSAGE", new Object[]{msg.toMessageInfo()});

            // Only when the content had to be fetched by signing in: the refreshed helper message
            // is posted as kAssistantHelperMessage half a second after the reply.
            if (!hasContent) {
                MessageInfo info = getLastMessage(false);
                if (info != null) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    NotificationDispatcher.post("kAssistantHelperMessage", new Object[]{info});
                }
            }
        }
    }

    /**
     * Same contract as loadAutoReplyContent, for the cached helper message: a parse failure resets
     * the key to "{}" and returns null.
     */
    private JSONObject loadHelperMessage() {
        try {
            String content = getPreferences().getString("KEY_ASSISTANT_HELPER_MESSAGE");
            return JSON.parseObject(content);
        } catch(Exception e) {
            getPreferences().putString("KEY_ASSISTANT_HELPER_MESSAGE", "{}");
            LogUtils.logThrowable(e);
            return null;
        }
    }

    /**
     * With load true it signs in first and falls back to the cache when that gives null; with load
     * false it reads the cache and signs in only when the cache gives null. Either way the result
     * is converted by toMessageInfo, or is null when both sources fail.
     */
    @Override
    public MessageInfo getLastMessage(boolean load) {
        JSONObject json = null;
        if (load) {
            json = signIn();
        }
        if (json == null) {
            json = loadHelperMessage();
            if (json == null && !load) {
                json = signIn();
            }
        }
        if(json != null) {
            return toMessageInfo(json);
        }
        return null;
    }

    /**
     * Converts a cached helper message into a delivered MessageInfo with type -100 (storeMessage
     * gives saved messages type 0); the inner "content" object is re-encoded as Base64 JSON.
     */
    public MessageInfo toMessageInfo(JSONObject json) {
        MessageInfo info = new MessageInfo();
        info.setType(-100);
        info.setSessionId("assistant-10000");
        info.setMsgId(json.getLongValue("msgId"));
        info.setSendTime(json.getLongValue("time"));
        info.setSender(0L);
        info.setContent(encodeJson(json.getJSONObject("content")));
        info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());

        return info;
    }

    /**
     * Sends the session key to the sign-in endpoint and hands the "rsp" object to
     * saveHelperMessage, which caches it and returns the wrapper. A failed request yields null and
     * leaves both caches untouched.
     */
    public JSONObject signIn() {
        JSONObject reqRoot = new JSONObject();
        reqRoot.put("sessId", getSessionId());
        JSONObject request = new JSONObject();
        request.put("req", reqRoot);

        return saveHelperMessage(YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Helper, YDURL.Assistant.SignIn, request.toJSONString(), new ResponseCallback<JSONObject>() {
            @Override
            public JSONObject onFailure(YDHttpResponse resp) {
                return null;
            }

            @Override
            public JSONObject onSuccess(YDHttpResponse resp) {
                JSONObject json = resp.getJsonBody();
                return json.getJSONObject("rsp");
            }
        }));
    }

    /**
     * Merges a server range into the local session and returns true when a push of new messages
     * was started. It is synchronized so that two syncs apply their ranges one after the other.
     */
    public synchronized boolean updateSessionRange(final long firstId, final long lastId, final long maxId, final long time) {
        SessionInfo sessionInfo = context.getSessionModel().findSession("assistant-10000");
        boolean needNotify = false;
        boolean needPush = true;

        long lastReadId = lastId;
        long lastActiveTime = time;
        // The local first id sits two below the server's, because the seeded welcome and guide
        // messages take firstId - 1 and firstId.
        long originFirstId = firstId - 2;

        if (sessionInfo == null) {
            // For a new session whose server read mark equals its first id, the active time
            // becomes at least now and the read mark moves back by two: with first and last both
            // 12 the read mark becomes 10, leaving the seeded ids 11 and 12 above it.
            if(firstId == lastId) {
                lastActiveTime = Math.max(System.currentTimeMillis(), time);
                lastReadId = lastId - 2;
            }
            sessionInfo = createSession(firstId - 2, lastReadId, maxId, lastActiveTime);
            // When max equals first there is nothing beyond the seeded messages, so false is
            // returned without a push, although the session has been created.
            if (maxId == firstId) {
                return false;
            }
            // A new session is always pushed, and sendExtendNotify treats the push as the first
            // one and delays it.
            needNotify = true;
        } else {
            // An existing session still at the same seeded start with nothing read keeps its
            // seeded messages above the read mark in the same way.
            if (sessionInfo.getFirstMsgId() + 2 == firstId && firstId == lastId) {
                lastReadId = lastId - 2;
            }
        }

        if (sessionInfo != null) {
            // An existing session whose max id already reaches maxId needs no push.
            if (!needNotify && sessionInfo.getMaxMsgId() >= maxId)
                needPush = false;
            sessionInfo.setActiveTime(lastActiveTime);
            sessionInfo.setFirstMsgId(originFirstId);
            // The read mark only moves forward, so a lower server value never undoes a local read.
            sessionInfo.setLastReadMsgId(Math.max(sessionInfo.getLastReadMsgId(), lastReadId));
            sessionInfo.setMaxMsgId(maxId);
            context.getDataManager().updateSession(sessionInfo);
            if (needPush) {
                sendExtendNotify(maxId, needNotify);
            }
        } else {
            // Reached only when another thread created the session between the lookup above and
            // createSession, which then returned null.
            needPush = false;
        }
        return needPush;
    }

    /**
     * Each timestamp getter and setter below opens a PreferenceStore named "AssistantModel" plus
     * buin_userName, so the values are kept per account; the key string must be identical in each
     * save and get pair.
     */
    public void saveAutoReplyTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        store.putLong("autoAutoReplyTTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when no value was saved, and sendAutoReply then treats the last reply as long
     * past.
     */
    public long getAutoReplyTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        return store.getLong("autoAutoReplyTTime", 0L);
    }

    /**
     * Saved by uploadLogIfNeeded just before it uploads, whether or not the upload succeeds.
     */
    public void saveAutoSendLogTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        store.putLong("autoSendLogTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when no value was saved, which lets the first log upload through.
     */
    public long getAutoSendLogTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        return store.getLong("autoSendLogTime", 0L);
    }

    /**
     * Written by pullMessages only after the session-info request returned an answer.
     */
    public void savePullTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        store.putLong("pullTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when no value was saved, which pullMessages treats as the first pull.
     */
    public long getPullTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        return store.getLong("pullTime", 0L);
    }

    /**
     * Written by sendRemote after each successful send; pullMessages uses it to decide whether to
     * resync.
     */
    public void saveSendTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        store.putLong("sendTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when no value was saved, which never meets the 40-minute recent-send condition in
     * pullMessages.
     */
    public long getSendTime() {
        String userId =context.getAccountInfo().getBuin()+"_"+context.getAccountInfo().getUserName();
        PreferenceStore store = new PreferenceStore(AppRuntime.instance.getContext(), "AssistantModel"+userId);
        return store.getLong("sendTime", 0L);
    }

    /**
     * On the global executor, loads the last ids up to maxId (at most 20) through
     * pullMissingMessages and announces them. The lower bound is the highest of the store's
     * max-show id, the session's first id, pushedTime and maxId - 20. With maxId 50, first id 10,
     * max-show 0 and pushedTime 45, the bound is 45, so ids 46 to 50 are loaded.
     */
    private void sendExtendNotify(final long maxId, final boolean isFirst) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws  Exception {
                MessageInfo last = null;
                SessionInfo firstSession = AppRuntime.instance.getModelManager().getSessionModel().findSession("assistant-10000");

                if(firstSession == null) {
                    return;
                }

                long newId = maxId;
                long messageCount = 20;
                long firstMsgId = context.getDataManager().getSessionStore().getMaxShowMsgId("assistant-10000");

                long from = Math.max(firstMsgId, firstSession.getFirstMsgId());
                from = Math.max(pushedTime, Math.max(from, newId - messageCount));
                // Nothing lies above what was already shown or pushed, so there is nothing to
                // announce.
                if(from >= newId) {
                    return;
                }

                MessageInfo[] messages = pullMissingMessages(from, newId, null);
                // last becomes the non-null message whose chat form reports getFileSize() equal to
                // maxId; when none matches, the method returns and nothing is posted.
                for(int i = 0; i < messages.length; i++) {
                    if(messages[i] != null) {
                        if(MessageHelper.toChatMessage(messages[i]).getFileSize() == newId) {
                            last = messages[i];
                        }
                    }
                }

                if (last == null) {
                    if(LogUtils.isDebugBuild) {
                        LogUtils.debug("assistant message is null for push");
                    }
                    return;
                } else {
                    // pushedTime rises to at least maxId, so a repeat call for the same maxId
                    // stops at the from >= newId check.
                    pushedTime = Math.max(firstMsgId, maxId);
                }
                context.getDataManager().getSessionStore().setMaxShowMsgId(last.getSessionId(), 0L);
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] != null) {
                        // Every loaded message is posted as RECEIVE_NEW_MSG with true;
                        // notifyNewMessage posts false for locally sent ones.
                        NotificationDispatcher.post("RECEIVE_NEW_MSG", new Object[]{messages[i], true});
                    }
                }
                // the first push after the session is created is delayed by 3 seconds
                boolean needDelay = isFirst;
                long delay = needDelay? 3000L : 0;

                final MessageInfo finalLast = last;
                if (delay != 0) {
                    // The delayed path waits on the main executor and then goes back to the global
                    // executor to post, so the posting never runs on the main executor.
                    TaskExecutors.getMainExecutor().postDelayed(new Task() {
                        @Override
                        public void run() throws Exception {
                            TaskExecutors.getGlobalExecutor().post(new Task() {
                                @Override
                                public void run() throws Exception {
                                    // Accounts with a positive buin get FetchMessageNotification
                                    // and the chat-handler callback for the last message; all
                                    // others get kNewLoginQuestion with an unread flag.
                                    if (context.getAccountInfo().getBuin() > 0) {
                                        NotificationDispatcher.post("FetchMessageNotification", new Object[]{finalLast});
                                        NotificationCallback chatHandler = AppRuntime.instance.getChatHandler();
                                        if(chatHandler != null) {
                                            chatHandler.onMessage(finalLast);
                                        }
                                    } else {
                                        // On this delayed first push the flag also requires more
                                        // than two ids between first and max: first 10, max 12 and
                                        // read mark 10 give 12 > 10 but 12 - 10 = 2, so the flag
                                        // is false.
                                        NotificationDispatcher.post("kNewLoginQuestion",
                                                new Object[]{firstSession.getMaxMsgId() > firstSession.getLastReadMsgId() && (firstSession.getMaxMsgId() - firstSession.getFirstMsgId()) > 2});
                                    }
                                }
                            });
                        }
                    }, delay);
                } else {
                    if (context.getAccountInfo().getBuin() > 0) {
                        NotificationDispatcher.post("FetchMessageNotification", new Object[]{last});
                        NotificationCallback chatHandler = AppRuntime.instance.getChatHandler();
                        if (chatHandler != null) {
                            chatHandler.onMessage(last);
                        }
                    } else {
                        // The immediate path's flag only compares the max id with the read mark.
                        NotificationDispatcher.post("kNewLoginQuestion",
                                new Object[]{firstSession.getMaxMsgId() > firstSession.getLastReadMsgId()});
                    }
                }
            }
        });
    }

    /**
     * Requests the server's range for this session; it returns the "rsp" object (pullMessages
     * reads firstMsgId, lastReadMsgId, maxMsgId and activeTime in seconds from it) or null on
     * failure.
     */
    public JSONObject fetchSessionInfo() {
        JSONObject reqRoot = new JSONObject();
        reqRoot.put("sessId", getSessionId());
        JSONObject request = new JSONObject();
        request.put("req", reqRoot);

        return YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Helper, YDURL.Assistant.SessionInfo, request.toJSONString(), new ResponseCallback<JSONObject>() {
            @Override
            public JSONObject onFailure(YDHttpResponse resp) {
                return null;
            }

            @Override
            public JSONObject onSuccess(YDHttpResponse resp) {
                JSONObject json = resp.getJsonBody();
                return json.getJSONObject("rsp");
            }
        });
    }

    @Override
    public void loadMessagesAround(final long fromId, final long toId, final Callback<Pair<Boolean, MessageInfo[]>> cb) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // An empty or reversed range answers (false, null) without touching the store, and
                // a reversed range is also logged.
                if(fromId >= toId) {
                    if(fromId > toId) {
                        LogUtils.error("from > to");
                    }
                    if(cb != null) {
                        cb.onResult(new Pair<Boolean, MessageInfo[]>(false, null));
                    }
                    return;
                }

                // pullMissingMessages can call cb twice: first with the local rows, then with the
                // gaps filled.
                pullMissingMessages(fromId, toId, cb);
            }
        });
    }

    /**
     * 从 （fromId, toId] 拉取缺失的消息
     */
    public MessageInfo[] pullMissingMessages(long fromId, long toId, Callback<Pair<Boolean, MessageInfo[]>> cb) {
        // Reads the local rows and reports them at once with false. If any ids are missing, it
        // fetches one covering span from the server, fills only the empty slots, saves the new
        // rows and reports again with true. The loop relies on the store returning one slot per
        // id, where slot k holds id fromId + 1 + k and holds null when the id is absent.
        MessageDb messageDb = context.getDataManager().getMemberStore();
        MessageInfo[] result = messageDb.getMessageRange("assistant-10000", fromId + 1, toId);

        if(cb != null) {
            cb.onResult(new Pair<>(false, result));
        }
        List<Pair<Long, Long>> missingIndex = new ArrayList<>();
        long startId = fromId;
        // Collects the gaps as (last present id, id before the next present) pairs; with fromId 10
        // and toId 15 where only 12 and 14 are present, the gaps are (10,11), (12,13) and (14,15).
        for(long i = fromId + 1; i <= toId; i++) {
            int idx = (int)(i - fromId - 1);
            if(result[idx] != null) {
                if(startId < i - 1) {
                    missingIndex.add(new Pair<Long, Long>(startId, i - 1));
                }
                startId = i;
            }
        }
        if(startId != toId) {
            missingIndex.add(new Pair<>(startId, toId));
        }

        long rangeStartId = toId;
        long rangeEndId = fromId;

        // startId is reset to fromId so that it maps a message id to its slot: id 13 goes to slot
        // 13 - 10 - 1 = 2.
        startId = fromId;

        // The gaps merge into one span; for the example above the span is (10,15], requested as
        // from 11 with count 5. Ids already present inside the span come back again and are
        // skipped below.
        for (int i = 0; i < missingIndex.size(); i++) {
            long x = missingIndex.get(i).first;
            long y = missingIndex.get(i).second;
            rangeStartId = Math.min(x, rangeStartId);
            rangeEndId = Math.max(y, rangeEndId);
        }

        if(missingIndex.size() > 0) {
            List<MessageInfo> newMessages = requestMessageList(rangeStartId + 1, rangeEndId - rangeStartId);
            if(newMessages != null && newMessages.size() > 0) {
                List<MessageInfo> messages = new ArrayList<MessageInfo>();
                for(int i = 0; i < newMessages.size(); i++) {
                    int idx = (int)(newMessages.get(i).getMsgId() - startId - 1);
                    // Only empty slots are filled, so local rows win over server copies; ids
                    // outside the range are logged and dropped.
                    if(idx < result.length && idx >= 0) {
                        if(result[idx] == null) {
                            messages.add(newMessages.get(i));
                            result[idx] = newMessages.get(i);
                        }
                    } else {
                        LogUtils.error("pull message from "+(rangeStartId + 1)+" to "+rangeEndId+", but requested msgId is " + newMessages.get(i).getMsgId());
                    }
                }
                // Only the newly filled messages are saved, so rows that already existed are not
                // written again.
                context.getDataManager().saveMessages(messages);
            }

            // The second report happens whenever there was a gap, even when the server returned
            // nothing new.
            if(cb != null) {
                cb.onResult(new Pair<>(true, result));
            }
        }

        return result;
    }

    @Override
    public void loadMessages(final long preId, final int size, final Callback<MessageInfo[]> cb) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<MessageInfo> messages = context.getDataManager().getMemberStore().getMessagesBefore("assistant-10000", preId, size);
                MessageInfo[] result = null;
                if(messages != null) {
                    int offset = 0;
                    result = new MessageInfo[messages.size()];
                    for(int i = messages.size() - 1; i >= 0; --i) {
                        result[offset++] = messages.get(i);
                    }
                }
                if(cb != null) {
                    cb.onResult(result);
                }
            }
        });
    }

    /**
     * Asks the server for count messages starting at fromId and parses each "rsp" entry with
     * parseMessage; a failed request yields an empty list rather than null.
     */
    public List<MessageInfo> requestMessageList(long fromId, long size) {
        JSONObject reqRoot = new JSONObject();
        reqRoot.put("from", fromId);
        reqRoot.put("count", size);
        reqRoot.put("sessId", getSessionId());

        JSONObject request = new JSONObject();
        request.put("req", reqRoot);

        return YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Helper, YDURL.Assistant.MessageList, request.toJSONString(), new ResponseCallback<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> onFailure(YDHttpResponse resp) {
                return new ArrayList<>();
            }

            @Override
            public List<MessageInfo> onSuccess(YDHttpResponse resp) {
                List<MessageInfo> result = new ArrayList<MessageInfo>();
                JSONObject json = resp.getJsonBody();
                JSONArray messages = json.getJSONArray("rsp");
                for(int i = 0; i < messages.size(); i++) {
                    result.add(parseMessage(messages.getJSONObject(i)));
                }
                return result;
            }
        });
    }

    @Override
    public void close() {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                long maxId = 0;
                SessionInfo info = context.getSessionModel().findSession("assistant-10000");
                if(info == null)
                    return;

                maxId = info.getMaxMsgId();
                info.setLastReadMsgId(maxId);
                context.getDataManager().updateSession(info);
                NotificationDispatcher.post("kSessionRead", new Object[]{"assistant-10000"});
                reportRead(maxId);
            }
        });
    }

    /**
     * Reports the read mark to the server; it returns true only when the request succeeds, and
     * close ignores the result.
     */
    public boolean reportRead(long maxId) {
        JSONObject reqRoot = new JSONObject();
        reqRoot.put("msgId", maxId);
        reqRoot.put("sessId", getSessionId());

        JSONObject request = new JSONObject();
        request.put("req", reqRoot);

        return YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Helper, YDURL.Assistant.HasRead, request.toJSONString(), new ResponseCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse resp) {
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse resp) {
                return true;
            }
        });
    }

    /**
     * A sender equal to the account's user name maps to the account's gid and any other sender to
     * 0; the time arrives in seconds. A parse error is logged and the partly filled object is
     * still returned, so callers never get null.
     */
    public MessageInfo parseMessage(JSONObject json) {
        MessageInfo info = new MessageInfo();
        try {
            String userName = context.getAccountInfo().getUserName();
            info.setSessionId("assistant-10000");
            if(userName.equals(json.getString("sender"))) {
                info.setSender(context.getAccountInfo().getGid());
            } else {
                info.setSender(0L);
            }
            info.setContent(json.getString("content"));
            info.setMsgId(json.getLong("msgId"));
            info.setSendTime(json.getLong("time")*1000);
            info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
        return info;
    }

    /**
     * New outgoing messages start in MSG_FAIL, from the account's gid, stamped with the current
     * time; sendWithRetry moves them to pending and then to success or failure.
     */
    private MessageInfo createFailedMessage(String content, String toSessionKey) {
        UserAccountInfo accInfo = context.getAccountInfo();
        final MessageInfo message = new MessageInfo();
        message.setSendTime(System.currentTimeMillis());
        message.setSender(accInfo.getGid());
        message.setSessionId(toSessionKey);
        message.setContent(content);
        message.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());

        return message;
    }

    @Override
    public void sendText(String text) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // No mention pairs are passed; a null result drops the text without any notice.
                JSONObject txtContent = MessageModel2.buildTextMessage(text, new Pair[0]);
                if(txtContent == null)
                    return;

                sendContent(encodeJson(txtContent), "assistant-10000");
            }
        });
    }

    @Override
    public void sendImage(final String path, final boolean original) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String uploadImagePath = path;
                if(!original) {
                    uploadImagePath = ImageUtils.getScaledImagePath(path);
                }
                Pair<JSONObject, JSONObject> pair = MessageModel2.buildImagePair(uploadImagePath, original, false);

                if(pair == null) {
                    return;
                }

                Attachment attachment = new Attachment();
                attachment.setPath(uploadImagePath);
                attachment.setContentType(MsgSegmentBase.ContentType.IMAGE.getValue());
                attachment.setImageType(2);
                attachment.setFileId((pair.second).getString("id"));
                attachment.setState(Attachment.AttachmentState.READY.getValue());

                if(!context.getFileDataModel().saveAttachment(attachment)) {
                    LogUtils.error("send Image failed on saving attachment");
                    return;
                }

                sendContent(encodeJson(pair.first), "assistant-10000");
            }
        });
    }

    /**
     * Serializes the object and Base64-encodes it, which is the content form used by every message
     * in this session.
     */
    private String encodeJson(JSONObject json) {
        return encodeBase64(JSON.toJSONString(json));
    }

    /**
     * Round-trips the segment through JSON into a JSONObject and encodes it like other content; a
     * null segment gives null.
     */
    private String encodeSegment(FileSegment segment) {
        if(segment == null) {
            return null;
        }
        return encodeJson(JSON.parseObject(JSON.toJSONString(segment)));
    }

    @Override
    public void sendFile(final String file) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if(StringUtils.isEmpty(file)) {
                    return;
                }
                String fileName = FileUtils.getFileName(file);
                String fileLocalPath = AppUtils.getLocalPath(file);

                if(fileLocalPath == null) {
                    return;
                }

                String tempPath = fileLocalPath;
                if(FileUtils.needsTempCopy(fileLocalPath)) {
                    tempPath = FileUtils.copyToTemp(fileLocalPath,
                            context.getDataManager().getPath(FileUtils.PathType.Tmp),
                            FileUtils.getTempFileName(fileLocalPath));
                    if(tempPath == null)
                        return;
                }

                FileSegment segment = createFileSegment(tempPath);
                if(segment == null) {
                    return;
                }
                segment.setName(fileName);
                String content = encodeSegment(segment);
                if(StringUtils.isEmpty(content))
                    return;

                Attachment attachment = new Attachment();
                attachment.setPath(fileLocalPath);
                attachment.setFileId(segment.getId());
                attachment.setContentType(MsgSegmentBase.ContentType.FILE.getValue());
                attachment.setState(Attachment.AttachmentState.READY.getValue());

                if(!context.getFileDataModel().saveAttachment(attachment)) {
                    LogUtils.error("send file failed on saving attachment");
                    return;
                }

                sendContent(content, "assistant-10000");
            }
        });
    }

    /**
     * For accounts whose buin is 0, uploads today's log file (named yyyy-MM-dd.log under the
     * external log directory) at most once a minute, then links it to the sent message through
     * sendExtend.
     */
    private synchronized void uploadLogIfNeeded(final long msgId) {
        if(context.getAccountInfo().getBuin() != 0) {
            return;
        }

        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                long upTime = getAutoSendLogTime();
                long curTime = System.currentTimeMillis();

                // Skips when the last upload lies less than 60 seconds in the past; a saved time
                // later than now does not block.
                if(curTime - 60*1000 < upTime && upTime < curTime) {
                    return;
                }

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String logTime = dateFormat.format(curTime);
                String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + LogUtils.logDir + "/" + logTime + ".log";

                // Off Wi-Fi, the log is sent only if it exists and is at most 1 MiB; on Wi-Fi
                // neither check applies here.
                if(!AppUtils.isWifiConnected(AppRuntime.instance.getContext())) {
                    File file = new File(logPath);
                    if(!file.exists() || file.length() > 1024*1024) {
                        return;
                    }
                }

                if(StringUtils.isEmpty(logPath)) {
                    return;
                }
                String fileName = FileUtils.getFileName(logPath);
                String fileLocalPath = AppUtils.getLocalPath(logPath);

                if(fileLocalPath == null) {
                    return;
                }

                FileSegment segment = createFileSegment(fileLocalPath);
                if(segment == null) {
                    return;
                }
                segment.setName(fileName);
                String content = encodeSegment(segment);

                if(StringUtils.isEmpty(content)) {
                    return;
                }

                // The time is saved before the upload, so a failed upload also waits out the
                // one-minute window.
                saveAutoSendLogTime();

                // The uploaded log is linked to msgId only when the upload succeeded.
                if(uploadFile(YDURL.Assistant.UploadLog.getUrl(), segment.getId(), logPath)) {
                    sendExtend(msgId, content);
                }
            }
        });
    }

    /**
     * Attaches extra content to an already sent message by its server id; it returns true only
     * when the request succeeds.
     */
    private boolean sendExtend(long originMsgId, String content) {
        JSONObject reqRoot = new JSONObject();
        reqRoot.put("sessId", getSessionId());
        reqRoot.put("msgId", originMsgId);
        reqRoot.put("content", content);

        JSONObject request = new JSONObject();
        request.put("req", reqRoot);

        return YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Helper, YDURL.Assistant.SendExtend, request.toJSONString(), new ResponseCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse resp) {
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse resp) {
                return true;
            }
        });
    }

    /**
     * Returns null when the path does not exist; otherwise the segment carries the file's name,
     * path and size, and its id comes from CipherHttp.FileId.
     */
    private FileSegment createFileSegment(String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return null;
        FileSegment segment = new FileSegment();
        segment.setContentType(MsgSegmentBase.ContentType.FILE);
        segment.setName(file.getName());
        segment.setFilePath(filePath);
        segment.setSize(new File(filePath).length());
        segment.setId(CipherHttp.FileId(filePath));
        return segment;
    }

    /**
     * Posts a clone, so later state changes that the send pipeline makes to msg do not alter what
     * listeners received; if cloning fails, null is posted.
     */
    private void notifyNewMessage(MessageInfo info) {
        MessageInfo notification = null;
        try {
            notification = (MessageInfo) info.clone();
        } catch (CloneNotSupportedException e) {
            LogUtils.logThrowable(e);
        }

        NotificationDispatcher.post("RECEIVE_NEW_MSG", new Object[]{notification, false});
    }

    @Override
    protected void sendContent(String content, String toSessionKey) {
        // Every send starts from a fresh MSG_FAIL message that the pipeline promotes step by step.
        MessageInfo message = createFailedMessage(content, toSessionKey);
        sendWithRetry(message);
    }

    /**
     * Chains three tasks: save the message as unsent and show it as pending, upload its attachment
     * if it has one, then send it or mark it failed. Each task reads the previous task's result,
     * so a failed save skips the upload and ends in markFailed.
     */
    private void sendWithRetry(final MessageInfo msg) {
        AsyncTaskRunner<Boolean> task = new AsyncTaskRunner<Boolean>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                msg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
                boolean r = context.getDataManager().saveUnsentMessage(msg);
                // the temporary id stays with the message, so the sent one replaces its pending row
                msg.setResendId(msg.getMsgId());
                msg.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
                notifyNewMessage(msg);
                return r;
            }
        });
        AsyncTaskRunner<Boolean> task2 = new AsyncTaskRunner<Boolean>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A null result from the first task counts as failure.
                boolean r = (task.get() != null) ? task.get().booleanValue() : false;
                r = r && uploadAttachment(msg);
                return r;
            }
        });
        AsyncTaskRunner<Boolean> task3 = new AsyncTaskRunner<Boolean>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only the final decision lives here; sendRemote marks the message failed itself
                // when its request fails.
                boolean r = (task2.get() != null) ? task2.get().booleanValue() : false;
                if (r) {
                    sendRemote(msg);
                } else {
                    markFailed(msg);
                }
                return null;
            }
        });
        task2.dependsOn(task);
        task3.dependsOn(task2);
        TaskRunner.execute(task);
        TaskRunner.execute(task2);
        // The final step is keyed by session and message id, so resendMessage can tell that a send
        // for this message is still running.
        TaskRunner.execute(MessageModel2.buildTaskKey(msg.getSessionId(), msg.getMsgId()), task3);
    }

    @Override
    public void resendMessage(final long cid) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                MessageInfo message = context.getDataManager().getMemberStore().getMessage("assistant-10000", cid);
                if (message == null || message.getContent() == null) {
                    return;
                }
                message.setResendId(message.getMsgId());
                String taskKey = MessageModel2.buildTaskKey(message.getSessionId(), message.getMsgId());
                if (TaskRunner.isRunning(taskKey)) {
                    LogUtils.info("failed to resend " + taskKey);
                    return;
                }
                long time = System.currentTimeMillis();
                message.setSendTime(time);
                sendWithRetry(message);
            }
        });
    }

    /**
     * Saved messages get type 0, unlike the -100 that toMessageInfo gives the helper message.
     */
    private void storeMessage(MessageInfo msg) {
        msg.setType(0);
        context.getDataManager().saveMessage(msg);
    }

    private void markFailed(MessageInfo msg) {
        // Sets the state to MSG_FAIL and announces the message, so listeners can show it as
        // failed.
        msg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        notifyNewMessage(msg);
    }

    /**
     * Deletes the pending temp row, stores the message as successful with the server's id, tells
     * the session model, clears the max-show id and announces the message both as RECEIVE_NEW_MSG
     * and as FetchMessageNotification.
     */
    private void onSendSuccess(MessageInfo msg) {
        context.getDataManager().getMemberStore().deleteTempMessage(msg.getSessionId(), msg.getTempId());
        msg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        storeMessage(msg);
        context.getSessionModel().onNewMessage(msg);
        context.getDataManager().getSessionStore().setMaxShowMsgId(msg.getSessionId(), 0L);

        notifyNewMessage(msg);
        NotificationDispatcher.post("FetchMessageNotification", new Object[]{msg});
    }

    /**
     * Decodes the content back to JSON to read its type. Type 3 uploads to the log endpoint and
     * marks the message so sendRemote skips the automatic log upload, type 1 uploads to the image
     * endpoint, and any other type needs no upload and passes. Content that cannot be decoded or
     * parsed fails.
     */
    private boolean uploadAttachment(final MessageInfo msg) {
        String content = null;
        try {
            content = new String(Base64.decode(msg.getContent(), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.logThrowable(e);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }

        if(StringUtils.isEmpty(content)) {
            return false;
        }

        JSONObject json = JSON.parseObject(content);
        if (json == null)
            return false;

        int msgType = json.getIntValue("msgType");
        YDURL.EndpointUrl url = null;
        if(msgType == 3) {
            url = YDURL.Assistant.UploadLog;
            logUploadIds.add(msg.getLocalValue());
        } else if(msgType == 1) {
            url = YDURL.Assistant.UploadImage;
        } else {
            return true;
        }

        // The pair holds the file id first and the local path second.
        Pair<String, String> fileId = MessageModel2.parseUIFileInfo(json);
        if (fileId == null)
            return false;
        String filePath = fileId.first;
        String curPath = fileId.second;

        if (FileUtils.needsTempCopy(curPath)) {
            curPath = FileUtils.copyToTemp(curPath, context.getDataManager().getPath(FileUtils.PathType.Tmp), FileUtils.getTempFileName(curPath));
        }

        return uploadFile(url.getUrl(), filePath, curPath);
    }

    /**
     * Multipart POST that sends the session key as both token and sessId. Success needs an HTTP
     * OK, a zero curl code and a zero error code, after which the file cache is told about the
     * local file.
     */
    private boolean uploadFile(String url, String fileId, String path) {
        RedirectHttp http = ApiManager.getInstance().createHelperHttp(url);
        http.AddMultiTextPart("token", getSessionId());
        http.AddMultiTextPart("sessId", getSessionId());
        http.AddMultiTextPart("fileId", fileId);
        http.AddMultiFilePart("file", path);
        HttpResp resp = http.PostFile("");

        if (resp == null || !resp.IsHttpOk() || resp.CUrlCode() != 0 || resp.ErrorCode() != 0) {
            return false;
        }
        FileCache.getInstance().onFileResult(null, new File(path), 1);
        return true;
    }

    /**
     * Posts the Base64 content. On success it adopts the server's time (seconds to milliseconds)
     * and id, then runs the follow-up steps in order: push any gap, upload the log if needed,
     * store the message, save the send time and post the auto reply.
     */
    private boolean sendRemote(final MessageInfo msg) {
        JSONObject reqRoot = new JSONObject();
        reqRoot.put("content", msg.getContent());
        reqRoot.put("sessId", getSessionId());

        JSONObject request = new JSONObject();
        request.put("req", reqRoot);

        Boolean result = YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Helper, YDURL.Assistant.Send, request.toJSONString(), new ResponseCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse resp) {
                markFailed(msg);
                return false;
            }

            @Override
            public Boolean onSuccess(YDHttpResponse resp) {
                try {
                    JSONObject json = resp.getJsonBody().getJSONObject("rsp");
                    msg.setSendTime(json.getLong("time")*1000);
                    msg.setMsgId(json.getLong("msgId"));
                } catch(Exception e) {
                    LogUtils.logThrowable(e);
                }

                SessionInfo session = context.getSessionModel().findSession("assistant-10000");

                // An id beyond the session's max id + 1 leaves unseen ids in between, which
                // sendExtendNotify loads and announces.
                if(msg.getMsgId() > session.getMaxMsgId() + 1)
                    sendExtendNotify(msg.getMsgId(), false);

                // Messages that themselves carried a log upload skip the automatic one.
                boolean needUploadLog = !logUploadIds.contains(msg.getLocalValue());
                if (needUploadLog) {
                    uploadLogIfNeeded(msg.getMsgId());
                }
                onSendSuccess(msg);
                saveSendTime();

                // The auto reply is stamped no earlier than the current clock.
                sendAutoReply(msg.getMsgId(), Math.max(System.currentTimeMillis(), msg.getSendTime()));
                return true;
            }
        });

        // The log marker is cleared after the request, whatever the outcome.
        logUploadIds.remove(msg.getLocalValue());
        return result;
    }


    @Override
    public String downloadImage(String fileId, String fileName) {
        Attachment attachment = context.getFileDataModel().findAttachment(fileId);

        String oldPath = attachment.getPath();
        if(FileUtils.fileExists(oldPath))
            return oldPath;

        ImageSegment segment = new ImageSegment();
        segment.setContentType(MsgSegmentBase.ContentType.IMAGE);
        segment.setId(fileId);
        segment.setName(fileName);
        String curPath = AppUtils.getSegmentLocalPath(context.getDataManager().getPaths(), segment);
        RedirectHttp http = ApiManager.getInstance().createHelperHttp(YDURL.Assistant.Download.getUrl());
        http.AddMultiTextPart("sessId", getSessionId());
        HttpResp resp = http.DownFile(fileId, curPath, null);

        YDHttpResponse response = new YDHttpResponse(YDURL.Assistant.Download.getUrl());
        response.parseResponse(resp);
        if(!response.isNonJsonResponse()) {
            attachment.setState(Attachment.AttachmentState.FAILED.getValue());
        } else {
            attachment.setPath(curPath);
            attachment.setState(Attachment.AttachmentState.READY.getValue());
        }

        // Only a ready attachment here gets its row updated and the downloader notified; a failed
        // one is left unsaved.
        if(attachment.getState() == Attachment.AttachmentState.READY.getValue() ||
                attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            context.getDataManager().getOrgFileStore().updateAttachment(attachment);
            context.getDataManager().getAttachmentDownloader().notifyFinished(attachment, true);
        }

        return curPath;
    }
}
