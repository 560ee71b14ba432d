/*
 * Shows the user's frequently used sessions in a list, with an empty-state message when there are
 * none. The list is an ItemListAdapter over a single ItemList whose group helper returns
 * freqAdapter each time it is asked. This lets loadFreqData swap in a fresh SessionListAdapter2
 * built from new results and then notify the outer adapter. Notification handlers reload the data,
 * refresh the list or update the watermark. They run only between register in onCreateView and
 * unregister in onDestroyView.
 */
package im.xinda.youdu.ui.preview

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.FreqGroup
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.SessionListAdapter2
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.UiStyleHelper

class GroupListFragment : Fragment() {
    /**
     * Replaced with a new instance on every load rather than updated in place; the group helper
     * reads this field each time, so the outer list always sees the newest instance.
     */
    var freqAdapter: SessionListAdapter2? = null
    var groupAdapter: ItemListAdapter? = null
        private set
    var recyclerView: YDRecyclerView? = null
        private set
    var emptyView: View? = null
        private set
    /**
     * Holds exactly one group, the frequent-session section.
     */
    private val items = ArrayList<ItemList>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        NotificationDispatcher.register(this)

        val view = inflater.inflate(R.layout.fragment_with_emptyview, null)
        recyclerView = view.findViewById<YDRecyclerView>(R.id.recyclerView)
        emptyView = view.findViewById(R.id.emptyView)

        val tip = emptyView!!.findViewById<TextView>(R.id.listview_empty_tip)
        tip.setText(getString(R.string.empty_groups))

        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))
        recyclerView!!.addItemDecoration(LineDividerDecoration())

        updateWaterMark()

        // Starts with null data so the list has an adapter before the first load finishes.
        freqAdapter = SessionListAdapter2(activity!!, null)
        // The helper reads freqAdapter on each call instead of keeping a reference, which is why
        // replacing the field in loadFreqData takes effect.
        items.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                return freqAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        }))
        groupAdapter = ItemListAdapter(getContext()!!, items)
        recyclerView!!.setAdapter(groupAdapter)

        loadFreqData()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        NotificationDispatcher.unregister(this)
    }

    private fun loadFreqData() {
        AppRuntime.instance.getModelManager().fileModel.loadSessionsByFlag(true, object : Callback<List<FreqGroup>> {
            override fun onResult(result: List<FreqGroup>) {
                // The result may arrive after the fragment has left its activity, and the new
                // adapter needs one.
                if (getActivity() == null) return

                freqAdapter = SessionListAdapter2(getActivity()!!, result)
                if (groupAdapter != null) {
                    groupAdapter!!.notifyDataSetChanged()
                }
                if ((emptyView != null)) {
                    // The empty-state view is shown only when the result list is empty.
                    emptyView!!.setVisibility(if (result.isNotEmpty()) View.GONE else View.VISIBLE)
                }
            }
        })
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    public fun onFreqDataReady() {
        // Ignored until onCreateView has built the adapters; later notifications trigger a full
        // reload.
        if (groupAdapter == null) return
        loadFreqData()
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sid: String) {
        if ((freqAdapter != null)) {
            // Reloads only when the exited session is one of those currently listed.
            if (freqAdapter!!.containsSession(sid)) {
                loadFreqData()
            }
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSession(sid: String, result: Boolean) {
        // Add and remove results are handled the same way: a successful change redraws the list.
        onRemoveSession(sid, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSession(sid: String, result: Boolean) {
        if (result && (groupAdapter != null)) {
            groupAdapter!!.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        if (recyclerView != null) {
            // The watermark shows the profile summary when the preference is enabled, and passing
            // null clears it otherwise; nothing happens before the view exists.
            recyclerView!!.setWaterMark(if (AppRuntime.instance.getModelManager().cacheModel.isWaterMarkEnabled()) UiStyleHelper.getProfileSummary() else null, -1)
        }
    }
}
