/*
 * Acts only on the button whose label equals the determine string. It collects the QQ number,
 * mobile and email entered in the ContactConfirmDialog and formats each non-empty one with its own
 * string resource. The parts are joined by newlines and sent as text through assistantHelper to a
 * fixed session id; nothing is sent if all three are empty.
 */
package im.xinda.youdu.utils

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.ContactConfirmDialog

class LeaveContactDialogListener(private val dialog: ContactConfirmDialog) : ButtonClickListener {
    override fun onClick(buttonName: String) {

        if (buttonName == ResourceUtils.getString(R.string.determine)) {
            val sb = StringBuilder()
            if (!StringUtils.isEmpty(dialog.qq)) {
                sb.append(ResourceUtils.getString(R.string.fs_qq_number, dialog.qq))
            }

            if (!StringUtils.isEmpty(dialog.mobile)) {
                // The newline goes only between entries, so mobile plus email yields two lines
                // with no leading blank one.
                if (sb.isNotEmpty())
                    sb.append('\n')
                sb.append(ResourceUtils.getString(R.string.fs_phone_num_is, dialog.mobile))
            }

            if (!StringUtils.isEmpty(dialog.email)) {
                if (sb.isNotEmpty())
                    sb.append('\n')

                sb.append(ResourceUtils.getString(R.string.fs_email_address, dialog.email))
            }

            if (sb.isNotEmpty())
                AppRuntime.instance.modelManager.assistantHelper.sendText("assistant-10000", sb.toString())
        }
    }
}
