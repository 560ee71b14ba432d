/*
 * Shows the "content" string extra of the launching intent as plain text, under a toolbar with a
 * back icon and an empty title.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

public class QrcodeDisplayActivity extends BaseActivity {

    private String content;
    private TextView contentTextView;

    @Override
    public int getContentViewId() {
        return R.layout.qrcode_content;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // getExtras() must not be null, so the launcher has to attach extras; the method always
        // returns false.
        content = intent.getExtras().getString("content");
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = "";
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        contentTextView = (TextView) findViewById(R.id.content);
    }

    @Override
    public void loadDataAndBindListeners() {
        contentTextView.setText(content);
    }
}
