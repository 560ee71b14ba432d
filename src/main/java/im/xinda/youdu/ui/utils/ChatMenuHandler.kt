/*
 * Turns the outcome of a runtime permission request into the next chat action, chosen by request
 * code: a video conference click, a single call, a camera launch, or a denial notice. Only code 8
 * reads the result flag, and it acts only when the permission was denied.
 */
package im.xinda.youdu.ui.utils

import android.content.Context
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.service.AppNotifier

class ChatMenuHandler(private val context: Context): PermissionHelper.PermissionResultHandler() {
    override fun getActivity(): BaseActivity {
        // Casts whatever activity the app reports as current, so a ClassCastException is thrown if
        // that activity is not a BaseActivity.
        return YouduApp.currentActivity() as BaseActivity
    }

    /**
     * When true, codes 5 and 7 go to the conference handler, which casts the context to
     * ChatActivity and fails for any other context.
     */
    var videoConferenceActive = false

    override fun onPermissionResult(requestCode: Int, result: Boolean) {
        when (requestCode) {
            5 -> {
                if (videoConferenceActive) {
                    (context as ChatActivity).onVideoConferenceClick(false)
                }
            }
            8 -> {
                if (!result) {
                    ActivityNavigator.onPermissionDenied(context, AppNotifier.currentSessionId)
                }
            }
            3 -> {
                // The timestamped name is kept on ChatActivity as well as passed to takePhoto, so
                // the same name stays readable there after the camera returns.
                ChatActivity.cameraName = "IMG_${System.currentTimeMillis()}.jpg"
                ActivityNavigator.takePhoto(context, ChatActivity.cameraName, 1)
            }
            7 -> {
                if (videoConferenceActive)
                    (context as ChatActivity).onVideoConferenceClick(true)
                else
                    ActivityNavigator.gotoAvSingleCall(context, 16)
            }
        }
    }
}
