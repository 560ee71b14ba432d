/*
 * Lists departments by name with each row's checkbox hidden, and reports a tapped row to listener
 * as its position in text form.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.ui.adapter.holder.DepartmentHolder

class ItemListAdapter2(private var context: Context, var items: List<UiDepartmentInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    var listener: OnItemSelectedListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        return DepartmentHolder.create(context, parent)
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder !is DepartmentHolder)
            return

        holder.checkbox.visibility = View.GONE
        holder.label.setText(items!![position].deptName)
        // The tag holds the position from the last bind, so the row bound at position 2 reports
        // "2".
        holder.layout.setTag(position)
        holder.layout.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null listener drops the click.
        listener?.onItemSelected(((v?.tag) as Int).toString())
    }
}
