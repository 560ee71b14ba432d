/*
 * Thin facade that forwards every download argument unchanged to DownloadManager.download and
 * returns nothing itself.
 */
package im.xinda.youdu.utils

import im.xinda.youdu.storage.download.DownloadManager
import okhttp3.Headers

object FileDownloader {

    /**
     * 下载文件到指定目录
     */
    fun downloadFile(url: String, dir: String, name: String, callback: Callback<Boolean>?, progressCallback: Callback<Int>?, headers: Headers?) {
        DownloadManager.download(url, dir, name, callback, progressCallback, headers)
    }
}
