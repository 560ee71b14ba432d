/*
 * Uses one AppItemView as the whole row view and exposes it with its own type as appItemView;
 * create builds a new one from the context.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import im.xinda.youdu.ui.widget.AppItemView

class AppItemHolder(appView: AppItemView) : RecyclerView.ViewHolder(appView) {

    val appItemView: AppItemView = appView

    companion object {

        fun create(context: Context): AppItemHolder {
            return AppItemHolder(AppItemView(context))
        }
    }
}
