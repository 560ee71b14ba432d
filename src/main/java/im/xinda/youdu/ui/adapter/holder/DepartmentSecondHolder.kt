/*
 * Inflates department_second_item and keeps references to its container, label and checkbox.
 * Through ItemCountable it reports a fixed base plus a checkbox allowance.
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

class DepartmentSecondHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {
    val layout: LinearLayout = view.findViewById(R.id.department_second_ll)
    val label: TextView = view.findViewById(R.id.department_second_textview)
    val checkbox: ImageView = view.findViewById(R.id.department_second_checkbox)

    /**
     * Returns dp2px(72) plus dp2px(30) unless the checkbox is GONE; an INVISIBLE checkbox still
     * adds the allowance.
     */
    override val itemCount: Int
        get() = baseWidth + if (checkbox.visibility != View.GONE) AppUtils.dp2px(YouduApp.getContext(), 30f) else 0

    companion object {

        /**
         * Evaluated once for the class, using the application context, so every holder shares the
         * same base.
         */
        private val baseWidth = AppUtils.dp2px(YouduApp.getContext(), 72f)

        fun create(context: Context, parent: ViewGroup): DepartmentSecondHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.department_second_item, parent, false)
            return DepartmentSecondHolder(view)
        }
    }
}
