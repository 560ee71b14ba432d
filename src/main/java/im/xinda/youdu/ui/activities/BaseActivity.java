/*
 * Base activity that every screen extends. onCreate runs a fixed template: it starts the
 * background service if it is not running, lets the subclass consume the intent (and possibly
 * finish early), and collects toolbar settings before the layout exists. It then sets the layout,
 * wires the toolbar and calls the subclass hooks in order. The class also provides shared UI
 * helpers: a short-lived hint overlay, a notice bar for immediate events, text and loading
 * dialogs, a reference-counted toolbar progress bar, and runtime-permission requests keyed by
 * request code. Lifecycle callbacks keep the current-activity pointer, the activity stack and the
 * notification registration in step with the screen.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.api.HuaweiApiAvailability;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.broadcastreceiver.ScreenBroadcastReceiver;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.ButtonClickListener;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.service.AppNotifier;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.ui.widget.ToolbarProgressbar;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ThemeUtils;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.Locale;

/**
 * Subclasses implement the abstract hooks; onCreate calls them in the order handleIntent,
 * initSetting, getContentViewId, findViewsId, loadDataAndBindListeners, initSecondaryIfOvermuch.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Notification name handled by onCloseActivity; its payload is a tag, and only activities
     * whose getTag matches it finish.
     */
    public static final String CLOSE_ACTIVITY = "BaseActivity.CLOSE_ACTIVITY";

    public static boolean modifyMobile = false;

    private LoadingDialog loadingDialog;
    protected static boolean broadcastReceiverRegistered = false;

    private String tag;
    private boolean stoppedByUser;
    protected int themeStyle;

    public RelativeLayout toolbarLayout;
    public Toolbar toolbar;
    public ToolbarProgressbar progressbar;

    /**
     * Filled by the subclass in initSetting; a null navigationIcon means initToolbar leaves the
     * toolbar untouched, even if a title was set.
     */
    private ToolbarConfig initData = new ToolbarConfig();
    /**
     * Number of outstanding showProgressbar calls; the bar is stopped only when this returns to
     * zero.
     */
    private int progressCount;

    /**
     * Pending permission requests keyed by request code; onDestroy nulls the map, so
     * addPermissionRequest is only valid until then.
     */
    private SparseArray<PermissionHelper.PendingRequest> permissionRequests = new SparseArray<>(0);

    public static class ToolbarConfig {
        public String title; // 标题
        public NavigationIcon navigationIcon; // 导航图标
    }

    public enum NavigationIcon {NONE, BACK, CLOSE}

    public abstract void initSetting(ToolbarConfig setting);

    @LayoutRes
    public abstract int getContentViewId();

    public abstract void findViewsId();

    public abstract void initSecondaryIfOvermuch();

    /**
     * Returning true makes onCreate finish the activity before any view is built; onNewIntent
     * calls it again but does not act on the result.
     */
    public abstract boolean handleIntent(Intent intent); // intent 处理

    public abstract void loadDataAndBindListeners();

    @Override
    public Intent getIntent() {
        Intent intent = super.getIntent();
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeStyle = ThemeUtils.getThemeStyle(this);
        if (LogUtils.isDebugBuild) LogUtils.debug(getTag() + " onCreate()");

        // The service is started only when its static running flag is false, so re-creating
        // activities does not restart it.
        if (!YouduService.running) {
            startService(new Intent(this, YouduService.class));
        }

        AppRuntime.instance.destroyModel();

        initTag();

        // Runs before setContentView, so implementations must not touch views; the tag has already
        // been pushed, so onDestroy still removes it after an early finish.
        if (handleIntent(super.getIntent())) {
            finish();
            return;
        }

        // The subclass fills initData here, and initToolbar reads it only after setContentView has
        // located the toolbar.
        initSetting(initData);

        // Registers this instance so that the @NotificationHandler methods below receive
        // dispatched notifications; onDestroy undoes it.
        NotificationDispatcher.registerUpTo(this, BaseActivity.class);

        setContentView(getContentViewId());
        initToolbarViews();
        initToolbar();

        // The order matters: views must be found before listeners are bound, and secondary setup
        // runs last.
        findViewsId();
        loadDataAndBindListeners();
        initSecondaryIfOvermuch();
    }

    public void initToolbar() {
        if (initData.navigationIcon != null) setToolbar(initData.title, initData.navigationIcon);
    }

    private void initTag() {
        // The tag is the simple class name, so every live instance of the same activity class
        // shares it, and one CLOSE_ACTIVITY notification closes them all.
        tag = MessageHelper.getSimpleClassName(getClass());
        ActivityStack.getInstance().push(tag);
    }

    // for notification
    public String getTag() {
        return tag;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppNotifier.getInstance().cancelSystemNotification();
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    private void initToolbarViews() {
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressbar = (ToolbarProgressbar) findViewById(R.id.toolbar_progressbar);

        // Layouts without a toolbar keep the default action bar; toolbarLayout and progressbar may
        // then be null, so hideToolbarLayout and showToolbarLayout need a layout that has
        // toolbar_layout.
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
    }

    public void setActionBarTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    public void hideToolbarLayout() {
        toolbarLayout.setVisibility(View.GONE);
    }

    public void showToolbarLayout() {
        toolbarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requires a non-null toolbar. NONE, and any value other than BACK or CLOSE, clears the
     * navigation icon.
     */
    public void setToolbar(String title, NavigationIcon navigationIcon) {
        setActionBarTitle(title);

        switch (navigationIcon) {
            case BACK:
                toolbar.setNavigationIcon(R.drawable.a200b_006);
                break;
            case CLOSE:
                toolbar.setNavigationIcon(R.drawable.a200_009);
                break;
            default:
                toolbar.setNavigationIcon(null);
                break;
        }
    }

    public void showProgressbar() {
        if (progressbar != null) {
            // The count only rises when a progress bar exists. Example: two calls give 2, one stop
            // leaves 1 and the bar keeps running, and a second stop reaches 0 and stops it.
            progressCount++;
            progressbar.start();
        }
    }

    public void stopProgressbar() {
        progressCount--;
        // Clamped so that extra stop calls, or calls on a layout without a bar, cannot push the
        // count below zero and swallow a later start.
        if (progressCount < 0) progressCount = 0;

        if (progressbar != null && progressCount == 0)
            progressbar.stop();
    }

    @NotificationHandler(name = CLOSE_ACTIVITY)
    private void onCloseActivity(String tag) {
        if (tag != null && tag.equals(getTag())) {
            closeActivityForNotification();
        }
    }

    public void closeActivityForNotification() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar navigation icon arrives as android.R.id.home, so BACK and CLOSE both just
        // finish; the item still goes to super.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LogUtils.isDebugBuild) LogUtils.debug(getTag() + " onResume()");
        YouduApp.setCurrentActivity(this);
        AppRuntime.instance.release();
        UiStyleHelper.INSTANCE.checkPermissionsAndPrompt(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LogUtils.isDebugBuild) LogUtils.debug(getTag() + " onPause()");
        YouduApp.setCurrentActivity(null);

        // Hides the notice on pause so it does not stay on screen while another activity is
        // current.
        if (noticeShowing && noticeView != null) hideNotice(noticeView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissLoadingDialog();

        // Runs only when the app has left the foreground or the screen is off, not when another
        // activity of the app covers this one. Call screens first minimise the ongoing call, then
        // the model is initialised with this activity.
        if (!AppUtils.isAppInForeground() || !ScreenBroadcastReceiver.ScreenStatus.isScreenOn()) {
            if (this instanceof VoipBaseActivity) {
                AppNotifier.getInstance().minimizeCall(this, 1000);
            }
            AppRuntime.instance.initModel(this, true);
            stoppedByUser = true;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationDispatcher.unregister(this);

        ActivityStack.getInstance().remove(tag);

        // Cleared before nulling so that no pending request objects are held after the activity is
        // gone.
        permissionRequests.clear();
        permissionRequests = null;
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // icon
    private View hintView;
    private TextView hintText;
    private ImageView hintIcon;
    private long hintShownTime;
    /**
     * True means no hint is currently animated in. showHint sets it false and hideHint sets it
     * back to true.
     */
    private boolean hintShowing = true;

    public void showHint(String hint, boolean success) {
        // The view is inflated once and reused; later calls only replace the text and the success
        // or failure icon.
        if (hintView == null) hintView = View.inflate(this, R.layout.hintview, null);

        hintText = (TextView) hintView.findViewById(R.id.tvHint);
        hintText.setText(hint);
        hintIcon = (ImageView) hintView.findViewById(R.id.ivIconWeb);
        hintIcon.setImageDrawable(drawableOf(success ? R.drawable.a1000_009 : R.drawable.a1000_010));

        showHint(hintView);
    }

    // no icon
    private View hintViewNoIcon;

    public void showHintNoIcon(String hint) {
        if (hintViewNoIcon == null) hintViewNoIcon = View.inflate(this, R.layout.hintviewcancel, null);

        hintText = (TextView) hintViewNoIcon.findViewById(R.id.tvHint);
        hintText.setText(hint);

        showHint(hintViewNoIcon);
    }

    public void showHint(final View view) {
        // Every call restarts the timer. Example: a hint shown at t=0 and again at t=1000 ms makes
        // the first delayed task, at 1500 ms, see only 500 ms elapsed and skip; the second task,
        // at 2500 ms, hides the hint.
        hintShownTime = System.currentTimeMillis();

        // Attached only once; repeated calls reuse the view already in the content frame.
        if (view.getParent() == null)
            addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The view animates in only when no hint is showing, so a repeated call updates the text
        // and extends the timer without replaying the animation.
        if (hintShowing) {
            ViewAnimator.animateIn(view, 300L);
            hintShowing = false;
        }

        Task task = new Task() {
            @Override
            public void run() {
                if ((System.currentTimeMillis() - hintShownTime) >= 1500)
                    hideHint(view);
            }
        };
        TaskExecutors.getMainExecutor().postDelayed(task, 1500L);
    }

    private void hideHint(final View view) {
        hintShowing = true;
        ViewAnimator.animateOut(view, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the 300 ms fade the view is removed only if no new showHint ran meanwhile;
                // otherwise it is left attached for the new hint.
                if (hintShowing && view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    View noticeView;
    LinearLayout noticeLayout;
    ImageView noticeIcon;
    TextView noticeText;
    ImageView noticeCancelIcon;
    ImmediateEventInfo noticeInfo;
    private long noticeShownTime;
    private boolean noticeShowing = false;

    public void showNoticeBar(final ImmediateEventInfo info) {
        final Context context = YouduApp.currentActivity();
        // An @-mention notice is dropped when its session is already open in ChatActivity, because
        // the user is already looking at it.
        if (info.getType() == ImmediateEventInfo.Type.At && context instanceof ChatActivity && AppNotifier.currentSessionId != null) {
            if (info.getSessionId().equals(AppNotifier.currentSessionId)) {
                return;
            }
        }

        // Views and the cancel listener are created once and reused for later notices.
        if (noticeView == null) {
            noticeView = View.inflate(this, R.layout.at_msg_view, null);
            noticeLayout = (LinearLayout) noticeView.findViewById(R.id.at_main_ll);
            noticeIcon = (ImageView) noticeView.findViewById(R.id.at_icon_imageview);
            noticeText = (TextView) noticeView.findViewById(R.id.at_content_textview);
            noticeCancelIcon = (ImageView) noticeView.findViewById(R.id.at_cancel_imageview);

            noticeCancelIcon.setOnClickListener(v -> {
                hideNotice(noticeView);
            });
        }

        // While a notice is visible, new ones are discarded rather than queued or replaced.
        if (noticeShowing) return;

        noticeInfo = info;
        // Types other than Online, At and Reference keep whatever icon the previous notice set.
        if (info.getType() == ImmediateEventInfo.Type.Online)
            noticeIcon.setImageDrawable(drawableOf(R.drawable.a12000_037));
        else if (info.getType() == ImmediateEventInfo.Type.At)
            noticeIcon.setImageDrawable(drawableOf(R.drawable.a12000_035));
        else if (info.getType() == ImmediateEventInfo.Type.Reference)
            noticeIcon.setImageDrawable(drawableOf(R.drawable.a12000_036));
        noticeText.setText(info.getContent());

        // The listener is rebuilt for each notice so that it captures the current info. Online
        // notices pass only sessionId, while At and Reference also pass msgId for MainActivity to
        // act on.
        noticeLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("NOTICE_NOTIFICATION");
            if (info.getType() == ImmediateEventInfo.Type.Online) {
                intent.putExtra("sessionId", info.getSessionId());
            } else if (info.getType() == ImmediateEventInfo.Type.At || info.getType() == ImmediateEventInfo.Type.Reference) {
                intent.putExtra("msgId", info.getMsgId());
                intent.putExtra("sessionId", info.getSessionId());
            }
            context.startActivity(intent);

            hideNotice(noticeView);
        });

        showNotice(noticeView);
    }

    private void showNotice(final View view) {
        // Same restart-the-timer scheme as showHint, but with a 3000 ms lifetime; a notice shown
        // at t=0 is hidden by the task at 3000 ms.
        noticeShownTime = System.currentTimeMillis();

        if (view.getParent() == null)
            addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!noticeShowing) {
            ViewAnimator.animateIn(view, 300L);
            noticeShowing = true;
        }

        Task task = new Task() {
            @Override
            public void run() {
                if ((System.currentTimeMillis() - noticeShownTime) >= 3000)
                    hideNotice(view);
            }
        };
        TaskExecutors.getMainExecutor().postDelayed(task, 3000L);

    }

    private void hideNotice(final View view) {
        noticeShowing = false;
        ViewAnimator.animateOut(view, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removed only if no new notice was shown during the fade; otherwise the view
                // stays attached.
                if (!noticeShowing && view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void addPermissionRequest(PermissionHelper.PendingRequest request) {
        // A later request with the same request code replaces the earlier one.
        permissionRequests.put(request.getRequestCode(), request);
    }

    // For runtime permission
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The request is looked up by code and may be null if none was registered; the results go
        // to PermissionHelper together with this activity.
        PermissionHelper.handlePermissionResult(this, permissionRequests.get(requestCode), grantResults);
    }

    public void showAlterDialogForOperation(String operation, String msg) {
        // With an empty msg, the text is the operation followed by the localised "failed": in the
        // US locale it is lower-cased and separated by a space (for example "Delete failed"),
        // otherwise the two are joined directly. A non-empty msg is a format string that receives
        // the operation.
        String alterMsg = StringUtils.isEmpty(msg) ? operation + (LanguageUtil.isUsLocale() ? " " + getString(R.string.failed).toLowerCase(Locale.ROOT) : getString(R.string.failed)) : String.format(msg, operation);
        showAlterDialog(alterMsg);
    }

    public void showAlterDialog(String msg) {
        // Skipped while finishing, so no dialog is attached to a window that is going away.
        if (isFinishing())
            return;

        BaseDialog dlg = new TextDialog(this).setText(msg).setPositiveText(getString(R.string.determine));
        dlg.setCancelable(false);
        dlg.show();
    }

    public void showConfirmDialog(String msg, ButtonClickListener listener, String... buttons) {
        if (isFinishing())
            return;

        BaseDialog dlg = new TextDialog(this).setText(msg).setClickListener(listener);

        // The first button text becomes positive and the second negative; further entries are
        // ignored, and with none the dialog keeps its default buttons.
        if (buttons.length > 0) dlg.setPositiveText(buttons[0]);
        if (buttons.length > 1) dlg.setNegativeText(buttons[1]);

        dlg.setCancelable(false);
        dlg.show();
    }

    public void showHintConfirmDialog(String msg, ButtonClickListener listener, String... buttons) {
        showHintConfirmDialog(null, msg, listener, buttons);
    }

    public void showHintConfirmDialog(String title, String msg, ButtonClickListener listener, String... buttons) {
        if (isFinishing())
            return;

        BaseDialog dlg = new TextDialog(this).setText(msg).setClickListener(listener);

        if (title != null) dlg.setTitle(title);

        if (buttons.length > 0) dlg.setPositiveText(buttons[0]);
        if (buttons.length > 1) dlg.setNegativeText(buttons[1]);

        // Differs from showConfirmDialog in the optional title and the coloured positive button.
        dlg.setPositiveTextColored(true);
        dlg.setCancelable(false);
        dlg.show();
    }

    public void showLoadingDialog(String msg) {
        // Created lazily as non-cancelable and reused across calls; onStop dismisses it
        // automatically.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show(msg);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources resolve in the app's selected language rather
        // than only the system one.
        super.attachBaseContext(LanguageUtil.createLocalizedContext(newBase));
    }

    public int colorOf(@ColorRes int colorId) {
        return ResourceUtils.getColor(colorId);
    }

    public Drawable drawableOf(@DrawableRes int id) {
        return ResourceUtils.getDrawable(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the Huawei Mobile Services resolution request
        if (requestCode == 10000) {
            int result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this);
            // Zero is the services availability success code; only then is push registration
            // attempted, and other results are just logged.
            if (result == 0) {
                ModelManager.HuaweiPushRegistrar.register(this);
            } else {
                LogUtils.info("Huawei resolve result:" + result);
            }
        }
    }

    /**
     * Returns null for URLs that are not http or https, or when the jgapp server address is empty.
     * Otherwise it returns host + "/v3/api/jgapp/openurl?redirect=" + the encoded url +
     * "&devtype=mobile&appver=$appVer$", with the $appVer$ placeholder left literal.
     */
    public String getOpenUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            LogUtils.error("mobile bind url is invalid");
            return null;
        }

        String hostUrl = ApiManager.getInstance().getServerAddr("jgapp");
        if ("".equals(hostUrl)) return null;

        if (hostUrl.lastIndexOf("/") == hostUrl.length() - 1 && hostUrl.length() != 0) {
            hostUrl = hostUrl.substring(0, hostUrl.length() - 1);
        }

        String webUrl = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", hostUrl, AppUtils.urlEncode(url));
        return webUrl;
    }

    public void openRedirectUrl(String url) {
        // The built URL is used only as a null check; the url passed in is what gets opened.
        if (getOpenUrl(url) != null)
            ActivityNavigator.openMobileBindWeb(this, url, 0, null, false, true);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int code, String data) {
        LogUtils.info("login failed ");
        // Only failure code 317 is acted on: its data is JSON whose "url" field is opened through
        // openRedirectUrl, and other codes are only logged.
        if (code == 317) {
            JSONObject jsonObject = JSON.parseObject(data);
            if (jsonObject != null) {
                String url = jsonObject.getString("url");
                if (url != null) {
                    openRedirectUrl(url);
                }
            }
        }
    }
}
