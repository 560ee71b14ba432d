/*
 * Presents a feedback form where the user types a problem description, attaches files from the
 * camera, the video recorder, the album or a file picker, and can add one recent log file before
 * posting everything to a feedback endpoint. Attachments live in two parallel structures: fileList
 * holds the File objects, and the first item group holds a header row followed by one display row
 * per file, so the two must always change together. Submitting validates the text and the
 * attachments, then either uploads at once or first lets the user pick a log through sendWithLogs.
 * upload runs postFeedback on a background executor, which zips the files, sends a multipart post
 * and reports back on the UI thread with a success dialog or a retry dialog.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.jgapi.HttpResp
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.ApiManager
import im.xinda.youdu.model.YDURL
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.utils.ZipHelper
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.FileIconHelper
import java.io.File
import java.text.SimpleDateFormat

class FeedBackActivity : BaseActivity() {

    private lateinit var recyclerViewFile: RecyclerView
    private lateinit var hintTextView: TextView

    /**
     * Request codes passed to the picker and capture screens and matched again in onActivityResult
     * to decide how the returned Intent is read.
     */
    val AT_FILE: Int = 1
    val AT_ALBUM: Int = 2
    val AT_SHARE: Int = 3
    val AT_CAMERA: Int = 4
    val AT_VIDEO: Int = 5
    val AT_READ: Int = 6

    /**
     * Nullable although it is assigned once in loadDataAndBindListeners; later calls use !! on it.
     */
    private var adapter: ItemListAdapter? = null
    /**
     * Index 0 is the attachment section (a header row, then one row per attached file); index 1 is
     * the upload-log check row, whose footer carries the submit button.
     */
    private lateinit var groups: List<ItemList>
    /**
     * Kept in the same order as rows 1 onward of groups[0], so row position p maps to fileList[p -
     * 1].
     */
    private lateinit var fileList: MutableList<File>

    /**
     * Set when the user picks a log in the dialog built by sendWithLogs.
     */
    private var selectedLogFile: File? = null

    /**
     * Mirrors the check row, which starts checked, so logs are offered by default.
     */
    private var uploadLog: Boolean = true

    lateinit var editText: EditText

    /**
     * Lets the anonymous listeners below refer to the activity, because `this` inside them would
     * mean the listener object.
     */
    var context: FeedBackActivity = this

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.suggestions)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun initSecondaryIfOvermuch() {

    }

    override fun getContentViewId(): Int {
        return R.layout.activity_feedback
    }

    override fun findViewsId() {
        editText = findViewById(R.id.feedback_edtx)
        recyclerViewFile = findViewById(R.id.feedback_rv_file)
        hintTextView = findViewById(R.id.feedback_title_tv)
    }

    override fun loadDataAndBindListeners() {
        fileList = ArrayList()
        // The asterisk marks the description as required; the span below colours only the range
        // 0..1, which is the asterisk, red.
        val sb: SpannableString = SpannableString("*" + getString(R.string.problem_description))
        val value: Int = Color.parseColor("#FF0000")

        sb.setSpan(ForegroundColorSpan(value), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hintTextView.text = sb
        groups = listOf(
                ItemList().addTextItem(getString(R.string.attachment))
                        .setTips(getString(R.string.optional_attachment_hint)),
                ItemList().addCheckItem(getString(R.string.upload_log), true).setGroupHelper(object : ItemGroupHelper() {
                    // Inflated without a parent and returned as the footer of the log section, so
                    // the submit button sits below the check row.
                    override fun getFooterView(): View? {
                        val view: View = LayoutInflater.from(context).inflate(R.layout.layout_feedback_bottom, null)
                        view.findViewById<Button>(R.id.feedback_submit_btn).setOnClickListener {
                            submitFeedback()
                        }
                        return view
                    }

                })
        )

        adapter = ItemListAdapter(this, groups)

        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, section: Int, position: Int) {
                when (section) {
                    // In section 0, position 0 is the header row that opens the source chooser;
                    // any other position is an attached file row, and tapping it removes that
                    // attachment.
                    0 -> {
                        when (position) {
                            0 -> {
                                var optionsData = ArrayList<String>()
                                optionsData.add(getString(R.string.take_pic))
                                optionsData.add(getString(R.string.camera))
                                optionsData.add(getString(R.string.picture))
                                optionsData.add(getString(R.string.file))

                                val listDialog = ListDialog(context, optionsData)

                                listDialog
                                        .withTitle(getString(R.string.open_with))
                                        .setPositiveText(getString(R.string.cancel))
                                        .setCancelable(false)
                                listDialog.setItemClickListener(object : ListDialog.ItemClickListener {


                                    override fun onItemClick(item: String) {

                                        // For these two values the handler returns before
                                        // dismissing the dialog or opening any picker.
                                        if (item == getString(R.string.cancel)) {
                                            return
                                        }
                                        if (item == "/out_side") {
                                            return
                                        }
                                        listDialog.dismiss()

                                        if (getString(R.string.picture) == item) {
                                            // Both pickers receive 9 as their count argument;
                                            // their results come back in onActivityResult under
                                            // AT_ALBUM or AT_FILE.
                                            ActivityNavigator.openAlbumForResult(context, false, 9, true, AT_ALBUM)
                                        } else if (getString(R.string.file) == item) {
                                            ActivityNavigator.openSdCardForResult(context, 9, AT_FILE)
                                        } else if (getString(R.string.take_pic) == item || getString(R.string.camera) == item) {
                                            // One handler serves both capture options: the request
                                            // code given to requestPermissions (3 for the photo, 7
                                            // for the video) comes back as permissionCode and
                                            // selects which capture screen opens.
                                            val a1 = object : PermissionHelper.PermissionResultHandler() {
                                                override fun getActivity(): BaseActivity {
                                                    return YouduApp.currentActivity() as BaseActivity
                                                }

                                                override fun onPermissionResult(permissionCode: Int, previouslyDenied: Boolean) {

                                                    if (permissionCode == 3) {
                                                        // The file name is kept in ChatActivity's shared
                                                        // field so that onActivityResult can rebuild the
                                                        // photo path after the camera returns.
                                                        ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                                        ActivityNavigator.takePhotoForResult(context, ChatActivity.cameraName, AT_CAMERA)
                                                    } else if (permissionCode == 7) {
                                                        ActivityNavigator.openVideoCaptureForResult(context, AT_VIDEO)
                                                    }
                                                }
                                            }
                                            if (getString(R.string.take_pic) == item) {//选择照片
                                                PermissionHelper.requestPermissions(a1, PermissionHelper.cameraPermissions, 3)
                                            } else if (getString(R.string.camera) == item) {//选择视频
                                                PermissionHelper.requestPermissions(a1, PermissionHelper.audioCameraPermissions, 7)
                                            }
                                        }
                                    }

                                })
                                listDialog.show()
                            }
                            else -> {
                                // Example: with three attachments, tapping row 2 removes
                                // fileList[1] and row 2 of the group, so the two lists stay
                                // aligned.
                                fileList.removeAt(position - 1)
                                groups[0].removeItem(position)
                                adapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                    1 -> {
                        // Section 1 has a single row; the tap toggles its check state by hand and
                        // copies it into uploadLog, which submitFeedback reads.
                        val item = groups[1].items[0] as ListButtonItem
                        item.isChecked = (!item.isChecked)
                        uploadLog = item.isChecked
                    }
                }
            }
        })

        recyclerViewFile.layoutManager = LinearLayoutManager(this)
        recyclerViewFile.setHasFixedSize(true)
        recyclerViewFile.addItemDecoration(LineDividerDecoration())
        recyclerViewFile.adapter = adapter
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result adds nothing, but the adapter is still refreshed below.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == AT_FILE) {
                // The file picker reports a count under "pathSize" and each path under "path0",
                // "path1" and so on; the album uses "size" with the same path keys.
                val size = data!!.getIntExtra("pathSize", 0)
                for (i in 0 until size) {
                    val path = data.getStringExtra("path" + i)
                    val filePath = File(path)
                    // The wrapper supplies the name, length and suffix shown in the row, while
                    // fileList keeps the plain java.io.File.
                    val file = im.xinda.youdu.utils.File(filePath, true)
                    fileList.add(filePath)
                    groups[0].addSizedItem(file.name, FileUtils.formatFileSize(file.len), FileIconHelper.getIconResId(file.suffix))
                }
            } else if (requestCode == AT_ALBUM) {
                val size = data!!.getIntExtra("size", 0)
                for (i in 0 until size) {
                    val path = data.getStringExtra("path" + i)
                    addSelectPath(path)
                }

            } else if (requestCode == AT_CAMERA) {
                // A captured photo is not attached directly: it opens a single-photo screen on the
                // captured file, and the path chosen there arrives under AT_READ.
                ActivityNavigator.openSinglePhotoForResult(context, FileUtils.cameraDir + "/" + ChatActivity.cameraName, getString(R.string.select), AT_READ)
            } else if (requestCode == AT_VIDEO) {
                val path = data!!.getStringExtra("videoPath")
                addSelectPath(path)
            } else if (requestCode == AT_READ) {
                val path = data!!.getStringExtra("path")
                addSelectPath(path)
            }
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Appends one attachment to both fileList and groups[0] so they stay aligned; the caller
     * refreshes the adapter.
     */
    fun addSelectPath(path: String) {
        val filePath = File(path)
        val file = im.xinda.youdu.utils.File(filePath, true)
        fileList.add(filePath)
        groups[0].addSizedItem(file.name, FileUtils.formatFileSize(file.len), FileIconHelper.getIconResId(file.suffix))
    }


    override fun onBackPressed() {
        // Typed text brings up a confirm dialog instead of closing; an empty field closes at once.
        if (this.editText.text.length > 0) {
            showExitConfirm()
        } else {
            super.onBackPressed()
        }
    }

    private fun showExitConfirm() {
        // Only the confirm button finishes the activity; the go-back button closes the dialog and
        // leaves the form open.
        showConfirmDialog(getString(R.string.feedback_not_send_hint), object : ButtonClickListener {
            override fun onClick(buttonName: String) {
                if (buttonName == getString(R.string.confirm)) {
                    finish()
                }
            }
        }, getString(R.string.confirm), getString(R.string.goback))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any non-null item returns true; only the home button with an empty description is passed
        // on to the superclass.
        if (item != null) {
            when (item.itemId) {
                android.R.id.home -> {
                    if (editText.text.isEmpty()) {
                        return super.onOptionsItemSelected(item)
                    }
                    showExitConfirm()
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * The checks run in order: a description is present, the attachment count is at most
     * MAXTOTOALFILESIZE, and the total size is at most MAXFILEUPLOADSIZE. Count and size cover
     * fileList only; a log chosen later is appended after these checks.
     */
    private fun submitFeedback() {
        val url = YDURL.Assistant.FeedBack.getUrl()
        if (editText.text.length > 0) {
            val content = editText.text.toString()
            if (fileList.size > MAXTOTOALFILESIZE) {
                showToast("附件最多选择9个")
            } else if (totalFileSize(fileList) > MAXFILEUPLOADSIZE) {
                showToast("附件总大小超过50MB")
            } else {
                if (uploadLog) {
                    sendWithLogs(url, content, fileList)
                } else {
                    upload(url, content, fileList)
                }
            }
        } else {
            showHint(getString(R.string.please_descript_your_problem), false)
        }
    }

    /**
     * Sums File.length() over the list starting from 0L. For example, files of 30 MB and 25 MB
     * give 55 MB, which is over the 50 MB limit.
     */
    private fun totalFileSize(fileList: List<File>): Long {
        val fileTotalSize: Long = 0
        return fileList.fold(fileTotalSize) { total, next -> total + next.length() }
    }

    /**
     * Shows the loading dialog on the calling thread and drops duplicate paths, then hands the
     * post to the global executor so the zip and network work stay off the UI thread.
     */
    private fun upload(address: String, content: String, files: List<File>) {
        showLoadingDialog(getString(R.string.uploading))
        val fileList = uniqueFiles(files)
        TaskExecutors.getGlobalExecutor().execute(object : Task() {
            override fun run() {
                postFeedback(address, content, fileList)
            }
        })
    }

    /**
     * Runs on a background thread. Every exit ends the loading dialog, either directly on an early
     * failure or through onSendSuccess or onUploadFailed.
     */
    private fun postFeedback(address: String, content: String, files: List<File>) {

        val token = ApiManager.getInstance().httpToken
        val fullUrl = ApiManager.getInstance().getFullUrl(address, false)
        if (StringUtils.isEmpty(fullUrl)) {
            LogUtils.debug("address fetch failed")
            dismissLoadingDialog()
            return
        }
        LogUtils.debug("suggestion url $fullUrl")
        LogUtils.debug("content: $content")
        val http = ApiManager.getInstance().createFullUrlHttp(fullUrl)
        // The description text and the HTTP token travel as text parts of one multipart post.
        http.AddMultiTextPart("content", content)
        http.AddMultiTextPart("token", token)
        var resp: HttpResp?
        var zipFile = File("")
        // With no attachments, the post carries only the text parts. Otherwise every attachment,
        // including any chosen log, is compressed into a single ydsg.zip in the log directory on
        // external storage and sent as the one "files" part.
        if (files.isNotEmpty()) {
            val sdcard = Environment.getExternalStorageDirectory()
            val zipDestPath = sdcard.absolutePath + LogUtils.logDir
            //多个文件创建zip
            if (!ZipHelper.compressFiles(files, zipDestPath, "ydsg")) {
                LogUtils.debug("zip failed")
                dismissLoadingDialog()
                return
            }
            zipFile = File(zipDestPath + "/ydsg.zip")
            if (!zipFile.exists()) {
                LogUtils.debug("zip file lost")
                dismissLoadingDialog()
                return
            }
            http.AddMultiFilePart("files", zipFile.absolutePath)
        }

        resp = http.PostFile("")
        // A missing response, a non-OK HTTP status, a nonzero curl code or a nonzero error code
        // all count as failure. Otherwise the body must also parse as JSON with code equal to 0.
        if (resp == null || !resp.IsHttpOk() || resp.CUrlCode() != 0 || resp.ErrorCode() != 0) {
            LogUtils.debug("failed here")
            onUploadFailed(resp, address, content, files)
        } else {
            val body = resp.Body()
            val json = body.toString()
            LogUtils.debug("json:$json")
            val respJson = JSON.parseObject(json)
            if (respJson.get("code") == 0) {
                onSendSuccess()
            } else {
                onUploadFailed(resp, address, content, files)
            }
        }
        // The archive is deleted after both success and failure, so a retry from onUploadFailed
        // builds it again.
        zipFile.delete()
        LogUtils.debug("zip file has been deleted")
    }

    /**
     * Called from the worker thread, so the dialog work is posted to the UI thread; any button on
     * the success dialog closes the activity.
     */
    private fun onSendSuccess() {
        runOnUiThread {
            dismissLoadingDialog()
            showConfirmDialog(getString(R.string.feedback_send_success_hint), object : ButtonClickListener {
                override fun onClick(buttonName: String) {
                    finish()
                }
            }, getString(R.string.confirm_and_back))
        }
    }

    /**
     * The retry button calls upload again with the same address, content and files, including any
     * log already added, so the log dialog is not shown a second time.
     */
    private fun onUploadFailed(resp: HttpResp?, address: String, content: String, files: List<File>) {
        runOnUiThread {
            dismissLoadingDialog()
            showConfirmDialog(getString(R.string.feedback_failed_hint), object : ButtonClickListener {
                override fun onClick(buttonName: String) {
                    if (buttonName == getString(R.string.send_again)) {
                        upload(address, content, files)
                    }
                }
            }, getString(R.string.send_again), getString(R.string.cancel))
            LogUtils.debug("upload failed, code:" + resp?.StatusCode())
        }
    }

    /**
     * Collects the .log files found directly in the log directory, leaving out paths that contain
     * "agora-rtc", then attaches one of them depending on how many exist.
     */
    private fun sendWithLogs(address: String, content: String, files: MutableList<File>) {
        val logs = ArrayList<File>()
        val sdcard = Environment.getExternalStorageDirectory()
        val dir = sdcard.absolutePath + LogUtils.logDir + "/"
        // listFiles returns null when the directory is missing or unreadable; logs then stays
        // empty and the upload goes ahead without a log.
        val logDir = File(dir).listFiles()
        if (logDir != null) {
            for (file in logDir) {
                if (file.isFile) {
                    if ((file.path).endsWith(".log")) {
                        if (!(file.path).contains("agora-rtc")) {
                            logs.add(file)
                        }
                    }
                }
            }
        }


        if (logs.isNotEmpty()) {
            // File.compareTo orders by path, so the names sort lexicographically; names in
            // yyyy-MM-dd form therefore run from oldest to newest.
            logs.sortWith(Comparator { file1, file2 -> file1.compareTo(file2) })
            val logNames = ArrayList<String>()
            for (index in logs.indices) {
                val logFile = logs[index]
                val name = logFile.name
                // Drops the four-character ".log" suffix, so a file named by date becomes just the
                // date string compared below.
                val substring = name.substring(0, name.length - 4)
                logNames.add(substring)
            }
            if (logNames.size == 1) {
                // With a single log there is no dialog. As with a picked log, it goes only into
                // this upload, not into the activity's fileList that the attachment rows index.
                LogUtils.debug("only single log")
                upload(address, content, files + logs[0])
            } else {
                // Keeps only the last two entries of both parallel lists. With five logs, the loop
                // runs three times and leaves the two that sort last.
                while (logNames.size > 2) {
                    logNames.removeAt(0)
                    logs.removeAt(0)
                }
                val time = System.currentTimeMillis()
                val today = SimpleDateFormat("yyyy-MM-dd").format(time)
                // Yesterday is the current time minus 86,400,000 ms, formatted the same way as
                // today.
                val yesterday = SimpleDateFormat("yyyy-MM-dd").format(time - 24 * 3600 * 1000)
                for (i in logNames.indices) {
                    // Matching names are replaced with localized labels; index i still points to
                    // the same file in logs, which the click handler relies on.
                    if (logNames[i] == today) {
                        logNames[i] = getString(R.string.today)
                    } else if (logNames[i] == yesterday) {
                        logNames[i] = getString(R.string.yesterday)
                    }
                }
                ListDialog(context, logNames).setItemClickListener(object : ListDialog.ItemClickListener {
                    override fun onItemClick(item: String) {
                        // Finds the index of the tapped label and uploads a copy of the
                        // attachments plus logs[i]; a tap that matches no label uploads nothing.
                        for (i in logNames.indices) {
                            val logName = logNames[i]
                            if (logName == item) {
                                val copyFiles = ArrayList<File>()
                                copyFiles.addAll(files)
                                selectedLogFile = logs[i]
                                if (selectedLogFile != null) {
                                    copyFiles.add(selectedLogFile!!)
                                }
                                upload(address, content, copyFiles)
                                break
                            }

                        }
                    }

                })
                        .setPositiveText(getString(R.string.cancel))
                        .setTitle(getString(R.string.select_log_to_send))
                        .show()
            }

        } else {
            // Without logs, the user is told so and the feedback goes out with only the
            // attachments.
            showToast(getString(R.string.no_log_available))
            upload(address, content, files)
        }
    }

    /**
     * Keeps the first occurrence of each file, in order, comparing with File.equals, which
     * compares paths; for example, [a, b, a] becomes [a, b].
     */
    private fun uniqueFiles(files: List<File>): ArrayList<File> {
        val fileUniques = ArrayList<File>()
        for (file in files) {
            if (!fileUniques.contains(file)) {
                LogUtils.debug("file name:" + file.name)
                fileUniques.add(file)
            }
        }
        return fileUniques
    }

    companion object {
        /**
         * Limit on the attachment count; submitFeedback rejects lists larger than this.
         */
        const val MAXTOTOALFILESIZE = 10
        /**
         * 50 MiB, which is 52,428,800 bytes, compared against the summed attachment lengths.
         */
        const val MAXFILEUPLOADSIZE: Long = 50L * 1024 * 1024
    }

}
