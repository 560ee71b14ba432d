/*
 * Shows search results of one type, taken from the "searchType" argument or null, in a
 * RecyclerView backed by SearchResultAdapter. A host calls search(key). An empty key clears the
 * list at once; any other key asks onlineStatusModel for results, which arrive later through the
 * kSearchAllCompleted notification. That is why the fragment registers with the dispatcher in
 * onCreateView. searchKey is the shared state that filters stale answers and picks the empty-view
 * tip in updateEmptyView.
 */
package im.xinda.youdu.ui.preview

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.search.SearchResult
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.ui.adapter.SearchResultAdapter
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.utils.AppUtils

class SearchMoreFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var emptyTipView: TextView? = null
    /**
     * Latest key passed to search; stays "" until the first call.
     */
    private var searchKey: String = ""
    /**
     * Null means results of every type; it also decides which empty tip is shown.
     */
    private var searchType: String? = null
    private var searchAdapter: SearchResultAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            searchType = arguments!!.getString("searchType")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        NotificationDispatcher.register(this)

        val view = inflater.inflate(R.layout.fragment_search_more, null)

        recyclerView = view.findViewById(R.id.fragment_search_more_recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.addItemDecoration(LineDividerDecoration(0))

        recyclerView!!.setHasFixedSize(true)
        // Any touch on the list hides the soft keyboard, and hideSoftInput's return value decides
        // whether that touch is consumed.
        recyclerView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return AppUtils.hideSoftInput(activity, recyclerView)
            }
        })
        // Starts with no items, so updateEmptyView below shows the empty view with the default
        // tip.
        searchAdapter = SearchResultAdapter(
            activity!!,
            null
        )
        emptyView = view.findViewById(R.id.fragment_search_more_emptyview)
        val llIcons = emptyView!!.findViewById<View>(R.id.llIcons)
        // Only the tip text of the empty view is used; its icon row stays hidden.
        llIcons.visibility = View.GONE
        emptyTipView = emptyView!!.findViewById(R.id.emptyTip)
        recyclerView!!.adapter = searchAdapter
        updateEmptyView(false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationDispatcher.unregister(this)
    }

    /**
     * Forwards selection mode and helper to the adapter; does nothing before the view exists.
     */
    fun setSelection(`is`: Boolean, selectFileHelper: SelectHelper<SearchResult>) {
        searchAdapter?.enableSelection(`is`, selectFileHelper)
    }

    fun refreshAdapter() {
        searchAdapter?.notifyDataSetChanged()
    }

    /**
     * The empty-key branch needs an attached fragment for getString and a created view to update.
     */
    fun search(key: String) {
        searchKey = key
        if (StringUtils.isEmpty(key)) {
            searchAdapter?.setItems(null)
            searchAdapter?.notifyDataSetChanged()
            emptyView?.visibility = View.VISIBLE
            emptyTipView?.text = getString(R.string.search_more_content)
            return
        }
        // Asks for the first page, offset 0 and at most 20 results; the answer comes back through
        // onResultBack.
        AppRuntime.getModelManager().onlineStatusModel
            .searchAndNotify(searchKey, searchType, 0, 20)
    }

    @NotificationHandler(name = "kSearchAllCompleted")
    private fun onResultBack(
        key: String,
        resulType: String,
        results: List<SearchResult>?,
        from: Int,
        count: Int
    ) {
        // A result for another key is dropped; its type is not checked, so a contacts search
        // also shows the "1.result_search_no_index" answer for its key.
        if (searchKey != key) return
        if (results == null || results.isEmpty()) {
            emptyTipView?.text = getString(
                if (AppUtils.isShortNumber(searchKey)) R.string.please_enter_a_5_digit_phone_number_for_better_accuracy
                else R.string.search_no_result
            )
        }
        searchAdapter?.setItems(
            (results)
        )
        searchAdapter?.notifyDataSetChanged()
        // Decides visibility and the final tip. With no items and a non-empty key, it rewrites the
        // text chosen above using the searchType rules.
        updateEmptyView(false)
    }

    /**
     * setting = true forces the default tip. For example, no items, key "123" judged short by
     * isShortNumber and searchType null gives the 5-digit phone number hint.
     */
    private fun updateEmptyView(setting: Boolean) {
        if (searchAdapter == null) return
        if (searchAdapter!!.itemCount == 0) {
            emptyView!!.visibility = View.VISIBLE
            if (StringUtils.isEmpty(searchKey)
                || setting
            ) {
                // A typed search with no key shows a blank tip; only the all-types view shows the
                // search prompt.
                emptyTipView!!.text = if (searchType == null) getString(R.string.search_more_content) else ""
            } else if (searchType == null
                || searchType == "1.result_contacts"
            ) {
                if (AppUtils.isShortNumber(searchKey)) {
                    emptyTipView!!.text =
                        getString(R.string.please_enter_a_5_digit_phone_number_for_better_accuracy)
                } else {
                    emptyTipView!!.text = getString(R.string.search_no_result)
                }
            } else {
                emptyTipView!!.text = getString(R.string.search_no_result)
            }
        } else {
            emptyView!!.visibility = View.GONE
        }
    }

    companion object
}
