package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;

/**
 * Shown by LaunchActivity when the installed package is not signed with the release certificate.
 * It says the edition is not genuine; leaving it closes the app's task, so nothing behind it opens.
 */
public class TamperedShowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tampered_show);
        TextView messageView = (TextView) findViewById(R.id.tampered_message_textview);
        messageView.setText(getString(R.string.current_edition_is_not_genuine));
        findViewById(R.id.tampered_exit_button).setOnClickListener(v -> finishAffinity());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAffinity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
