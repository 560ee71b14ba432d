/*
 * Splash screen that first checks the app signature and, on failure, opens the tamper notice
 * instead. For a logged-in user it waits briefly on a background task for the database and then
 * opens the main screen with the launch intent. Otherwise it opens login after a fixed pause.
 * Registering for notifications lets FINISH_COMMAND close the splash once the next screen is
 * ready; Back and onDestroy cancel any pending post.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.map.SessionPrefs;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.AppUtils;

public class LaunchActivity extends Activity {
    /**
     * Created on the main thread, so runnables posted from the background task run on the main
     * thread.
     */
    private Handler handler = new Handler();
    private Context context = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppUtils.verifyAppSignature()) {
            startActivity(new Intent(this, TamperedShowActivity.class));
            // Returning here skips the notification registration, the window setup and the content
            // view.
            return;
        }
        if (CurrentUser.isLoggedIn()) {
            SessionPrefs.setSession(false);
            AppRuntime.Companion.getModelManager();
            TaskExecutors.getGlobalExecutor().execute(new Task() {

                @Override
                public void run() {
                    // Polls up to 10 times, 100 ms apart, so it waits at most about one second for
                    // the database.
                    int sleepCount = 0;
                    int maxPartition = 10;
                    while (sleepCount < maxPartition && !AppRuntime.Companion.getModelManager().isDatabaseReady()) {
                        sleepCount++;
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {

                        }
                    }
                    // Uses a tenth of the unused wait as extra delay: 3 polls give (1000 - 300) *
                    // 0.1 = 70 ms, and 10 polls give 0. The value can't go negative because the
                    // loop caps sleepCount at 10.
                    long delay = Math.max(0, (int) ((1000L - 100 * sleepCount) * 0.1));
                    handler.postDelayed(() -> {
                                // Back may have closed the splash while the database was polled,
                                // before this post was queued; onDestroy cannot remove it then.
                                if (isFinishing()) return;
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                // The launch intent is passed on so the main screen can act on
                                // whatever opened the app.
                                ActivityNavigator.openMainWithIntent(context, getIntent());
                            }
                            , delay
                    );
                }
            });

        } else {
            handler.postDelayed(() -> {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ActivityNavigator.openLogin(context);

            }, 800);
        }
        // Registers so the FINISH_COMMAND and login handlers below can receive notifications.
        NotificationDispatcher.register(this);

        // The title feature has to be requested before setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // API 23 and up get a white status bar and fullscreen UI flags. Only API 21–22 get a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_app_show);
        if (AppUtils.isCustomBuild(context)) {
            findViewById(R.id.launch_icon_ll).setVisibility(View.GONE);
        }
        ImageView splashView = (ImageView) findViewById(R.id.imageView);
        // Screens taller than 1.86:1 get the tall splash image. For example, 2340/1080 ≈ 2.17
        // picks it, while 1920/1080 ≈ 1.78 keeps the standard one.
        double ratio = AppUtils.getScreenHeight(this) * 1f / AppUtils.getScreenWidth(this);
        if (ratio > 1.86) {
            splashView.setImageResource(R.drawable.a20_001_xxhs);
        } else {
            splashView.setImageResource(R.drawable.a20_001);
        }
    }

    @NotificationHandler(name = LaunchActivity.FINISH_COMMAND)
    private void onNextActivityPrepare() {
        // The half-second delay keeps the splash up briefly after the next screen signals that it
        // is ready.
        handler.postDelayed(() -> finish(), 500);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorNo, String errorMsg) {

    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long userId) {
        // Once login succeeds, the splash stops receiving notifications, FINISH_COMMAND included.
        NotificationDispatcher.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending navigation post so it cannot fire after the splash is gone.
        handler.removeCallbacksAndMessages(null);
        NotificationDispatcher.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the splash and consumes the key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static final String FINISH_COMMAND = "FINISH_COMMAND";

}
