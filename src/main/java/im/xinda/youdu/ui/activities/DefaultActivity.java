package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.DatabaseEncryptor;

public class DefaultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this is not the task root, the app is already running, so start-up is skipped.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_default);

        // A true result routes through the migration screen first. Otherwise LaunchActivity starts
        // directly.
        if(DatabaseEncryptor.encryptAllDatabases()) {
            ActivityNavigator.openDbMigration(this);
        } else {
           startActivity(new Intent(this, LaunchActivity.class));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes on its first resume, so only the activity it started stays in the back stack.
        finish();
    }

}
