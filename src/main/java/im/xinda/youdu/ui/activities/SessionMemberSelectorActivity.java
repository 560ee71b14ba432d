/*
 * Lists the members of one session and lets the user pick among them, in single mode or multi
 * mode, with the choice sent back as the activity result. In single mode a tap returns that
 * member's gid and name at once. In multi mode each tap goes through onMemberClick, which toggles
 * selectedGids within the maxSelect limit and refreshes the confirm button. Fixed gids count
 * toward the limit and cannot be toggled. The confirm button only exists once onCreateOptionsMenu
 * has run in multi mode, so updateConfirm tolerates its absence.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.adapter.OnItemSelectedListener;
import im.xinda.youdu.ui.adapter.UserSelectAdapter;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks among the members of a session. Single mode returns the tapped member ("gid", "name");
 * multi mode ticks members and returns them as "select" on confirm. Members passed as fixed stay
 * ticked and are not returned again.
 */
public class SessionMemberSelectorActivity extends BaseActivity {

    private String sessionId;
    private String title;
    private String confirmText;
    private boolean showSelf;
    private boolean multi;
    /**
     * Caps fixed plus selected members together; the default Integer.MAX_VALUE leaves the count
     * effectively unlimited.
     */
    private int maxSelect;
    /**
     * Replaced by the caller's list when one is passed; otherwise it stays empty.
     */
    private ArrayList<Long> fixedGids = new ArrayList<>();
    private final ArrayList<Long> selectedGids = new ArrayList<>();

    private RecyclerView recyclerView;
    private UserSelectAdapter adapter;
    private ColorGradButton confirmButton;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        title = intent.getStringExtra("title");
        confirmText = intent.getStringExtra("confirmText");
        showSelf = intent.getBooleanExtra("showSelf", false);
        multi = intent.getBooleanExtra("multi", false);
        maxSelect = intent.getIntExtra("maxSelect", Integer.MAX_VALUE);
        ArrayList<Long> fixed = (ArrayList<Long>) intent.getSerializableExtra("fixedGids");
        if (fixed != null) fixedGids = fixed;
        // Only a missing session id is treated as unusable input; every other extra has a default.
        return StringUtils.isEmpty(sessionId);
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = title == null ? getString(R.string.select) : title;
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_session_member_selector;
    }

    @Override
    public void findViewsId() {
        recyclerView = (RecyclerView) findViewById(R.id.session_member_recyclerview);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new UserSelectAdapter(this, loadMembers());
        adapter.setSelected(multi);
        // Only multi mode gets the tick state; in single mode a tap ends the screen straight away.
        if (multi) adapter.setFixedAndSelectedGids(fixedGids, selectedGids);
        adapter.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(String id) {
                // The adapter reports ids as strings; a non-numeric id would throw
                // NumberFormatException here.
                onMemberClick(Long.parseLong(id));
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private List<UISimpleUserInfo> loadMembers() {
        List<UISimpleUserInfo> users = new ArrayList<>();
        SessionInfo session = AppRuntime.getModelManager().getSessionModel().findSession(sessionId);
        if (session == null || session.getMembers() == null) return users;
        long myGid = CurrentUser.getGid();
        for (Long gid : session.getMembers()) {
            // The current user is left out unless the caller passed showSelf.
            if (gid == myGid && !showSelf) continue;
            UserInfo userInfo = AppRuntime.getModelManager().getOrgModel().getUser(gid);
            UISimpleUserInfo user = new UISimpleUserInfo();
            user.setGid(gid);
            // Uses the organisation record's display name when the user is known there, and
            // otherwise falls back to a name looked up by gid.
            user.setName(userInfo != null ? MessageHelper.getDisplayName(userInfo) : MessageHelper.getNameOfGid(gid));
            users.add(user);
        }
        return users;
    }

    private void onMemberClick(long gid) {
        if (!multi) {
            UISimpleUserInfo user = adapter.findUser(gid);
            Intent intent = new Intent();
            intent.putExtra("gid", gid);
            // The name falls back to an empty string when the adapter has no row for this gid.
            intent.putExtra("name", user == null ? "" : user.getName());
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // Taps on fixed members change nothing.
        if (fixedGids.contains(gid)) return;
        // Removal is checked before the limit, so deselecting always works even at the cap. For
        // example, with maxSelect 5, two fixed and three selected, 3 + 2 >= 5, so a new tap only
        // shows the hint.
        if (selectedGids.contains(gid)) {
            selectedGids.remove(gid);
        } else if (selectedGids.size() + fixedGids.size() >= maxSelect) {
            showHint(getString(R.string.fs_selection_limit, "" + 0), false);
            return;
        } else {
            selectedGids.add(gid);
        }
        // Redraws the rows so the ticks match selectedGids.
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        // Before the menu is built this does nothing; onCreateOptionsMenu calls it once the button
        // exists to set its first state.
        if (confirmButton == null) return;
        String text = confirmText == null ? getString(R.string.determine) : confirmText;
        confirmButton.setEnabled(!selectedGids.isEmpty());
        // Disabled while nothing is picked; otherwise it shows the label with the count, e.g.
        // "OK(3)", using the caller's confirmText or the default label.
        confirmButton.setText(selectedGids.isEmpty() ? text : text + "(" + selectedGids.size() + ")");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (multi) {
            getMenuInflater().inflate(R.menu.menu_album, menu);
            confirmButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
            confirmButton.setOnClickListener(v -> {
                Intent intent = new Intent();
                // Returns a copy of selectedGids; fixed members never enter that list, so they are
                // not returned.
                intent.putExtra("select", new ArrayList<>(selectedGids));
                setResult(RESULT_OK, intent);
                finish();
            });
            updateConfirm();
        }
        return super.onCreateOptionsMenu(menu);
    }
}
