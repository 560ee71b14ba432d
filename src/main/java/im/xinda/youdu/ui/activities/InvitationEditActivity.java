/*
 * Lets the user edit an invitation text and then post it into a chat. The invitees come either
 * from a session's members or from picked contact ids, with the current user removed. With no
 * session, Send creates one and waits for a session-created notification before continuing. The
 * text is saved as that session's draft and the chat is opened, with an optional SMS to the
 * invitees. A server invitation config can prefill the text, set the link and show the SMS option.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.ArrayList;

/**
 * 用于编辑邀请内容
 */
public class InvitationEditActivity extends BaseActivity {

    private ColorGradButton sendButton;
    private EditText inputText;
    /**
     * Set while a session is being created, so further taps on Send do nothing until a create
     * notification clears it.
     */
    private boolean sending;
    private String sessionId;
    private ImageButton smsToggleButton;
    private RelativeLayout smsLayout;
    private ArrayList<Long> selectedGroupIds;
    private TextView linkText;

    /**
     * Flipped by each tap on the SMS row. sendInvitation reads it to decide whether to text the
     * invitees.
     */
    boolean smsEnabled = false;
    /**
     * Default link, replaced by the config's url when that url is non-empty.
     */
    String inviteLink = "https://messenger.example/app/public";

    @Override
    public boolean handleIntent(Intent intent) {
        // An empty sessionId means contacts were picked rather than a session; otherwise the
        // session's members are the ones invited. Long.valueOf makes remove() match by object, not
        // by list index, so the current user is dropped from the ids.
        sessionId = intent.getExtras().getString("sessionId");
        if (StringUtils.isEmpty(sessionId)) {
            selectedGroupIds = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_GIDS");
        } else {
            selectedGroupIds = new ArrayList<>(AppRuntime.Companion.getModelManager().getSessionModel().findSession(sessionId).getMembers());
        }
        selectedGroupIds.remove(Long.valueOf(AppRuntime.Companion.getModelManager().getAccountInfo().getGid()));
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = getString(R.string.invite_friends);
        config.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        linkText = (TextView) findViewById(R.id.tvLink);
        smsToggleButton = (ImageButton) findViewById(R.id.cbSendMsg);
        inputText = (EditText) findViewById(R.id.etInvitation);
        smsLayout = (RelativeLayout) findViewById(R.id.rlSendMsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        sendButton = (ColorGradButton) menu.findItem(R.id.actionSend).getActionView()
                .findViewById(R.id.toolbar_text_button);
        sendButton.setOnClickListener(v -> {
            if (sending) {
                return;
            }
            sending = true;

            // No session yet: a new one is created for the invitees, and the rest happens in the
            // create notification handlers. An existing session is sent to at once, so the guard
            // is cleared straight away.
            if (StringUtils.isEmpty(sessionId)) {
                showLoadingDialog(getString(R.string.processing));
                AppRuntime.Companion.getModelManager().getSessionModel().createSession(selectedGroupIds,
                        getString(R.string.fs_invite_to_use_mobile_client, LanguageUtil.getAppName()));
            } else {
                sending = false;
                sendInvitation(sessionId);
                finish();
            }
        });
        // initTag reads sendButton, so it and the watcher that calls it can only start after the
        // button is looked up above.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                initTag();
            }
        });
        initTag();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void loadDataAndBindListeners() {
        smsToggleButton.setImageBitmap(UiStyleHelper.INSTANCE.getCheckboxGalleryBitmap());
        smsLayout.setOnClickListener(v -> {
            if (!smsEnabled) {
                smsToggleButton.setImageBitmap(UiStyleHelper.INSTANCE.getCheckboxClickBitmap());
            } else {
                smsToggleButton.setImageBitmap(UiStyleHelper.INSTANCE.getCheckboxGalleryBitmap());
            }
            smsEnabled = !smsEnabled;
        });
        // Applies the cached config right away. The same method also runs as a handler when a
        // fresh config arrives by notification.
        didFetchInvitationGet(AppRuntime.Companion.getModelManager().getVibrationModel().getInvitationConfig());
    }

    @Override
    public int getContentViewId() {
        return R.layout.invitation_edit;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    private void initTag() {
        // Send is enabled only while the text is non-empty.
        if (StringUtils.isEmpty(inputText.getText().toString())) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    public void onCreateMultipleSessionSuccess(int errorCode, SessionInfo sessionInfo) {
        sending = false;
        dismissLoadingDialog();
        // Carries on only with error code 0 and a session. Any other code is turned into a message
        // and the screen stays open for another try.
        if (errorCode == 0 && sessionInfo != null) {
            sendInvitation(sessionInfo.getSessionId());
            finish();
        } else {
            String msg = AppUtils.getConversationErrorMessage(errorCode);
            showHint(msg, false);
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    public void onCreateSingleSessionSuccess(boolean success, SessionInfo sessionInfo) {
        sending = false;
        if (success && sessionInfo != null) {
            sendInvitation(sessionInfo.getSessionId());
            finish();
        } else {
            showHint(getString(R.string.failed_to_start_up_conversation) + "," + getString(R.string.server_connection_exception), false);
        }
    }

    private void sendInvitation(String sessionId) {
        String content = inputText.getText().toString();
        // The SMS goes to the same invitee ids chosen in handleIntent.
        if(smsEnabled) {
            AppRuntime.Companion.getModelManager().getVibrationModel().sendInvitationSms(selectedGroupIds, content);
        }
        // The text is stored as the session's draft rather than sent, and then the chat opens on
        // it.
        AppRuntime.Companion.getModelManager().getSessionModel().saveDraft(sessionId, content, null, null);
        ActivityNavigator.openChat((Context) this, sessionId);
    }

    @NotificationHandler(name = "kNotificationInvitationGet")
    private void didFetchInvitationGet(JSONObject data) {
        // A missing or disabled config leaves the layout's defaults as they are.
        if (data == null || !data.getBooleanValue("enable")) {
            return;
        }
        String url = data.getString("url");
        if (!StringUtils.isEmpty(url)) {
            inviteLink = url;
        }
        if (!StringUtils.isEmpty(data.getString("template"))) {
            // The template is followed by the link, and the cursor goes to the end. The
            // 80-character filter is set after setText, so it limits later edits and does not cut
            // the prefilled text.
            String template = data.getString("template") + inviteLink;
            inputText.setText(template);
            inputText.setSelection(template.length());
            inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        }
        linkText.setText(inviteLink);
        // The SMS row is shown only when the config has enableSms set.
        if (data.getBooleanValue("enableSms")) {
            smsLayout.setVisibility(View.VISIBLE);
        } else {
            smsLayout.setVisibility(View.GONE);
        }
    }
}
