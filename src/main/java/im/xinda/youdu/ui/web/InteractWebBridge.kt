/*
 * Lets page JavaScript call native features and returns results by loading "javascript:" URLs that
 * call named page functions. Each @JavascriptInterface method parses its arguments, often JSON
 * read with fastjson. It then either posts work to the main executor for the WebHost
 * (interactWebImplCall) or starts a screen through ActivityNavigator. The host later calls the
 * matching notify* method, which builds JSON, escapes quoted values with escapeJs and calls back
 * into the page. Upload and download requests store svrType and bucketId for outside reads, and
 * the scanning and locationStarted flags drop repeat requests until the matching notify call
 * clears them.
 */
package im.xinda.youdu.ui.web

import android.content.Context
import android.net.wifi.WifiManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.Attachment
import im.xinda.youdu.item.LocationInfo
import im.xinda.youdu.item.SmsInfo
import im.xinda.youdu.item.UIFileInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.loader.ResourceDownloader
import im.xinda.youdu.map.ImageUtils
import im.xinda.youdu.model.CipherHttpClient
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.segment.MsgSegmentBase
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.async.TaskRunner

/**
 * interface JS to encapsulate Android method
 */
class InteractWebBridge (val interactWebImplCall: WebHost) {
    /**
     * Set by scanQRCodeByYD and cleared only by notifyScanQRCodeResult, so if the host never
     * reports a result, every later scan request is ignored.
     */
    private var scanning: Boolean = false
    /**
     * Holds the value from the latest startDownloadFile or startUploadFile call; when it is 1,
     * downloads use the session space file type, and any other value uses the net disk type.
     */
    var svrType: Int = 0
        private set
    private var optType: Int = 0
    /**
     * Overwritten by each startUploadFile request and readable from outside, so it always reflects
     * the most recent upload request.
     */
    var bucketId: String = ""
        private set

    /**
     * Guards startLocation against repeat calls; notifyLocationResult clears it.
     */
    private var locationStarted: Boolean = false


    @JavascriptInterface
    fun openUserChooser(maxSize: Int, gids: String?) {
        // An empty selection "[]" is passed, so the page's gids arrive as the fixed list.
        openUserChooser(maxSize, "[]", gids)

    }

    @JavascriptInterface
    fun getFileState(fileIdJson: String?) {
        // The expected input looks like {"fileId":[{"FileId":"a","Name":"x.doc"}]}; if parsing
        // yields null, no callback is made to the page.
        val json = JSON.parseObject(fileIdJson)
        if (json == null) {
            return
        }
        // The request keys are "FileId" and "Name", but the response keys are "fileId" and
        // "fileName".
        val fileIdArray = json.getJSONArray("fileId")
        val lst = ArrayList<android.util.Pair<String, String>>()
        // When the array has size 0, the range 0..-1 is empty and an empty list is passed on.
        for (idx in 0..fileIdArray.size - 1) {
            val fileInfo = fileIdArray.getJSONObject(idx)
            val fileId = fileInfo.getString("FileId")
            val name = fileInfo.getString("Name")
            lst.add(android.util.Pair(fileId, name))
        }

        // The reply is built in the asynchronous callback, for example
        // {"fileState":[{"fileId":"a","state":1,"fileName":"x.doc"}]}, where state is 1 when the
        // attachment is downloaded and 0 otherwise.
        AppRuntime.instance.modelManager.fileDataModel.loadAttachments(lst, object : Callback<List<Attachment>> {
            override fun onResult(attachments: List<Attachment>) {
                val json = JSONObject()
                val jsonfiles = JSONArray()
                for (attach in attachments) {
                    val file = JSONObject()
                    file.put("fileId", attach.getFileId())
                    file.put("state", if (attach.isDownloaded()) 1 else 0)
                    file.put("fileName", attach.getName())
                    jsonfiles.add(file)
                }
                json.put("fileState", jsonfiles)

                // The JSON is escaped and sent as a single-quoted string, so the page receives
                // text that it must parse itself.
                notifyGetFileState(interactWebImplCall.getActivityCurrentWebView(), json.toJSONString())

            }
        })

    }

    @JavascriptInterface
    fun startDownloadFile(fileInfo: String?) {
        val json = JSON.parseObject(fileInfo)
        if (json == null) {
            return
        }
        // getIntValue yields 0 for a missing key, so a request without svrType selects the net
        // disk type below.
        svrType = json.getIntValue("svrType")
        optType = json.getIntValue("optType")
        val jsonfileinfos = json.getJSONArray("fileInfoList")
        // Each entry in fileInfoList starts its own download; only fileGuid and fileName are read
        // from it.
        for (idx in 0 until jsonfileinfos.size) {
            val fi = jsonfileinfos.getJSONObject(idx)
            ResourceDownloader.downloadAttachment(fi.getString("fileGuid"),
                    fi.getString("fileName"), false,
                    if (svrType == 1) MsgSegmentBase.ContentType.SESSION_SPACE_FILE else MsgSegmentBase.ContentType.NET_DISK_FILE,
                    null, 0)
        }


    }

    @JavascriptInterface
    fun startUploadFile(svrTypeInfo: String?) {
        val json = JSON.parseObject(svrTypeInfo)
        if (json == null) {
            return
        }
        // Both values are stored on the bridge before the dialog opens, so they stay available
        // after the user picks a source.
        svrType = json.getIntValue("svrType")
        bucketId = json.getString("bucketId")
        val selectionList = ArrayList<String>()
        selectionList.add(ResourceUtils.getString(R.string.take_pic))
        selectionList.add(ResourceUtils.getString(R.string.camera))
        selectionList.add(ResourceUtils.getString(R.string.picture))
        selectionList.add(ResourceUtils.getString(R.string.file))
        // The dialog cannot be dismissed by touching outside, and its positive button carries the
        // cancel label.
        val dialog = ListDialog(interactWebImplCall.getContext(), selectionList)
        dialog.withTitle(ResourceUtils.getString(R.string.open_with))
                .setPositiveText(ResourceUtils.getString(R.string.cancel))
                .setCancelable(false)
        dialog.setItemClickListener(object : ListDialog.ItemClickListener {
            override fun onItemClick(item: String) {
                // Clicks matching the cancel label or the "/out_side" marker return before
                // dismiss, so the dialog stays open.
                if (item == ResourceUtils.getString(R.string.cancel)) {
                    return
                }
                if (item == "/out_side") {
                    return
                }
                dialog.dismiss()
                if (ResourceUtils.getString(R.string.picture) == item) {
                    ActivityNavigator.openAlbumForResult(
                            interactWebImplCall.getContext(), false, 1, false, 17)

                } else if (ResourceUtils.getString(R.string.file) == item) {
                    ActivityNavigator.openSdCardForResult(
                            interactWebImplCall.getContext(), 9, 16)

                } else if (ResourceUtils.getString(R.string.take_pic) == item || ResourceUtils.getString(R.string.camera) == item) {
                    // The request ids 3 and 7 passed to requestPermissions below are the ids
                    // handled here: 3 opens the photo camera and 7 opens video capture.
                    val permissionResultHandler = object : PermissionHelper.PermissionResultHandler() {
                        override fun getActivity(): BaseActivity {
                            // This requires the current activity to be a BaseActivity, or the cast
                            // throws.
                            return YouduApp.currentActivity() as BaseActivity
                        }

                        override fun onPermissionResult(requestId: Int, previouslyDenied: Boolean) {
                            when (requestId) {
                                3 -> {
                                    // The file name is "IMG_" plus the current time in
                                    // milliseconds plus ".jpg". It is stored in the static
                                    // ChatActivity.cameraName, which other code also reads.
                                    ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                    ActivityNavigator.takePhotoForResult(interactWebImplCall.getContext(), ChatActivity.cameraName, 18)
                                }
                                7 -> ActivityNavigator.openVideoCaptureForResult(interactWebImplCall.getContext(), 19)
                            }
                        }
                    }

                    if (ResourceUtils.getString(R.string.take_pic) == item) {
                        // Taking a photo needs only the camera permissions, while video capture
                        // asks for audio and camera permissions.
                        PermissionHelper.requestPermissions(permissionResultHandler, PermissionHelper.cameraPermissions, 3)

                    } else if (ResourceUtils.getString(R.string.camera) == item) {
                        PermissionHelper.requestPermissions(permissionResultHandler, PermissionHelper.audioCameraPermissions, 7)

                    }


                }
            }

        })
        dialog.show()
    }

    @JavascriptInterface
    fun cancelUploadFile(clientGuidInfo: String?) {
        val json = JSON.parseObject(clientGuidInfo)
        if (json == null) {
            return
        }
        val guid = json.getString("clientGuid")
        // Cancellation is keyed by the page's clientGuid, so it only affects tasks that TaskRunner
        // registered under that same string.
        TaskRunner.cancel(guid)

    }


    @JavascriptInterface
    fun openFile(fileInfo: String?) {
        val json = JSON.parseObject(fileInfo)
        if (json == null) {
            return
        }
        // If fileName is missing it becomes "", and if fileSize is missing it becomes 0; the file
        // type is set only when "type" is present, so UIFileInfo otherwise keeps its default.
        val info = UIFileInfo()
        info.setFileId(json.getString("fileId"))
        info.setSelected(false)
        info.setFileName(if (json.getString("fileName") == null) "" else json.getString("fileName"))
        info.setFileSize(json.getIntValue("fileSize"))
        if (json.containsKey("type")) {
            info.setFileType(json.getIntValue("type"))
        }
        ActivityNavigator.openChatFile(interactWebImplCall.getContext(), info, null, 0, 9)
    }

    @JavascriptInterface
    fun cancelDownloadFile(fileInfo: String?) {
        val json = JSON.parseObject(fileInfo)
        if (json == null) {
            return
        }
        val fileId = json.getString("fileId")
        // Downloads are cancelled by fileId through CipherHttpClient, not through TaskRunner as
        // uploads are.
        CipherHttpClient.cancel(fileId)
    }

    /**
     * Open Select department selection list page

     * @param maxSize       selectable max number
     * *
     * @param selectedGids  Selected User ids
     * *
     * @param fixGids       Fixed User ids  param for view
     * *
     * @throws JSONException
     */

    @JavascriptInterface
    fun openUserChooser(maxSize: Int, selectedGids: String?, fixGids: String?) {
        // A zero or negative limit opens nothing and sends no result to the page.
        if (maxSize <= 0) {
            return
        }
        // An empty value, or the text "undefined" that a JavaScript undefined argument becomes,
        // counts as no fixed ids.
        val near = if (StringUtils.isEmpty(fixGids) || "undefined".equals(fixGids, ignoreCase = true)) "[]" else fixGids
        // If parseArray returns null, an empty list is used, so the selector always receives two
        // lists.
        var nearList: MutableList<Long>? = JSON.parseArray(near, Long::class.java)
        if (nearList == null) {
            nearList = ArrayList<Long>()
        }
        val selected = if (StringUtils.isEmpty(selectedGids) || "undefined".equals(selectedGids, ignoreCase = true)) "[]" else selectedGids
        var selectedList: MutableList<Long>? = JSON.parseArray(selected, Long::class.java)
        if (selectedList == null) {
            selectedList = ArrayList<Long>()
        }
        // Fresh copies are handed to the selector, so it does not share the parsed lists.
        val invisibleUserIdSet = ArrayList<Long>(nearList)
        val selectedUserIdSet = ArrayList<Long>(selectedList)
        ActivityNavigator.openDeptSelector(
                interactWebImplCall.getContext(), selectedUserIdSet, invisibleUserIdSet, ResourceUtils.getString(R.string.select), maxSize, true, 100)


    }

    fun notifyUserChooserResult(webView: WebView, list: List<Pair<Long, List<Pair<String, String>>>>) {
        val json = toUserChooserJson(list)
        // The JSON array is inserted unquoted as a JavaScript array literal, so escapeJs is not
        // applied here.
        webView.loadUrl("javascript:onUserChooserResult(" + json + ")")
    }

    fun notifyGetFileState(webView: WebView, json: String?) {
        // The page receives one string, for example '{"fileState":[...]}', which it must parse.
        webView.loadUrl("javascript:onGetFileStateResult('" + escapeJs(json) + "')")
    }

    fun notifyDownloadFile(webView: WebView, fileId: String?) {
        webView.loadUrl("javascript:onDownloadFileResult('" + escapeJs(fileId) + "')")
    }

    fun notifyOpenFileResult(webView: WebView, fileId: String?, fileName: String?) {
        val json = JSONObject()
        json.put("fileId", fileId)
        json.put("fileName", fileName)
        webView.loadUrl("javascript:onOpenFileResult('" + escapeJs(json.toJSONString()) + "')")
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal
    private fun escapeJs(value: String?): String? {
        // Backslashes are replaced first so that the backslashes added for quotes and line breaks
        // are not doubled; for example, it's becomes it\'s. A null input returns null, which
        // string concatenation then writes as the text null.
        return value?.replace("\\", "\\\\")?.replace("'", "\\'")
                ?.replace("\n", "\\n")?.replace("\r", "\\r")
                ?.replace("\u2028", "\\u2028")?.replace("\u2029", "\\u2029")
    }


    @SuppressWarnings("unchecked")
    private fun toUserChooserJson(items: List<Pair<Long, List<Pair<String, String>>>>): String {
        val jsonarray = JSONArray()

        for (item in items) {
            val json = JSONObject()
            json.put("gid", item.first)
            for (detail in item.second) {
                if (detail.first == "gender") {
                    json.put(detail.first, Integer.parseInt(detail.second))
                } else {
                    json.put(detail.first, detail.second)
                }
            }
            jsonarray.add(json)
        }

        return jsonarray.toJSONString()
    }

    // ydSharePage----------------------------------

    @JavascriptInterface
    fun setMenuName(menuName: String) {
        // JavascriptInterface methods run off the UI thread, so the host call is posted to the
        // main executor.
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.setMenuName(menuName)
            }
        })
    }

    fun notifyMenuClick(webView: WebView, menuName: String) {
        // The menu name is escaped because it comes back into a single-quoted literal.
        webView.loadUrl("javascript:onMenuClick('" + escapeJs(menuName) + "')")
    }

    @JavascriptInterface
    fun enableMenuByYD(enable: Boolean) {
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                // Posted to the main executor for the same reason as setMenuName.
                interactWebImplCall.enableMenu(enable)
            }
        })
    }

    // 短信获取----------------------------------
    @JavascriptInterface
    fun setNewSmsObserver() {
        // Register observer
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                // Registration happens on the main thread; new messages come back through
                // notifyNewSms.
                interactWebImplCall.onSmsContentObserver()
            }
        })
    }


    fun notifyNewSms(webView: WebView, smsInfo: SmsInfo) {
        // parse new sms info json
        webView.loadUrl("javascript:onNewSms(" + smsInfo.toJson().toJSONString() + ")")
    }

    @JavascriptInterface
    fun fetchSmsBy(requestId: Int, mask: Int, amount: Int, createTime: Long, phone: String?) {
        LogUtils.info("fetchSmsBy:" + requestId + "," + mask + "," + amount)
        // A negative requestId or mask, or an amount of zero or less, drops the request without a
        // reply; createTime and phone are forwarded unchecked.
        if (mask < 0 || amount <= 0 || requestId < 0) {
            return
        }
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                // requestId is passed through so that notifySmsList can return it to the page as
                // the first argument of onSms.
                interactWebImplCall.fetchSmsBy(requestId, mask, amount, createTime, phone)
            }
        })
    }

    fun notifySmsList(webView: WebView, requestId: Int, smsInfos: List<SmsInfo>) {

        val json = JSONArray()
        for (sms in smsInfos) {
            json.add(sms.toJson())
        }
        // For example, onSms(5,[{...},{...}]), where 5 is the caller's requestId and the array
        // holds each SmsInfo JSON.
        webView.loadUrl("javascript:onSms(" + requestId + "," + json.toJSONString()+ ")")
        LogUtils.info("onSms:" + requestId + "," + smsInfos.size)
    }

    // 相册获取图片
    @JavascriptInterface
    fun showAlbumByYD() {
        // Nothing opens when no activity is current.
        val activity = YouduApp.currentActivity()
        if (activity != null) {
            ActivityNavigator.openAlbumWithButtonForResult(activity, true, 1, false, ResourceUtils.getString(R.string.determine), 7)
        }
    }

    fun notifyAlbumSelected(webView: WebView, path: String) {
        webView.loadUrl("javascript:onYDAlbumSelected('" + escapeJs(path) + "')")
        // Only the path length is logged.
        LogUtils.info("onAlbumSelected:" + path.length)
    }

    // 图片上传
    @JavascriptInterface
    fun uploadImageByYD(image: String?, compress: Boolean) {
        LogUtils.info("uploadImageByYD:" + compress)
        if (StringUtils.isEmpty(image)) {
            return
        }
        // upload image
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                // Upload runs on the main thread through the host; the result comes back through
                // notifyUploadResult.
                interactWebImplCall.onUploadImage(image!!, compress)
            }
        })
    }

    fun notifyUploadResult(webView: WebView, path: String, pair: Pair<String, Int>) {
        // The call has the form onYDUploadResult('path', code, 'text'): pair.second is written as
        // a bare number and pair.first as an escaped string.
        webView.loadUrl("javascript:onYDUploadResult('" + escapeJs(path) + "', " + pair.second + ", '" + escapeJs(pair.first) + "')")
        LogUtils.info("onUploadResult:" + pair.second)
    }

    // 定位
    @JavascriptInterface
    fun startLocation() {
        LogUtils.info("startLocation:" + locationStarted)
        // Repeat calls are ignored while a location request is in progress.
        if (locationStarted) {
            return
        }
        locationStarted = true
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.observerLocation()
            }
        })
    }

    @JavascriptInterface
    fun startLocation(model: String) {
        // The model argument is ignored; this overload behaves the same as startLocation().
        startLocation()
    }

    fun notifyLocationResult(view: WebView?, info: LocationInfo?) {
        LogUtils.info("location:end")
        // Only when a request was in progress is LocationTimeoutTask scheduled 10000 ms later to
        // stop the location service, so a second result without a new request schedules nothing.
        // The flag is then cleared so that startLocation works again.
        if (locationStarted) {
            TaskExecutors.getMainExecutor().postDelayed(LocationTimeoutTask(), 10000)
        }
        locationStarted = false

        if (view == null) {
            return
        }
        // A null info produces {"type":<Fail value>,"typeName":"定位失败"} instead of location data.
        val json: JSONObject = info?.toJson() ?: JSONObject()
        if (info == null) {
            json.put("type", LocationInfo.Type.Fail.value)
            json.put("typeName", "定位失败")
        }
        view.loadUrl("javascript:onLocationChanged(" + json.toJSONString() + ")")
        LogUtils.info("onLocationResult:" + json.get("typeName"))
        LogUtils.info("longitude is " + info?.getLongitude() + " ,latitude is " + info?.getLatitude())
    }

    // 二维码扫描
    @JavascriptInterface
    fun scanQRCodeByYD(dynamic: Boolean) {
        LogUtils.info("scanQRCode:" + dynamic + "," + scanning)
        // Repeat calls are ignored while a scan is pending.
        if (scanning) {
            return
        }
        scanning = true

        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.scanQRCode(dynamic)
            }
        })
    }

    fun notifyScanQRCodeResult(view: WebView?, qrcode: String?) {
        // The flag is cleared before the view check, so a missing view still unblocks later scans.
        scanning = false
        if (view == null) {
            return
        }
        // success depends only on qrcode being non-null; a null code sends
        // onScanQRCodeResult(false, 'null').
        val success = qrcode != null
        view.loadUrl("javascript:onScanQRCodeResult(" + success + ", '" + escapeJs(qrcode) + "')")
        LogUtils.info("onScanQRCodeResult:" + success)
    }

    @JavascriptInterface
    fun getUserAvatar(gids: String?) {
        // Avatar decoding and Base64 encoding run on the global executor, and only the callback
        // into the page is posted back to the main executor.
        TaskExecutors.getGlobalExecutor().post(object : Task() {
            override fun run() {
                LogUtils.debug("getUserAvatar")
                val json = JSON.parseObject(gids)
                val avatars = ArrayList<Pair<String, String>>()
                val array = json.getJSONArray("gids")
                // Null entries are skipped; each id is used as a string both for the cache lookup
                // and as the result key.
                for (id in array.filterNotNull()) {
                    val avatar = ImageUtils.loadHeadBitmap(AppRuntime.instance.modelManager.attachmentModel.getCachedPath(id.toString(), false, false), true)
                    if (avatar != null) {
                        val image = ImageUtils.encodeToBase64(avatar)
                        avatars.add(Pair(id.toString(), image))
                    } else {
                        // When no cached avatar bitmap loads, the id is still reported, with an
                        // empty image string.
                        avatars.add(Pair(id.toString(), ""))
                    }
                }
                TaskExecutors.getMainExecutor().post(object : Task() {
                    override fun run() {
                        notifyUserAvatars(interactWebImplCall.getActivityCurrentWebView(), avatars)
                    }
                })
            }
        })
    }

    fun notifyUserAvatars(webView: WebView, list: List<Pair<String, String>>) {
        LogUtils.debug("onGetUserAvatarResult")
        webView.loadUrl("javascript:onGetUserAvatarResult('" + escapeJs(toAvatarJson(list)) + "')")
    }

    @SuppressWarnings("unchecked")
    private fun toAvatarJson(avatars: List<Pair<String, String>>): String {
        val json = JSONObject()

        val jsonarray = JSONObject()
        for (avatar1 in avatars) {
            jsonarray[avatar1.first] = avatar1.second
        }
        json.put("avatars", jsonarray)
        return json.toJSONString()
    }

    // 获取Wi-Fi BSSID
    @JavascriptInterface
    fun getWiFiBSSID() {
        // WifiManager comes from the application context, and the checks and reply run inside the
        // posted task.
        val wifiManager = interactWebImplCall.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                // Disabled Wi-Fi is reported as an empty bssid and an empty ssid rather than as an
                // error.
                if (wifiManager.wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    LogUtils.debug("getWiFiBSSID wifi disable")
                    notifyWifiBssid(interactWebImplCall.getActivityCurrentWebView(), "", "")
                    return
                }
                val wifiInfo = wifiManager.connectionInfo
                val bssid: String
                var ssid: String
                if (wifiInfo != null) {
                    bssid = if (wifiInfo.getBSSID() == null) "" else wifiInfo.getBSSID()
                    ssid = ""
                    if (wifiInfo.getSSID() != null) {
                        ssid = wifiInfo.getSSID()
                        // Android can return the SSID wrapped in double quotes, so all quote
                        // characters are removed; for example, "MyNet" becomes MyNet.
                        ssid = ssid.replace("\"", "")
                    }
                    notifyWifiBssid(interactWebImplCall.getActivityCurrentWebView(), bssid, ssid)
                    LogUtils.debug("getWiFiBSSID success")
                } else {
                    notifyWifiBssid(interactWebImplCall.getActivityCurrentWebView(), "", "")
                    LogUtils.debug("getWiFiBSSID wifi no connection")
                }
            }
        })
    }

    @JavascriptInterface
    fun getWiFiBSSID(model: String) {
        // The model argument is ignored.
        getWiFiBSSID()
    }

    @JavascriptInterface
    fun closeWindow() {
        // The host's context must be a BaseActivity; finishing it closes the page's screen.
        val context = interactWebImplCall.getContext()
        (context as BaseActivity).finish()
    }

    fun notifyWifiBssid(webView: WebView, bssid: String, ssid: String) {
        LogUtils.debug("onGetWiFiBSSID,bssid: " + bssid + ", ssid: " + ssid)
        val json = JSONObject()

        val wifiinfo = JSONObject()
        wifiinfo["bssid"] = bssid
        wifiinfo["ssid"] = ssid
        json.put("wifiInfo", wifiinfo)
        // The page receives the string {"wifiInfo":{"bssid":"...","ssid":"..."}}.
        webView.loadUrl("javascript:onGetWiFiBSSID('" + escapeJs(json.toJSONString()) + "')")
    }

    // 获取Token
    @JavascriptInterface
    fun getYdToken() {
        // A null token is sent as an empty string, so the page always gets a reply.
        val accessToken = CurrentUser.getInstance().httpToken
        var token = ""
        if (accessToken != null) {
            token = accessToken
        }
        TaskExecutors.getMainExecutor().post(object : Task() {
            override fun run() {
                notifyYdToken(interactWebImplCall.getActivityCurrentWebView(), token)
            }
        })
    }

    fun notifyYdToken(webView: WebView, token: String) {
        LogUtils.debug("onGetYdToken")
        val json = JSONObject()
        json.put("token", token)
        // The page receives the string {"token":"..."}.
        webView.loadUrl("javascript:onGetYdToken('" + escapeJs(json.toJSONString()) + "')")
    }

    //Send bind mobile state
    @JavascriptInterface
    fun sendMobileBindState(state: String) {
        // The expected input is {"state":n}; getInteger returns null when the key is missing, and
        // then nothing happens.
        val json = JSON.parseObject(state)
        val bindState: Int?
        bindState = json.getInteger("state")
        LogUtils.info("binding mobile state is " + state)
        // Only state 0 is acted on: it stores a mobile bind state of 1 and posts
        // "kWebImpNotification" carrying the value 0.
        if (bindState!=null && bindState.toInt() == 0) {
            AppRuntime.instance.modelManager.cacheModel.setMobileBindState(1)
            LogUtils.info("bind mobile state is  " + state)

            NotificationDispatcher.post("kWebImpNotification", bindState)
        }
    }
}
