/*
 * Lets the user pick people for a new or extended conversation, then either creates a session or
 * hands the picked gids back to the caller. The picks can come from a hot-user list, from the
 * organization or favorite-department pickers, or from a search fragment. handleIntent reads the
 * launch type, the title and the fixed gids. loadDataAndBindListeners then builds a list with a
 * header row above the hot users. Every pick or unpick goes through
 * addSelectedUser/removeSelectedUser, which keep selectedGids, the chip strip and the confirm
 * button's label in step. Session creation is asynchronous: the model's notifications call
 * finishWithSession, and sessionCreated decides whether finish plays the slide-down exit
 * animation.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.search.SearchResult
import im.xinda.youdu.datastructure.search.UserItem
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.UISimpleUserInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.LoginSettingsManager
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.adapter.UserSelectAdapter
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.ui.preview.SearchMoreFragment
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.UiStyleHelper

/**
 * The SelectHelper callbacks below are what searchContacts hands to the search fragment, so picks
 * made from search results reach the same add and remove paths as list taps.
 */
class SessionCreatorActivity : BaseActivity(), View.OnClickListener, SelectHelper<SearchResult> {

    private lateinit var recyclerView: RecyclerView
    private lateinit var headerView: View
    private lateinit var selectButton: ColorGradButton
    private lateinit var selectScrollView: CustomHorizontalScrollView
    private lateinit var searchContainer: FrameLayout
    private lateinit var userAdapter: UserSelectAdapter
    private var mergedAdapter: ItemListAdapter? = null
    /**
     * When true, finish skips the out_to_bottom exit animation. It is set when leaving toward a
     * session, or when returning a result in SELECT_SESSION mode.
     */
    private var sessionCreated = false

    private var searchMoreFragment: SearchMoreFragment? = null

    // 0:创建会话 1:选择会话 2:只选择用户 3:创建会话并返回
    private var type: Int = 0

    /**
     * Comes from the launch intent; it serves as the toolbar title and is passed on to the
     * department selector.
     */
    var title : String? = null
        get() = field
        set(value) {field = value }

    // 当前能选择的人数存在上限
    private var maxSelectCount: Int = 0
    // 新创建出来的选择的人
    private var selectedGids = ArrayList<Long>()
    // 已经存在的群中的人
    private var fixGids =  ArrayList<Long>()


    /**
     * CREATE_SESSION, SELECT_SESSION, SELECT_ONLY_USER and CREATE_SESSION_AND_BACK are values for
     * type, while the AT_ constants are request codes. AT_SESSION and CREATE_SESSION_AND_BACK
     * share the value 3, and code below compares type with AT_SESSION.
     */
    companion object {
        const val SELECT_SESSION = 1
        const val CREATE_SESSION = 0
        const val AT_ORG = 1
        const val AT_FAVORITE = 2
        const val AT_SESSION = 3
        const val SELECT_ONLY_USER = 2
        const val CREATE_SESSION_AND_BACK = 3
        const val SELECTED_GIDS = "SELECTED_GIDS"
        const val FIX_GIDS = "FIX_GIDS"
    }

    override fun handleIntent(intent: Intent): Boolean {
        type = intent.getIntExtra("type", 0)
        title = intent.getStringExtra("title")

        val tempList = getIntent().getSerializableExtra(FIX_GIDS) as ArrayList<Long>?
        fixGids.add(CurrentUser.getGid())
        if (tempList != null)
            fixGids.addAll(tempList)

        // This caps fixed plus newly selected members together; addSelectedUser subtracts both
        // lists from it.
        maxSelectCount = AppUtils.getMaxSessionMembers()
        return false
    }
    override fun initSetting(setting: ToolbarConfig) {
        setting.title = title ?: getString(R.string.start_conversation)
        setting.navigationIcon = NavigationIcon.CLOSE
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.session_creator_recyclerView)
        selectButton = findViewById(R.id.session_creator_button)
        selectScrollView = findViewById(R.id.session_creator_scrollview)
        searchContainer = findViewById(R.id.session_creator_search_fl)

        // The header is inflated with no parent; it is later shown as the header row of the merged
        // list.
        headerView = LayoutInflater.from(this).inflate(R.layout.create_session_header, null)
        headerView.findViewById<View>(R.id.organization_ll).setOnClickListener(this)
        headerView.findViewById<View>(R.id.favorite_department_ll).setOnClickListener(this)

        // In user-only mode, the all-sessions entry and its divider are hidden and get no click
        // listener, so onClick's all_session_group_ll branch cannot fire.
        if (type == SELECT_ONLY_USER) {
            headerView.findViewById<View>(R.id.all_session_group_ll).visibility = View.GONE
            headerView.findViewById<View>(R.id.dividerGroup).visibility = View.GONE
        }else {
            headerView.findViewById<View>(R.id.all_session_group_ll).setOnClickListener(this)
        }
    }

    override fun loadDataAndBindListeners() {
        userAdapter = UserSelectAdapter(this, null)
        userAdapter.setSelected(true)
        // The adapter is given both gid lists so that it can report each row's check state.
        userAdapter.setFixedAndSelectedGids(fixGids, selectedGids)

        userAdapter.setOnItemSelectedListener(object : OnItemSelectedListener {
                    override fun onItemSelected(id: String) {
                        val gid = id.toLong()
                        // 2: 固定成员 1: 已选中
                        val selectState = userAdapter.getCheckState(gid)
                        // Fixed members cannot be toggled from the list.
                        if (selectState == 2) {
                            return
                        }
                        if (selectState == 1) {
                            removeSelectedUser(gid)
                        }else {
                            // An id the adapter cannot resolve to a user is ignored.
                            val user = userAdapter.findUser(gid)
                            if (user == null) {
                                return
                            }
                            addSelectedUser(user)
                        }
                        // The list is refreshed even when addSelectedUser refused at the limit, so
                        // the row's check mark shows the unchanged state.
                        mergedAdapter?.notifyDataSetChanged()
                        updateSelectButton()
                    }
                })

        // There is a single group: the header view followed by the hot-user rows, with no span
        // count or gap.
        val list = ItemList()
                .setGroupHelper(object : ItemGroupHelper() {
                    override fun getHeaderView(): View? {
                        return headerView
                    }
                    override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                        return userAdapter
                    }
                })
                .setSpanCount(0)
                .setGapSize(0)

        mergedAdapter = ItemListAdapter(this, listOf(list))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = mergedAdapter

        selectButton.setOnClickListener(this)
        // Removing through the chip strip only edits selectedGids. onItemSelected turns the tag
        // back into a gid with toString().toLong(), so each tag must be the gid given to addItem.
        selectScrollView.setOnRemoveAllListener(object : CustomHorizontalScrollView.OnRemoveAllListener {
            override fun onRemoveAll() {
                removeAllSelected()
                searchMoreFragment?.refreshAdapter()
                updateSelectButton()
            }

            override fun onItemSelected(tag: Any?) {
                removeUser(tag)
                searchMoreFragment?.refreshAdapter()
                updateSelectButton()
            }
        })
    }

    override fun initSecondaryIfOvermuch() {
        // Asks the model for the hot list; the answer arrives through the kHOTLISTNOTIFICATION
        // handler onHotUserList.
        AppRuntime.getModelManager().notificationModel.loadHotList()
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    /**
     * Adds one chip per user, scrolls to the newest chip and refreshes the button count.
     */
    private fun showSelectedItems(tags: List<UISimpleUserInfo>) {
        tags.forEach {
            selectScrollView.addItem(it.gid, it.name)
        }
        selectScrollView.scrollToEnd()
        updateSelectButton()
    }

    /**
     * Rebuilds the chips from selectedGids after a picker returns, resolving each display name
     * through the org model.
     */
    private fun initTag() {
        val tags = selectedGids.map {
            val sessionManager = AppRuntime.getModelManager().orgModel
            val user = sessionManager.getUser(it)
            val name = MessageHelper.getDisplayName(user)

            val uiBaseUserItem = UISimpleUserInfo()
            uiBaseUserItem.gid = it
            uiBaseUserItem.name = name
            uiBaseUserItem
        }
        showSelectedItems(tags)
    }

    @NotificationHandler(name = "kHOTLISTNOTIFICATION")
    private fun onHotUserList(hotUserList: MutableList<UISimpleUserInfo>) {
        userAdapter.users = hotUserList
        mergedAdapter?.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.organization_ll -> {
                // Each picker receives the current selection, the fixed members and the cap so it
                // can continue the same selection. The request code routes its answer in
                // onActivityResult.
                ActivityNavigator.openDeptSelector(this, selectedGids, fixGids, title ?: "", maxSelectCount, AT_ORG)
            }
            R.id.favorite_department_ll -> {
                ActivityNavigator.openFavoriteDepartmentsForResult(this, selectedGids, fixGids, maxSelectCount, AT_FAVORITE)
            }
            R.id.all_session_group_ll -> {
                ActivityNavigator.openAllSessionsForResult(this, AT_SESSION)
            }
            R.id.session_creator_button -> {
                // Types 0 and 3 create a session; every other type returns the selected gids to
                // the caller.
                if (!initToolbarViews()) {
                    returnSelectedGids()
                }else {
                    createSession()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data is ignored entirely, whatever its result code.
        if (data == null) {
            return
        }

        when (requestCode) {
            AT_SESSION ->
                if (resultCode == Activity.RESULT_OK) {
                    // In SELECT_SESSION mode, the picker's intent is passed through unchanged as
                    // this activity's result; otherwise the chosen session is opened or returned
                    // through finishWithSession.
                    if (type == SELECT_SESSION) {
                        setResult(Activity.RESULT_OK, data)
                        sessionCreated = true
                        finish()
                    }else {
                        val sessionId = data.getStringExtra("sessionId")
                        finishWithSession(sessionId)
                    }
                }
            AT_ORG, AT_FAVORITE -> {
                // Any non-null data replaces the whole selection whatever the result code.
                // RESULT_OK also simulates a confirm tap, so confirming inside the picker
                // completes the flow here too.
                selectedGids= data.getSerializableExtra(SELECTED_GIDS) as ArrayList<Long>
                // The field now points to a new list, so it is passed to the adapter again.
                userAdapter.setSelectedGids(selectedGids)
                mergedAdapter?.notifyDataSetChanged()
                // The strip is cleared first so that initTag does not add duplicate chips.
                selectScrollView.reset()
                initTag()

                if (resultCode == Activity.RESULT_OK) {
                    selectButton.performClick()
                }
            }
        }
    }

    private fun initToolbarViews() : Boolean {
        // Example: type 0 gives true; type 3 also gives true, because AT_SESSION equals 3; types 1
        // and 2 give false.
        return type == CREATE_SESSION || type == AT_SESSION
    }

    private fun updateSelectButton() {
        // The count comes from the chip strip rather than selectedGids; with 3 chips the label
        // reads the determine text followed by "(3)", and with 0 chips the button is disabled.
        val selectCount = selectScrollView.getSelectCount()
        if (selectCount > 0) {
            selectButton.setEnabled(true)
            var s = getString(R.string.determine) + '(' + selectScrollView.getSelectCount() +')'
            selectButton.setText(s)
        }else {
            selectButton.setEnabled(false)
            val string = getString(R.string.determine)
            selectButton.setText(string)
        }
    }

    private fun returnSelectedGids() {
        val intent = Intent()
        // Only newly selected gids are returned; the fixed members are not included.
        intent.putExtra(SELECTED_GIDS, selectedGids)

        setResult(Activity.RESULT_OK, intent)
        // Only SELECT_SESSION marks a created session, so other modes still play the exit
        // animation.
        if (type == SELECT_SESSION) {
            sessionCreated = true
        }
        finish()
    }

    private fun createSession() {
        // Example: fixGids [login gid, 5] and selectedGids [7] give [login gid, 5, 7], and
        // removing the login gid leaves [5, 7]. The outcome arrives through the CREATE_
        // notification handlers below.
        val list = ArrayList<Long>(fixGids.size + selectedGids.size)
        list.addAll(fixGids)
        list.addAll(selectedGids)

        list.remove(LoginSettingsManager.getLoginGid())
        AppRuntime.getModelManager().sessionModel.createSession(list)
    }

    /**
     * Called from the chip strip's callback; it does not remove the chip itself.
     */
    fun removeUser(tag: Any?) {
        val gid = tag.toString().toLong()
        selectedGids.remove(gid)
        mergedAdapter?.notifyDataSetChanged()
    }

    fun removeAllSelected() {
        // Only new selections are cleared; the fixed members stay.
        selectedGids.clear()
        mergedAdapter?.notifyDataSetChanged()
    }

    private fun addSelectedUser(user: UISimpleUserInfo) : Boolean {
        // Example: a cap of 10 with 2 fixed and 8 selected leaves 0, so a hint is shown and false
        // is returned. Math.max keeps the number shown at 0 if the lists already exceed the cap.
        val availableCount = maxSelectCount - selectedGids.size - fixGids.size
        if (availableCount <= 0) {
            val tips = getString(R.string.fs_selection_limit, "" + Math.max(0, availableCount))
            showHint(tips, false)
            return false
        }

        selectedGids.add(user.gid)
        selectScrollView.addItem(user.gid, user.name)
        selectScrollView.scrollToEnd()
        updateSelectButton()
        return true
    }

    private fun removeSelectedUser(gid: Long) : Boolean {
        // This always returns true, which onRemove passes straight through.
        selectedGids.remove(gid)
        selectScrollView.removeItemById(gid)
        updateSelectButton()
        return true
    }

    /**
     * In mode 3, the session id is returned to the caller. Any other mode opens the session and
     * sets sessionCreated so that finish skips the exit animation.
     */
    private fun finishWithSession(sessionId: String) {
        if (type == AT_SESSION) {
            val intent = Intent()
            intent.putExtra("sessionId", sessionId)
            setResult(Activity.RESULT_OK, intent)
            this.finish()
        }else {
            ActivityNavigator.gotoSession(this, sessionId)
            sessionCreated = true
            this.finish()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The search menu is inflated only once; later calls find actionSearch already present and
        // return early.
        if (menu.findItem(R.id.actionSearch) != null) return super.onPrepareOptionsMenu(menu)
        this.menuInflater.inflate(R.menu.menu_search_button, menu)
        val searchItem = menu.findItem(R.id.actionSearch)
        val searchView = searchItem.actionView as SearchView

        searchView.isIconified = false
        UiStyleHelper.styleSearchView(this, searchView)
        searchView.findViewById<AutoCompleteTextView>(R.id.search_src_text).onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    // Hides the keyboard whenever the search field loses focus.
                    AppUtils.hideSoftInput(this@SessionCreatorActivity, v)
                }
            }
        }

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Expanding shows the search container; collapsing only hides it, so the fragment
                // and its state stay in place.
                showSearchFragment()
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchContainer.visibility = View.GONE
                return true
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Every keystroke runs a search; searchContacts expects the fragment that
                // showSearchFragment created when the item expanded.
                searchContacts(query)
                return true
            }
        })

        searchView.clearFocus()
        return super.onCreateOptionsMenu(menu)
    }

    private fun searchContacts(query: String) {
        searchMoreFragment!!.setSelection(true, this)
        searchMoreFragment!!.search(query)
    }

    private fun showSearchFragment() {
        if (searchMoreFragment == null) {
            val tag = "SessionCreator-SearchMoreFragment"
            // A fragment already registered under the tag is reused; otherwise a new one is added
            // with a search-type argument.
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null && fragment is SearchMoreFragment) {
                searchMoreFragment = fragment
            }
            if (searchMoreFragment == null) {
                searchMoreFragment = SearchMoreFragment()
                supportFragmentManager.beginTransaction()
                        .add(R.id.session_creator_search_fl, searchMoreFragment!!, tag).commit()

                val arg = Bundle()
                arg.putString("searchType", "1.result_contacts")
                searchMoreFragment!!.arguments = arg
            }
        }
        searchContainer.visibility = View.VISIBLE
    }

    override fun onSelect(key: SearchResult): Boolean {
        // Results that are not users report success without changing anything; users go through
        // addSelectedUser, so the member cap still applies.
        if (key !is UserItem) {
            return true
        }
        val user = key.user
        val uiBaseUserItem = UISimpleUserInfo()
        uiBaseUserItem.gid = user.gid
        val name = MessageHelper.getDisplayName(user)
        uiBaseUserItem.name = name
        return addSelectedUser(uiBaseUserItem)
    }

    override fun onRemove(key: SearchResult): Boolean {
        if (key !is UserItem) {
            return true
        }
        return removeSelectedUser(key.gid)
    }

    override fun contain(key: SearchResult): SelectHelper.Type {
        if (key !is UserItem) {
            return SelectHelper.Type.No
        }

        val id = key.gid
        // Fixed is checked before selected, so a gid present in both lists reports Fix.
        if (fixGids.contains(id)) {
            return SelectHelper.Type.Fix
        }
        if (selectedGids.contains(id)) {
            return SelectHelper.Type.Selected
        }


        return SelectHelper.Type.No
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    fun onCreateMultipleSessionSuccess(errCode: Int, session: SessionInfo?) {
        // The isFinishing guard stops a late notification from navigating or showing a hint on an
        // activity that is already closing.
        if (isFinishing) return

        // Only error code 0 with a session counts as success; any other code is turned into a
        // message by AppUtils.
        if (errCode == 0 && session != null) {
            finishWithSession(session.sessionId)
        }else {
            val hint = AppUtils.getConversationErrorMessage(errCode)
            showHint(hint, false)
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    fun onCreateSingleSessionSuccess(success: Boolean, session: SessionInfo?) {
        if (isFinishing) return

        // This is the single-peer counterpart, which reports a boolean instead of an error code.
        if (success && session != null) {
            finishWithSession(session.sessionId)
        }else {
            val msg = getString(R.string.failed_to_start_up_conversation)
            showHint(msg, false)
        }
    }

    override fun finish() {
        super.finish()

        // When a session was opened or selected, the default transition is kept instead of the
        // slide-down.
        if (sessionCreated) {
            return
        }
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_session_creator
    }
}
