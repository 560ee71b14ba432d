/*
 * Runs a search screen that sends keyword queries to the online status model and rebuilds a
 * sectioned result list when the "kSearchAllCompleted" notification brings results back. Typing in
 * the toolbar SearchView calls performSearch. onResultBack stores each result type's list in
 * resultsByKey, and buildResultItems flattens that map in sorted key order into headers, results,
 * footers and dividers, recording each header's position in headerPositions. The scroll listener
 * reads headerPositions to show the topmost section in the floating header and to push that header
 * up as the next one arrives. With no searchType every type is searched and each section is cut to
 * three items; with a searchType only that type is searched, with a limit of 2000.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.search.DividerItem
import im.xinda.youdu.datastructure.search.FooterItem
import im.xinda.youdu.datastructure.search.HeaderItem
import im.xinda.youdu.datastructure.search.SearchResult
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.adapter.SearchResultAdapter
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.widget.SearchHeaderView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.UiStyleHelper

class SearchActivity : BaseActivity(), View.OnClickListener {

    /**
     * Null until loadDataAndBindListeners creates it; updateEmptyView returns early while it is
     * null.
     */
    var adapter: SearchResultAdapter? = null
    lateinit var emptyView: View
    lateinit var floatHeaderView: SearchHeaderView
    lateinit var recyclerView: RecyclerView
    /**
     * Each pair holds the adapter position of a section header and that section's result type key.
     * buildResultItems fills it in list order, so positions ascend, and the scroll listener's
     * backward scan relies on that.
     */
    var headerPositions: ArrayList<Pair<Int, String>>
    /**
     * The query currently shown; onResultBack drops replies whose key differs, so late replies to
     * older queries are ignored.
     */
    var keyWord: String = ""
    /**
     * Result lists by type key such as "2.result_session"; buildResultItems sorts these keys as
     * strings, so the digit prefix sets the section order.
     */
    private val resultsByKey: HashMap<String, List<SearchResult>>
    /**
     * The flat list handed to the adapter; it is cleared and refilled on each accepted reply
     * rather than replaced.
     */
    private val resultItems: MutableList<SearchResult>
    /**
     * Items shown per section before a footer is added; searches ask for one more than this.
     * Example: 3 asks for 4, and getting 4 back shows 3 items plus a footer.
     */
    private var maxPerSection: Int = 0
    private var searchType: String? = null
    /**
     * Index into headerPositions shown in the floating header; -1 means none, so the next
     * updateFloatHeader(0) is not skipped.
     */
    private var currentHeaderIndex: Int = 0
    override fun getContentViewId(): Int =
        R.layout.activity_search

    /**
     * Set by onCreateOptionsMenu, so it stays null until the menu is built and onStart uses a safe
     * call.
     */
    private var searchView: SearchView? = null
    private lateinit var searchTextView: AutoCompleteTextView
    private lateinit var emptyTipView: TextView
    private lateinit var emptyIconsLayout: LinearLayout
    private lateinit var userRl: RelativeLayout
    private lateinit var sessionRl: RelativeLayout
    private lateinit var appRl: RelativeLayout
    private lateinit var departmentRl: RelativeLayout
    private lateinit var chatRecordRl: RelativeLayout
    private lateinit var collectionRl: RelativeLayout

    init {
        this.resultsByKey = HashMap()
        this.resultItems = ArrayList()
        this.headerPositions = ArrayList(6)
        this.currentHeaderIndex = -1
        this.maxPerSection = 3
    }

    override fun handleIntent(intent: Intent?): Boolean {
        // A missing key extra becomes an empty keyword; a present searchType turns the screen into
        // a single type search with a per-section limit of 2000.
        keyWord = intent?.getStringExtra("key") ?: ""
        searchType = intent?.getStringExtra("searchType")
        maxPerSection = if (searchType != null) 2000 else 3
        return false
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.search)
        // A typed search shows a back arrow, the general search a close icon.
        setting.navigationIcon = if (searchType != null) BaseActivity.NavigationIcon.BACK else BaseActivity.NavigationIcon.CLOSE
    }

    override fun findViewsId() {
        recyclerView = findViewById<View>(R.id.search_recycler_view) as RecyclerView
        floatHeaderView = findViewById<View>(R.id.search_header_view) as SearchHeaderView
        emptyView = findViewById(R.id.search_empty_view)
        emptyTipView = emptyView.findViewById<View>(R.id.emptyTip) as TextView
        emptyIconsLayout = emptyView.findViewById<View>(R.id.llIcons) as LinearLayout
        userRl = emptyView.findViewById<View>(R.id.search_full_user_rl) as RelativeLayout
        sessionRl = emptyView.findViewById<View>(R.id.search_full_session_rl) as RelativeLayout
        appRl = emptyView.findViewById<View>(R.id.search_full_app_rl) as RelativeLayout
        departmentRl = emptyView.findViewById<View>(R.id.search_full_department_rl) as RelativeLayout
        chatRecordRl = emptyView.findViewById<View>(R.id.search_full_chat_record_rl) as RelativeLayout
        collectionRl = emptyView.findViewById<View>(R.id.search_full_collection_rl) as RelativeLayout
    }

    override fun loadDataAndBindListeners() {
        window.setSoftInputMode(48)
        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.addItemDecoration(LineDividerDecoration(0))

        recyclerView.setHasFixedSize(true)
        adapter = SearchResultAdapter(this, null)
        recyclerView.adapter = adapter
        recyclerView.setOnTouchListener {view, motionEvent -> AppUtils.hideSoftInput(this, recyclerView) }
        // Keeps the floating header in sync with the section at the top and pushes it up as the next section header arrives
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Read only after a scroll state change, so it is zero until the first one; it then
            // holds the floating header's measured height.
            private var headerHeight: Int = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView , newState)
                headerHeight = floatHeaderView.height
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                val firstCompletelyVisibleItemPosition = lm.findFirstCompletelyVisibleItemPosition()
                val lastCompletelyVisibleItemPosition = lm.findLastCompletelyVisibleItemPosition()
                // Scans headers from last to first to find the last header at or above the first
                // fully visible item, whose section owns the top of the list. Example: headers at
                // 0 and 5 with first fully visible item 3 give index 0.
                var startIndex = headerPositions.size - 1
                var i = startIndex
                while (i >= 0) {
                    if (firstCompletelyVisibleItemPosition >= headerPositions[i].first) {
                        updateFloatHeader(i)
                        startIndex = i + 1
                        // If the next section's header is fully visible and its top lies within
                        // headerHeight of the list top, the floating header is moved up by the
                        // overlap so the incoming header pushes it out; otherwise it is reset to
                        // 0. Example: headerHeight 60 and child.top 20 give y = -40.
                        if (startIndex < headerPositions.size && lastCompletelyVisibleItemPosition >= headerPositions[startIndex].first) {
                            val child = lm.findViewByPosition(headerPositions[startIndex].first)!!
                            if (child.top < headerHeight) {
                                floatHeaderView.y = (child.top - headerHeight).toFloat()
                            } else if (floatHeaderView.y != 0f) {
                                floatHeaderView.y = 0f
                            }
                        }
                        // Stops at the first match. If no header lies at or above the first fully
                        // visible item, the floating header is left unchanged.
                        return
                    }
                    i--
                }
            }
        })

        userRl.setOnClickListener(this)
        sessionRl.setOnClickListener(this)
        appRl.setOnClickListener(this)
        departmentRl.setOnClickListener(this)
        chatRecordRl.setOnClickListener(this)
        collectionRl.setOnClickListener(this)
    }

    override fun initSecondaryIfOvermuch() {
        // Passes true so the empty view shows the initial tips, not a no-result message, before
        // any search runs.
        updateEmptyView(true)
        if (searchType != null) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left)
        } else {
            overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
        }
    }

    override fun onStart() {
        super.onStart()
        searchView?.clearFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val item = menu.findItem(R.id.actionSearch)
        val searchView = item.actionView as SearchView
        // Opens the search field expanded at once instead of as an icon.
        searchView.isIconified = false
        UiStyleHelper.styleSearchView(this, searchView)
        searchTextView = searchView.findViewById<View>(R.id.search_src_text) as AutoCompleteTextView
        val searchCloseButton = searchView.findViewById<View>(R.id.search_close_btn) as ImageView
        searchTextView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                AppUtils.hideSoftInput(this, v)
            }
        }
        searchView.setOnQueryTextListener(SearchQueryListener(searchView  , searchCloseButton))
        searchTextView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the text empties the keyword and the list, so updateEmptyView falls
                // back to the initial tips.
                if (s.isEmpty()) {
                    keyWord = ""
                    adapter?.setItems(null)
                    adapter?.notifyDataSetChanged()
                    updateEmptyView(false)
                } else {
                    performSearch(s.toString())
                }
            }

            override fun beforeTextChanged ( s: CharSequence, start: Int, count: Int, after: Int){

            }

            override fun onTextChanged ( s: CharSequence, start: Int, before: Int, count: Int){

            }
        })
        // Hidden from the start; its click listener only clears the field when it has text.
        searchCloseButton.visibility = View.GONE
        searchCloseButton.setOnClickListener {
            val e = searchTextView.text
            if (e!!.isNotEmpty()) {
                searchTextView.setText("")
            }
        }
        this.searchView = searchView
        // A keyword from the intent is written into the field, which fires the text watcher and so
        // starts the search; the cursor is then put at its end.
        if (keyWord.isNotEmpty()) {
            searchView.clearFocus()
            searchTextView.setText(keyWord)
            Selection.setSelection(searchTextView.text as Spannable, keyWord.length)
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun performSearch(key: String) {
        // Cached sections are dropped only when the keyword changes. Repeating the same keyword,
        // as onActivityResult does, keeps the old sections until new replies replace them.
        if (key != keyWord) resultsByKey.clear()
        keyWord = key
        adapter?.setKeyword(keyWord)
        if (searchType == null) {
            // Asks for maxPerSection + 1 items from offset 0. onResultBack accepts only replies
            // with that exact from and count, so the two must stay in step.
            AppRuntime.getModelManager().onlineStatusModel.searchAll(keyWord, 0, maxPerSection + 1)
        } else {
            AppRuntime.getModelManager().onlineStatusModel.searchAndNotify(keyWord, searchType, 0, maxPerSection + 1)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                exitSearch()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @NotificationHandler(name = "kSearchAllCompleted")
    private fun onResultBack(key: String?, resulType: String, results: List<SearchResult>, from: Int, count: Int) {
        // Accepts a reply only for the current keyword, for this screen's type (any type when none
        // is set), and with the from and count that performSearch sent.
        if (keyWord == key && (searchType == null || searchType == resulType) && from == 0 && count == maxPerSection + 1) {
            // "1.result_search_no_index" and "1.result_contacts" replace each other, so only the
            // newer of the two stays in the map.
            if ("1.result_contacts" != resulType) {
                if ("1.result_search_no_index" == resulType) resultsByKey.remove("1.result_contacts")
                resultsByKey.put(resulType, results)
            } else {
                resultsByKey.remove("1.result_search_no_index")
                resultsByKey.put(resulType, results)
            }
            buildResultItems()
            adapter?.setItems(resultItems)
            adapter?.notifyDataSetChanged()
            updateFloatHeader(0)
            updateEmptyView(false)
            // Resetting the index between the two calls makes the second updateFloatHeader(0) run
            // even when index 0 was already shown, so the header is refilled from the new
            // headerPositions.
            currentHeaderIndex = -1
            updateFloatHeader(0)
        }
    }

    private fun updateEmptyView(isInit: Boolean) {
        val adapter = adapter ?: return
        if (adapter.itemCount == 0) {
            emptyView.visibility = View.VISIBLE
            // A blank keyword or the initial call shows the tips and shortcut icons; a typed
            // search shows an empty tip and no icons.
            if (StringUtils.isEmpty(keyWord) || isInit) {
                emptyTipView.text = if (searchType == null) getString(R.string.search_more_content) else ""
                emptyIconsLayout.visibility = if (searchType == null) View.VISIBLE else View.GONE

            } else {
                // For the general or contacts search, a short number as keyword gets a hint to
                // type more digits instead of the plain no-result text.
                emptyTipView.text = if ((searchType == null || searchType == "1.result_contacts") && AppUtils.isShortNumber(keyWord))
                    this.getString(R.string.please_enter_a_5_digit_phone_number_for_better_accuracy)
                else
                    this.getString(R.string.search_no_result)
                emptyIconsLayout.visibility = View.GONE
            }
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun buildResultItems() {
        resultItems.clear()
        headerPositions.clear()
        // Sorted as strings, the keys order the sections by their digit prefix, from contacts
        // through favourites.
        for (key in resultsByKey.keys.sorted()) {
            // A contacts result without index shows only the contacts header and a divider
            if ("1.result_search_no_index" == key) {
                headerPositions.add(Pair(resultItems.size, "1.result_contacts"))
                resultsByKey.remove("1.result_contacts")
                val header = HeaderItem()
                header.icon = R.drawable.a12500_007
                header.title = getString(R.string.contact)
                resultItems.add(header)
                resultItems.add(DividerItem())
            } else {
                val currentSearchResults = resultsByKey[key]
                if (currentSearchResults != null && currentSearchResults.isNotEmpty()) {
                    // Keys that getHeaderInfo does not know are skipped, as are empty lists, so
                    // neither adds a header.
                    val headInfo: Pair<String, Int>? = getHeaderInfo(key)
                    if (headInfo != null) {
                        addSection(currentSearchResults, headInfo.first , headInfo.second, key)
                    }
                }
            }
        }
    }

    /**
     * Maps a result type key to its section title and icon; any other key gives null, which skips
     * the section and hides the floating header.
     */
    private fun getHeaderInfo(resultType: String): Pair<String, Int>? {
        var pair: Pair<String, Int>? = null
        when (resultType) {
            "1.result_contacts" -> {
                pair = Pair(getString(R.string.contact), R.drawable.a12500_007)
            }
            "6.result_collection" -> {
                pair = Pair(getString(R.string.favorit), R.drawable.a12500_010)
            }
            "2.result_session" -> {
                pair = Pair(getString(R.string.groups), R.drawable.a12500_008)
            }
            "3.result_dept" -> {
                pair = Pair(getString(R.string.departments), R.drawable.a12500_009)
            }
            "4.result_app" -> {
                pair = Pair(getString(R.string.application), R.drawable.a12500_012)
            }
            "5.result_chat_record" -> {
                pair = Pair(getString(R.string.history), R.drawable.a12500_014)
            }
        }
        return pair
    }

    private fun addSection(currentSearchResults: List<SearchResult>, name: String, icon: Int, key: String) {
        // The position is taken before the header is added, so it equals the header's adapter
        // index.
        headerPositions.add(Pair(resultItems.size, key))
        val header = HeaderItem()
        header.title = name
        header.icon = icon
        resultItems.add(header)
        // Example: with maxPerSection 3 and 4 results, the first 3 are shown and a footer tagged
        // with the key follows.
        if (currentSearchResults.size <= maxPerSection) {
            resultItems.addAll(currentSearchResults)
        } else {
            resultItems.addAll(currentSearchResults.subList(0, maxPerSection))
            val footer = FooterItem()
            footer.resultType = key
            resultItems.add(footer)
        }
    }

    private fun updateFloatHeader(index: Int) {
        // Repeat calls with the same index return at once, so scrolling within one section does
        // not rebind the header. An index outside headerPositions is stored but changes nothing on
        // screen.
        if (index == currentHeaderIndex) {
            return
        }
        currentHeaderIndex = index
        val size = headerPositions.size
        if (currentHeaderIndex >= 0 && size > currentHeaderIndex) {
            val pair = getHeaderInfo(headerPositions.get(currentHeaderIndex).second)
            floatHeaderView.visibility = if (pair == null) View.GONE else View.VISIBLE
            if (pair != null) {
                floatHeaderView.setTitle(pair.first)
                floatHeaderView.setIcon(drawableOf(pair.second))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When a screen opened with request code 4098 returns OK, the current keyword is searched
        // again.
        if (resultCode == Activity.RESULT_OK && requestCode == 4098) {
            performSearch(keyWord)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // This key code takes the same exit path as the toolbar home button and is consumed.
        if (keyCode == 4) {
            exitSearch()
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    private fun exitSearch() {
        this.finish()
        // Finishes the screen and then clears the model's search state. The slide-down animation
        // is used only for the general search, matching its entrance from the bottom.
        AppRuntime.getModelManager().onlineStatusModel.clear()
        if (searchType == null)
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }

    /**
     * Each shortcut in the empty view opens a new search screen limited to one result type, with
     * an empty keyword.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_full_app_rl -> ActivityNavigator.openSearchWithKey(this, "4.result_app", "")
            R.id.search_full_chat_record_rl -> ActivityNavigator.openSearchWithKey(this, "5.result_chat_record", "")
            R.id.search_full_collection_rl -> ActivityNavigator.openSearchWithKey(this, "6.result_collection", "")
            R.id.search_full_department_rl -> ActivityNavigator.openSearchWithKey(this, "3.result_dept", "")
            R.id.search_full_session_rl -> ActivityNavigator.openSearchWithKey(this, "2.result_session", "")
            R.id.search_full_user_rl -> ActivityNavigator.openSearchWithKey(this, "1.result_contacts", "")
        }
    }
}
