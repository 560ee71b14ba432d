/*
 * Lets the user mute or unmute notifications for the one session whose id arrives in the
 * "sessionId" extra. The id read in handleIntent feeds the toolbar title choice, the cached mute
 * lookup and the switch's click handler. loadDataAndBindListeners loads the session record and the
 * cached mute state into the muted field and the switch. The click handler updates that same field
 * after an asynchronous request, and the session record supplies the action bar title.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.widget.SwitchView;

public class SilentActivity extends BaseActivity {
    private String sessionId;
    private SessionInfo session;
    private SwitchView switchView;
    private boolean muted;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        // Relies on handleIntent having stored sessionId; broadcast sessions get their own title,
        // all others the system message title.
        boolean flag = SessionInfo.isBroadcastSession(sessionId);
        config.title = getString(flag ? R.string.broadcast_setting : R.string.system_msg_setting);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        switchView = findViewById(R.id.slient_switch_view);
        switchView.setOnClickListener(v -> {
            // The switch's current state is taken as the value to request.
            muted = switchView.isOpened();
            AppRuntime.instance.getModelManager().getCacheModel().setSessionMuted(
                sessionId,
                muted,
                r -> {
                    // r.second carries the requested state. On success it is kept; on failure its
                    // opposite is restored and the hint names the failed direction. For example, a
                    // failed attempt to turn muting on gives r.second true, so muted becomes false
                    // and the switch is set back to off.
                    if (r.first) muted = r.second;
                    else {
                        // request failed: restore the previous state of the switch
                        muted = !r.second;
                        showHint(
                            getString(
                                R.string.fs_please_check_network,
                                r.second
                                    ? getString(R.string.fail_to_turn_on_mute_notificaiton)
                                    : getString(R.string.fail_to_turn_off_mute_notification)
                            ),
                            false
                        );
                        switchView.setOpened(muted);
                    }
                    // The title is rebuilt after either outcome, from the session found in
                    // loadDataAndBindListeners.
                    getSupportActionBar().setTitle(MessageHelper.buildSessionNameSpan(session));
                }
            );
        });
    }

    @Override
    public void loadDataAndBindListeners() {
        session = AppRuntime.instance.getModelManager().getSessionModel().findSession(sessionId);
        // Reads the cached state only, so the switch starts from what the cache model holds.
        muted = AppRuntime.instance.getModelManager().getCacheModel().isSessionMuted(sessionId);
        switchView.setOpened(muted);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        getSupportActionBar().setTitle(MessageHelper.buildSessionNameSpan(session));
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_silent;
    }
}
