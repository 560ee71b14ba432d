/*
 * Adapter that shows title/subtitle string pairs in TextViewHolder rows, hiding the subtitle view
 * when its value is null.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.ui.adapter.holder.TextViewHolder

class PairListAdapter(private val context: Context, private val datas: List<Pair<String, String?>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TextViewHolder) {
            holder.title.text = datas[position].first
            holder.subtitle.visibility = if (datas[position].second == null) View.GONE else View.VISIBLE
            holder.subtitle.text = datas[position].second
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TextViewHolder.create(context, parent)
    }

    /**
     * Only the first two pairs are ever shown: five pairs give a count of 2, one pair gives 1.
     */
    override fun getItemCount() = minOf(2, datas.size)

}
