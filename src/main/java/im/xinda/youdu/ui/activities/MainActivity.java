/*
 * Hosts four tab fragments in a ViewPager whose page order matches the tab constants. Tab labels
 * switch pages, and every page change runs selectTab, which updates label colours, the title and
 * the menu. Notification and shortcut intents go through handleAction once the pager exists: the
 * first one from loadDataAndBindListeners, later ones from handleIntent. handleAction clears the
 * action afterwards so it is not acted on twice. A login intent also checks whether a lock
 * password must be created. The workspace's edit mode is switched through onWorkFragmentAction,
 * and the back key leaves edit mode before it sends the task to the background.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.app.AppEventListener;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.chatview.ShortcutHelper;
import im.xinda.youdu.ui.preview.ContactFragment;
import im.xinda.youdu.ui.preview.MessageFragment;
import im.xinda.youdu.ui.preview.MineFragment;
import im.xinda.youdu.ui.preview.WorkFragment;
import im.xinda.youdu.ui.widget.UpgradeNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: four tabs in a ViewPager (sessions, contacts, workspace, me). It also takes the
 * intents of notifications and launcher shortcuts, which name what to open in their action.
 */
public class MainActivity extends BaseActivity implements WorkFragment.ProgressBarListener {

    /**
     * Tab indices; they match the fragment order and the order of the view, id and title arrays.
     */
    public static final int TAB_SESSION = 0;
    public static final int TAB_CONTACT = 1;
    public static final int TAB_WORK = 2;
    public static final int TAB_MINE = 3;

    /**
     * Request code that scanHandler matches before opening the QR scanner.
     */
    private static final int SCAN_PERMISSION_CODE = 3;

    private ViewPager viewPager;
    private View tabBar;
    /**
     * Both arrays are indexed by the tab constants and filled in findViewsId.
     */
    private final TextView[] tabViews = new TextView[4];
    private final TextView[] unreadViews = new TextView[4];
    private final int[] tabTitles = {R.string.conversation, R.string.contact, R.string.workbench, R.string.me};

    private MessageFragment messageFragment;
    private WorkFragment workFragment;
    private int currentTab = TAB_SESSION;

    /**
     * Opens the QR scanner when a permission result with SCAN_PERMISSION_CODE arrives; results
     * with other codes are ignored.
     */
    private final PermissionHelper.PermissionResultHandler scanHandler = new PermissionHelper.PermissionResultHandler() {
        @Override
        public BaseActivity getActivity() {
            return MainActivity.this;
        }

        @Override
        public void onPermissionResult(int requestCode, boolean previouslyDenied) {
            if (requestCode == SCAN_PERMISSION_CODE) {
                ActivityNavigator.openCaptureQrcodeForResult(MainActivity.this, 0, false);
            }
        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        // The first intent is acted on once the tabs exist; later ones (onNewIntent) at once.
        if (viewPager != null) handleAction(intent);
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = getString(tabTitles[TAB_SESSION]);
        setting.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    public void findViewsId() {
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        tabBar = findViewById(R.id.main_tab_ll);
        int[] tabIds = {R.id.main_tab_session, R.id.main_tab_contact, R.id.main_tab_work, R.id.main_tab_mine};
        int[] unreadIds = {R.id.main_unread_session, R.id.main_unread_contact, R.id.main_unread_work, R.id.main_unread_mine};
        for (int i = 0; i < 4; i++) {
            // A final copy of the index for the click lambda.
            final int tab = i;
            tabViews[i] = (TextView) findViewById(tabIds[i]);
            unreadViews[i] = (TextView) findViewById(unreadIds[i]);
            // Changing the page without animation still fires onPageSelected, so selectTab runs
            // from the listener.
            tabViews[i].setOnClickListener(v -> viewPager.setCurrentItem(tab, false));
        }
    }

    @Override
    public void loadDataAndBindListeners() {
        messageFragment = new MessageFragment();
        workFragment = new WorkFragment();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(messageFragment);
        fragments.add(new ContactFragment());
        fragments.add(workFragment);
        fragments.add(new MineFragment());

        // A limit of 3 keeps all the other pages alive, so switching tabs never rebuilds a
        // fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPagerListAdapter(getSupportFragmentManager(), fragments));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Called directly because the listener fires only on a page change, not for the initial
        // page 0.
        selectTab(TAB_SESSION);
        handleAction(getIntent());
        // The lock-password check runs only when the intent carries isLogin set to true.
        if (getIntent().getBooleanExtra("isLogin", false)) requireLockPassword();
    }

    /**
     * After a login: the lock password is set up anew when wrong tries locked the app, or when the
     * enterprise's policy requires one and none is set.
     */
    private void requireLockPassword() {
        AppRuntime.getModelManager().getVibrationModel().checkOfflinePasswordRequired(required -> {
            // True when no offline password is stored locally.
            boolean none = StringUtils.isEmpty(AppRuntime.getModelManager().getDataManager().getLocalCache().getOfflinePassword());
            // Continues only when the user is locked, or when a password is required and none is
            // stored; not locked, required and stored returns at once, and so does not locked and
            // not required.
            if (!CurrentUser.getInstance().isLocked() && !(required && none)) return;
            // The locked flag is cleared before the password screen is asked for.
            CurrentUser.getInstance().setLocked(false);
            AppEventListener bridge = AppRuntime.instance.getNavigationBridge();
            if (bridge != null) bridge.onCreatePassword();
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
        ShortcutHelper.INSTANCE.addDynamicShortcuts(this);
    }

    private void selectTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < 4; i++) {
            tabViews[i].setSelected(i == tab);
            tabViews[i].setTextColor(colorOf(i == tab ? R.color.logo_blue : R.color.black));
        }
        setActionBarTitle(getString(tabTitles[tab]));
        // Rebuilds the menu so that only the sessions tab inflates menu_main.
        supportInvalidateOptionsMenu();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** Acts on the action of a notification or shortcut intent. */
    private void handleAction(Intent intent) {
        // An intent with no action is ignored, as is one whose action was already handled.
        if (intent == null || intent.getAction() == null) return;
        String sessionId = intent.getStringExtra("sessionId");
        switch (intent.getAction()) {
            case "NotificationService":
                // Switches to the sessions tab first, so the chat opens above it.
                viewPager.setCurrentItem(TAB_SESSION, false);
                if (!StringUtils.isEmpty(sessionId)) ActivityNavigator.openChat(this, sessionId);
                break;
            case "NOTICE_NOTIFICATION":
                long msgId = intent.getLongExtra("msgId", 0L);
                // A session id is required; msgId 0, which is also the default, opens the chat
                // without jumping to a message.
                if (StringUtils.isEmpty(sessionId)) break;
                if (msgId != 0L) ActivityNavigator.openChatAtMessage(this, sessionId, msgId);
                else ActivityNavigator.openChat(this, sessionId);
                break;
            case "VOIP_NOTIFICATION":
                // When the "inviter" extra is missing, -1 is passed.
                if (!StringUtils.isEmpty(sessionId)) ActivityNavigator.joinConference(sessionId, intent.getLongExtra("inviter", -1L));
                break;
            case "DOWNLOAD_APK_NOTIFICATION":
                String url = intent.getStringExtra("url");
                if (!StringUtils.isEmpty(url)) UpgradeNotifier.getInstance().checkMobileAndDownload(url, intent.getStringExtra("name"));
                break;
            case "SHORTCUT_SEARCH_NOTIFICATION":
                gotoSearch();
                break;
            case "SHORTCUT_SCAN_NOTIFICATION":
                scanQrCode();
                break;
            case "SHORTCUT_WORKER_NOTIFICATION":
                viewPager.setCurrentItem(TAB_WORK, false);
                break;
            case "SHORTCUT_USER_NOTIFICATION":
                // A pinned colleague opens only for the enterprise it was pinned in.
                int buin = intent.getIntExtra("buin", 0);
                long gid = intent.getLongExtra("gid", 0L);
                // A gid of 0 means none was given; the buin must also equal the signed-in
                // account's.
                if (gid != 0L && buin == AppRuntime.getModelManager().getAccountInfo().getBuin()) {
                    ActivityNavigator.openUserForResult(this, gid, 3, 0L);
                }
                break;
            default:
                break;
        }
        // Handled once: a recreated screen must not open the same target again.
        intent.setAction(null);
    }

    /**
     * Shows a tab's unread badge; 0 hides it. The me tab shows a dot only. The sessions tab gets its
     * count from the session list, the workspace tab from its apps.
     */
    public void setUnread(int tab, int count) {
        // Tabs out of range, or whose badge view is missing, are ignored.
        if (tab < 0 || tab >= unreadViews.length || unreadViews[tab] == null) return;
        TextView view = unreadViews[tab];
        if (count <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        // Counts above 99 show as "99+", so 120 shows "99+" and 5 shows "5"; the me tab gets empty
        // text, so its badge is a bare dot.
        view.setText(tab == TAB_MINE ? "" : (count > 99 ? "99+" : String.valueOf(count)));
        view.setVisibility(View.VISIBLE);
    }

    public void gotoSearch() {
        ActivityNavigator.openSearchWithKey(this, null, "");
    }

    public void scanQrCode() {
        // Asks for the camera permissions; scanHandler then receives the result with code 3.
        PermissionHelper.requestPermissionsInternal(scanHandler, PermissionHelper.cameraPermissions, SCAN_PERMISSION_CODE, true);
    }

    /**
     * The workspace asks for its edit mode: from its app list (long press, "more") it always
     * enters it, from its menu it toggles. The tab bar hides while editing.
     */
    public void onWorkFragmentAction(boolean fromAppList) {
        // From the app list editing is always true; from the menu it is the opposite of the
        // current state, so editing ends if it was on.
        boolean editing = fromAppList || !workFragment.isEditMode();
        workFragment.setEditMode(editing);
        tabBar.setVisibility(editing ? View.GONE : View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onProgressBar(int progress, boolean show) {
        // progressbar belongs to BaseActivity and may be null, in which case nothing happens.
        if (progressbar == null) return;
        // The bar runs only while show is true and progress is below 100; reaching 100 or show
        // false stops it.
        if (show && progress < 100) progressbar.start();
        else progressbar.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The other tabs' fragments add their own menus (the contacts tab its search).
        if (currentTab == TAB_SESSION) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_search) {
            gotoSearch();
            return true;
        } else if (item.getItemId() == R.id.main_start_conversation) {
            startActivity(new Intent(this, SessionCreatorActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back during workspace edit mode ends edit mode and does nothing else.
            if (currentTab == TAB_WORK && workFragment.isEditMode()) {
                onWorkFragmentAction(false);
                return true;
            }
            // The main screen stays alive behind the launcher.
            moveTaskToBack(true);
            // Returning true consumes the key, so the activity is not finished.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
