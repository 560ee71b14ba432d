/*
 * Handles a pick from the action list shown for a tapped chat span. content is the number or
 * address each action works on. Call, SMS and email build a tel:, smsto: or mailto: URI for an
 * intent, and copy puts content on the clipboard. Save contact opens a second ListDialog offering
 * a new or an existing contact, and only that branch reads parms, as entid then name.
 * ChatAdapter.menuLocked is cleared on every pick so the next span tap is accepted.
 */
package im.xinda.youdu.utils

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ChatAdapter
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.dialog.ListDialog

internal class ItemListClickListener(private val dialog: ListDialog, private val content: String, private val context: Context, private val parms: Array<out String>) : ListDialog.ItemClickListener {

    override fun onItemClick(item: String) {
        // Cleared before the "/out_side" check, so the lock is released even when the list closes
        // without a real pick.
        ChatAdapter.menuLocked = false
        if (item == "/out_side") return

        dialog.dismiss()

        if (item == ListItem.CALL) {//call
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to start
            // the call.
            val uri = Uri.parse("tel:" + content)
            val intent = Intent(Intent.ACTION_DIAL, uri)
            context.startActivity(intent)
        } else if (item == ListItem.SMS) //sms
        {
            val uri = Uri.parse("smsto:" + content)
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            ActivityNavigator.startActivitySafely(context, intent, ResourceUtils.getString(R.string.no_sms_app))
        } else if (item == ListItem.COPY) {//copy
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.text = content
            (context as BaseActivity).showHint(ResourceUtils.getString(R.string.copy_successfully), true)

        } else if (item == ListItem.EMAIL) {//send email
            val uri = Uri.parse("mailto:" + content)
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            ActivityNavigator.startActivitySafely(context, intent, ResourceUtils.getString(R.string.no_email_app))
        } else if (item == ListItem.SAVE_CONTACT) {//save contact
            // These lambdas are read only when the second list is clicked; a missing entry gives
            // null, so parms of ["a"] yields entid "a" and name null.
            val getEntid = { if (parms.isNotEmpty()) parms[0] else null }
            val getName = { if (parms.size > 1) parms[1] else null }

            val items = mutableListOf<String>()
            items.add(ListItem.NEW_CONTACT)
            items.add(ListItem.EXISTING_CONTACT)

            val saveContactDlg = ListDialog(context, items)
            saveContactDlg.setItemClickListener(object : ListDialog.ItemClickListener {
                override fun onItemClick(item: String?) {
                    if (item == "/out_side") return
                    this@ItemListClickListener.dialog.dismiss()

                    val entid = getEntid()
                    val name = getName()
                    if (item == ListItem.NEW_CONTACT) {
                        ActivityNavigator.insertContact(context, name, entid, content)
                    } else if (item == ListItem.EXISTING_CONTACT) {
                        // An existing contact gets only the content; entid and name are not
                        // passed.
                        ActivityNavigator.editContact(context, null, null, content)
                    }

                }
            })
            saveContactDlg.show()


        }
    }
}
