/*
 * Inflates department_user_item and keeps references to the name, state, job, avatar and checkbox
 * views. Through ItemCountable it reports a pixel value that depends on the checkbox and on the
 * left padding chosen by setIndented, so call setIndented before reading itemCount.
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
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.AppUtils

class DepartmentUserHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {
    val layout: LinearLayout = view.findViewById(R.id.department_user_ll)
    val nameText: TextView = view.findViewById(R.id.department_user_name)
    val stateText: TextView = view.findViewById(R.id.department_user_state)
    val jobText: TextView = view.findViewById(R.id.department_user_job)
    val headView: HeadPortraitView = view.findViewById(R.id.department_user_head)
    val checkbox: ImageView = view.findViewById(R.id.department_user_checkbox)
    /**
     * Starts at dp2px(5) and is replaced by setIndented, so itemCount always uses the last
     * indentation that was set.
     */
    private var paddingLeft = AppUtils.dp2px(YouduApp.getContext(), 5f)

    /**
     * Sums baseWidth, the current paddingLeft and, unless the checkbox is GONE, dp2px(30). An
     * indented row with a shown checkbox gives dp2px(5) + dp2px(67) + dp2px(30).
     */
    override val itemCount: Int
        get() = baseWidth + paddingLeft + if (checkbox.visibility != View.GONE) AppUtils.dp2px(YouduApp.getContext(), 30f) else 0

    companion object {

        private val baseWidth = AppUtils.dp2px(YouduApp.getContext(), 5f)

        fun create(context: Context, parent: ViewGroup): DepartmentUserHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.department_user_item, parent, false)
            return DepartmentUserHolder(view)
        }
    }

    /**
     * Sets the left padding to dp2px(67) when indented and to dp2px(5) otherwise, and the other
     * three sides to dp2px(5), replacing any padding the layout had.
     */
    fun setIndented(indented: Boolean) {
        val padding = AppUtils.dp2px(YouduApp.getContext(), 5f)
        paddingLeft = AppUtils.dp2px(YouduApp.getContext(), if (indented) 67f else 5f)
        layout.setPadding(paddingLeft, padding, padding, padding)
    }
}
