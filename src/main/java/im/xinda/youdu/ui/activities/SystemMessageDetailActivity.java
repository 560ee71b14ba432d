/*
 * Reads one message's fields from the launching intent and fills the detail layout once. A missing
 * content extra returns true from handleIntent, and other missing fields show as empty text. The
 * sender row, and the receivers row when receivers are given, appear only for broadcast types.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;

/**
 * One system, SMS or broadcast message in full: title, time and text, and for a broadcast its
 * sender and receivers.
 */
public class SystemMessageDetailActivity extends BaseActivity {

    /**
     * Values of the type extra; loadDataAndBindListeners treats any value from TYPE_BROADCAST up
     * as a broadcast.
     */
    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_BROADCAST = 2;

    private int type;
    private String title;
    private String content;
    private String time;
    private long sender;
    private String receivers;

    @Override
    public boolean handleIntent(Intent intent) {
        // Without the extra the message counts as system.
        type = intent.getIntExtra("type", TYPE_SYSTEM);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        time = intent.getStringExtra("time");
        // Defaults to 0 when absent.
        sender = intent.getLongExtra("sender", 0L);
        receivers = intent.getStringExtra("receivers");
        // Only content is required; title, time and receivers may be null.
        return content == null;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.detail);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_system_message_detail;
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        ((TextView) findViewById(R.id.system_detail_title_textview)).setText(StringUtils.isEmpty(title) ? "" : title);
        ((TextView) findViewById(R.id.system_detail_time_textview)).setText(time == null ? "" : time);
        ((TextView) findViewById(R.id.system_detail_content_textview)).setText(content);
        TextView senderView = (TextView) findViewById(R.id.system_detail_sender_textview);
        TextView receiverView = (TextView) findViewById(R.id.system_detail_receiver_textview);
        boolean broadcast = type >= TYPE_BROADCAST;
        senderView.setVisibility(broadcast ? View.VISIBLE : View.GONE);
        // Even for a broadcast, empty receivers hide their row, though its text is still set
        // below.
        receiverView.setVisibility(broadcast && !StringUtils.isEmpty(receivers) ? View.VISIBLE : View.GONE);
        if (broadcast) {
            // The sender gid becomes a name through MessageHelper and is formatted with
            // fs_sender_is.
            senderView.setText(getString(R.string.fs_sender_is, MessageHelper.getNameOfGid(sender)));
            receiverView.setText(getString(R.string.fs_receiver_is, receivers));
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}
