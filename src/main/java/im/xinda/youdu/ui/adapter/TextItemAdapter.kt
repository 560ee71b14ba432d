/*
 * Lists SmsRecipient entries under a fixed header row, and reports a tapped recipient's mobile
 * value to an optional listener. Position 0 is view type 0, inflated from single_textview_sms, and
 * every later position is type 1. This shifts the recipient indices down by one.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.SmsRecipient
import im.xinda.youdu.ui.adapter.holder.PlainViewHolder
import im.xinda.youdu.ui.adapter.holder.TextItemViewHolder

class TextItemAdapter(private val context: Context, private val items: List<SmsRecipient>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private var listener: OnItemSelectedListener? = null

    fun setOnItemSelectedListener(l: OnItemSelectedListener?) {
        listener = l
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TextItemViewHolder) {
            val h = holder as TextItemViewHolder
            // Example: position 3 shows items[2]. The header at position 0 is never a
            // TextItemViewHolder, so it never reaches this index.
            h.textView.text = items[position - 1].name
            // The mobile value is stored as the view tag, so the single shared onClick can tell
            // rows apart without knowing their positions.
            h.container.tag = items[position - 1].mobile
            h.container.setOnClickListener(this)
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.single_textview_sms, parent, false)
            return PlainViewHolder(view)
        }
        return TextItemViewHolder.create(context, parent)
    }
    
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }
    
    override fun getItemCount(): Int {
        // The extra 1 is the header row.
        return items.size + 1
    }
    
    override fun onClick(v: View?) {
        // Only a container bound above gets this listener, so the tag is that recipient's mobile
        // string.
        listener?.onItemSelected(v?.tag as String)
    }
}
