/*
 * Shows one of two screens: a workspace list of app shortcuts under a draggable header with the
 * enterprise name, or a full-screen WebView for an HTML app. It switches between them when the
 * "kNotificationHtmlAppUpdated" notification arrives. onCreateView registers for notifications,
 * builds the views, configures the WebView and starts the model loads, and onDestroyView destroys
 * the WebView and unregisters. The fields loadError and errorCode are shared by the WebViewClient
 * callbacks, onPageFinished and the JavaScript bridge. Between them they decide whether the error
 * page with a reload button is shown. Edit mode is switched by setEditMode, which saves the
 * shortcut list when editing ends.
 */
package im.xinda.youdu.ui.preview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.AppNotice
import im.xinda.youdu.item.StatusItem
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.ClientHelper
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.WorkspaceAdapter
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.config.AppFeatureConfig
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.LanguageUtil
import lib.homhomlib.design.SlidingLayout

/**
 * Implements SlidingLayout.SlidingListener so that dragging the header can move the main layout
 * through onSlidingOffset.
 */
@SuppressLint("JavascriptInterface")
class WorkFragment : Fragment(), SlidingLayout.SlidingListener {

    private var recyclerView: RecyclerView? = null
    /**
     * Readable from outside but assigned only here; it becomes null after onDestroyView, so
     * callers must allow for null.
     */
    var webView: WebView? = null
        private set
    private var slidingLayout: SlidingLayout? = null
    private var enterpriseNameView: TextView? = null
    private var mainLayout: LinearLayout? = null

    private var adapter: WorkspaceAdapter? = null

    /**
     * Set true in onPageStarted and false at the end of onPageFinished.
     */
    private var pageLoading: Boolean = false
    /**
     * Taken from the host activity in onAttach; a host that does not implement ProgressBarListener
     * makes that cast throw.
     */
    private var progressListener: ProgressBarListener? = null

    /**
     * Chooses which menu onCreateOptionsMenu inflates; changed only through setEditMode.
     */
    private var editMode: Boolean = false
    // 加载出错时显示
    var errorPageLayout: FrameLayout? = null
        private set
    private var errorCodeView: TextView? = null
    private var reloadButton: Button? = null

    /**
     * Cleared by onPageStarted and set by either onReceivedError; onPageFinished and JsBridge read
     * it to decide on the error page.
     */
    private var loadError: Boolean = false
    /**
     * Last WebView error code, shown in the error page text.
     */
    private var errorCode: Int = 0

    /**
     * Created once and reused, so initWebView registers the same bridge object each time.
     */
    private var jsBridge: JsBridge? = null

    fun isEditMode(): Boolean = editMode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered first so the handlers below can reach this instance; they stay active until
        // onDestroyView unregisters.
        NotificationDispatcher.register(this)
        setHasOptionsMenu(true)

        val layoutView = inflater.inflate(R.layout.work2, container, false)

        slidingLayout = layoutView.findViewById(R.id.slidingLayout)
        slidingLayout!!.setSlidingListener(this)

        val backgroundView = slidingLayout!!.backgroundView

        mainLayout = backgroundView.findViewById(R.id.main_ll)

        enterpriseNameView = backgroundView.findViewById(R.id.tvEntName)
        // Initial value; resetTitle replaces it when "kGetEnterpriseName" is posted.
        enterpriseNameView!!.text = AppRuntime.getModelManager().orgModel.enterpriseName

        // Throws if the fragment is not attached at this point.
        val activityContext = activity!!

        // Starts with null lists; updateAppList fills them once the shortcut load returns.
        adapter = WorkspaceAdapter(activityContext, null, null)
        recyclerView = layoutView.findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = adapter
        // WebView
        webView = layoutView.findViewById(R.id.html_WebView)
        //加载失败时显示
        errorPageLayout = layoutView.findViewById(R.id.html_errorPageFL)
        errorCodeView = layoutView.findViewById(R.id.html_error_code)
        reloadButton= layoutView.findViewById(R.id.html_btnReload)
        // Reloading calls onPageStarted again, which clears loadError before the next error check.
        reloadButton!!.setOnClickListener {
            if(webView != null){
                webView!!.reload()
            }
        }
        // The WebView and adapter are set up before the model calls below, because those calls may
        // lead to handlers that use webView, adapter and slidingLayout.
        initWebView()

        initAppData()
        loadAppInfos()
        clearAppListener()
        refreshApps()
        (activity as MainActivity).setUnread(2, MessageHelper.getTotalUnreadCount())

        return layoutView
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initWebView() {
        // Skipped when the layout has no WebView.
        if (webView == null) {
            return
        }
        val settings = webView!!.getSettings()
        configureWebSettings(settings)

        val webClient = H5WebViewClient()
        val chromeClient = H5WebChromeClient()
        webView!!.webViewClient = webClient
        webView!!.webChromeClient = chromeClient
        // The back key is consumed only while the page can go back. Both key-down and key-up
        // return true, but goBack runs only on ACTION_DOWN, so one press steps back exactly one
        // page.
        webView!!.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && webView!!.canGoBack()) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    TaskExecutors.getMainExecutor().execute(object : Task() {
                        public override fun run() {
                            webView?.goBack()
                        }
                    })
                }
                true
            } else false
        }

        if (jsBridge == null) {
            jsBridge = JsBridge()
        }
        // "java_native" is the name the script injected by onPageFinished uses to reach
        // JsBridge.getSource.
        webView!!.addJavascriptInterface(jsBridge!!, "java_native")
    }

    @Suppress("DEPRECATION")
    private fun configureWebSettings(settings: WebSettings) {
        // JavaScript is required for the injected getSource call that drives error detection.
        settings.setJavaScriptEnabled(true)
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        // Pages loaded from file URLs may not read other files or other origins.
        settings.setAllowFileAccessFromFileURLs(false)
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.cacheMode = (WebSettings.LOAD_DEFAULT)
        settings.loadWithOverviewMode = true
        settings.defaultTextEncodingName = ("UTF-8")
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)
        val cacheDir = AppRuntime.getContext().cacheDir
        settings.setAppCachePath(cacheDir.absolutePath)
        // Together with the next line, this lets page scripts request new windows.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setGeolocationEnabled(true)
        // Mixed-content mode exists only from Lollipop, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Uses getActivity() instead of the parameter, casting the attached host to
        // ProgressBarListener.
        progressListener = getActivity() as ProgressBarListener
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Child views are removed before destroy, and the field is nulled so null-checked
        // callbacks such as the reload button and the delayed clearHistory skip it.
        webView!!.removeAllViews()
        webView!!.destroy()
        webView = null
        NotificationDispatcher.unregister(this)
    }

    /**
     * Once the drag passes 85dp, the main layout follows by the excess. For example, at density 2
     * the threshold is 170px, so an offset of 200 gives topMargin 30 and an offset of 100 gives 0.
     */
    override fun onSlidingOffset(view: View?, offset: Float) {
        val layoutParams = mainLayout!!.layoutParams as LinearLayout.LayoutParams

        if (offset >= AppUtils.dp2px(context, 85f)) {
            layoutParams.topMargin = (offset - AppUtils.dp2px(context, 85f)).toInt()
        } else {
            layoutParams.topMargin = 0
        }
        mainLayout!!.layoutParams = layoutParams
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The edit action is forwarded to MainActivity only when the adapter is not in
            // expanded editing; the call to super runs in every case.
            R.id.action_edit
            -> if (!adapter!!.isExpandedEditing()) {
                val mainActivity = activity as MainActivity
                mainActivity.onWorkFragmentAction(false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // In edit mode the edit item's title is changed to the "finish" string.
        if (editMode) {
            inflater?.inflate(R.menu.menu_edit, menu)
            val editItem = menu.findItem(R.id.action_edit)
            editItem.title = getString(R.string.finish)
        } else {
            inflater?.inflate(R.menu.work_app_with_unread, menu)
            // The first item's action view carries an unread badge, shown while any app notice is
            // unread; onAppNoticesChanged calls invalidateOptionsMenu so this runs again.
            val appItem = menu.getItem(0)
            if (appItem != null) {
                val actionView = appItem.actionView
                if (actionView != null) {
                    val unView = actionView.findViewById<TextView>(R.id.unread)
                    unView.visibility = if (MessageHelper.hasUnreadAppNotice()) View.VISIBLE else View.GONE
                    actionView.setOnClickListener {
                        ActivityNavigator.openEnterpriseApps(activity, false)
                    }
                }
            }
        }
    }

    //显示UI界面
    fun showDialog(content: String, dialogButtonClick: ButtonClickListener, vararg buttonNames: String) {
        // The first button name becomes the positive button and the second the negative one, and
        // further names are ignored. Because the dialog is not cancelable, only a button click
        // closes it.
        val dialog = TextDialog(activity)
                .setText(content)
                .setClickListener(dialogButtonClick)
        if (buttonNames.size > 0) {
            dialog.setPositiveText(buttonNames[0])
        }
        if (buttonNames.size > 1) {
            dialog.setNegativeText(buttonNames[1])
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun initAppData() {
        val modelManager = AppRuntime.getModelManager()
        val appModel = modelManager.fileModel
        appModel.loadCompanyBanner()
    }

    private fun loadAppInfos() {
        // The adapter is updated even for a null result; cached bitmaps keyed by each appId are
        // then dropped so the icons reload.
        AppRuntime.getModelManager().fileModel.loadShortcutsAsync(object : Callback<List<AppInfo>> {
            override fun onResult(apps: List<AppInfo>?) {
                updateAppList(apps)
                if (apps == null) {
                    return
                }
                for (appInfo in apps) {
                    val imageLoader = ImageLoader.getInstance()
                    imageLoader.removeBitmap(appInfo.appId)
                }
            }

        })
    }

    private fun clearAppListener() {
        // no model keeps an app listener: nothing to clear
    }

    private fun refreshApps() {
        val modelManager = AppRuntime.getModelManager()
        val appModel = modelManager.fileModel
        appModel.notifyHtmlAppUpdated()
    }

    /**
     * Removes from destList every app whose id appears in newList, walking backwards so removeAt
     * does not shift entries not yet visited. For example, dest [A,B,C] with new [B]: i=2 keeps C,
     * i=1 removes B, i=0 keeps A, giving [A,C]. A null newList leaves destList unchanged.
     */
    private fun removeDuplicates(newList: List<AppInfo>?, destList: ArrayList<AppInfo>) {
        if (newList == null) {
            return
        }
        var i = destList.size - 1
        while (i >= 0) {
            val destApp = destList[i]
            val existedApp = MessageHelper.findAppById(newList, destApp.appId)
            if (existedApp != null) {
                destList.removeAt(i)
            }
            i--
        }
    }

    private fun updateAppList(apps: List<AppInfo>?) {
        // The adapter gets its own copy of the list, or null when the result is null.
        adapter?.appList = if (apps != null) ArrayList(apps) else null

        // The pair's first list is used as the pinned list and its second as the hidden list.
        val pin = MessageHelper.splitAppsByPin(AppRuntime.getModelManager().fileModel.queryShortcutApps())

        val pinedApps = pin.first
        // Filters pin.first in place, so the pinned list assigned below already excludes apps
        // present in apps.
        removeDuplicates(apps, pinedApps)

        val otherApps = pin.second
        removeDuplicates(apps, otherApps)

        adapter?.pinnedList = pin.first
        adapter?.hiddenList = pin.second
        adapter?.notifyDataSetChanged()
    }

    /**
     * Does nothing before onCreateView has created the adapter. Leaving edit mode saves the
     * adapter's appList, and the header background is hidden while editing.
     */
    fun setEditMode(editing: Boolean) {
        if (adapter == null) {
            return
        }
        editMode = editing
        if (!editing) {
            AppRuntime.getModelManager().fileModel.saveShortcuts(adapter!!.appList)
        }
        val backgroundView = slidingLayout!!.backgroundView
        backgroundView.visibility = if (editing) View.GONE else View.VISIBLE
        adapter?.setEditing(editing)
    }

    //查询企业名称
    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(title: String?) {
        // The handler can fire before the header view exists or after a new title arrives, so it
        // is null-checked.
        if (enterpriseNameView != null) {
            enterpriseNameView!!.text = title
        }
    }

    @NotificationHandler(name = "kFetchCompanyBanner")
    private fun onBanner(callback: StatusItem?) {
        // The config flag forces single-row layout; otherwise a single row is used when the banner
        // state is not valid. A null item keeps the previous singleRow but is still stored and
        // redrawn.
        adapter?.callback = callback
        if (callback != null) {
            if (AppFeatureConfig.instance.isBannerHidden) {
                adapter?.singleRow = true
            } else {
                adapter?.singleRow = !callback.hasValidState()
            }
        }
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private fun onAppChange() {
        // Any app info list change reruns the shortcut load and its adapter update.
        loadAppInfos()
    }

    //h5应用
    @NotificationHandler(name = "kNotificationHtmlAppUpdated")
    private fun onHtmlChange(app: AppInfo?) {
        // A null app returns to the workspace and pauses the WebView; a non-null app resumes it
        // and hides the workspace.
        if (app == null) {
            webView!!.onPause()
            webView!!.visibility = View.GONE
            slidingLayout!!.visibility = View.VISIBLE
        } else {
            webView!!.onResume()
            webView!!.visibility = View.VISIBLE
            slidingLayout!!.visibility = View.GONE

            // The URL gets an http prefix if needed and is parsed off the main thread. The page is
            // loaded only when the parse result's first value is 0, using the URL in its second
            // value.
            val url = AppUtils.buildUrl(AppUtils.ensureHttpPrefix(app.url), 0)
            TaskExecutors.getGlobalExecutor().execute(object : Task() {
                override fun run() {
                    val pair = ClientHelper.parseServerAddress(url)
                    TaskExecutors.getMainExecutor().execute(object : Task() {
                        override fun run() {
                            if (pair.first != null && pair.first as Int == 0) {
                                // The view may have been destroyed while parsing ran, so a null
                                // WebView ends the task.
                                val view = webView ?: return
                                view.loadUrl(pair.second as String)
                                LogUtils.info("h5 url is " + pair.second)
                            }
                        }
                    })
                }
            })
            // Clears back history one second later, so the back-key handler's canGoBack does not
            // lead into pages shown before this switch.
            webView!!.postDelayed({
                webView?.clearHistory()
            }, 1000)
        }
    }

    @NotificationHandler(name = "SHORTCUT_CHANGED")
    private fun onFetchShortcutInfos(appList: List<AppInfo>?, own: Boolean) {
        // Updates flagged as own are ignored; other shortcut changes replace the lists.
        if (own) {
            return
        }
        updateAppList(appList)
    }

    @NotificationHandler(name = "kSaveNewAppNotification")
    private fun onSaveNewAppNotification(appIds: Set<String>?) {
        // The new-app ids are not read; the adapter simply redraws.
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "APP_NOTICES_CHANGES")
    fun onAppNoticesChanged(notices: List<AppNotice>) {
        adapter?.notifyDataSetChanged()
        // Rebuilds the options menu so the unread badge in onCreateOptionsMenu is re-evaluated.
        activity?.invalidateOptionsMenu()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Runs only when the fragment becomes visible; hiding it calls nothing on the model.
        if (isVisibleToUser) {
            val modelManager = AppRuntime.getModelManager()
            val appModel = modelManager.fileModel
            appModel.setVisible(false)
        }
    }

    override fun onSlidingChangePointer(view: View?, i: Int) {
    }

    override fun onSlidingStateChange(view: View?, i: Int) {}

    /**
     * Receives the page body from the script injected in onPageFinished.
     */
    private inner class JsBridge() {
        @JavascriptInterface
        fun getSource(body: String) {
            //是否是无网络
            // JavascriptInterface methods run on a WebView background thread, so view changes are
            // posted to the main executor.
            TaskExecutors.getMainExecutor().execute(object : Task() {
                override fun run() {
                    // Skipped once the activity is finishing or when the layout has no error page.
                    if (activity!!.isFinishing) return
                    if (errorPageLayout == null) return
                    // The error page is shown only after a load error, and only if the body is
                    // empty, contains the WebView error image, or is under 500 characters and
                    // reports a disconnected network. For example, a 300-character body with that
                    // marker shows it, while an 800-character body without the image hides it.
                    if (loadError && (StringUtils.isEmpty(body) || body.contains("file:///android_asset/webkit/android-weberror.png")
                                    || body.length < 500 && body.contains("net::ERR_INTERNET_DISCONNECTED"))) {//通过第一个if判断页面是否加载成功，如果加载成功直接过滤
                        // The recorded errorCode is filled into the fs_error_code text.
                        errorCodeView!!.text = String.format(this@WorkFragment.getString(R.string.fs_error_code), "" + errorCode)
                        errorPageLayout!!.visibility = View.VISIBLE
                        LogUtils.info("调用：" + String.format(this@WorkFragment.getString(R.string.fs_error_code), "" + errorCode))
                    } else {
                        errorPageLayout!!.visibility = View.GONE
                    }
                }
            })
        }
    }

    inner class H5WebViewClient : WebViewClient() {
        /**
         * Set while the leave-app dialog is open, so further non-web links fall through to default
         * handling instead of stacking dialogs; cleared on any button click.
         */
        private var launchingExternal: Boolean = false

        @Suppress("DEPRECATION")
        @SuppressLint("NewApi")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) request.url.toString() else request.toString()
            // Web links, both http and https, load in this same WebView, and plain-text data URLs
            // are swallowed; returning true stops the WebView from handling them itself.
            if (url.startsWith("http") || url.startsWith("https")) {
                view.loadUrl(url)
                return true
            } else if (url.startsWith("data:text/plain")) {
                return true
            }

            if (launchingExternal) {
                return super.shouldOverrideUrlLoading(view, request)
            }
            launchingExternal = true
            val targetUrl = url

            // Any other scheme asks the user first; on "allow" it is opened with an ACTION_VIEW
            // intent, and failures such as no matching activity are only logged.
            TaskExecutors.getMainExecutor().execute(object : Task() {
                public override fun run() {
                    showDialog(getString(R.string.fs_will_go_out_app, LanguageUtil.getAppName()), object : ButtonClickListener {
                        override fun onClick(buttonName: String) {
                            launchingExternal = false
                            if (buttonName == getString(R.string.allow)) {
                                //允许跳转
                                try {
                                    val intentUri = Uri.parse(targetUrl)
                                    val intent = Intent(Intent.ACTION_VIEW, intentUri)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    LogUtils.error(e.toString() + ",url:" + targetUrl)
                                }

                            }
                        }
                    }, getString(R.string.allow), getString(R.string.cancel))
                }
            })

            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loadError = false
            // Together with clearing loadError above, this starts a fresh error check for each
            // page.
            pageLoading = true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            val webTitle = if(webView != null) webView!!.title else ""
            // An error is assumed after an error callback or when the title matches the "page not
            // found" text. The body is then passed through java_native.getSource, which decides on
            // the error page; otherwise the error page is hidden here.
            if (loadError || getString(R.string.unable_to_find_page) == webTitle ) {
                loadError = true
                LogUtils.info("调用")
                webView!!.loadUrl("javascript:window.java_native.getSource(document.getElementsByTagName('body')[0].innerHTML)")
            } else {
                errorPageLayout!!.visibility = View.GONE
            }
            pageLoading = false
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, code: Int, description: String, failingUrl: String) {
            loadError = true
            errorCode = code
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // getErrorCode is available only from M, so on older devices errorCode keeps its
            // previous value while loadError is still set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                errorCode = error.errorCode
            }
            loadError = true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error cancels the load, which then goes through the usual error callbacks.
            handler.cancel()
        }
    }

    inner class H5WebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // At 100 the host hides the progress bar; any other value keeps it shown.
            if (newProgress == 100) {
                progressListener!!.onProgressBar(newProgress, false)
            } else {
                progressListener!!.onProgressBar(newProgress, true)
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    interface ProgressBarListener {
        fun onProgressBar(progress: Int, show: Boolean)
    }
}
