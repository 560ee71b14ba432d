/*
 * Finishes a login from an encoded token passed in the launching intent, with a spinning loading
 * image while it runs. In loadDataAndBindListeners the token is decoded to UTF-8 JSON, any current
 * session is logged out, the server settings from the JSON are saved, and a reverse login is
 * started on CurrentUser. Results come back as named notifications. A logout result reopens the
 * logout screen, and login success unregisters this activity and opens the main screen.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.analytics.YDAnalytics;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.lib.codec.TokenCodec;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.LanguageUtil;

public class ReverseLoginActivity extends BaseActivity {

    private ImageView loadingImage;
    private TextView loadingText;
    private String token;

    @Override
    public void initSetting(ToolbarConfig config) {
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // getExtras() returns null when the intent carries no extras, so the launching intent must
        // include them.
        token = intent.getExtras().getString("token");
        return false;
    }

    @Override
    public void findViewsId() {
        loadingImage = (ImageView) findViewById(R.id.loading);
        loadingText = (TextView) findViewById(R.id.loading_text);

        // Formats the waiting message with the app name, then starts the loading animation on the
        // image found just above.
        loadingText.setText(getString(R.string.fs_logining_please_wait, LanguageUtil.getAppName()));

        show();
    }

    @Override
    public int getContentViewId() {
        return R.layout.reverse_login;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void loadDataAndBindListeners() {
        String param = null;
        try {
            // The decoded bytes are read as UTF-8 JSON text. On any failure only an error is
            // logged and param stays null.
            param = new String(TokenCodec.decode(token), "utf-8");
        } catch (Exception e) {
            LogUtils.error(getString(R.string.wrong_login_info));
        }

        initTag();

        UserNameInfo userNameInfo = new UserNameInfo();
        JSONObject obj = JSON.parseObject(param);
        // Without a parsed object nothing is saved and no login is attempted, although initTag
        // above has already run.
        if (obj == null) {
            return;
        }
        // JSON fields are copied into the UserNameInfo slots as they stand. buin and dnsport
        // become strings through + "", and pinyin repeats the buin string.
        userNameInfo.department = obj.getIntValue("buin") + "";
        userNameInfo.name = obj.getString("dnshost");
        userNameInfo.account = obj.getIntValue("dnsport") + "";
        userNameInfo.pinyin = userNameInfo.department;
        userNameInfo.phone = "";

        String loginKey = obj.getString("loginkey");

        // Settings are saved first. Then reverseLogin receives the loginkey string and the numeric
        // buin.
        CurrentUser.getInstance().saveServerSetting(userNameInfo, new boolean[0]);
        CurrentUser.getInstance().reverseLogin(loginKey, obj.getIntValue("buin"));

        YDAnalytics.getInstance().trackEvent(6);
    }

    // Logs out an existing session before the token login starts
    private void initTag() {
        if (!CurrentUser.isLoggedIn()) {
            ActivityNavigator.openLogout((Context) this);
        } else {
            showLoadingDialog(getString(R.string.logining_out));
            CurrentUser.getInstance().logout();
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int result) {
        // Hides the dialog opened by initTag's logout branch before leaving.
        dismissLoadingDialog();
        ActivityNavigator.openLogout((Context) this);
    }

    public void show(){
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        loadingImage.startAnimation(operatingAnim);
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long currentTime) {
        // Unregisters first so later notifications don't reach this activity. It then forwards the
        // original launch intent with isLogin set to true.
        NotificationDispatcher.unregister(this);
        Intent intent = getIntent();
        intent.putExtra("isLogin", true);
        ActivityNavigator.openMainWithIntent(this, intent);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorNo, String msg) {
    }
}
