/*
 * Inflates department_item and keeps references to its views. Through ItemCountable it reports a
 * pixel value made of a fixed base plus an allowance for the checkbox.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.utils.AppUtils

class DepartmentHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {
    val layout: LinearLayout = view.findViewById(R.id.department_ll)
    val icon: ImageView = view.findViewById(R.id.department_imageview)
    val label: TextView = view.findViewById(R.id.department_textview)
    val checkbox: ImageView = view.findViewById(R.id.department_checkbox)

    /**
     * Returns dp2px(32) plus dp2px(30) when the checkbox is VISIBLE or INVISIBLE. Only GONE drops
     * the allowance, and the value is recomputed on every read.
     */
    override val itemCount: Int
        get() = baseWidth + if (checkbox.visibility != View.GONE) AppUtils.dp2px(YouduApp.getContext(), 30f) else 0

    companion object {

        /**
         * Computed once, when the companion object loads, from the application context rather than
         * the holder's context.
         */
        private val baseWidth = AppUtils.dp2px(YouduApp.getContext(), 32f)

        fun create(context: Context, parent: ViewGroup): DepartmentHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.department_item, parent, false)
            return DepartmentHolder(view)
        }
    }
}
