/*
 * Shows the user's frequent departments in a list and, when started with the "selected" extra,
 * lets the user pick members whose gids go back to the caller. handleIntent reads the selection
 * extras first. loadDataAndBindListeners then builds a one-group ItemListAdapter whose inner
 * adapter is created later by initTag, after the departments load asynchronously. In selection
 * mode, selectedGids is the shared state: department checkboxes, single users, the sub-selector
 * result and the chip bar all change it, and initToolbarViews keeps the confirm button count in
 * step with the chips. Leaving through confirm, back or home returns SELECTED_GIDS with RESULT_OK
 * or RESULT_CANCELED.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.UISimpleUserInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.UiStyleHelper

import java.io.Serializable
import kotlin.math.max

class FavoriteDepartmentActivity : BaseActivity() {
    lateinit var recyclerView: YDRecyclerView

    var adapter: ItemListAdapter? = null
    var departmentAdapter: DepartmentAdapter? = null

    lateinit var bottomLl: LinearLayout
    lateinit var selectScrollView: CustomHorizontalScrollView
    lateinit var selectButton: ColorGradButton

    var invite = false
    var selected = false

    /**
     * Only set in selection mode and stays null otherwise, so every method that uses it with !!
     * must only run when selected is true; onActivityResult can replace it with the list returned
     * by the sub-selector.
     */
    private var selectedGids: ArrayList<Long>? = null
    /**
     * These gids count against maxSelect but are never added to or removed from selectedGids here.
     */
    private var fixedGids: ArrayList<Long>? = null
    private var maxSelect = 80
    /**
     * Stays empty unless selection mode is on; initToolbarViews builds the button label from it.
     */
    private var confirmText = ""


    override fun getContentViewId(): Int =
        R.layout.activity_favorite_department

    override fun handleIntent(intent: Intent): Boolean {
        selected = intent.getBooleanExtra("selected", false)
        invite = intent.getBooleanExtra("invite", false)
        // When selected is true, the caller must supply both gid lists, because the non-null casts
        // fail on a missing extra.
        if (selected) {
            selectedGids = intent.getSerializableExtra("selectedGids") as ArrayList<Long>
            fixedGids = intent.getSerializableExtra("fixedGids") as ArrayList<Long>
            maxSelect = intent.getIntExtra("maxSelect", 80)
            confirmText = getString(R.string.confirm)
        }
        return false
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = getString(if (invite) R.string.invite_workmate else R.string.common_department)
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.recyclerView)
        bottomLl = findViewById(R.id.user_select_bottom_ll)
        selectButton = findViewById(R.id.user_select_button)
        selectScrollView = findViewById(R.id.user_select_scrollview)
    }

    override fun loadDataAndBindListeners() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(LineDividerDecoration())
        updateWaterMark()

        // One group with no span or gap; the helper reads departmentAdapter each time it is asked,
        // so the list is empty until initTag creates that adapter and calls notifyDataSetChanged.
        val list = listOf(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                return departmentAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        }))
        adapter = ItemListAdapter(this, list)
        recyclerView.adapter = adapter

        // The chip bar and confirm button exist only in selection mode; setupSelectedBar needs
        // selectedGids, which is set only then.
        bottomLl.visibility = if (selected) View.VISIBLE else View.GONE
        if (selected) {
            setupSelectedBar()
        }

    }

    override fun initSecondaryIfOvermuch() {
        initTag()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        recyclerView.setWaterMark(if (AppRuntime.modelManager.cacheModel.isWaterMarkEnabled) UiStyleHelper.getProfileSummary() else null, -1)
    }

    private fun initTag() {
        AppRuntime.modelManager.fileModel.loadFreqDepts(object : Callback<DepartmentNode> {
            override fun onResult(rootNode: DepartmentNode) {
                // The load is asynchronous, so a result that arrives after the activity began
                // finishing is dropped rather than bound to dead views.
                if (isFinishing) {
                    return
                }
                departmentAdapter = DepartmentAdapter(this@FavoriteDepartmentActivity, rootNode)
                departmentAdapter!!.setHideStatus(AppRuntime.modelManager.cacheModel.isStatusHidden)
                departmentAdapter!!.setOnDepartmentClickListener(object : DepartmentAdapter.DepartmentClickListener {
                    override fun onDepartmentItemClick(view: View, position: Int, uiDepartmentNode: DepartmentNode) {
                        addDepartmentMembers(uiDepartmentNode)
                    }

                    override fun onDepartmentClick(view: View, position: Int) {
                        when (view.id) {
                            R.id.department_checkbox, R.id.department_second_checkbox -> {
                                val node = view.tag as DepartmentNode
                                val state = departmentAdapter?.getDepartmentState(node)
                                // Only states 0 and 1 toggle the department, and 0 leads to
                                // selecting it; any other state reported by the adapter leaves the
                                // click with no effect.
                                if (state != null && state == 0 || state != null && state == 1) {
                                    if (state == 0) {
                                        selectDepartment(node)
                                    } else {
                                        deselectDepartment(node)
                                    }
                                    // A collapsed top-level department is expanded through
                                    // toggleExpand instead of a full refresh; in every other case
                                    // the whole list is redrawn so the checkbox states update.
                                    if (!node.expanded && view.id == R.id.department_checkbox) {
                                        departmentAdapter?.toggleExpand(node)
                                    } else {
                                        adapter?.notifyDataSetChanged()
                                    }
                                }
                            }
                            R.id.department_second_ll -> {
                                val deptNode = view.tag as DepartmentNode
                                // Request code 1 is the one onActivityResult handles; the
                                // sub-selector receives the current selectedGids and fixedGids
                                // lists.
                                ActivityNavigator.openEnterpriseDeptSelector(this@FavoriteDepartmentActivity, selectedGids, fixedGids,
                                        1, maxSelect, position, deptNode.deptId)
                            }
                            R.id.department_user_ll -> {
                                val userInfo = view.tag as UISimpleUserInfo
                                val state = departmentAdapter?.getSelectState(userInfo.gid)
                                // addUser returns false at the limit, so the list is only redrawn
                                // when the selection really changed.
                                val success = when {
                                    state != null && state == 0 -> addUser(userInfo)
                                    state != null && state == 1 -> removeUser(userInfo.gid)
                                    else -> false
                                }
                                if (success) {
                                    departmentAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                })
                // The adapter is given the same list objects this activity changes, so its select
                // states follow later additions and removals.
                if (selected) departmentAdapter!!.enterSelectMode(selectedGids!!, fixedGids!!, maxSelect)
                adapter?.notifyDataSetChanged()
            }
        })
    }

    private fun selectDepartment(node: DepartmentNode) {
        // A department without members cannot be selected, and a hint is shown instead.
        if (node.userCount == 0) {
            showHint(getString(R.string.unable_to_select_dept_no_member_in_this_department), false)
            return
        }

        // Members already selected or fixed are skipped, so they are not added twice and do not use
        // up free slots.
        val selectableCount = arrayListOf<UISimpleUserInfo>()
        node.users!!.forEach {
            if (!selectedGids!!.contains(it.gid) && !fixedGids!!.contains(it.gid)) {
                selectableCount.add(it)
            }
        }
        // Free slots are maxSelect minus selected and fixed; with 80, 70 selected and 5 fixed, 5
        // are free, so a department adding 6 new members is refused whole and one adding 5 is
        // accepted. max(0, more) keeps the hint from showing a negative number.
        val more = maxSelect - selectedGids!!.size - fixedGids!!.size
        if (selectableCount.size > more) {
            showHint(getString(R.string.fs_selection_limit, "${max(0, more)}"), false)
            return
        }

        selectableCount.forEach {
            selectedGids!!.add(it.gid)
        }
        addSelectedItems(selectableCount)
    }

    private fun deselectDepartment(node: DepartmentNode) {
        // Every member is removed, including gids that were selected one by one; fixed gids are
        // never in selectedGids, so removing them from the list has no effect.
        node.users!!.forEach {
            selectedGids!!.remove(it.gid)
            removeUserItem(it.gid)
        }
    }

    fun addUser(uiSimpleUserInfo: UISimpleUserInfo): Boolean {
        val more = maxSelect - selectedGids!!.size - fixedGids!!.size
        // For example, 78 selected plus 2 fixed with maxSelect 80 leaves 0 slots, so the hint is
        // shown and nothing is added.
        if (more == 0) {
            showHint(getString(R.string.fs_selection_limit, "${max(0, more)}"), false)
            return false
        }
        selectedGids!!.add(uiSimpleUserInfo.gid)
        addSelectedItem(uiSimpleUserInfo)
        return true
    }

    fun removeUser(gid: Long): Boolean {
        selectedGids!!.remove(gid)
        removeUserItem(gid)
        return true
    }

    fun removeAllSelected() {
        // The chips are cleared by the scroll view that triggers this; the call only empties the
        // list and redraws the checkboxes.
        selectedGids?.clear()
        adapter?.notifyDataSetChanged()
    }

    fun removeUser(id: Any?) {
        // The chip id comes back untyped and is read through its string form, so an id that is not
        // numeric throws NumberFormatException.
        val gid = id.toString().toLong()
        selectedGids?.remove(gid)
        adapter?.notifyDataSetChanged()
    }

    private fun addSelectedItem(user: UISimpleUserInfo) {
        selectScrollView.addItem(user.gid, user.name)
        selectScrollView.scrollToEnd()
        initToolbarViews()
    }

    private fun addSelectedItems(users: List<UISimpleUserInfo>) {
        users.forEach {
            selectScrollView.addItem(it.gid, it.name)
        }
        selectScrollView.scrollToEnd()
        initToolbarViews()
    }

    fun removeUserItem(gid: Long) {
        selectScrollView.removeItemById(gid)
        initToolbarViews()
    }

    private fun initToolbarViews() {
        // With confirmText "Confirm" and three chips the label reads "Confirm(3)"; with no chips
        // the button is disabled and shows only confirmText.
        selectButton.isEnabled = selectScrollView.selectCount > 0
        selectButton.text = if (selectButton.isEnabled) confirmText + "(" + selectScrollView.selectCount + ")" else confirmText
    }

    private fun addDepartmentMembers(node: DepartmentNode) {
        // Contacts are followed only for an expanded department that has members.
        if (!node.expanded || node.userCount <= 0) {
            return
        }
        AppRuntime.modelManager.chatModel.followContacts(node.users)
    }

    private fun cancelSelection() {
        // Even on cancel the current gids are returned, so the caller can see what the list held
        // when the user left.
        if (selected) {
            val intent = Intent()
            intent.putExtra("SELECTED_GIDS", selectedGids as Serializable?)
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

    private fun confirmSelection() {
        if (selected) {
            val intent = Intent()
            intent.putExtra("SELECTED_GIDS", selectedGids as Serializable?)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    // 设置选人栏
    private fun setupSelectedBar() {
        // Sets the initial button state before any chips exist; restoreSelectedItems at the end
        // refreshes it again once the chips are added.
        initToolbarViews()
        selectScrollView.setOnRemoveAllListener(object : CustomHorizontalScrollView.OnRemoveAllListener {
            override fun onItemSelected(user: Any?) {
                removeUser(user)
                initToolbarViews()
            }

            override fun onRemoveAll() {
                removeAllSelected()
                initToolbarViews()
            }
        })

        selectButton.setOnClickListener {
            // Guards against confirming an empty selection even if a click arrives while the
            // button shows no count.
            if (selectScrollView.selectCount == 0) return@setOnClickListener
            confirmSelection()
        }

        restoreSelectedItems()
    }

    /**
     * Rebuilds one chip per selected gid, using the display name looked up through the org model;
     * this runs at setup and again after the sub-selector is cancelled.
     */
    private fun restoreSelectedItems() {
        val userList = arrayListOf<UISimpleUserInfo>()
        selectedGids!!.forEach {
            val modelManager = AppRuntime.modelManager.orgModel
            val userInfo = MessageHelper.getDisplayName(modelManager.getUser(it))
            val info = UISimpleUserInfo().apply {
                gid = it
                name = userInfo
            }
            userList.add(info)
        }
        addSelectedItems(userList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the department sub-selector (request code 1) are handled, and data is
        // expected to be present for both outcomes.
        if (requestCode == 1 && (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK)) {
            selectedGids = data!!.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
            if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel the returned list replaces the local one, and the chips and adapter
                // state are rebuilt from it; on OK this activity finishes at once with that list.
                selectScrollView.reset()
                restoreSelectedItems()
                departmentAdapter?.enterSelectMode(selectedGids!!, fixedGids!!, maxSelect)
            } else {
                confirmSelection()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // cancelSelection already calls finish, and the event is still passed to the base class
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSelection()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            cancelSelection()
        }
        return super.onOptionsItemSelected(item)
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        // Department state changes only require a redraw of the visible list.
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreference(orgNamePreference: Int) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // Only an avatar for the gid in UserActivity.lastGid triggers a redraw; the two values are
        // compared as strings.
        if (UserActivity.lastGid.toString() == gid) {
            adapter?.notifyDataSetChanged()
        }
    }

}
