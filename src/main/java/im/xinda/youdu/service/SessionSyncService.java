/*
 * Queues session sync and clear requests on a single serial executor, so they run one at a time in
 * the order they were made. Each request is first built as a JSON object whose "type" field picks
 * the handler in dispatch. A sync narrows the asked-for message id range to the range the session
 * knows. It then loads messages around it for the assistant session, or, for other sessions, sets
 * the stored max shown id to zero when the last message in range is unread and no value is stored
 * yet. A clear reloads the session.
 */
package im.xinda.youdu.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.AppSessionManager;

public class SessionSyncService {

    private static SessionSyncService instance;

    /**
     * Serial executor shared by both kinds of request; all dispatch calls run on it.
     */
    private TaskExecutor logger;

    private SessionSyncService() {
        logger = TaskExecutors.newSerialExecutor("DelegateService");
    }

    public static synchronized SessionSyncService getInstance() {
        if (instance == null) {
            instance = new SessionSyncService();
        }
        return instance;
    }

    /**
     * Type 1 marks a sync; dispatch reads the same "type" key to route it to handleSync.
     */
    public static JSONObject buildSyncParams(String sessionId, long fromId, long toId) {
        final int OP_SYNC = 0x01;
        JSONObject params = new JSONObject();
        params.put("type", OP_SYNC);
        params.put("sessionId", sessionId);
        params.put("from", fromId);
        params.put("to", toId);
        return params;
    }

    public void requestSync(final Context context, final String sessionId, final long fromId, final long toId) {
        // An empty or backwards range, where from is not below to, is dropped before anything is
        // queued.
        if (context == null || sessionId == null || fromId >= toId) {
            return;
        }
        final JSONObject params = buildSyncParams(sessionId, fromId, toId);
        logger.execute(new Task() {
            @Override
            public void run() throws Exception {
                dispatch(params);
            }
        });
    }

    /**
     * Type 2 marks a clear; the id is stored under "gidOrSessionId", which handleClear reads back.
     */
    public static JSONObject buildClearParams(String sessionId) {
        final int OP_CLEAR = 0x02;
        JSONObject params = new JSONObject();
        params.put("type", OP_CLEAR);
        params.put("gidOrSessionId", sessionId);
        return params;
    }

    public void requestClear(final Context context, final String sessionId) {
        if (context == null || sessionId == null) {
            return;
        }
        final JSONObject params = buildClearParams(sessionId);
        logger.execute(new Task() {
            @Override
            public void run() throws Exception {
                dispatch(params);
            }
        });
    }

    /**
     * Unknown type values fall through to the default branch and are ignored.
     */
    protected void dispatch(JSONObject params) {
        final int OP_SYNC = 0x01;
        final int OP_CLEAR = 0x02;
        int type = params.getIntValue("type");
        switch (type) {
            case OP_SYNC:
                handleSync(params);
                break;
            case OP_CLEAR:
                handleClear(params);
                break;
            default:
                break;
        }
    }

    private void handleSync(JSONObject params) {
        String sessionId = params.getString("sessionId");
        long from = params.getLongValue("from");
        long to = params.getLongValue("to");
        // getLongValue returns 0 for a missing key, so zero stands for an absent bound and the
        // request is ignored.
        if (from == 0 || to == 0 || sessionId == null || sessionId.isEmpty()) {
            return;
        }
        AppModelManager2 data = AppSessionManager.getUserSession();
        SessionInfo sessionInfo = data.getSessionModel().findSession(sessionId);
        if (sessionInfo == null) {
            return;
        }
        long lowerBound = data.getDataManager().getSessionStore().getMinFirstMsgId(sessionId);
        // The lower limit is the larger of the stored minimum first id and the session's own first
        // id.
        long sync0 = Math.max(lowerBound, sessionInfo.getFirstMsgId());
        long sync1 = sessionInfo.getMaxMsgId();
        // clamp the requested range to the range known for the session
        long from0 = Math.max(from, sync0);
        long to0 = Math.min(to, sync1);
        if (from0 >= to0) {
            return;
        }
        if ("assistant-10000".equals(sessionId)) {
            data.getAssistantModel().loadMessagesAround(from0, to0, null);
        } else {
            MessageInfo[] msgs = data.getMessageModel().getMessagesRange(sessionId, from0, to0);
            // Only the last message in the returned range is checked; nothing changes if it is
            // null or already read.
            MessageInfo msg = msgs[msgs.length - 1];
            if (msg == null || msg.isRead()) {
                return;
            }
            long msgId = data.getDataManager().getSessionStore().getMaxShowMsgId(msg.getSessionId());
            // -1 means no max shown id is stored for the session; it is then set to zero both in
            // the store and on the SessionInfo.
            if (msgId == -1) {
                data.getDataManager().getSessionStore().setMaxShowMsgId(msg.getSessionId(), 0L);
                sessionInfo.setMaxShowId(0L);
            }
        }
    }

    private void handleClear(JSONObject params) {
        String sessionId = params.getString("gidOrSessionId");
        // Loads the session again with false as its flag and no callback, so the result is not
        // reported back here.
        AppSessionManager.getUserSession().getSessionModel().loadSession(sessionId, false, null);
    }

}
