/*
 * Runs once YouduApp hands over the current activity, and shows a non-cancelable dialog there
 * saying caller identification is off and naming the missing permissions. Its goto_setting button
 * opens the phone identify settings; after showing the dialog the callback unregisters itself from
 * YouduApp.
 */
package im.xinda.youdu.utils

import android.app.Activity
import android.content.Context

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.EmphasizeTextDialog

class PhoneIdentifyDialogCallback(private val permissions: String, private val context: Context) : Callback<Activity> {
    override fun onResult(currentActivity: Activity) {
        val dialog = EmphasizeTextDialog(currentActivity)
        val alert = dialog.setContentText(ResourceUtils.getString(R.string.fs2_on_resume_phone_identify_fail_tip, LanguageUtil.getAppName(), permissions))
                .setTitle(ResourceUtils.getString(R.string.caller_identification_is_close))
                .setPositiveText(ResourceUtils.getString(R.string.goto_setting))
                .setClickListener(object : ButtonClickListener {
                    override fun onClick(buttonName: String) {
                        if (buttonName == ResourceUtils.getString(R.string.goto_setting))
                            // Uses the constructor's context, not currentActivity, to open the
                            // settings screen.
                            ActivityNavigator.openPhoneIdentify(context)
                    }
                })
        alert.setCancelable(false)
        alert.show()

        YouduApp.clearActivityCallBack(this)
    }
}
