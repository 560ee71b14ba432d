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

/**
 * Font size screen: a slider picks an index into the size descriptions, and a three-message chat
 * preview shows the result.
 */
public class FontSettingActivity extends BaseActivity{
    private SeekBar seekBar;
    TextView descriptionText;
    private ListView listView;
    String[] descriptions;
    private ChatTextAdapter adapter;
    int fontSizeIndex=0;

    @Override
    public void initSetting(ToolbarSetting setting) {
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
        // fontSizeIndex is still 0 here, so the first description shows until the stored size is
        // applied.
        descriptionText.setText(descriptions[fontSizeIndex]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as an index into descriptions, so the slider maximum
                // must stay below the array length.
                fontSizeIndex = progress;
                descriptionText.setText(descriptions[fontSizeIndex]);
                // Every step saves the setting at once, including programmatic changes, since
                // fromUser is not checked.
                AppRuntime.instance.getModelManager().getSettingModel().setFontSize(fontSizeIndex);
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
        List<MessageItem> messageList = new ArrayList<>();
        MessageItem item1 = new MessageItem();
        item1.setType(0);
        item1.setSelf(true);
        item1.setState(MessageInfo.MsgState.MSG_SUCC.getValue());
        item1.setMsgId(1L);
        // The first message is the user's own, and each of the three messages has its own id.
        item1.setSenderId(CurrentUser.getUserId());
        item1.getContent().setText(getString(R.string.preview_font_size));

        MessageItem item2 = new MessageItem();
        item2.setType(0);
        item2.setSelf(false);
        item2.setSenderId(0L);
        item2.setState(MessageInfo.MsgState.MSG_SUCC.getValue());
        item2.setMsgId(2L);
        item2.getContent().setText(getString(R.string.drage_silder_to_set_font_size));

        MessageItem item3 = new MessageItem();
        item3.setType(0);
        item3.setSelf(false);
        item3.setSenderId(0L);
        item3.setState(MessageInfo.MsgState.MSG_SUCC.getValue());
        item3.setMsgId(3L);
        item3.getContent().setText(getString(R.string.font_size_setting_prompt));

        messageList.add(item1);
        messageList.add(item2);
        messageList.add(item3);
        // The adapter is assigned before setProgress, because a progress change runs the listener,
        // which uses the adapter in refreshPreview.
        adapter = new ChatTextAdapter(this, messageList);
        listView.setAdapter(adapter);
        fontSizeIndex= AppRuntime.instance.getModelManager().getSettingModel().getFontSize();
        seekBar.setProgress(fontSizeIndex);
        refreshPreview(fontSizeIndex);
    }

    private void refreshPreview(int index) {
        adapter.setFontSize(index);
        // Clearing the adapter first makes the list drop its rows and build them again at the new
        // size.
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
