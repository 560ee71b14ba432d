/*
 * A view holder for any given view, with no fields or binding logic of its own.
 */
package im.xinda.youdu.ui.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View

class PlainViewHolder(private val mainView : View) : RecyclerView.ViewHolder(mainView) {

}
