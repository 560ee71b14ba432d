package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.utils.UiStyleHelper;

/**
 * Asks the user to confirm or refuse a login on another client identified by uuid. The answer goes
 * through the QR login model, and the server reply arrives as kNotificationConfirmQrCode.
 */
public class ConfirmLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView closeTextView;
    private TextView cancelTextView;
    private TextView confirmTextView;
    private TextView titleTextView;
    private ImageView iconImageView;

    public static final int CANCEL_LOGIN = 0;
    public static final int CONFIRM_LOGIN = 1;

    private int loginType;
    private String uuid;

    @Override
    public boolean handleIntent(Intent intent) {
        // A missing "ctype" extra reads as -1, and only in that case does this method return true.
        loginType = intent.getIntExtra("ctype", -1);
        uuid = intent.getStringExtra("uuid");
        boolean back = loginType == -1;

        return back;
    }

    @Override
    public void initSetting(BaseActivity.ToolbarConfig config) {
        config.title = getString(R.string.login_confirm);
        config.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewsId() {
        UiStyleHelper.INSTANCE.setStatusBarStyle(getWindow(), Color.WHITE, false);

        closeTextView = (TextView) findViewById(R.id.confirm_login_close_text_view);
        cancelTextView = (TextView) findViewById(R.id.confirm_login_cancel_text_view);
        confirmTextView = (TextView) findViewById(R.id.confirm_login_confirm_text_view);
        titleTextView = (TextView) findViewById(R.id.confirm_login_title_text_view);
        iconImageView = (ImageView) findViewById(R.id.confirm_login_icon_image_view);

    }

    @Override
    public void loadDataAndBindListeners() {
        closeTextView.setOnClickListener(this);
        confirmTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);

        // Only types 0 to 3 have a title and icon. Any other value closes the screen at once.
        if (loginType == 0) { //web
            titleTextView.setText(getString(R.string.login_to_web));
            iconImageView.setImageResource(R.drawable.a12000_007);
        } else if (loginType == 1) { //windows
            titleTextView.setText(getString(R.string.login_to_windows));
            iconImageView.setImageResource(R.drawable.a12000_006);
        } else if (loginType == 2) { // mac
            titleTextView.setText(getString(R.string.login_to_mac));
            iconImageView.setImageResource(R.drawable.a12000_014);
        }
        else if(loginType == 3){ // message monitor
            titleTextView.setText(getString(R.string.login_to_message_monitor));
            iconImageView.setImageResource(R.drawable.a12000_039);
        }

        else finish();
    }

    @Override
    public void initSecondaryIfOvermuch() {
        int activityOpen = R.anim.in_from_bottom;
        int activityClose = R.anim.none_animation;
        overridePendingTransition(activityOpen, activityClose);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only Close both refuses and finishes. Confirm and Cancel just send, and the screen
            // waits for onConfirmLoginResult.
            case R.id.confirm_login_close_text_view:
                sendConfirmResult(false);
                finish();
                break;
            case R.id.confirm_login_confirm_text_view:
                sendConfirmResult(true);
                break;
            case R.id.confirm_login_cancel_text_view:
                sendConfirmResult(false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the request must be answered with a button.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void sendConfirmResult(boolean confirm){
        // The answer is sent as 1 for confirm and 0 for refuse, the same values as CONFIRM_LOGIN
        // and CANCEL_LOGIN.
        AppRuntime.instance.getModelManager().getVibrationModel().confirmQrLogin(loginType,uuid, (confirm) ? 1 : 0);
    }

    @NotificationHandler(name = "kNotificationConfirmQrCode")
    private void onConfirmLoginResult(boolean success, int returnCode, String jsonbody, int seqnum){
        // On failure the screen stays open and the confirm button is relabelled so the user can
        // retry.
        if (success){
            finish();
        }else {
            showHint(getString(R.string.require_login_info_failed_please_retry),false);
            confirmTextView.setText(getString(R.string.login_again));
        }
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish so the screen slides out to the bottom,
        // mirroring in_from_bottom on open.
        super.finish();
        int activityOpen = R.anim.none_animation;
        int activityClose = R.anim.out_to_bottom;
        overridePendingTransition(activityOpen, activityClose);
    }

    @Override
    public int getContentViewId() {
        return R.layout.confirm_login;
    }
}
