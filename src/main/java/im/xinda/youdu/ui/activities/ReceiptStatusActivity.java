/*
 * Shows which session members have read one message and which have not, as two lists the user
 * switches between with a pair of tabs. The receipt query's callback turns the receipt's
 * read-state JSON into reader gids. It derives the unread gids from the session's member list
 * minus the sender. It then refills both item lists on the main executor. showList is the one
 * place that sets the tab counts and colours and points the shared adapter at one list or the
 * other.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Receipt;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.RecentSessionItem;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.adapter.ReceiptListAdapter;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Who has read a receipt message and who has not, as two lists the user switches between. The
 * stored receipt shows first, then the server's answer replaces it.
 */
public class ReceiptStatusActivity extends BaseActivity {

    /**
     * Returned by defaultMsgId; nothing else in this class reads it.
     */
    private static final int AT_USER = 1;

    private String sessionId;
    private long msgId;
    /**
     * Which tab is shown; kept so that a refill after a receipt result re-shows the tab the user
     * last picked instead of jumping back to the read list.
     */
    private boolean showRead = true;
    /**
     * Both lists live as long as the activity and are refilled in place; the single adapter is
     * switched between them rather than rebuilt.
     */
    private final List<RecentSessionItem> readItems = new ArrayList<>();
    private final List<RecentSessionItem> unreadItems = new ArrayList<>();

    private TextView readTab;
    private TextView unreadTab;
    private ReceiptListAdapter adapter;

    /** The request code the member rows open a profile with. */
    public static int defaultMsgId() {
        return AT_USER;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0L);
        // True when there is no session id or the message id is missing (0), since no receipt can
        // be looked up without both.
        return StringUtils.isEmpty(sessionId) || msgId == 0L;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.receipt_msg);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_receipt_status;
    }

    @Override
    public void findViewsId() {
        readTab = (TextView) findViewById(R.id.receipt_read_textview);
        unreadTab = (TextView) findViewById(R.id.receipt_unread_textview);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.receipt_recyclerview);
        // The adapter starts on the read list, matching showRead's initial true; it stays empty,
        // and the tabs keep their layout text, until the receipt arrives.
        adapter = new ReceiptListAdapter(this, readItems, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadDataAndBindListeners() {
        readTab.setOnClickListener(v -> showList(true));
        unreadTab.setOnClickListener(v -> showList(false));
        AppRuntime.getModelManager().getMessageModel().queryReceipt(sessionId, msgId, new Callback<Receipt>() {
            @Override
            public void onResult(final Receipt receipt) {
                // Parsing and the member lookup run in the callback itself; only filling the item
                // lists and touching views is posted to the main executor.
                final List<Long> read = readersOf(receipt);
                final List<Long> unread = unreadOf(read);
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        fill(readItems, read);
                        fill(unreadItems, unread);
                        // Using showRead rather than true keeps whichever tab the user had
                        // selected while the query was running.
                        showList(showRead);
                    }
                });
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    /** The receipt's read state is a JSON object of reader gid to true. */
    private List<Long> readersOf(Receipt receipt) {
        List<Long> read = new ArrayList<>();
        // A missing receipt or an empty read state yields no readers, so every member but the
        // sender then counts as unread.
        if (receipt == null || StringUtils.isEmpty(receipt.getReadState())) return read;
        JSONObject state = JSON.parseObject(receipt.getReadState());
        if (state == null) return read;
        // Only keys whose value is true count. For example {"101":true,"102":false,"x":true} gives
        // [101]: 102 is false, and "x" fails to parse and is skipped.
        for (String key : state.keySet()) {
            if (state.getBooleanValue(key)) {
                try {
                    read.add(Long.parseLong(key));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return read;
    }

    /** Every member but the sender who is not among the readers. */
    private List<Long> unreadOf(List<Long> read) {
        List<Long> unread = new ArrayList<>();
        SessionInfo session = AppRuntime.getModelManager().getSessionModel().findSession(sessionId);
        MessageInfo message = AppRuntime.getModelManager().getMessageModel().getMessage(sessionId, msgId);
        // With no stored message the sender is 0, so no member is left out as the sender.
        long sender = message == null ? 0L : message.getSender();
        if (session == null || session.getMembers() == null) return unread;
        for (Long gid : session.getMembers()) {
            // For example, members [100,101,102,103] with sender 100 and readers [101] give unread
            // [102,103]; contains scans the reader list once per member.
            if (gid != sender && !read.contains(gid)) unread.add(gid);
        }
        return unread;
    }

    private void fill(List<RecentSessionItem> target, List<Long> gids) {
        // Clearing first means a repeated callback replaces the rows instead of appending to them.
        target.clear();
        for (Long gid : gids) {
            // Only the gid and its resolved name are filled in; the other fields are blank.
            target.add(new RecentSessionItem(gid, MessageHelper.getNameOfGid(gid), "", "", false, ""));
        }
    }

    private void showList(boolean read) {
        showRead = read;
        // Both counts are recomputed on every call, e.g. "Read(1)" and "Unread(2)", so they stay
        // correct after a refill.
        readTab.setText(getString(R.string.read) + "(" + readItems.size() + ")");
        unreadTab.setText(getString(R.string.unread) + "(" + unreadItems.size() + ")");
        readTab.setSelected(read);
        unreadTab.setSelected(!read);
        readTab.setTextColor(colorOf(read ? R.color.logo_blue : R.color.text_gary));
        unreadTab.setTextColor(colorOf(read ? R.color.text_gary : R.color.logo_blue));
        // Switching tabs only repoints the adapter; nothing is queried again.
        adapter.setItems(read ? readItems : unreadItems);
        adapter.notifyDataSetChanged();
    }
}
