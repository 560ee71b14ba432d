package im.xinda.youdu.ui.preview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.SessionItem;
import im.xinda.youdu.item.SessionPage;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.adapter.DeviceListAdapter;
import im.xinda.youdu.ui.adapter.SessionListAdapter;
import im.xinda.youdu.ui.adapter.holder.ClientItemHolder;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The sessions tab: every session with its latest message, newest first, pinned ones on top.
 * Tapping a row opens the chat; a long press offers to remove the session from the list.
 * While another client of the account (PC, Mac, web) is online, a row on top says so and opens
 * the client manager.
 */
public class MessageFragment extends Fragment {

    private ListView listView;
    private TextView emptyView;
    private View clientRow;
    private SessionListAdapter adapter;
    private final List<SessionItem> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered with the view and unregistered with it, like the other tabs.
        NotificationDispatcher.register(this);
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        listView = (ListView) view.findViewById(R.id.message_session_listview);
        emptyView = (TextView) view.findViewById(R.id.message_empty_textview);

        adapter = new SessionListAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        clientRow = inflater.inflate(R.layout.client_item, listView, false);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            position -= listView.getHeaderViewsCount();
            if (position >= 0 && position < items.size()) onSessionClick(items.get(position).getSessionKind(), items.get(position).getAvatarUrl());
        });
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            position -= listView.getHeaderViewsCount();
            if (position < 0 || position >= items.size()) return false;
            showSessionMenu(items.get(position));
            return true;
        });
        emptyView.setOnClickListener(v -> ActivityNavigator.openSearchWithKey(getActivity(), null, ""));
        loadSessions();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mute and sticky are changed on other screens.
        if (listView != null) loadSessions();
        // and so are the account's other clients (the client manager signs them out)
        AppRuntime.getModelManager().getVibrationModel().fetchActiveClients(false, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationDispatcher.unregister(this);
    }

    public void onSessionClick(String sessionId, String title) {
        ActivityNavigator.openChat(getActivity(), sessionId);
    }

    private void showSessionMenu(final SessionItem session) {
        final String sessionId = session.getSessionKind();
        List<String> options = new ArrayList<>();
        options.add(getString(session.isSticky() ? R.string.cancel_sticky : R.string.sticky));
        options.add(getString(R.string.delete_conversation));
        ListDialog dialog = new ListDialog(getActivity(), options);
        dialog.setItemClickListener(item -> {
            if (getString(R.string.delete_conversation).equals(item)) {
                AppRuntime.getModelManager().getSessionModel().deleteSession(sessionId);
            } else if (getString(R.string.sticky).equals(item) || getString(R.string.cancel_sticky).equals(item)) {
                AppRuntime.getModelManager().getFileModel().setSticky(sessionId, !session.isSticky(), 0L);
            }
        });
        dialog.show();
    }

    /** Reads the session page from the model; the callback may come twice (total first). */
    private void loadSessions() {
        AppRuntime.getModelManager().getSessionModel().loadSessionPage(new Callback<SessionPage>() {
            @Override
            public void onResult(final SessionPage page) {
                if (page.getSessions() == null) return;
                final List<SessionItem> list = buildItems(page.getSessions(), page.getMessages());
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> showItems(list));
            }
        });
    }

    /**
     * One row per session: its title, the latest message (with the sender in groups), unread
     * count, a draft, mute (shown as "top": a dot and a count summary) and sticky time; sticky
     * rows first, then the latest activity first.
     */
    private List<SessionItem> buildItems(List<SessionInfo> sessions, List<MessageInfo> messages) {
        AppModelManager2 models = AppRuntime.getModelManager();
        HashMap<String, Pair<List<Long>, List<Long>>> mentions = models.getDataManager().getMemberStore().getAtMsgIdCache();
        List<SessionItem> list = new ArrayList<>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            SessionInfo info = sessions.get(i);
            String sessionId = info.getSessionId();
            MessageInfo message = messages != null && i < messages.size() ? messages.get(i) : null;
            // SessionManager hands a placeholder for a session with nothing to show: no message
            if (message != null && message.isPlaceholder()) message = null;
            String title = MessageHelper.getSessionNameById(sessionId);
            String sender = message != null && SessionInfo.isGroupSessionId(sessionId)
                    && !MessageHelper.isRecallRecord(message) ? MessageHelper.getNameOfGid(message.getSender()) : null;
            String text = message != null ? MessageHelper.getDetailText(message) : "";
            long time = message != null ? message.getSendTime() : info.getActiveTime();
            Pair<List<Long>, List<Long>> at = mentions == null ? null : mentions.get(sessionId);
            SessionItem item = new SessionItem(sessionId, info.getLastReadMsgId(), title, info.getActiveTime(),
                    sender, text, time, info.getUnreadCount(), models.getCacheModel().isSessionMuted(sessionId),
                    at != null && at.first != null && !at.first.isEmpty(), info.getType(), time);
            item.setHasReply(at != null && at.second != null && !at.second.isEmpty());
            item.setStickyTime(models.getDataManager().getLocalCache().getStickySessionTime(sessionId));
            if (message == null) item.resetSummary();
            else if (message.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) item.markUnread();
            String draft = models.getSessionModel().getDraft(sessionId);
            if (!StringUtils.isEmpty(draft)) item.setDraft(draft);
            list.add(item);
        }
        Collections.sort(list);
        return list;
    }

    private void showItems(List<SessionItem> list) {
        if (listView == null) return;
        items.clear();
        items.addAll(list);
        adapter.setSessions(items);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (getActivity() instanceof MainActivity) {
            int unread = 0;
            // Muted sessions show a dot only and are left out of the tab's count.
            for (SessionItem item : items) if (!item.isTop()) unread += Math.max(0, item.getUnreadCount());
            ((MainActivity) getActivity()).setUnread(MainActivity.TAB_SESSION, unread);
        }
    }

    @NotificationHandler(name = "kSessionInfoList")
    private void onSessionInfoList(boolean changed) {
        loadSessions();
    }

    @NotificationHandler(name = "RECEIVE_NEW_MSG")
    private void onReceiveNewMessage(MessageInfo message, boolean pushed) {
        loadSessions();
    }

    @NotificationHandler(name = "kSessionRead")
    private void onSessionRead(String sessionId) {
        loadSessions();
    }

    @NotificationHandler(name = "STICKY_SESSION_UPDATE_NOTIFICATION")
    private void onStickyChanged() {
        loadSessions();
    }

    @NotificationHandler(name = "kSessionSilentModeChange")
    private void onMuteChanged(String sessionId, boolean muted) {
        loadSessions();
    }

    @NotificationHandler(name = "kExitSession")
    private void onExitSession(String sessionId) {
        loadSessions();
    }

    /** The account's other clients, as the client manager lists them: the newest one shows in a row on top. */
    @NotificationHandler(name = "FETCHACTIVECLIENTS")
    private void onFetchClients(List<ClientItem> clients) {
        if (listView == null) return;
        listView.removeHeaderView(clientRow);
        if (clients.isEmpty()) return;
        // bound as the client manager binds its rows (icon and "... online")
        DeviceListAdapter row = new DeviceListAdapter(getActivity(), clients);
        row.setListener(index -> ActivityNavigator.openClientManager(getActivity()));
        row.onBindViewHolder(new ClientItemHolder(clientRow), 0);
        listView.addHeaderView(clientRow, null, false);
    }

    /** The user's own state changes as another client of the account signs in or out; his details are then refreshed. */
    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    private void onUserDetail(UserInfo user, JSONArray customFields) {
        if (user.getGid() == AppRuntime.getModelManager().getAccountInfo().getGid())
            AppRuntime.getModelManager().getVibrationModel().fetchActiveClients(false, null);
    }
}
