/*
 * Shows the messages of one system, broadcast or SMS session in a list. handleIntent picks the
 * session and its Type. loadDataAndBindListeners binds the adapter and starts loadMessages, which
 * reads the kept messages on the global executor and then fills pages on the main thread through
 * showNextPage. The fields allMessages, shown and loading are shared by paging, scroll-end
 * requests and incoming messages. Ids passed to addReadMsg are flushed to the model in onPause,
 * and multi-select mode switches the options menu and the delete bar.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.SystemMessageItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.adapter.SystemMessageAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * The system, broadcast and SMS sessions: their messages as a list, newest first, read page by
 * page while the user scrolls. The session reads as read once they show; messages seen are
 * marked read on leaving; a long press offers copy, delete and multi-select.
 */
public class SystemAndBroadcastActivity extends BaseActivity {

    /**
     * Chosen in handleIntent from the session id; it is handed to the adapter and decides whether
     * the SMS menu item appears.
     */
    public enum Type {System, Broadcast, Sms}

    /**
     * The most rows one showNextPage call appends.
     */
    private static final int PAGE_SIZE = 20;
    private static final int MENU_SETTING = Menu.FIRST + 1;
    private static final int MENU_SELECT_ALL = Menu.FIRST + 2;
    private static final int MENU_SEND_SMS = Menu.FIRST + 3;

    private String sessionId;
    private Type type;
    private final List<SystemMessageItem> items = new ArrayList<>();
    /**
     * Kept messages, oldest first; null until the first load lands, which onScolledEnd and
     * onReceiveNewMessage check.
     */
    private List<MessageInfo> allMessages;
    /**
     * How many of allMessages are already rows, counted from the newest end.
     */
    private int shown;
    /**
     * Set while a page is pending so scroll-end calls don't queue a second one; cleared at the end
     * of showNextPage.
     */
    private boolean loading;
    /**
     * Collected since the last onPause; duplicates are kept.
     */
    private final ArrayList<Long> readIds = new ArrayList<>();

    private RecyclerView recyclerView;
    private View moreBar;
    private SystemMessageAdapter adapter;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        // A missing or empty id returns true before type is set.
        if (StringUtils.isEmpty(sessionId)) return true;
        // Broadcast is tested before SMS; any other id counts as System.
        type = SessionInfo.isBroadcastSession(sessionId) ? Type.Broadcast
                : SessionInfo.isSmsSession(sessionId) ? Type.Sms : Type.System;
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = MessageHelper.getSessionNameById(sessionId);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_system_broadcast;
    }

    @Override
    public void findViewsId() {
        recyclerView = (RecyclerView) findViewById(R.id.system_broadcast_recyclerview);
        moreBar = findViewById(R.id.system_broadcast_more_bar);
        findViewById(R.id.system_broadcast_delete).setOnClickListener(v -> deleteSelected());
    }

    @Override
    public void loadDataAndBindListeners() {
        // The adapter gets the items list itself, so rows change by mutating items and then
        // notifying.
        adapter = new SystemMessageAdapter(this, type, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadMessages();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void loadMessages() {
        loading = true;
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // what the session keeps, after what the user cleared from this device
                SessionInfo session = AppRuntime.getModelManager().getSessionModel().findSession(sessionId);
                // Starts at the later of the first message id and the clear id, so messages
                // cleared on this device are skipped: first 10, clear 50, max 80 asks for the
                // range 50 to 80.
                long from = session == null ? 0L : Math.max(session.getFirstMsgId(),
                        AppRuntime.getModelManager().getSessionModel().getClearMsgId(sessionId));
                // No session, or nothing past the start id, gives an empty array without asking
                // the message model.
                MessageInfo[] kept = session == null || from >= session.getMaxMsgId() ? new MessageInfo[0]
                        : AppRuntime.getModelManager().getMessageModel().getMessagesRange(sessionId, from, session.getMaxMsgId());
                final List<MessageInfo> list = new ArrayList<>();
                // Null entries and deleted messages are dropped.
                for (MessageInfo m : kept) if (m != null && !m.isDeleted()) list.add(m);
                // Applied on the main executor because items and the adapter are touched.
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        allMessages = list == null ? new ArrayList<MessageInfo>() : list;
                        // A reload replaces everything, so paging restarts from the newest
                        // message.
                        items.clear();
                        shown = 0;
                        showNextPage();
                        // the notices are shown: the session's read position moves to its last one
                        AppRuntime.getModelManager().getSessionModel().updateSession(sessionId);
                    }
                });
            }
        });
    }

    /** Appends the next page, newest first (the model lists oldest first). */
    private void showNextPage() {
        // end is the exclusive index of the newest unshown message and start reaches back at most
        // PAGE_SIZE. With 45 messages, the first call adds indexes 44 down to 25 (shown 20); with
        // shown 40, end is 5 and indexes 4 down to 0 are added (shown 45).
        int end = allMessages.size() - shown;
        int start = Math.max(0, end - PAGE_SIZE);
        for (int i = end - 1; i >= start; i--) items.add(SystemMessageItem.fromMessage(allMessages.get(i)));
        shown += end - start;
        // The footer stays only while older messages remain.
        adapter.setLoadingFooter(shown < allMessages.size());
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /** The adapter bound its last row. */
    public void onScolledEnd() {
        // Ignored while a page is pending, before the first load, or once every message is shown.
        if (loading || allMessages == null || shown >= allMessages.size()) return;
        loading = true;
        // Posted so the list changes after the current pass rather than from inside binding.
        recyclerView.post(this::showNextPage);
    }

    public void addReadMsg(long msgId) {
        readIds.add(msgId);
    }

    public void setShowMoreBar(boolean show) {
        moreBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Multi-select, starting with the message long-pressed. */
    public void setMultiMode(boolean on, SystemMessageItem first) {
        adapter.setSelectionMode(on);
        if (on && first != null) adapter.selectItem(first.getMsgId());
        // Leaving the mode also hides the delete bar; invalidating the menu lets
        // onCreateOptionsMenu swap its items.
        if (!on) setShowMoreBar(false);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    private void deleteSelected() {
        ArrayList<Long> ids = adapter.getSelectedIdList();
        // With nothing selected there is no model call and the mode stays on.
        if (ids.isEmpty()) return;
        AppRuntime.getModelManager().getMessageModel().deleteMessagesBatch(sessionId, ids);
        for (long id : ids) adapter.removeById(id);
        setMultiMode(false, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In selection mode only the toggle shows, labelled cancel once every row is selected.
        if (adapter != null && adapter.isSelectionMode()) {
            menu.add(0, MENU_SELECT_ALL, 0, adapter.isAllSelected() ? R.string.cancel : R.string.select)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, MENU_SETTING, 0, R.string.more).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // the SMS session: a new enterprise SMS
            if (type == Type.Sms) menu.add(0, MENU_SEND_SMS, 0, R.string.edit_sms_content).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTING) {
            Intent intent = new Intent(this, SilentActivity.class);
            intent.putExtra("sessionId", sessionId);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == MENU_SEND_SMS) {
            ActivityNavigator.openSMSSend(this, sessionId);
            return true;
        } else if (item.getItemId() == MENU_SELECT_ALL) {
            // Read once before the loop, so the pass either deselects every row or selects the
            // rest; the loading footer row is skipped.
            boolean all = adapter.isAllSelected();
            for (SystemMessageItem message : adapter.getMessages()) {
                if (message.isLoadingItem()) continue;
                if (all) adapter.deselectItem(message.getMsgId());
                else if (!adapter.isSelected(message.getMsgId())) adapter.selectItem(message.getMsgId());
            }
            // Deselecting everything also leaves selection mode.
            if (all) setMultiMode(false, null);
            invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == android.R.id.home && adapter.isSelectionMode()) {
            setMultiMode(false, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!readIds.isEmpty()) {
            // A copy is handed over, so clearing readIds leaves the model's list intact.
            AppRuntime.getModelManager().getMessageModel().setReadStatus(sessionId, new ArrayList<>(readIds));
            readIds.clear();
        }
    }

    @NotificationHandler(name = "RECEIVE_NEW_MSG")
    private void onReceiveNewMessage(MessageInfo info, boolean pushed) {
        // Other sessions and messages already shown as rows are ignored.
        if (info == null || !sessionId.equals(info.getSessionId()) || adapter.containsId(info.getMsgId())) return;
        // The newest row goes on top, while allMessages keeps oldest first. Raising shown with the
        // append keeps the paging end on the same message: size 45, shown 20 gives end 25, and
        // after the call 46 minus 21 is still 25.
        items.add(0, SystemMessageItem.fromMessage(info));
        if (allMessages != null) {
            allMessages.add(info);
            shown++;
        }
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        // Only a pushed message moves the read position, as the load does.
        if (pushed) AppRuntime.getModelManager().getSessionModel().updateSession(sessionId);
    }
}
