/*
 * Holds the user on a six-digit offline password check before the main screen opens. Each edit is
 * checked, and at six characters the text is compared through the file model. A match closes this
 * screen and opens the main one with the same intent. A mismatch shakes and clears the field,
 * vibrates and counts the miss. On the third miss it clears the stored password, opens logout,
 * marks the user locked and shows a countdown dialog on the next current activity.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.CountdownDialog;
import im.xinda.youdu.utils.Callback;

public class EnterPswActivity extends BaseActivity {

    private EditText pswInput;
    private TextView titleView;
    private TextView hintView2;
    /**
     * Counts misses for this activity instance only; a new instance starts again at 0.
     */
    private int wrongPswCount = 0;

    private Vibrator vibrator;

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(R.string.safety_code_verification);
        // No navigation icon, matching the empty onBackPressed, so the screen offers no way back.
        setting.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public int getContentViewId() {
        return R.layout.enter_psw;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void findViewsId() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pswInput = (EditText) findViewById(R.id.pswEt);
        hintView2 = (TextView) findViewById(R.id.hint);
        titleView = (TextView) findViewById(R.id.tvTitle);

        titleView.setText(getString(R.string.safety_code_verification));
        hintView2.setVisibility(View.GONE);

        pswInput.requestFocus();
        pswInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only exactly six characters trigger a check. setText("") below fires this
                // watcher again with length 0, which does nothing.
                if (s.length() == 6) {
                    if (AppRuntime.instance.getModelManager().getFileModel().checkOfflinePassword(s.toString())) {
                        finish();
                        ActivityNavigator.openMainWithIntent(EnterPswActivity.this,getIntent());
                    } else {
                        // Moves the field 5 pixels left and back. Three repeats in REVERSE mode
                        // give four 200 ms passes, about 800 ms of shaking.
                        TranslateAnimation translateAnimation = new TranslateAnimation(0,-5f,0,0);
                        translateAnimation.setInterpolator(new OvershootInterpolator());
                        translateAnimation.setDuration(200);
                        translateAnimation.setRepeatCount(3);
                        translateAnimation.setRepeatMode(Animation.REVERSE);
                        pswInput.startAnimation(translateAnimation);
                        vibrator.vibrate(100);
                        pswInput.setText("");
                        wrongPswCount++;
                        // On the third wrong entry it finishes this screen, then clears the stored
                        // password, opens logout and sets the lock flag.
                        if(wrongPswCount >= 3){
                            finish();
                            AppRuntime.instance.getModelManager().getFileModel().clearOfflinePassword();
                            ActivityNavigator.openLogout(EnterPswActivity.this);
                            CurrentUser.getInstance().setLocked(true);
                            // The dialog waits for whichever activity becomes current after
                            // logout. It then removes its own callback, so it shows only once.
                            YouduApp.currentActivityWithCallback(new Callback<Activity>() {
                                @Override
                                public void onResult(Activity activity) {
                                    new CountdownDialog(activity)
                                        .setTitle(getString(R.string.wrong_psw_limit_setup_new_psw_after_login))
                                        .setPositiveText(getString(R.string.determine))
                                        .show();
                                    YouduApp.clearActivityCallBack(this);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void loadDataAndBindListeners() {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    /**
     * Left empty, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
