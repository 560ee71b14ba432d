/*
 * Keeps two parallel lists, sessions and titles, that match index by index, and binds each
 * position to an ImageTextHolder showing the title, the session avatar and a highlight flag.
 * addSessionToTop and setData are the only writers, and both keep the two lists the same length.
 * Each row's click is passed to the MessageFragment together with the session id and title.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.ui.adapter.holder.ImageTextHolder
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.preview.MessageFragment

class SessionListAdapter3(private val context: Context, val fragment: MessageFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var sessions: ArrayList<SessionInfo>? = null
    private var titles: ArrayList<String>? = null
    
    fun setData(sessions: ArrayList<SessionInfo>?, titles: ArrayList<String>?) {
        this.sessions = sessions
        this.titles = titles
    }
    
    /**
     * Creates the lists on first use, removes any entry with the same sessionId together with its
     * title, then inserts the pair at index 0. As a result a session appears at most once and
     * moves to the top. Example: [a, b, c] plus b gives [b, a, c].
     */
    fun addSessionToTop(sessionInfo: SessionInfo, title: String) {
        if (sessions == null)
            sessions = ArrayList()
        if (titles == null)
            titles = ArrayList()
        
        for (i in 0 until sessions!!.size) {
            if (sessions!![i].sessionId == sessionInfo.sessionId) {
                sessions!!.removeAt(i)
                titles!!.removeAt(i)
                // Stops after the first match, because removeAt shifts the later indices.
                break
            }
        }
        
        sessions!!.add(0, sessionInfo)
        titles!!.add(0, title)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextHolder.create(context, parent)
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageTextHolder) {
            val vh = holder as ImageTextHolder
            // The isTenOrElevenType flag controls whether the row is highlighted.
            vh.setHighlighted(sessions!![position].isTenOrElevenType)
            vh.textView.text = titles!![position]
            ImageLoader.getInstance().loadSessionAvatar(vh.headView, sessions!![position].sessionId)
            
            vh.container.setOnClickListener {
                fragment.onSessionClick(sessions!![position].sessionId, titles!![position])
            }
        }
    }
    
    override fun getItemCount(): Int {
        // Rows are counted from sessions only, so titles must be at least as long.
        return if (sessions != null) sessions!!.size else 0
    }
}
