/*
 * Lets the user choose a chat font size with a seek bar and previews it on three sample chat
 * messages. The seek bar's progress is an index into the fontSizeDescriptions array; each change
 * stores that index in the cache model, updates the description and rebuilds the preview through
 * refreshPreview. initSecondaryIfOvermuch builds the sample messages and adapter, then applies the
 * stored index to the seek bar and preview.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.adapter.ChatTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class FontSettingActivity extends BaseActivity{
    private SeekBar seekBar;
    TextView descriptionText;
    private ListView listView;
    String[] descriptions;
    private ChatTextAdapter adapter;
    /**
     * Starts at 0 and is replaced by the stored index in initSecondaryIfOvermuch.
     */
    int fontSizeIndex=0;

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title= getString(R.string.font_size);
        setting.navigationIcon= NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        listView = (ListView) this.findViewById(R.id.listView);
        descriptionText = (TextView) findViewById(R.id.tvFontDescription);
        descriptions = getResources().getStringArray(R.array.fontSizeDescriptions);
    }

    @Override
    public void loadDataAndBindListeners() {
        // Shows the description for the current index, which is 0 unless the stored value has
        // already been read.
        descriptionText.setText(descriptions[fontSizeIndex]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the array index, so the seek bar's range must stay
                // within the descriptions array.
                fontSizeIndex = progress;
                descriptionText.setText(descriptions[fontSizeIndex]);
                // Every step of the slider is saved at once, so leaving the screen keeps the last
                // position with no confirm step.
                AppRuntime.instance.getModelManager().getCacheModel().setFontSize(fontSizeIndex);
                refreshPreview(fontSizeIndex);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // Three fixed sample messages give the preview text; each sets type 0 and the success
        // state, and only the first is marked uploaded.
        List<MessageItem> messageList = new ArrayList<>();
        MessageItem item1 = new MessageItem();
        item1.setType(0);
        item1.setUploaded(true);
        item1.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        item1.setFileSize(1L);
        item1.setSendTime(CurrentUser.getGid());
        item1.getPrimaryPart().setText(getString(R.string.preview_font_size));

        MessageItem item2 = new MessageItem();
        item2.setType(0);
        item2.setUploaded(false);
        item2.setSendTime(0L);
        item2.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        item2.setFileSize(2L);
        item2.getPrimaryPart().setText(getString(R.string.drage_silder_to_set_font_size));

        MessageItem item3 = new MessageItem();
        item3.setType(0);
        item3.setUploaded(false);
        item3.setSendTime(0L);
        item3.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        item3.setFileSize(3L);
        item3.getPrimaryPart().setText(getString(R.string.font_size_setting_prompt));

        messageList.add(item1);
        messageList.add(item2);
        messageList.add(item3);
        // The adapter is assigned before setProgress, so refreshPreview has an adapter if the
        // progress listener fires from that call.
        adapter = new ChatTextAdapter(this, messageList);
        listView.setAdapter(adapter);
        fontSizeIndex= AppRuntime.instance.getModelManager().getCacheModel().getFontSize();
        seekBar.setProgress(fontSizeIndex);
        refreshPreview(fontSizeIndex);
    }

    private void refreshPreview(int index) {
        adapter.setTextSize(index);
        // Clearing and re-setting the adapter rebuilds the rows, so the new text size reaches
        // every shown row instead of only those created later.
        listView.setAdapter(null);
        listView.setAdapter(adapter);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_font_setting;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }
}
