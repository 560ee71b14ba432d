/*
 * Declares what a web page bridge needs from its host screen: the context and current WebView, QR
 * scanning, SMS fetching, image upload, menu control, and location and SMS observers.
 */
package im.xinda.youdu.ui.web

import android.content.Context
import android.webkit.WebView

interface WebHost {

    fun getContext(): Context

    fun getActivityCurrentWebView(): WebView

    fun scanQRCode(needResult: Boolean)

    fun fetchSmsBy(requestId: Int, index: Int, count: Int, lowerTime: Long, key: String?)

    fun onUploadImage(path: String, reduceQuality: Boolean)

    fun enableMenu(enabled: Boolean)

    fun setMenuName(menuName: String)

    fun observerLocation()

    fun onSmsContentObserver()

}
