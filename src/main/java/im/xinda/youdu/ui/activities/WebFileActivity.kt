/*
 * Shows one file inside the app, either a local file named by the intent's "path" extra or a URL
 * that is first downloaded into the web directory. handleIntent picks the mode, and
 * initSecondaryIfOvermuch then opens the local file or starts the download. Opening goes by MIME
 * type: videos go to the TBS player, images to the photo viewer, and other extensions the reader
 * supports go to the QbSdk file reader, which sets up the X5 core first if needed. filePath is
 * shared state: a download clears it and sets it again on success, and the menu offers another app
 * only while it is set.
 */
package im.xinda.youdu.ui.activities

import android.graphics.Color
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.widget.RelativeLayout

import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsVideo
import com.tencent.smtt.sdk.ValueCallback

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.ListItem
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.widget.OptionPopupMenu
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.FileDownloader
import im.xinda.youdu.utils.Callback

import okhttp3.Headers

class WebFileActivity : BaseActivity() {

    private var userAgent: String? = null
    private lateinit var url: String
    private lateinit var fileName: String
    private var filePath: String? = null
    private var optionMenu: OptionPopupMenu? = null
    /**
     * Holds the value returned by QbSdk.openFileReader; it stays -1 until a reader is opened, and
     * onPause finishes the activity when it is 1.
     */
    private var readerState = -1

    override fun findViewsId() {

    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = fileName
    }

    override fun handleIntent(intent: Intent): Boolean {
        filePath = intent.getStringExtra("path")
        if (filePath == null) {
            // In path mode url stays uninitialised, and initTag checks this through isInitialized.
            url = intent.getStringExtra("url")
            userAgent = intent.getStringExtra("userAgent")
            fileName = intent.getStringExtra("fileName")
        } else {
            // In path mode the toolbar title is taken from the last part of the local path.
            fileName = FileUtils.getFileName(filePath!!)
        }

        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_web_file
    }

    override fun loadDataAndBindListeners() {
        progressbar.progressDrawable = drawableOf(R.color.logo_blue)
        progressbar.secondaryProgress = 0
        // A transparent background means only the drawable's width shows, and setProgressbar
        // changes that width to show progress.
        progressbar.setBackgroundColor(Color.argb(0, 0, 0, 0))

    }

    override fun initSecondaryIfOvermuch() {
        if (filePath != null) {
            openFileReader(filePath!!)
        } else {
            initTag()
        }
    }

    /**
     * Progress is shown by setting the bar to that percentage of the screen width, so 40 on a 1080
     * px screen gives 1080 * 40 / 100 = 432 px; multiplying before dividing keeps small
     * percentages from rounding down to zero.
     */
    fun setProgressbar(progress: Int) {
        val background = progressbar.layoutParams as RelativeLayout.LayoutParams
        background.width = AppUtils.getScreenWidth(this@WebFileActivity) * progress / 100
        progressbar.layoutParams = background
    }

    override fun showProgressbar() {
        setProgressbar(0)
        progressbar.visibility = View.VISIBLE
    }

    override fun stopProgressbar() {
        // Posted to the main executor so the bar can be hidden from any thread.
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                progressbar.visibility = View.GONE
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.system_more -> {
                val menuItems = mutableListOf(ListItem(0, getString(R.string.refresh)))
                if (filePath != null) {
                    menuItems.add(ListItem(0, getString(R.string.open_with_other_app)))
                }
                // Item 0 reruns initTag, which downloads again or reopens the local file; item 1
                // exists only when filePath is set and hands the file to another app.
                optionMenu = OptionPopupMenu(this@WebFileActivity, null, menuItems, object : OptionPopupMenu.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        optionMenu?.dismiss()
                        when (position) {
                            0 -> initTag()
                            1 -> initToolbarViews()
                        }
                    }
                })

                if (!optionMenu!!.isShowing()) {
                    optionMenu!!.show(toolbar)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // A readerState of 1 from openFileReader makes any pause end this activity.
        if (readerState == 1) {
            finish()
        }
    }


    /**
     * When there is no url, a refresh reopens the local file instead of downloading it.
     */
    private fun initTag() {
        if (!::url.isInitialized) {
            filePath?.let { openFileReader(it) }
            return
        }
        downloadFile(url, userAgent, fileName)
    }

    private fun initToolbarViews() {
        if(FileUtils.fileExists(filePath)) {
            ActivityNavigator.openApkOrFile(this@WebFileActivity, filePath)
        }
    }


    fun openFileReader(filePath: String) {
        // A missing file returns with no message and leaves the screen open.
        if(!FileUtils.fileExists(filePath)) return

        val mime = FileUtils.getMimeType(filePath)
        if (mime.contains("video") && TbsVideo.canUseTbsPlayer(this)) {
            TbsVideo.openVideo(this, filePath)
            return
        }

        if (mime.contains("image")) {
            ActivityNavigator.openSinglePhotoWithSession(this, filePath, "", 1, null, 0)
            finish()
            return
        }

        val fileExt = FileUtils.getFileExtension(filePath)

        // The extension includes its leading dot, which substring(1) removes below, so ".pdf" is
        // checked as "pdf"; an empty extension stops here, before substring could run on an empty
        // string.
        if (fileExt.isEmpty()) return

        // The file counts as supported if QbSdk accepts its extension in either mode 1 or mode 2.
        val isSupported = QbSdk.isSuportOpenFile(fileExt.substring(1, fileExt.length), 1)
                || QbSdk.isSuportOpenFile(fileExt.substring(1, fileExt.length), 2)

        if (!isSupported) return

        // While the core is not ready, the X5 environment is set up and openReader is called
        // straight away and again once the view setup reports an X5 core;
        // ChatFileActivity.QB_STATUS records 1 after the core and 2 after an X5 view.
        if (!QbSdk.isTbsCoreInited()) {

            QbSdk.initX5Environment(this@WebFileActivity, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                    ChatFileActivity.QB_STATUS = 1
                }

                override fun onViewInitFinished(isX5: Boolean) {
                    if (isX5) {
                        ChatFileActivity.QB_STATUS = 2
                        openReader()
                    }
                    LogUtils.info("QB is X5 core:" + isX5)
                }
            })
            openReader()
        } else {
            openReader()
        }
    }

    /**
     * Reads the filePath field, not a parameter, so the field must hold the file to open before
     * this is called.
     */
    private fun openReader() {
        val params = HashMap<String, String>()
        params["style"] = "1"
        params["local"] = "true"
        params["topBarBgColor"] = "#384046"
        readerState = QbSdk.openFileReader(this@WebFileActivity, filePath, params, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                // The activity closes when the reader reports "fileReaderClosed".
                if ("fileReaderClosed" == value) {
                    finish()
                }
            }
        })
    }

    private fun downloadFile(url: String, userAgent: String?, fileName: String) {
        // Clearing filePath hides the open-with-other-app entry and keeps a half-downloaded file
        // from being opened by it.
        filePath = null

        showProgressbar()

        // The cookie lookup and header building run on the global executor; cookies that the
        // WebView stored for this URL are sent, with the URL itself as Referer.
        TaskExecutors.getGlobalExecutor().post(object : Task() {
            override fun run() {
                var cookieManager = CookieManager.getInstance();
                val cookieStr = cookieManager.getCookie(url)
                val headers = Headers.Builder()
                headers.add("Referer", url)
                if (cookieStr != null) headers.add("Cookie", cookieStr)
                if (userAgent != null) headers.add("User-Agent", userAgent)

                FileDownloader.downloadFile(url, FileUtils.webDir, fileName, object : Callback<Boolean> {
                    override fun onResult(success: Boolean) {
                        // A result that arrives after the activity began finishing is dropped, so
                        // nothing opens on a closing screen.
                        if (isFinishing) return
                        TaskExecutors.getMainExecutor().post(object : Task() {
                            override fun run() {
                                stopProgressbar()
                                if (success) {
                                    // The downloaded file is opened from webDir/fileName.
                                    filePath = FileUtils.webDir + "/" + fileName
                                    openFileReader(filePath!!)
                                }
                            }
                        })
                    }
                }, object : Callback<Int> {
                    override fun onResult(result: Int) {
                        // The download reports from its own thread; the bar changes on the main one.
                        TaskExecutors.getMainExecutor().post(object : Task() {
                            override fun run() {
                                setProgressbar(result)
                            }
                        })
                    }

                }, headers.build())
            }

        })

    }

}
