/*
 * Explains how to invite friends and starts the flow. Next opens the invitation picker for a
 * result. The result is routed to the invitation editor, either for an existing session or for
 * newly picked contact ids, and this screen then closes.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于通知如何邀请好友
 */
public class InvitationShowActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    public static final int AT_CREATE_SESSION = 1;

    private TextView nextButton;
    private TextView guideText;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = getString(R.string.use_invitation);
        config.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        nextButton = (TextView) findViewById(R.id.tvNext);
        nextButton.setOnClickListener(v -> {
            List<Long> gids = new ArrayList<Long>();
            final Long currentUserUserId = AppRuntime.Companion.getModelManager().getAccountInfo().getGid();
            gids.add(currentUserUserId);
            // The picker's answer comes back through onActivityResult with this request code.
            ActivityNavigator.inviteFriendsForResult(this, AT_CREATE_SESSION);
        });
        guideText = (TextView) findViewById(R.id.tvInvitationGuide);
    }

    @Override
    public int getContentViewId() {
        return R.layout.invitation_show;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignores other request codes, cancelled results and a null intent, so the screen stays
        // open in those cases.
        if (requestCode == AT_CREATE_SESSION && intent != null && resultCode == RESULT_OK) {
            String sessionId = intent.getStringExtra("sessionId");
            // An empty sessionId means contacts were picked, so their ids go to the editor.
            // Otherwise the editor opens on that session.
            if (StringUtils.isEmpty(sessionId)) {
                ArrayList<Long> selectedGIDs = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_GIDS");
                ActivityNavigator.openInvitationEdit(this, selectedGIDs);
            } else {
                ActivityNavigator.openInvitationEditForSession(this, sessionId);
            }
            finish();
        }
    }

    @Override
    public void loadDataAndBindListeners() {
        // Builds two numbered lines: the first is the session-choice text, and the app name fills
        // the format argument of the second.
        guideText.setText(String.format("\u2460 %s\n\u2461 " + getString(R.string.fs_goto_edit_page_to_send_invitation)
                , getString(R.string.select_existing_sessoin_or_start_new_one), LanguageUtil.getAppName()));
    }
}
