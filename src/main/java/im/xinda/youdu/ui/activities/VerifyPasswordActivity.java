/*
 * Re-checks the password for a known account before logging in again on mobile. The enterprise
 * name, user name and account come from the intent, and the confirm button is enabled only while
 * the password field has text. Each attempt shows progress and arms a 30-second timeout, then
 * starts the login. The login success or failure notification removes that timeout; success closes
 * the screen and failure re-enables the button. If the timeout fires first, it disconnects, runs
 * the failure path and shows a timeout message.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.LoginErrorHelper;
import im.xinda.youdu.ui.widget.ColorGradButton;

public class VerifyPasswordActivity extends BaseActivity {
    private String enterpriseName;
    private String userName;
    private String account;

    private TextView enterpriseTextView;
    private TextView userNameTextView;
    private EditText passwordEdit;
    private ImageButton passwordDeleteButton;
    private ColorGradButton confirmButton;
    private ProgressBar progressBar;

    private Handler handler = new Handler();

    /**
     * Runs only if no login notification arrives within 30 seconds of initToolbarViews. It stops
     * relogin, then reuses onLoginFail with code 0 so the progress state is reset the same way as
     * a real failure.
     */
    Runnable timeoutRunnable = () -> {
        CurrentUser.getInstance().disconnectAndStopRelogin();
        onLoginFail(0, "");

        LoginErrorHelper.getInstance(YouduApp.currentActivity())
                .showErrorMessage(0, getString(R.string.connect_to_server_time_out));
    };

    @Override
    public int getContentViewId() {
        return R.layout.activity_verify_password;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // getStringExtra returns null for a missing extra, so an absent key leaves the field null
        // and the text view blank.
        enterpriseName = intent.getStringExtra("enterprise");
        userName = intent.getStringExtra("user");
        account = intent.getStringExtra("account");
        return false;
    }

    @Override
    public void findViewsId() {
        enterpriseTextView = findViewById(R.id.verify_enterprise_textview_textview);
        userNameTextView = findViewById(R.id.verify_user_name_textview);
        passwordEdit = findViewById(R.id.verify_password);
        passwordDeleteButton = findViewById(R.id.verify_password_del);
        confirmButton = findViewById(R.id.verify_button);
        progressBar = findViewById(R.id.verify_progressBar);
    }

    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong() {
        // A password over 15 characters is cut to its first 15 and submitted again. For example,
        // 18 typed characters retry with characters 1 to 15. At 15 or fewer, nothing is retried.
        String str = passwordEdit.getText().toString();
        if (str.length() > 15) {
            str = str.substring(0, 15);
            passwordEdit.setText(str);
            initToolbarViews();
        }
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = getString(R.string.login_confirm);
        config.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void loadDataAndBindListeners() {
        enterpriseTextView.setText(enterpriseName);
        userNameTextView.setText(userName);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tracks only whether the field is empty, so an empty password can never be sent
                // from the confirm button.
                if (passwordEdit.getText().toString().length() > 0) {
                    passwordDeleteButton.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(true);
                } else {
                    passwordDeleteButton.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                }
            }
        });
        passwordDeleteButton.setOnClickListener(v -> passwordEdit.setText(""));
        confirmButton.setOnClickListener(v -> initToolbarViews());
    }

    /**
     * Starts one login attempt from either the confirm button or onPasswordTooLong. The timeout is
     * posted before the login call, so even an immediate reply finds it queued and removes it. The
     * static flag tells LoginActivity whether the submitted password was longer than 15
     * characters.
     */
    private void initToolbarViews() {
        showProgress();
        handler.postDelayed(timeoutRunnable, 1000 * 30);
        String password = passwordEdit.getText().toString();
        LoginActivity.passwordLengthExceed = password.length() > 15;
        CurrentUser.getInstance().proceedMobileLoginWithAccount(account, password);
    }


    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long userId) {
        // Handler.removeCallbacks drops every pending post of the runnable, so a retry's extra
        // timeout cannot fire after the screen closes.
        handler.removeCallbacks(timeoutRunnable);
        progressBar.setVisibility(View.GONE);
        finish();
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int code, String errorInfo) {
        handler.removeCallbacks(timeoutRunnable);
        hideProgress();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        confirmButton.lockButton();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        // Re-enables the button outright, because a failure always follows a non-empty submission.
        confirmButton.setEnabled(true);
    }
}
