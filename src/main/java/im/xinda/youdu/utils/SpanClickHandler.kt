/*
 * Turns a span style into an action. Style 1 opens a link right away. Styles 2 to 4 build the
 * entries that showItemListDialog shows, and ItemListClickListener then runs the picked entry.
 * Style 2 offers copy, call and save contact, style 3 adds SMS to those, and style 4 offers copy
 * and email.
 */
package im.xinda.youdu.utils

import android.content.Context

import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.ui.adapter.ChatAdapter
import im.xinda.youdu.ui.chatview.ActivityNavigator

internal object SpanClickHandler {

    fun handleSpanStyle(context: Context, spanStyle: Int, withTitle: Boolean, content: String, asAccount: Boolean, vararg params: String): Unit {
        val contents: MutableList<String> = ArrayList()

        when (spanStyle) {
            1 -> {
                // Style 1 clears the click lock itself because no list follows; the list styles
                // leave that to ItemListClickListener.
                ChatAdapter.menuLocked = false
                if ("youdu://open_mobile" == content) //短链接点击打开联系我们对话框
                {
                    UiStyleHelper.showLeaveContactDialog(context)
                    return
                }


                ChatAdapter.isOpeningLink = true
                ActivityNavigator.openWebPageAsAccount(context, AppUtils.ensureHttpPrefix(content), asAccount)
                return
            }
            2 -> {
                contents.add(ListItem.COPY)
                contents.add(ListItem.CALL)
                contents.add(ListItem.SAVE_CONTACT)
            }
            3 -> {
                contents.add(ListItem.COPY)
                contents.add(ListItem.CALL)
                contents.add(ListItem.SMS)
                contents.add(ListItem.SAVE_CONTACT)
            }
            4 -> {
                contents.add(ListItem.COPY)
                contents.add(ListItem.EMAIL)
            }
            else -> LogUtils.error("can't found span style error")
        }

        // params reach ItemListClickListener unchanged, where save contact reads them as entid and
        // name.
        UiStyleHelper.showItemListDialog(context, withTitle, content, contents, *params)
    }

}
