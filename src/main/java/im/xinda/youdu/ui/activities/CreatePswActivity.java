package im.xinda.youdu.ui.activities;

import android.app.Activity;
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
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.utils.StringUtils;

/**
 * Takes a six-character offline password twice and stores it only when both entries match.
 */
public class CreatePswActivity extends BaseActivity {

    private EditText pswEditText;
    private TextView titleTextView;
    private TextView hintTextView;

    private String firstPsw;
    private String secondPsw;

    Vibrator vibrator;

    public static final int MODE_SETTING = 1;
    public static final int MODE_FORCE_PSW = 2;

    public static final int MODE_MODIFY = 3;
    private int createMode = MODE_SETTING;

    public static final String kNewOfflinePassword = "kNewOfflinePassword";

    /**
     * Empty on purpose: the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // A missing extra falls back to MODE_SETTING.
        createMode = intent.getIntExtra("CreateMode", MODE_SETTING);
        return false;
    }

    @Override
    public void initSetting(BaseActivity.ToolbarConfig config) {
        config.title = getString(R.string.safety_psw_setting);
        // In forced mode there is no navigation icon, so a matching password is the only way out.
        config.navigationIcon = createMode == MODE_FORCE_PSW ? NavigationIcon.NONE : NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        pswEditText = (EditText) findViewById(R.id.pswEt);
        titleTextView = (TextView) findViewById(R.id.tvTitle);
        hintTextView = (TextView) findViewById(R.id.hint);
    }

    @Override
    public void loadDataAndBindListeners() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initTag();
        pswEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only at exactly 6 characters. Clearing the field re-enters this callback
                // with length 0, which is ignored.
                if (s.length() == 6) {
                    if (StringUtils.isEmpty(firstPsw)) {
                        firstPsw = s.toString();
                        pswEditText.setText("");
                        titleTextView.setText(getString(R.string.please_renter_psw));
                    } else {
                        secondPsw = s.toString();
                        if (secondPsw.equals(firstPsw)) {
                            AppRuntime.instance.getModelManager().getFileModel().saveOfflinePassword(firstPsw);
                            setResult(Activity.RESULT_OK);
                            NotificationDispatcher.post(kNewOfflinePassword);
                            finish();
                        } else {

                            // On a mismatch the field shakes 5 px left, 200 ms per pass, 3
                            // reversing repeats, and the device vibrates for 100 ms. Both entries
                            // are dropped, so the user starts again from the first entry.
                            TranslateAnimation a = new TranslateAnimation(0, -5, 0, 0);
                            a.setInterpolator(new OvershootInterpolator());
                            a.setDuration(200);
                            a.setRepeatCount(3);
                            a.setRepeatMode(Animation.REVERSE);
                            pswEditText.startAnimation(a);
                            vibrator.vibrate(100);
                            firstPsw = null;
                            secondPsw = null;
                            pswEditText.setText("");
                            initTag();
                        }
                    }
                }
            }
        });
    }

    private void initTag() {
        // The forced-mode explanation keeps the hint visible. In the other modes the hint is
        // hidden.
        if (createMode == MODE_FORCE_PSW) {
            titleTextView.setText(getString(R.string.due_to_company_safety_policy_you_need_to_set_safety_psw));
        } else {
            titleTextView.setText(getString(R.string.safety_psw_setting));
            hintTextView.setVisibility(View.GONE);
        }
    }


    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public int getContentViewId() {
        return R.layout.create_psw;
    }
}
