/*
 * Shows a list of FreqGroup sessions as rows with an avatar and a name. Each row's container
 * carries its session id as its tag, and onClick passes that id to the OnItemSelectedListener if
 * one is set, otherwise it opens the chat. setHighlighted switches the background for all rows on
 * the next bind, and broadcast sessions get the holder's own highlight.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.FreqGroup
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.adapter.holder.ImageTextHolder
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget

class SessionListAdapter2(private val context: Context, private var sessions: List<FreqGroup>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private var listener: OnItemSelectedListener? = null
    private var highlighted: Boolean = false

    fun setListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    fun setHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
    }

    override fun getItemCount(): Int = sessions?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ImageTextHolder is ever created, so this guard just skips any other holder.
        if (holder !is ImageTextHolder) return

        holder.container.setBackgroundResource(if (highlighted) R.drawable.selector_white else R.drawable.selector_none_white)
        ImageLoader.getInstance().loadSessionAvatar(holder.headView as ImageTarget, sessions!![position].sessionId)
        holder.textView.text = sessions!![position].name
        holder.container.setOnClickListener(this)
        // onClick reads this tag back as a String session id.
        holder.container.tag = sessions!![position].sessionId
        holder.setHighlighted(SessionInfo.isBroadcastSession(sessions!![position].sessionId))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextHolder.create(context, parent)
    }

    override fun onClick(v: View) {
        val sessionId = v.tag as String
        if (listener != null) listener!!.onItemSelected(sessionId)
        else ActivityNavigator.openChat(context, sessionId)
    }

    /**
     * Returns false when the list is null or empty.
     */
    fun containsSession(sessionId: String): Boolean {
        return sessions?.any { sessionId == it.sessionId } ?: false
    }
}
