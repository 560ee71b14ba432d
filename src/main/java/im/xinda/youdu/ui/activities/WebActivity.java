/*
 * Shows web pages inside the app, keeping a stack of YDWebView instances that a NonSlideViewPager
 * pages through: one page per pop-up window, with the first page created by init. handleIntent
 * reads the URL, title, POST data and server type from the launching Intent.
 * loadDataAndBindListeners then calls init, which pushes the first view and loads it. One
 * WebClient, ChromeClient and DownloadHandler are shared by every view, so progress, titles,
 * errors and downloads from any page update the same activity fields. Pages reach native code
 * through the java_native and youdu JavaScript interfaces. Pickers, camera and location requests
 * come back through onActivityResult and are handed to the pending file-chooser callback or to
 * InteractWebBridge.
 */
package im.xinda.youdu.ui.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.listener.SmsResultListener;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.ListItem;
import im.xinda.youdu.item.LocationInfo;
import im.xinda.youdu.item.SmsInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.task.TimedTask;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.ClientHelper;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.chatview.PermissionHelper.PermissionResultHandler;
import im.xinda.youdu.ui.dialog.ButtonClickListener;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.InputDialog;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.location.LocationManager;
import im.xinda.youdu.ui.location.SmsContentObserver;
import im.xinda.youdu.ui.web.InteractWebBridge;
import im.xinda.youdu.ui.web.WebHost;
import im.xinda.youdu.ui.web.WebViewSettings;
import im.xinda.youdu.ui.web.YDWebView;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.NonSlideViewPager;
import im.xinda.youdu.ui.widget.OptionPopupMenu;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.TimeFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Implements WebHost so InteractWebBridge can reach the current web view, menus, SMS, location and
 * upload helpers through this activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity implements WebHost {
    /**
     * AT_* values are request codes passed to the ActivityNavigator pickers and matched again in
     * onActivityResult, so each must stay distinct from every other code handled there, including
     * 100 and the scanner code.
     */
    public static final int AT_ALBUM = 2;
    public static final int AT_CAMERA = 4;

    public static final int AT_FILE = 1;
    public static final int AT_READ = 6;
    public static final int AT_SHARE = 3;
    public static final int AT_VIDEO = 5;
    public final static int AT_IMPL_ALBUM = 7;
    public final static int AT_SYSTEM_LOCATION = 8;
    public static final int AT_FILE_OPEN = 9;
    public static final int AT_NETDISK_FILE = 16;
    public static final int AT_NETDISK_ALBUM = 17;
    public static final int AT_NETDISK_CAMERA = 18;
    public static final int AT_NETDISK_VIDEO = 19;
    public static final int AT_NETDISK_READ = 20;
    /**
     * DefaultSvrType and NetDiskSvrType are both 0, so load's switch treats them alike; only
     * GroupZoneSvrType resolves the address before loading.
     */
    public static final int DefaultSvrType = 0;
    public static final int NetDiskSvrType = 0;
    public static final int GroupZoneSvrType = 1;

    /**
     * Set in onPageStarted and cleared in onPageFinished; onNetworkChanged reads it to decide
     * whether a reconnect should reload the page.
     */
    private boolean pageLoading;
    /** Subclasses turn the page-load progress bar off. */
    protected boolean showLoading = true;
    /**
     * Each view made by createWebView receives these same client instances, so their callbacks all
     * write the activity's shared page state.
     */
    WebClient webClient = new WebClient();
    ChromeClient chromeClient = new ChromeClient();
    DownloadHandler downloadHandler = new DownloadHandler();
    private Context context = this;
    /**
     * Holds the files from the last pick, waiting for deliverFilePaths; an empty array tells the
     * page that the choice was cancelled.
     */
    private Uri[] selectedUris = new Uri[0];
    boolean showMenu = true;
    private boolean isVote;
    /**
     * Maps a page URL, as it was when setMenuName ran, to a toolbar button label;
     * onCreateOptionsMenu looks up the current URL, so the button appears only while that exact
     * URL is shown.
     */
    private HashMap<String, String> menuNames = new HashMap<>();
    private boolean menuEnabled = false;
    private boolean menuButtonShown;
    /**
     * When true, applyTitleStyle paints the toolbar white with dark text instead of the dark
     * default.
     */
    private boolean titleStyle = false;
    /**
     * Becomes true once the Intent supplied a non-empty title; after that updateTitle ignores the
     * titles that pages report.
     */
    private boolean toolbarReady;
    private boolean refererSet;
    String url, pageTitle, iconPath;
    PagerAdapter pagerAdapter;
    private Button reloadButton;
    public InteractWebBridge ydWebImpl;
    NonSlideViewPager viewPager;
    /**
     * Pager position i shows webViews.get(i); the top of the stack is the most recent pop-up
     * window, and goBack pops views from the top.
     */
    private Stack<YDWebView> webViews = new Stack<>();
    /**
     * Stays set once the URL was empty or address resolution failed, so JsBridge keeps the error
     * page visible even after a later load finishes.
     */
    private boolean hasLoadError;
    /**
     * Non-null POST body from the Intent; while set, load and reload post this data instead of
     * issuing a GET.
     */
    private String data;
    private int svrType;
    /**
     * Pending callbacks of the WebView file chooser; deliverFilePaths invokes each one once and
     * clears it, so the page can open the chooser again.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> singleFilePathCallback;

    /**
     * A URL containing $token$, or its percent-encoded form %24token%24, in any letter case
     * switches to GroupZoneSvrType, so load first resolves the address through ClientHelper.
     * isVote is true only when the title equals the vote string resource.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        pageTitle = intent.getStringExtra("title");
        iconPath = intent.getStringExtra("iconPath");
        showMenu = intent.getBooleanExtra("showMenu", true);
        titleStyle = intent.getBooleanExtra("titleStyle", false);
        data = intent.getStringExtra("data");
        svrType = intent.getIntExtra("type", DefaultSvrType);
        if (url != null && (StringUtils.indexOfIgnoreCase(url, "$token$") != -1 || StringUtils.indexOfIgnoreCase(url, "%24token%24") != -1))
            svrType = GroupZoneSvrType;
        isVote = context.getString(R.string.vote).equals(pageTitle);
        return false;
    }

    /**
     * A null title becomes an empty string so the toolbar never shows the text "null".
     */
    @Override
    public void initSetting(ToolbarConfig setting) {
        setting.title = pageTitle == null ? "" : pageTitle;
        setting.navigationIcon = NavigationIcon.CLOSE;
    }

    /**
     * Long-pressing any web view ends here because setWebSettings registers each view for the
     * context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        showImageContextMenu();
    }

    /**
     * Offers "save to gallery" only when the long-press hit an image or an image link. The image
     * is downloaded on the global executor, and the gallery insert and hints run back on the main
     * executor.
     */
    private void showImageContextMenu() {
        final WebView.HitTestResult htr = getCurrentWebView().getHitTestResult();
        if (htr.getType() == WebView.HitTestResult.IMAGE_TYPE || htr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            final List<String> items = new ArrayList<>();
            items.add(getString(R.string.save_to_gallery));
            final ListDialog dialog = new ListDialog(this, items);
            dialog.setItemClickListener(selected -> {
                if (selected.equals(getString(R.string.save_to_gallery))) {
                    final String url = htr.getExtra();
                    TaskExecutors.getGlobalExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            // Stores the image in cameraDir under the current millisecond
                            // timestamp plus ".jpg".
                            final String picname = AppUtils.downloadFile(url, FileUtils.cameraDir, System.currentTimeMillis() + ".jpg", null);
                            TaskExecutors.getMainExecutor().execute(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    Activity activity = (Activity) WebActivity.this.getContext();
                                    if (activity == null) {
                                        return;
                                    }
                                    // downloadFile gives null when the download failed.
                                    if (picname == null) {
                                        ((BaseActivity) activity).showHint(getString(R.string.file_download_failed), false);
                                        return;
                                    }
                                    try {
                                        // insertImage adds a copy of the file to the gallery; a
                                        // FileNotFoundException ends with the failure hint and
                                        // skips the scan broadcast.
                                        MediaStore.Images.Media.insertImage(context.getContentResolver(), FileUtils.getAbsolutePath(picname), FileUtils.getFileName(picname), null);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        ((BaseActivity) activity).showHint(getString(R.string.file_download_failed), false);
                                        return;
                                    }
                                    // Asks the media scanner to index the downloaded file so it
                                    // appears in gallery apps.
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + picname)));
                                    ((BaseActivity) activity).showHint(getString(R.string.save_successful), true);
                                }
                            });

                        }
                    });

                }
            });
            dialog.show();
        }
    }

    /**
     * Binds the error page and the reload button, then wires a PagerAdapter whose items are the
     * existing views in webViews. instantiateItem attaches the stored view instead of creating
     * one, and destroyItem only detaches it, so a view's page state survives being paged out.
     */
    @Override
    public void findViewsId() {
        viewPager = (NonSlideViewPager) findViewById(R.id.viewPager);
        errorPageLayout = (FrameLayout) findViewById(R.id.errorPageFL);
        errorCodeView = (TextView) findViewById(R.id.error_code);
        reloadButton = (Button) findViewById(R.id.btnReload);
        reloadButton.setOnClickListener(view -> {
            YDWebView webView = getCurrentWebView();
            if (webView != null) {
                // Clears the view's tag to false before reloading.
                webView.setTag(false);
                reload();
            }
        });
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return webViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                viewPager.removeView((View) object);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                YDWebView webView = webViews.get(position);
                viewPager.addView(webView);
                return webView;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to 20 pages on each side of the visible one attached to the pager, so pushed
        // pop-up views are not detached while the user moves back through the stack.
        viewPager.setOffscreenPageLimit(20);
    }

    /**
     * The progress bar gets a blue drawable on a transparent background. An empty or missing URL
     * shows the error page and marks hasLoadError, but init still runs with the prefixed empty
     * string so a view exists for later reloads.
     */
    @Override
    public void loadDataAndBindListeners() {
        progressbar.setProgressDrawable(drawableOf(R.color.logo_blue));
        progressbar.setSecondaryProgress(0);
        progressbar.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (!StringUtils.isEmpty(pageTitle)) {
            initToolbar();
            toolbarReady = true;
        }
        if (url == null || url.length() == 0) {
            url = "";
            hasLoadError = true;
            errorPageLayout.setVisibility(View.VISIBLE);
        }
        url=AppUtils.ensureHttpPrefix(url);
        init(url);
    }

    /**
     * For group-zone pages the address is resolved again: the current page's URL when in-app
     * history can go back, otherwise the launch URL. POST pages re-post data to the launch URL,
     * and every other case uses WebView.reload.
     */
    public void reload() {
        if (svrType == GroupZoneSvrType)
            if (canGoBack())
                load(getCurrentWebView().getUrl());
            else
                load(url);
        else if (data != null)
            loadUrlWithData(url, data);
        else
            getCurrentWebView().reload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads into the current view. Default pages load directly, with a POST when data is set.
     * Group-zone URLs are resolved on the global executor, then loaded on the main executor.
     * isOpeningLink is reset right away, before any asynchronous resolution finishes.
     */
    public void load(final String url) {
        switch (svrType) {
            case DefaultSvrType:
                if (data != null)
                    loadUrlWithData(url, data);
                else
                    loadUrl(url, null);
                break;
            case GroupZoneSvrType:
                TaskExecutors.getGlobalExecutor().execute(new Task() {
                    @Override
                    public void run() {
                        // parseServerAddress returns a pair: a first value of 0 means success and
                        // second is the URL to load; any other first value is an error code shown
                        // on the error page.
                        Pair<Integer, String> pair = ClientHelper.parseServerAddress(url);
                        TaskExecutors.getMainExecutor().execute(new Task() {
                            @Override
                            public void run() {
                                if (pair.first == 0) {
                                    loadUrl(pair.second, null);
                                } else {
                                    hasLoadError = true;
                                    errorCodeView.setText(getString(R.string.fs_error_code, pair.first + ""));
                                    errorPageLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
                break;
        }
        ChatAdapter.isOpeningLink = false;
    }

    /**
     * The view has to be in the stack and the adapter notified before load, because load writes to
     * whatever getCurrentWebView returns.
     */
    public void init(String url) {
        webViews.add(createWebView());
        pagerAdapter.notifyDataSetChanged();
        load(url);
    }

    /**
     * Toolbar titles come from pages only when the Intent gave no title.
     */
    public void updateTitle(String title) {
        if (!toolbarReady)
            getSupportActionBar().setTitle(title);
    }

    /**
     * Returns null after onDestroy, when viewPager is null, or when the pager position is past the
     * end of the stack, so callers must check the result.
     */
    public YDWebView getCurrentWebView() {
        if (viewPager != null && viewPager.getCurrentItem() < webViews.size())
            return webViews.get(viewPager.getCurrentItem());
        else
            return null;
    }

    /**
     * Walks back from the entry before the current one and stops at the first entry whose URL
     * starts with its original URL, skipping entries that were redirected away from their request.
     * The result is a negative offset for goBackOrForward, or 0 when no such entry exists.
     * Example: current index 3, entry 2 redirected, entry 1 not: steps stops at 1 and 1 - 3 gives
     * -2.
     */
    public int getGoBackSteps(YDWebView webView) {
        WebBackForwardList wList = webView.copyBackForwardList();
        int steps = wList.getCurrentIndex() - 1;
        while (steps >= 0) {
            WebHistoryItem item = wList.getItemAtIndex(steps);
            if (item.getUrl().startsWith(item.getOriginalUrl()))
                break;
            steps--;
        }
        // A current index of 0 leaves steps at -1, so the method returns 0 and callers treat it as
        // no history.
        return steps >= 0 ? steps - wList.getCurrentIndex() : 0;
    }

    /**
     * Counts as able to go back when fullscreen video is showing (back hides it), when a pop-up
     * page is shown, or when the first page has a history entry that getGoBackSteps accepts.
     */
    public boolean canGoBack() {
        if (chromeClient != null && chromeClient.isCustomViewShowing()) {
            return true;
        }
        if (viewPager.getCurrentItem() > 0 ||
                (viewPager.getCurrentItem() == 0 && webViews.size() > 0 && webViews.get(0).canGoBack() && getGoBackSteps(webViews.get(0)) < 0))
            return true;
        else
            return false;
    }

    /**
     * Back handling happens in order: hide fullscreen video, step back within the current view's
     * history past redirects, and finally drop the current pop-up page.
     */
    public void goBack() {
        if (chromeClient != null && chromeClient.isCustomViewShowing()) {
            chromeClient.onHideCustomView();
            return;
        }
        // Clamped so a pager position beyond the stack still picks the top view.
        int last = Math.min(webViews.size() - 1, viewPager.getCurrentItem());
        YDWebView webView = webViews.get(last);
        if (webView.canGoBack()) {
            int backCounts = getGoBackSteps(webView);
            if (backCounts < 0) {
                webView.goBackOrForward(backCounts);
                return;
            }
        }
        // Example: with three views and page 2 shown, last is 2, the pager moves to page 1 and one
        // view is popped, stopped and destroyed, leaving two. On the first page nothing is popped.
        if (last > 0) {
            viewPager.setCurrentItem(last - 1, true);
            while (webViews.size() > last) {
                YDWebView oldWebView = webViews.pop();
                oldWebView.stopLoading();
                oldWebView.removeAllViews();
                oldWebView.destroy();
            }
            pagerAdapter.notifyDataSetChanged();
        }
        updateTitle(getCurrentWebView().getTitle());
    }

    public void gofoward() {

    }

    /**
     * A null URL is ignored. A URL containing hideydmenu=1 turns off the toolbar menu while it is
     * enabled.
     */
    public void loadUrl(String url, Map extraHeaders) {
        if (url == null)
            return;
        if (menuEnabled && url.contains("hideydmenu=1"))
            enableMenu(false);
        getCurrentWebView().loadUrl(url, extraHeaders);
    }

    public void loadUrlWithData(String url, String data) {
        // Sends data as the POST body using the platform default charset.
        getCurrentWebView().postUrl(url, data.getBytes());
    }

    /**
     * Shared by every created view. The JsBridge and InteractWebBridge objects are created on
     * first use and the same instances are registered in every view, so script state kept in them
     * is shared across pop-up pages.
     */
    public void setWebSettings(WebView web) {
        WebViewSettings.configure(this, web.getSettings());
        web.setWebViewClient(webClient);
        web.setDownloadListener(downloadHandler);
        web.setWebChromeClient(chromeClient);
        if (web instanceof YDWebView) {
            ((YDWebView) web).setListener(() -> showImageContextMenu());
        }

        if (jsBridge == null)
            jsBridge = new JsBridge();
        if (ydWebImpl == null)
            ydWebImpl = new InteractWebBridge(this);
        // Pages see these objects as window.java_native and window.youdu; onPageFinished calls
        // java_native.getSource by that name.
        web.addJavascriptInterface(jsBridge, "java_native");
        web.addJavascriptInterface(ydWebImpl, "youdu");
        registerForContextMenu(web);
    }

    /**
     * Receives the callback that onPageFinished's injected script makes once a page looks failed.
     */
    private class JsBridge {
        @JavascriptInterface
        public void getSource(String html) {
            TaskExecutors.getMainExecutor().execute(new Task() {
                @Override
                public void run() {
                    // Skips the update while the activity is finishing or before the error layout
                    // has been bound.
                    if (isFinishing() || errorPageLayout == null)
                        return;
                    if (pageFailed || hasLoadError) {
                        errorCodeView.setText(String.format(getString(R.string.fs_error_code), errorCode + ""));
                        errorPageLayout.setVisibility(View.VISIBLE);
                    } else
                        errorPageLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private YDWebView createWebView() {
        YDWebView webView = new YDWebView(this);
        setWebSettings(webView);
        return webView;
    }

    /**
     * Shared by all views; customView is non-null exactly while a page's fullscreen video is
     * shown.
     */
    final class ChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        public boolean isCustomViewShowing() {
            return customView != null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgressbar(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            updateTitle(title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
        }

        /**
         * Pop-ups not started by a user gesture are refused by returning false. Other pop-ups get
         * a throwaway WebView through the transport; when it starts its first page, that URL is
         * reopened in a new YDWebView pushed onto the stack, and the throwaway is stopped and
         * destroyed.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (!isUserGesture)
                return false;
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            WebView newWebView = new WebView(context);
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The slot just after the visible page. Example: on page 1 with three views,
                    // current is 2, so view 2 is popped and the new view takes index 2, discarding
                    // any pages ahead of the visible one.
                    int current = viewPager.getCurrentItem() + 1;
                    while (webViews.size() > current) {
                        WebView old = webViews.pop();
                        old.removeAllViews();
                        old.destroy();
                    }
                    if (webViews.size() <= current) {
                        YDWebView newWebView = createWebView();
                        webViews.add(newWebView);
                        pagerAdapter.notifyDataSetChanged();
                        // Setting the adapter again makes the pager rebuild its pages from the
                        // changed stack before it jumps to the last one.
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                        if (url != null) {
                            newWebView.loadUrl(url);
                            newWebView.reload();
                        }
                    }
                    super.onPageStarted(view, url, favicon);
                    view.stopLoading();
                    // Destroy is posted to a Handler so it runs after this callback returns, not
                    // while the throwaway view is still inside its own callback.
                    new Handler().post(view::destroy);
                }
            });
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();


            return true;
        }

        /**
         * Removes the closed window from the stack if it is there, then destroys it in every case.
         */
        @Override
        public void onCloseWindow(WebView window) {
            for (int i = 0; i < webViews.size(); i++) {
                WebView old = webViews.get(i);
                if (old == window) {
                    webViews.remove(i);
                    pagerAdapter.notifyDataSetChanged();
                    break;
                }
            }
            window.removeAllViews();
            window.destroy();
        }

        @Override
        public void onRequestFocus(WebView view) {
            AppUtils.focusView(view);
        }

        /**
         * Returning true means this activity owns the dialog and must later confirm or cancel
         * result; style 0 shows only the OK button.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            showJsDialog(0, url, message, result);
            return true;
        }

        /**
         * The page's message is not displayed; defaultValue becomes the input hint, not prefilled
         * text. Confirm passes the typed text to the page and cancel cancels the prompt.
         */
        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
            new InputDialog(context)
                    .withTitle("")
                    .setHint(defaultValue)
                    .setCallback(new InputDialog.InputCallback() {
                        @Override
                        public void onConfirm(String input) {
                            result.confirm(input);
                        }

                        @Override
                        public void onCancel() {
                            result.cancel();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            showJsDialog(1, url, message, result);
            return true;
        }

        /**
         * Leave-page confirmations reuse the confirm dialog, so OK lets the page unload and Cancel
         * keeps it.
         */
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return onJsConfirm(view, url, message, result);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            int mode = fileChooserParams.getMode();
            String[] types = fileChooserParams.getAcceptTypes();
            boolean imageRequest = false;
            for (String type : types) {
                if (type != null && type.startsWith("image/")) {
                    imageRequest = true;
                    break;
                }
            }
            WebActivity.this.filePathCallback = filePathCallback;
            showFileChooserDialog(imageRequest, mode);
            return true;
        }

        /**
         * Builds the chooser list: take photo and album always, plus video capture and file when
         * the page did not ask only for images. Each choice starts a picker whose request code is
         * later handled in onActivityResult.
         */
        public void showFileChooserDialog(final boolean imageRequest, final int mode) {

            LogUtils.debug("onShowFileChooser: fileChooser mode is " + mode);

            final List<String> itemList = new ArrayList<>();
            itemList.add(getString(R.string.take_pic));
            if (!imageRequest) {
                itemList.add(getString(R.string.camera));
            }
            itemList.add(getString(R.string.picture));
            if (!imageRequest) {
                itemList.add(getString(R.string.file));
            }

            final ListDialog dialog = new ListDialog(context
                    , itemList);
            dialog.withTitle(getString(R.string.open_with))
                    .setPositiveText(getString(R.string.cancel)).setCancelable(false);
            dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                @Override
                public void onItemClick(String selected) {
                    // Receiving the cancel label delivers an empty array, so the page's file input
                    // is told nothing was chosen.
                    if (selected.equals(getString(R.string.cancel))) {
                        selectedUris = new Uri[0];
                        deliverFilePaths();
                        return;
                    }

                    // "/out_side" delivers whatever selectedUris already holds, without clearing
                    // it.
                    if (selected.equals("/out_side")) {
                        deliverFilePaths();
                        return;
                    }

                    dialog.dismiss();

                    if (getString(R.string.picture).equals(selected)) {
                        // Single selection with a limit of 1 unless the page allows multiple
                        // files, then up to 9. Example: MODE_OPEN_MULTIPLE gives (false, 9). The
                        // fourth argument is true for non-image requests.
                        ActivityNavigator.openAlbumForResult(context, mode != FileChooserParams.MODE_OPEN_MULTIPLE, mode != FileChooserParams.MODE_OPEN_MULTIPLE ? 1 : 9, !imageRequest, WebActivity.AT_ALBUM);
                    } else if (getString(R.string.file).equals(selected)) {
                        ActivityNavigator.openSdCardForResult(context, mode != FileChooserParams.MODE_OPEN_MULTIPLE ? 1 : 9, WebActivity.AT_FILE);
                    } else if (getString(R.string.take_pic).equals(selected) || getString(R.string.camera).equals(selected)) {
                        // Request code 3 (camera permissions only) leads to a photo, and 7 (camera
                        // plus audio) to video capture. The photo name goes into
                        // ChatActivity.cameraName so the AT_CAMERA result can find the file again.
                        PermissionResultHandler cameraHandler = new PermissionResultHandler() {
                            @Override
                            public BaseActivity getActivity() {
                                return (BaseActivity) YouduApp.currentActivity();
                            }

                            @Override
                            public void onPermissionResult(int requestCode, boolean previouslyDenied) {
                                switch (requestCode) {
                                    case 3:
                                        ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg";
                                        ActivityNavigator.takePhotoForResult(context, ChatActivity.cameraName, AT_CAMERA);
                                        break;
                                    case 7:
                                        ActivityNavigator.openVideoCaptureForResult(context, AT_VIDEO);
                                        break;
                                }

                            }
                        };
                        if (getString(R.string.take_pic).equals(selected)) {
                            PermissionHelper.requestPermissions(cameraHandler, PermissionHelper.cameraPermissions, 3);
                        } else if (getString(R.string.camera).equals(selected)) {
                            PermissionHelper.requestPermissions(cameraHandler, PermissionHelper.audioCameraPermissions, 7);
                        }
                    }
                }
            });
            dialog.show();


        }

        /**
         * checkLocationForUser reports true without a dialog whenever the page has a host. On API
         * 23 and later the runtime location permission is requested with code 6 before the origin
         * is allowed. The last argument false means the decision is not retained.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            checkLocationForUser(new Callback<Boolean>() {
                @Override
                public void onResult(Boolean authorized) {
                    if (authorized) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            PermissionHelper.requestPermissionsInternal(new PermissionResultHandler() {
                                @Override
                                public BaseActivity getActivity() {
                                    return (BaseActivity) WebActivity.this.context;
                                }

                                @Override
                                public void onPermissionResult(int requestCode, boolean previouslyDenied) {
                                    callback.invoke(origin, true, false);
                                }
                            }, PermissionHelper.locationPermissions, 6, true);
                        } else {
                            callback.invoke(origin, true, false);
                        }
                    } else
                        callback.invoke(origin, false, false);
                }
            });


            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * The dialog cannot be cancelled, so the request is always answered: confirm grants every
         * requested resource and the other button denies. Nothing happens below Lollipop.
         */
        @Override
        public void onPermissionRequest(PermissionRequest permissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String origin = String.valueOf(permissionRequest.getOrigin());
                BaseDialog dialog = new TextDialog(context)
                        .setText(origin + " 请求使用摄像头或麦克风，是否允许")
                        .setTitle("")
                        .setPositiveTextColored(true)
                        .setPositiveText(getString(R.string.confirm))
                        .setNegativeText(getString(R.string.cancel))
                        .setClickListener((text) -> {
                            if (text.equals(getString(R.string.confirm)))
                                permissionRequest.grant(permissionRequest.getResources());
                            else
                                permissionRequest.deny();
                        });
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        /**
         * When an earlier callback is still pending, it is told its view was hidden and the new
         * view is not shown. Otherwise the window goes fullscreen and the page's view is placed in
         * the video layout.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                return;
            }
            enterFullscreen();

            FrameLayout videoLayout = (FrameLayout) findViewById(R.id.video);
            videoLayout.addView(view);
            videoLayout.setVisibility(View.VISIBLE);

            customView = view;
            customViewCallback = callback;
        }

        /**
         * Undoes onShowCustomView: notifies the callback, detaches the view, hides the layout and
         * restores the toolbar. It does nothing when no view is shown.
         */
        @Override
        public void onHideCustomView() {
            if (customView != null) {
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                FrameLayout videoLayout = (FrameLayout) findViewById(R.id.video);
                videoLayout.removeView(customView);
                videoLayout.setVisibility(View.GONE);
                customView = null;
                exitFullscreen();
            }
        }
    }

    final class WebClient extends WebViewClient {
        private boolean loadingFlag = false;

        /**
         * Form re-posts are always resent, without asking the user.
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
        }

        /**
         * Links using the payment-app scheme prefix are handed to an external app through
         * ACTION_VIEW instead of loading in the page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Any request whose URL contains the **injection** marker is served from the app's assets
         * at the path after the marker. Example: ".../page**injection**js/a.js" is answered from
         * asset "js/a.js" as application/javascript. When the asset cannot be opened, the logged
         * IOException leaves the default response in place.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            if (url != null && url.contains("**injection**")) {
                int beginIndex = url.indexOf("**injection**") + "**injection**".length();
                String jsPath = url.substring(beginIndex, url.length());
                try {
                    InputStream bais = getAssets().open(jsPath);
                    response = new WebResourceResponse("application/javascript", "UTF8", bais);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url;
            if (Build.VERSION.SDK_INT >= 21)
                url = request.getUrl().toString();
            else
                url = request.toString();


            Map extraHeaders = new HashMap();
            if (url.contains("wx.tenpay.com")) {
                extraHeaders.put("Referer", "https://referer.example");
            } else if(!refererSet){
                extraHeaders.put("Referer", "https://referer.example");
                refererSet=true;
            }else
            {
                extraHeaders.put("Referer", "https://referer.example");
            }

            if (url.startsWith("http")) {
                initProgress();
                loadUrl(url, extraHeaders);
                return true;
            } else {
                if (url.startsWith("data:text/plain") || url.startsWith("wvjbscheme://")) {
                }else {
                    TaskExecutors.getGlobalExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            //调用别的app
                            try{
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            }catch(Exception e){
                                LogUtils.error(e.toString() + ",url:" + url);
                            }
                        }
                    });
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Each new page starts out unfailed; the error flags set later decide whether
         * onPageFinished shows the error page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            super.onPageStarted(view, url, favIcon);
            pageFailed = false;
            pageLoading = true;
        }

        /**
         * Refreshes the menu, then takes the title from the visible view. A page counts as failed
         * when an error was reported or its title equals the unable_to_find_page string. In that
         * case a script calls java_native.getSource, and JsBridge shows the error page; otherwise
         * the error page is hidden right away.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            updateMenuState();
            if (menuButtonShown)
                invalidateOptionsMenu();
            String title = "";
            if (getCurrentWebView() != null) {
                title = getCurrentWebView().getTitle();
                updateTitle(title);
            }
            if (pageFailed || getString(R.string.unable_to_find_page).equals(title)) {
                pageFailed = true;
                view.loadUrl("javascript:window.java_native.getSource(document.getElementsByTagName('body')[0].innerHTML)");
            } else
                errorPageLayout.setVisibility(View.GONE);
            pageLoading = false;
            updateMenuState();
        }

        /**
         * Older error callback: stores the code shown on the error page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            pageFailed = true;
            WebActivity.this.errorCode = errorCode;
            updateMenuState();
        }

        /**
         * This callback also fires for failing sub-resources, so any failed resource marks the
         * page failed. The error code is only available from API 23, so on older devices the
         * previous code stays.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorCode = error.getErrorCode();
            }
            pageFailed = true;
            updateMenuState();


        }

        /**
         * Every SSL error cancels the load; there is no prompt to proceed.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            updateMenuState();
        }
    }

    /**
     * Style 1 adds a cancel button. Any click other than the determine label cancels result, and
     * touching outside does not dismiss the dialog.
     */
    public void showJsDialog(int style, String url, String message, final JsResult result) {
        BaseDialog dialog = new TextDialog(context)
                .setText(message)
                .setTitle("")
                .setPositiveText(getString(R.string.determine))
                .setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick(String text) {
                        if (text.equals(getString(R.string.determine)))
                            result.confirm();
                        else
                            result.cancel();
                    }
                });
        if (style == 1)
            dialog.setNegativeText(getString(R.string.cancel));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * pageFailed is reset per page in onPageStarted. errorCode holds the last reported error code
     * for the error page. locationObserving is true while no location updates are running: it
     * becomes false when locate starts, and onDestroy stops the listener in that case.
     */
    private boolean pageFailed;
    private FrameLayout errorPageLayout;
    private int errorCode;
    private TextView errorCodeView;
    private OptionPopupMenu popupMenu;
    private boolean locationObserving = true;

    /**
     * Resetting the target lets the next page's lower progress values pass the check in
     * setProgressbar.
     */
    public void initProgress() {
        progressValue = 0;
    }

    /**
     * Does nothing when a subclass turned showLoading off; otherwise the bar is shown starting at
     * zero width.
     */
    @Override
    public void showProgressbar() {
        if (!showLoading) return;
        TaskExecutors.getMainExecutor().postTimedTask(hideProgressTask, 0);
        setProgressWidth(0);
        progressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bar 80 ms later through hideProgressTask, which also resets animatedProgress so
     * the next page can show the bar again.
     */
    @Override
    public void stopProgressbar() {
        TaskExecutors.getMainExecutor().postTimedTask(hideProgressTask, 80);
    }

    /**
     * progressValue is the highest progress requested and animatedProgress the value currently
     * drawn; the animator moves the drawn value toward the target.
     */
    private int progressValue = 0;
    private int animatedProgress = 0;
    private ValueAnimator progressAnimator = new ValueAnimator();
    private TimedTask hideProgressTask = new TimedTask(new Task() {
        @Override
        protected void run() throws Exception {
            animatedProgress = 0;
            progressbar.setVisibility(View.GONE);
        }
    });

    /**
     * Progress only grows: values not above both the target and the drawn value are dropped. A
     * hidden bar reappears only when both are zero. Example: 10 then 60 animates 10→60 over 300
     * ms, a later 40 is ignored, and reaching 100 schedules the hide.
     */
    public void setProgressbar(int placedProgress) {
        if (placedProgress <= progressValue || placedProgress <= animatedProgress)
            return;
        if (progressbar.getVisibility() == View.GONE) {
            if (animatedProgress != 0 || progressValue != 0)
                return;
            showProgressbar();
        }
        progressValue = placedProgress;
        progressAnimator.setIntValues(animatedProgress, progressValue);
        progressAnimator.setDuration(300);
        progressAnimator.addUpdateListener(animation -> {
            int progress = (Integer) progressAnimator.getAnimatedValue();
            if (progress == animatedProgress)
                return;
            animatedProgress = progress;
            setProgressWidth(animatedProgress);
            if (animatedProgress == 100)
                stopProgressbar();
        });
        progressAnimator.start();
    }

    /**
     * Width is screen width times percent over 100 in integer math. Example: 1080 px at 37% gives
     * 39960 / 100 = 399 px.
     */
    private void setProgressWidth(int percent) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressbar.getLayoutParams();
        params.width = AppUtils.getScreenWidth(context) * percent / 100;
        progressbar.setLayoutParams(params);
    }


    /**
     * The back key first moves back within pages. When there is nowhere left to go and
     * modifyMobile is set, it logs out and closes the activity instead of the default back action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack();
                return true;
            } else if (WebActivity.this.modifyMobile) {
                WebActivity.this.modifyMobile = false;
                ActivityNavigator.openLogout(WebActivity.this);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Turns the menu back on after each page event, unless the activity's launch URL contains
     * hideydmenu=1, and then rebuilds the options menu.
     */
    private void updateMenuState() {
        menuEnabled = true;
        if (menuEnabled && url.contains("hideydmenu=1"))
            enableMenu(false);
        invalidateOptionsMenu();

    }


    /**
     * Each web view is detached and destroyed, and fields are nulled so late callbacks find no
     * view (getCurrentWebView returns null once viewPager is null). The SMS observer is
     * unregistered, and the location listener is stopped only when it was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        viewPager.removeAllViews();
        viewPager = null;
        for (int i = 0; i < webViews.size(); i++) {
            webViews.get(i).removeAllViews();
            webViews.get(i).destroy();
        }

        selectedUris = null;
        this.singleFilePathCallback = null;
        this.filePathCallback = null;
        webViews.clear();
        webViews = null;
        jsBridge = null;
        ydWebImpl = null;
        if(smsObserver != null){
            smsObserver.unregisterObserver();
        }
        if (!locationObserving) {
            this.locationObserving = true;
            this.locationListener.stop();
        }
    }

    /**
     * While the menu is disabled nothing is added. A vote page gets the vote menu. A menu name
     * registered for the current URL becomes a text button whose click sends its label to the page
     * through notifyMenuClick. Otherwise the more menu appears when showMenu is true.
     */
    @CallSuper
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!menuEnabled)
            return super.onCreateOptionsMenu(menu);
        menuButtonShown = false;
        if (isVote) {
            getMenuInflater().inflate(R.menu.menu_vote, menu);
        } else {
            String text = null;
            if (getCurrentWebView() != null)
                text = menuNames.get(getCurrentWebView().getUrl());
            if (!StringUtils.isEmpty(text)) {
                menuButtonShown = true;
                getMenuInflater().inflate(R.menu.menu_confirm, menu);
                ColorGradButton colorGradButton = (ColorGradButton) menu.findItem(R.id.actionSend).getActionView().findViewById(R.id.toolbar_text_button);
                colorGradButton.setEnabled(true);
                colorGradButton.setOnClickListener(v -> {
                    if (ydWebImpl != null) {
                        ydWebImpl.notifyMenuClick(getCurrentWebView(), ((ColorGradButton) v).getText().toString());
                    }

                });
                colorGradButton.setText(text);
            } else if (showMenu)
                getMenuInflater().inflate(R.menu.menu_more, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true without changes so the menu built in onCreateOptionsMenu is shown as is.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the page, or logs out instead when modifyMobile is set; the flag is
            // cleared either way.
            case android.R.id.home:
                if (!modifyMobile) {
                    ((WebActivity) context).finish();
                } else
                    ActivityNavigator.openLogout(this);
                modifyMobile = false;
                break;

            case R.id.system_more:
                // Forwarding to a workmate is listed only when CurrentUser allows forwarding.
                final List<ListItem> lines = new ArrayList<>();
                if (CurrentUser.canForward())
                    lines.add(new ListItem(0, getString(R.string.repost_to_workmate)));
                lines.add(new ListItem(0, getString(R.string.copy_link)));
                lines.add(new ListItem(0, getString(R.string.refresh)));
                lines.add(new ListItem(0, getString(R.string.open_in_browser)));

                popupMenu = new OptionPopupMenu((WebActivity) context, null, lines, position -> {
                    popupMenu.dismiss();
                    String url = null;
                    if (webViews.size() > viewPager.getCurrentItem())
                        url = getCurrentWebView().getUrl();
                    // With a single page that has not reported a URL yet, the launch URL is used.
                    if (url == null && webViews.size() == 1)
                        url = ((WebActivity) context).url;
                    String itemName = lines.get(position).title;

                    // Refresh needs no URL, so it is handled before the null check that guards the
                    // other actions.
                    if (getString(R.string.refresh).equals(itemName)) {
                        if (webViews.size() > viewPager.getCurrentItem())
                            reload();
                        return;
                    }

                    if (url == null) {
                        showHint(getString(R.string.page_not_yet_loaded), false);
                        return;
                    }

                    if (getString(R.string.repost_to_workmate).equals(itemName))
                        ActivityNavigator.shareTextForResult(this.context, url, AT_SHARE);
                    else if (getString(R.string.copy_link).equals(itemName)) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(url);
                        showHint(getString(R.string.copy_successfully), true);
                    } else if (getString(R.string.open_in_browser).equals(itemName))
                        ActivityNavigator.openBrowserUrl(context, AppUtils.ensureHttpPrefix(url));
                    else if (getString(R.string.adjust_font_size).equals(itemName)) {
                        for (int i = 0; i < webViews.size(); i++)
                            webViews.get(i).getSettings().setTextZoom(120);
                    }
                });

                if (!popupMenu.isShowing())
                    popupMenu.show(((BaseActivity) context).toolbar);
                break;
            case R.id.action_publish_vote:
                // The session id for the new vote comes from the sessId query parameter of the
                // launch URL.
                Map params = AppUtils.parseQueryParams(url);
                ActivityNavigator.publishVote(this, (String) params.get("sessId"));
                break;
        }

        return true;
    }

    /**
     * Hands the chosen URIs to whichever chooser callback is pending and clears it; each WebView
     * callback must be invoked only once. The single-file callback gets the first URI, or a URI
     * parsed from the not_file_selected string when nothing was chosen.
     */
    private void deliverFilePaths() {
        if (filePathCallback != null) {
            LogUtils.debug("using filePathCallBack");
            filePathCallback.onReceiveValue(selectedUris);
            filePathCallback = null;
        }
        if (singleFilePathCallback != null) {
            LogUtils.debug("using filePathCallBack1");
            singleFilePathCallback.onReceiveValue(selectedUris.length > 0 ? selectedUris[0] : Uri.parse(getString(R.string.not_file_selected)));
            singleFilePathCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 49374 is the request code used by the QR code scanner
        if (requestCode == 49374) {
            // The page receives the scanned content, or "" when the scanner returned none, on
            // success, and null when the scan was cancelled.
            String result = null;
            if (resultCode == RESULT_OK) {
                result = data.getStringExtra("content");
                if(result == null)
                    result = "";
            }
            ydWebImpl.notifyScanQRCodeResult(getCurrentWebView(), result);
        } else if (requestCode == AT_SYSTEM_LOCATION) {
            // After returning from location settings, permissions are checked again after 500 ms.
            // observerLocation(true) starts locating, otherwise the page is told there is no
            // location.
            TaskExecutors.getMainExecutor().executeDelayed(new Task() {
                @Override
                public void run() throws Exception {
                    if (PermissionHelper.hasPermissions(context, PermissionHelper.phoneLocationPermissions)) {
                        observerLocation(true);
                    } else {
                        ydWebImpl.notifyLocationResult((WebView) getCurrentWebView(), (LocationInfo) null);
                    }
                }
            }, 500);

        } else if (resultCode == RESULT_OK) {
            String filePath;
            Uri fileUri;
            switch (requestCode) {
                case AT_FILE:
                    // The file picker returns pathSize and extras path0 to pathN-1. Example:
                    // pathSize 2 reads path0 and path1 into a two-element array.
                    int counts = data.getIntExtra("pathSize", 0);
                    selectedUris = new Uri[counts];
                    for (int i = 0; i < counts; i++) {
                        filePath = data.getStringExtra("path" + i);
                        fileUri = Uri.fromFile(new File(filePath));
                        selectedUris[i] = fileUri;
                    }
                    deliverFilePaths();
                    break;

                case AT_CAMERA:
                    // The photo just taken is shown for confirmation, and the chosen file comes
                    // back as AT_READ.
                    ActivityNavigator.openSinglePhotoForResult(context, FileUtils.cameraDir + "/" + ChatActivity.cameraName, getString(R.string.select), AT_READ);
                    break;
                case AT_READ:
                    filePath = data.getStringExtra("path");
                    fileUri = Uri.fromFile(new File(filePath));
                    selectedUris = new Uri[1];
                    selectedUris[0] = fileUri;
                    deliverFilePaths();
                    break;

                case AT_VIDEO:
                    filePath = data.getStringExtra("videoPath");
                    fileUri = Uri.fromFile(new File(filePath));
                    selectedUris = new Uri[1];
                    selectedUris[0] = fileUri;
                    deliverFilePaths();
                    break;

                case AT_SHARE:
                    showHint(getString(R.string.sent), true);
                    break;
                case AT_ALBUM:
                    // The album result uses the "size" extra for the count instead of "pathSize".
                    counts = data.getIntExtra("size", 0);
                    selectedUris = new Uri[counts];
                    for (int i = 0; i < counts; i++) {
                        filePath = data.getStringExtra("path" + i);
                        fileUri = Uri.fromFile(new File(filePath));
                        selectedUris[i] = fileUri;
                    }
                    deliverFilePaths();
                    break;
                case AT_IMPL_ALBUM:
                    // Only the first selected album path is passed to the bridge.
                    String path = data.getStringExtra("path" + 0);

                    WebView webView = getCurrentWebView();
                    if (webView == null)
                        return;
                    ydWebImpl.notifyAlbumSelected(webView, path);

                    break;
                // Request code 100 returns selected user ids in SELECTED_GIDS. On the global
                // executor, each user that is neither fake nor deleted becomes account, name,
                // gender and a base64 avatar ("" when encoding fails). The list is then sent to
                // the page on the main executor.
                case 100:
                    TaskExecutors.getGlobalExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            final List listItems = new ArrayList<>();
                            final ArrayList<Long> ugids = (ArrayList<Long>) data.getSerializableExtra("SELECTED_GIDS");
                            for (long groupId : ugids) {
                                UserInfo user = AppRuntime.INSTANCE.getModelManager().getOrgModel().getUser(groupId);
                                if (!user.isFake() && !user.isDeleted()) {
                                    String account = user.getAccount();
                                    String name = user.getChsName();
                                    String gender = String.valueOf(user.getGender());

                                    Bitmap avatar = ImageUtils.loadHeadBitmap(AppRuntime.INSTANCE.getModelManager().getAttachmentModel().getCachedPath(String.valueOf(groupId), false, true), true);
                                    String base64Code = null;
                                    try {
                                        base64Code = ImageUtils.encodeToBase64(avatar);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    List<kotlin.Pair<String, String>> list = new ArrayList<>();
                                    list.add(new kotlin.Pair<String, String>("account", account));
                                    list.add(new kotlin.Pair<String, String>("name", name));
                                    list.add(new kotlin.Pair<String, String>("gender", gender));
                                    if (base64Code != null) {
                                        LogUtils.info("avatar Base64 produced");
                                        list.add(new kotlin.Pair<String, String>("avatar", base64Code));
                                    } else
                                        list.add(new kotlin.Pair<String, String>("avatar", ""));
                                    listItems.add(new kotlin.Pair<Long, List<kotlin.Pair<String, String>>>(groupId, list));
                                }
                            }
                            TaskExecutors.getMainExecutor().execute(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    ydWebImpl.notifyUserChooserResult(getCurrentWebView(), listItems);
                                }
                            });
                        }
                    });


                    break;
                // Net-disk results upload each returned path through uploadFile instead of filling
                // a file input.
                case AT_NETDISK_ALBUM:
                    path = data.getStringExtra("path" + 0);
                    uploadFile(path);
                    break;
                case AT_NETDISK_FILE:
                    counts = data.getIntExtra("pathSize", 0);
                    for (int i = 0; i < counts; i++) {
                        path = data.getStringExtra("path" + i);
                        uploadFile(path);
                    }
                    break;
                case AT_NETDISK_CAMERA:
                    // Net-disk photos also pass through the preview screen, which returns
                    // AT_NETDISK_READ.
                    ActivityNavigator.openSinglePhotoForResult(context, FileUtils.cameraDir + "/" + ChatActivity.cameraName, getString(R.string.select), AT_NETDISK_READ);
                    break;
                case AT_NETDISK_READ:
                    path = data.getStringExtra("path");
                    uploadFile(path);
                    break;
                case AT_NETDISK_VIDEO:
                    path = data.getStringExtra("videoPath");
                    uploadFile(path);
                    break;
                case AT_FILE_OPEN:
                    String fileId = data.getStringExtra("fileId");
                    String fileName = data.getStringExtra("fileName");
                    WebView webView1 = getCurrentWebView();
                    if (webView1 == null)
                        return;
                    ydWebImpl.notifyOpenFileResult(webView1, fileId, fileName);

                    break;
            }
        } else if (this.filePathCallback != null || this.singleFilePathCallback != null) {
            selectedUris = new Uri[0];
            deliverFilePaths();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The bridge's server type picks session-space or net-disk upload. The JSON result is passed
     * to the page's onUploadFileResult as a single-quoted string. Backslashes are doubled before
     * quotes are escaped so the added escapes are not doubled again. Example: a'b becomes a\'b.
     */
    private void uploadFile(String path) {
        if (ydWebImpl.getSvrType() == GroupZoneSvrType)
            AppRuntime.INSTANCE.getModelManager().getMessageModel().sendSessionSpaceFile(ydWebImpl.getBucketId(), path, new Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject object) {
                    WebView webView = getCurrentWebView();
                    if (webView == null)
                        return;
                    // escape the JSON so it stays inside the single-quoted JS string
                    webView.loadUrl("javascript:onUploadFileResult('" + object.toJSONString().replace("\\", "\\\\").replace("'", "\\'") + "')");
                }
            });
        else
            AppRuntime.INSTANCE.getModelManager().getMessageModel().sendNetDiskFile(ydWebImpl.getBucketId(), path, new Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject object) {
                    WebView webView = getCurrentWebView();
                    if (webView == null)
                        return;
                    webView.loadUrl("javascript:onUploadFileResult('" + object.toJSONString().replace("\\", "\\\\").replace("'", "\\'") + "')");
                }
            });
    }

    @Override
    public int getContentViewId() {
        return R.layout.web;
    }

    @Override
    public @NotNull Context getContext() {
        return this;
    }

    /**
     * Reports false when there is no view or the page URL has no host. Location requests skip the
     * dialog and report true. Other requests show a dialog naming the host that cannot be
     * cancelled, so the callback always gets true for confirm and false for cancel.
     */
    public void checkPermissionForUser(int dialogTitleResId, int dialogMessageResId, final Callback<Boolean> callback) {
        YDWebView webView = getCurrentWebView();
        if (webView == null) {
            callback.onResult(false);
            return;
        }
        final String host = AppUtils.getHost2(webView.getUrl());
        if (StringUtils.isEmpty(host)) {
            callback.onResult(false);
            return;
        }

        if (dialogTitleResId != R.string.location_auth) {
            BaseDialog dialog = new TextDialog(this)
                    .setText(getString(dialogMessageResId, host))
                    .setTitle(getString(dialogTitleResId))
                    .setPositiveTextColored(true)
                    .setPositiveText(getString(R.string.confirm))
                    .setNegativeText(getString(R.string.cancel))
                    .setClickListener((text) -> callback.onResult(text.equals(getString(R.string.confirm))));
            dialog.setCancelable(false);
            dialog.show();
        } else
            callback.onResult(true);
    }

    public void checkLocationForUser(Callback<Boolean> callback) {
        checkPermissionForUser(R.string.location_auth, R.string.fs_location_auth_content, callback);
    }

    public void checkSmsForUser(Callback<Boolean> callback) {
        checkPermissionForUser(R.string.sms_auth, R.string.fs_sms_auth_content, callback);
    }

    /**
     * Keys the label by the current page URL, so it applies only while that URL is shown, and
     * rebuilds the menu to show it.
     */
    @Override
    public void setMenuName(@NotNull String menuName) {
        menuNames.put(getCurrentWebView().getUrl(), menuName);
        invalidateOptionsMenu();
    }

    /**
     * The SMS observer is started only after the user accepts the SMS dialog.
     */
    @Override
    public void onSmsContentObserver() {
        checkSmsForUser(authResult -> {
            if (authResult) {
                ensureSmsObserver();
            }
        });
    }

    /**
     * The observer is created before the request is queued, so the results reach the page through
     * its listener.
     */
    @Override
    public void fetchSmsBy(int page, int count, int order, long timeStamp, String type) {
        checkSmsForUser(authResult -> {
            if (authResult) {
                ensureSmsObserver();
                smsObserver.enqueueSmsSync(page, count, order, timeStamp, type);
            }
        });
    }

    private SmsContentObserver smsObserver;

    @Override
    public void onUploadImage(@NonNull String imagePath, boolean isThumb) {
        // The second argument is the inverse of isThumb; the returned pair is passed to the page
        // keyed by imagePath.
        AppRuntime.INSTANCE.getModelManager().getMessageModel().prepareUploadFile(imagePath, !isThumb, resultKV -> {
            YDWebView webView = getCurrentWebView();
            if (webView == null) {
                return;
            }
            ydWebImpl.notifyUploadResult(webView, imagePath, new kotlin.Pair<String, Integer>(resultKV.first, resultKV.second));
        });
    }

    LocationManager locationListener;

    /**
     * The page's own request counts as a first call, not a return from the settings screen.
     */
    @Override
    public void observerLocation() {
        observerLocation(false);
    }

    @Override
    public void enableMenu(boolean enable) {
        menuEnabled = enable;
        invalidateOptionsMenu();
    }

    /**
     * Asks for camera permissions with code 3 and opens the scanner when they are granted. When
     * permission is refused or a rationale is shown, the page gets a null result so it is not left
     * waiting.
     */
    @Override
    public void scanQRCode(boolean isContinous) {

        PermissionResultHandler callback = new PermissionResultHandler() {
            @Override
            public BaseActivity getActivity() {
                return (BaseActivity) context;
            }

            @Override
            public void onPermissionResult(int requestCode, boolean previouslyDenied) {
                super.onPermissionResult(requestCode, previouslyDenied);
                if (requestCode == 3) {
                    ActivityNavigator.openCaptureQrcodeForResult((Activity) context, 2, isContinous);
                }
            }

            @Override
            public void markRequestCode(int requestCode) {
                ydWebImpl.notifyScanQRCodeResult(getCurrentWebView(), null);
            }

            @Override
            public void showPermissionRationale(BaseActivity activity, int requestCode, String[] permissions) {
                super.showPermissionRationale(activity, requestCode, permissions);
                ydWebImpl.notifyScanQRCodeResult(getCurrentWebView(), null);
            }
        };
        PermissionHelper.requestPermissions(callback, PermissionHelper.cameraPermissions, 3);
    }

    /**
     * The handler is built on the first call and reused afterwards, so the isReturnCall value it
     * reads is the one captured on that first call.
     */
    private  PermissionResultHandler locationCallback;
    public void observerLocation(final boolean isReturnCall) {
        if(locationCallback == null){
            locationCallback = new PermissionResultHandler() {
                @Override
                public BaseActivity getActivity() {
                    return (BaseActivity) context;
                }

                @Override
                public void onPermissionResult(int requestCode, boolean previouslyDenied) {
                    // Locating starts only for the AT_SYSTEM_LOCATION request; locationObserving
                    // becomes false so onDestroy knows to stop the listener.
                    if (requestCode == AT_SYSTEM_LOCATION) {
                        WebActivity.this.locationObserving = false;
                        locationListener = LocationManager.INSTANCE;
                        AtomicBoolean hasShown = new AtomicBoolean(false);

                        locationListener.locate(result -> {
                            // When locate reports 12 or 13 on API 23 and later, and this is not a
                            // return call, a dialog offers the settings screen once per locate
                            // call (hasShown). Its settings button opens location settings with
                            // AT_SYSTEM_LOCATION, and any other choice sends a null location.
                            if (result.getFirst() == 13 || result.getFirst() == 12) {
                                if (!isReturnCall) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        if (!hasShown.get()) {
                                            String text = LanguageUtil.getAppName() + "要求使用你的地理位置，请在位置设置中打开GPS和无线网络，是否允许";
                                            WebActivity.this.showConfirmDialog(text, new ButtonClickListener() {
                                                @Override
                                                public void onClick(@NotNull String text) {
                                                    if ("去设置".equalsIgnoreCase(text)) {
                                                        ActivityNavigator.openLocationSettings((Activity) context, AT_SYSTEM_LOCATION);
                                                    } else {
                                                        ydWebImpl.notifyLocationResult((WebView) getCurrentWebView(), (LocationInfo) null);
                                                    }
                                                    return;
                                                }
                                            }, "去设置", "取消");
                                            hasShown.set(true);
                                            return;
                                        }
                                    }
                                    ydWebImpl.notifyLocationResult((WebView) getCurrentWebView(), (LocationInfo) null);
                                    return;
                                }

                            }
                            // Any other result passes its location value to the page.
                            ydWebImpl.notifyLocationResult((WebView) getCurrentWebView(), result.getSecond());
                        }, locationObserving);
                    }
                }
                @Override
                public void markRequestCode(int requestCode) {
                    ydWebImpl.notifyLocationResult((WebView) getCurrentWebView(), (LocationInfo) null);
                }
                @Override
                public void showPermissionRationale(BaseActivity activity, int requestCode, String[] permissions) {
                    ydWebImpl.notifyLocationResult((WebView) getCurrentWebView(), (LocationInfo) null);
                }
            };
        }

        PermissionHelper.requestPermissionsInternal(locationCallback, PermissionHelper.phoneLocationPermissions, AT_SYSTEM_LOCATION, true);

    }

    /**
     * Synchronized so the observer is created and registered only once. Its callbacks forward new
     * messages and message lists to whichever view is current, and are dropped when there is none.
     */
    private synchronized void ensureSmsObserver(){
        if(smsObserver == null){
            smsObserver = new SmsContentObserver(this, new Handler(), new SmsResultListener() {
                @Override
                public void onNewSms(@NonNull SmsInfo sms) {
                    YDWebView webView = getCurrentWebView();
                    if (webView == null) {
                        return;
                    }
                    ydWebImpl.notifyNewSms(webView, sms);
                }

                @Override
                public void onSmsList(int total, @NonNull List<SmsInfo> smsList) {
                    YDWebView webView = getCurrentWebView();
                    if (webView == null) {
                        return;
                    }
                    ydWebImpl.notifySmsList(webView, total, smsList);
                }
            });
            smsObserver.registerObserver();
        }
    }

    @NotNull
    @Override
    public YDWebView getActivityCurrentWebView() {
        return getCurrentWebView();
    }

    /**
     * The numeric values are what pages receive in the state field of download updates.
     */
    private enum WebFileState {
        SUCCESS(0),
        FAIL(1),
        RECEIVING(2),
        SERVER_NOT_EXISTS(3),
        NOT_ENOUGH_STORAGE(4);
        private int value;
        private WebFileState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * When the current page is blank or is the download URL itself, it steps back so the user is
     * not left on an empty page. The file name comes from the URL and content disposition, or a
     * timestamp name plus the extension when it is empty or mostly punctuation. An existing file
     * of that name in webDir is deleted first, then the web file screen opens on the main
     * executor.
     */
    public class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                    final String mimetype, long contentLength) {
            String currentUrl = getCurrentWebView().getUrl();
            if(currentUrl==null || currentUrl.contains("about:blank"))
            {
                goBack();
            }
            if (url.equals(getCurrentWebView().getUrl()))
                goBack();


            String fileName = AppUtils.buildDownloadFileName(url, contentDisposition, null);
            if (StringUtils.isEmpty(fileName) || AppUtils.isMostlyPunctuation(fileName))
                fileName = TimeFormatter.format("yyyy-M-d-HH-mm-ss", System.currentTimeMillis()) + FileUtils.getFileExtension(fileName);
            File file = new File(FileUtils.webDir, fileName);
            if (file.isFile())
                file.delete();



            final String finalName = fileName;
            TaskExecutors.getMainExecutor().execute(new Task() {
                @Override
                protected void run() throws Exception {
                    ActivityNavigator.openWebFile(context, url, userAgent, finalName);
                }
            });
        }
    }

    private JsBridge jsBridge;

    /**
     * Applies the toolbar style chosen by the titleStyle extra.
     */
    @Override
    public void initSecondaryIfOvermuch() {
        applyTitleStyle(titleStyle);
    }

    /**
     * Paints the status bar and action bar white and ORs the light-status-bar flag into the
     * existing visibility so status icons turn dark.
     */
    public void updataToolbarStype() {
        final ActionBar actionBar = this.getSupportActionBar();
        Window window = getWindow();
        String color = "#ffffff";
        int colorInt = Color.parseColor(color);
        window.setStatusBarColor(colorInt);

        View decorView = window.getDecorView();


        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int oldVis = decorView.getSystemUiVisibility();
        int newVis = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        int tmpVis = oldVis | newVis;
        decorView.setSystemUiVisibility(tmpVis);
        actionBar.setBackgroundDrawable(new ColorDrawable(colorInt));
        toolbar.setNavigationIcon(R.drawable.a200b_003);
    }

    /**
     * Fullscreen hides the status bar and the toolbar while a page's video is shown.
     */
    private void enterFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideToolbarLayout();
    }

    /**
     * Clears the fullscreen bit through the window attributes, also drops the layout-no-limits
     * flag, and shows the toolbar again.
     */
    private void exitFullscreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        showToolbarLayout();
    }

    /**
     * White style: white bars with black title text; the status bar colour and light-icon flag are
     * set only on API 23 and later, the level that has the light-status-bar flag. Dark style: a
     * dark status bar and toolbar with white text, and visibility reset to 0, which clears the
     * light flag again.
     */
    private void applyTitleStyle(boolean white) {
        int colorInt;
        String color;
        final ActionBar actionBar = this.getSupportActionBar();
        Window window = getWindow();
        int oldVis;
        int newVis;
        int tmpVis;

        if (white) {
            color = "#ffffff";
            colorInt = Color.parseColor(color);
            int textColorInt = Color.parseColor("#000000");
            if (Build.VERSION.SDK_INT >= 23) {
                window.setStatusBarColor(colorInt);
                View decorView = window.getDecorView();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                oldVis = decorView.getSystemUiVisibility();
                newVis = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                tmpVis = oldVis | newVis;
                decorView.setSystemUiVisibility(tmpVis);
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(colorInt));
            toolbar.setNavigationIcon(R.drawable.a200b_001);
            toolbar.setTitleTextColor(textColorInt);
            toolbar.setBackgroundColor(colorInt);
        } else {
            color = "#384046";
            colorInt = Color.parseColor(color);
            int textColorInt = Color.parseColor("#ffffff");
            window.setStatusBarColor(colorInt);
            View decorView = window.getDecorView();
            if (Build.VERSION.SDK_INT > 23) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            decorView.setSystemUiVisibility(0);
            toolbar.setBackgroundColor(colorInt);
            toolbar.setTitleTextColor(textColorInt);
            toolbar.setNavigationIcon(R.drawable.a200_009);
        }

    }

    /**
     * Download progress events are passed to the page with the RECEIVING state.
     */
    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    private void onAttachmenDownloadProgress(String file, int progress){
        sendDownloadState(file, progress, WebFileState.RECEIVING.getValue());
    }

    /**
     * Sends a JSON update such as {"fileId":id,"progress":100,"state":0} to the view that the
     * bridge's host reports as current.
     */
    private void sendDownloadState(String file, int progress, int state){
        JSONObject data = new JSONObject();
        data.put("fileId", file);
        data.put("progress", progress);
        data.put("state", state);
        WebHost webHost = ydWebImpl.getInteractWebImplCall();
        ydWebImpl.notifyDownloadFile(webHost.getActivityCurrentWebView(), data.toJSONString());
    }


    /**
     * A file missing on the server, or any state other than READY with the file on disk, gives a
     * hint and a FAIL update at 0. A READY file that exists gives SUCCESS at 100.
     */
    @NotificationHandler(name = "ON_FILE_DOWNLOADED")
    private void onAttachmentDownloaded(String file, Attachment attachment){
        if(attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()){
            showHint(context.getString(R.string.file_not_exist), false);
            sendDownloadState(file, 0, WebFileState.FAIL.getValue());
        }else if(attachment.getState() == Attachment.AttachmentState.READY.getValue()
                && FileUtils.fileExists(attachment.getPath())){
            sendDownloadState(file, 100, WebFileState.SUCCESS.getValue());
        }else{
            showHint(getString(R.string.file_download_failed), false);
            sendDownloadState(file, 0, WebFileState.FAIL.getValue());
        }
    }

    /**
     * Reason 1105 shows file_already_exist and 1104 shows duplicate_file_name; any other reason
     * appears as a number in the generic upload-error message.
     */
    @NotificationHandler(name = "NOTIFICATION_UPLOAD_FAIL")
    private void onUploadFail(int reason){
        if(reason == 1105){
            showHint(getString(R.string.file_already_exist), false);
        }else if(reason == 1104){
            showHint(getString(R.string.duplicate_file_name), false);
        }else{
            showHint(getString(R.string.fs_file_upload_file_with_error_code, String.valueOf(reason)), false);
        }
    }

    /**
     * After reconnecting, a page that was loading or had failed is reloaded, and the bridge
     * refreshes its Wi-Fi BSSID whether or not the network came back.
     */
    @NotificationHandler(name = "kNetworkChangedNotification")
    private void onNetworkChanged(boolean connected){
        if (connected && (pageLoading || pageFailed))
            getCurrentWebView().reload();
        if(ydWebImpl != null){
            ydWebImpl.getWiFiBSSID();
        }
    }

    /**
     * Tag 0 closes the activity; other tags are only logged.
     */
    @NotificationHandler(name = "kWebImpNotification")
    private void onWebImplNotification(int tag) {
        LogUtils.info("mobile binding success");
        if (tag == 0) {
            finish();
        }
    }

}
