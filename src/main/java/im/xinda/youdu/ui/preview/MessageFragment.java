package im.xinda.youdu.ui.preview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.SessionItem;
import im.xinda.youdu.item.SessionPage;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.adapter.SessionListAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions tab: every session with its latest message, newest first, pinned ones on top.
 * Tapping a row opens the chat; a long press offers to remove the session from the list.
 */
public class MessageFragment extends Fragment {

    private ListView listView;
    private TextView emptyView;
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
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (position < items.size()) onSessionClick(items.get(position).getSessionKind(), items.get(position).getAvatarUrl());
        });
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            if (position >= items.size()) return false;
            showSessionMenu(items.get(position).getSessionKind());
            return true;
        });
        emptyView.setOnClickListener(v -> ActivityNavigator.openSearchWithKey(getActivity(), null, ""));
        loadSessions();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationDispatcher.unregister(this);
    }

    public void onSessionClick(String sessionId, String title) {
        ActivityNavigator.openChat(getActivity(), sessionId);
    }

    private void showSessionMenu(final String sessionId) {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.delete_conversation));
        ListDialog dialog = new ListDialog(getActivity(), options);
        dialog.setItemClickListener(item -> {
            if (getString(R.string.delete_conversation).equals(item)) {
                AppRuntime.getModelManager().getSessionModel().deleteSession(sessionId);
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

    private List<SessionItem> buildItems(List<SessionInfo> sessions, List<MessageInfo> messages) {
        List<SessionItem> list = new ArrayList<>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            SessionInfo info = sessions.get(i);
            MessageInfo message = messages != null && i < messages.size() ? messages.get(i) : null;
            String title = MessageHelper.getSessionNameById(info.getSessionId());
            String sender = message != null && info.isGroup() ? MessageHelper.getNameOfGid(message.getSender()) : null;
            String text = message != null ? MessageHelper.getDetailText(message) : "";
            long time = message != null ? message.getSendTime() : info.getActiveTime();
            SessionItem item = new SessionItem(info.getSessionId(), info.getLastReadMsgId(), title, info.getActiveTime(),
                    sender, text, time, info.getUnreadCount(), info.isPinned(), false, info.getType(), info.getActiveTime());
            item.setStickyTime(info.getPinTime());
            if (message == null) item.resetSummary();
            list.add(item);
        }
        // Pinned sessions first, each group by its latest activity.
        java.util.Collections.sort(list, (a, b) -> {
            if (a.isTop() != b.isTop()) return a.isTop() ? -1 : 1;
            return Long.compare(b.getLastTime(), a.getLastTime());
        });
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
            for (SessionItem item : items) unread += Math.max(0, item.getUnreadCount());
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

    @NotificationHandler(name = "kExitSession")
    private void onExitSession(String sessionId) {
        loadSessions();
    }
}
