/*
 * Shows an organization's department tree in a RecyclerView and lets the user pick members up to a
 * limit. onCreateView builds the list of groups in one of two modes. In root mode there is an
 * enterprise header wrapping the main department adapter, plus one header per visible enterprise.
 * Otherwise there is a single group holding the department adapter. It then requests the tree, and
 * the results return through NotificationDispatcher handlers that update adapters and redraw.
 * Selection works on the selectedGids and fixedGids lists given by setSelection, and every change
 * is mirrored to the host through DeptActivity casts.
 */
package im.xinda.youdu.ui.preview

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.EntInfo
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.UISimpleUserInfo
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.jgapi.UserState
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.DeptActivity
import im.xinda.youdu.ui.activities.UserActivity
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.adapter.HeaderWrapperAdapter
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.UiStyleHelper

class DeptSelectFragment : Fragment(), DepartmentAdapter.DepartmentClickListener,
    CustomHorizontalScrollView.OnRemoveAllListener {
    /**
     * Wraps departmentAdapter under a collapsible header titled with the enterprise name; it is
     * only initialized in root mode (deptId 0, no interrupt listener), which is why readers check
     * isInitialized first.
     */
    lateinit var expandOrgAdapter: HeaderWrapperAdapter
    var recyclerView: YDRecyclerView? = null
        private set
    var listAdapter: ItemListAdapter? = null
        private set
    /**
     * Groups rendered by listAdapter in order; index 0 holds the current department (directly or
     * inside expandOrgAdapter), and later indices, when present, are HeaderWrapperAdapter groups
     * whose data is an EntInfo.
     */
    val items: MutableList<ItemList> = ArrayList<ItemList>()
    private var departmentAdapter: DepartmentAdapter? =
        null
    private var emptyView: View? = null
    /**
     * Set by setSelection and mutated by the select and remove methods through !!, so setSelection
     * must run before any selection click.
     */
    private var selectedGids: ArrayList<Long>? = null
    private var fixedGids: ArrayList<Long>? = null
    private var interruptListener: DepartmentAdapter.UserSelectListener? =
        null
    /**
     * Pairs a department id with a node id to expand once that department's info arrives;
     * onDepartmentInfoUpdated uses it only if the first value matches deptId, and clears it in
     * every case.
     */
    private var pendingPosition: Pair<Long, Long>? = null

    private var entId = 0
    private var deptId: Long = 0
    /**
     * Upper bound on selected plus fixed members; stays 80 until setSelection overrides it.
     */
    private var selectLimit = 80

    /**
     * Missing argument keys leave entId and deptId at 0, and a deptId of 0 means the root
     * department.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getArguments() != null) {
            entId = getArguments()!!.getInt("kEntId", 0)
            deptId = getArguments()!!.getLong("kDeptId", 0)

            // Queues a root expansion with node id -1000 only when a listener is already set;
            // onDepartmentInfoUpdated later passes that id to expandDepartment.
            if (deptId == 0L && interruptListener != null)
                pendingPosition = Pair(deptId, -1000L)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Pairs with unregister in onDestroyView, so the annotated handlers only fire while the
        // view exists.
        NotificationDispatcher.register(this)
        val view: View =
            inflater.inflate(R.layout.fragment_with_emptyview, null)
        recyclerView = view.findViewById<YDRecyclerView>(R.id.recyclerView)

        // Must follow the recyclerView lookup above, since updateWaterMark does nothing while
        // recyclerView is null.
        updateWaterMark()

        emptyView = view.findViewById(R.id.emptyView)
        val imageView: TextView =
            emptyView!!.findViewById(R.id.listview_empty_tip)
        imageView.text = getString(R.string.no_member_in_this_department)

        // Starts from an empty node so an adapter exists before data arrives;
        // onDepartmentInfoUpdated later fills it via updateDepartment.
        val departmentInfo = UiDepartmentInfo()
        departmentAdapter = createDepartmentAdapter(DepartmentNode(departmentInfo))

        // Root mode shows the enterprise header group and loads the other enterprises; the else
        // branch shows the department adapter directly as the only group.
        if (deptId == 0L && interruptListener == null) {
            // 根部门
            expandOrgAdapter = HeaderWrapperAdapter(
                activity!!, AppRuntime.getModelManager().orgModel.enterpriseName,
                departmentAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            )
            expandOrgAdapter.expanded = true
            items.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {

                override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                    return expandOrgAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                }
            }))
            // Replaces items asynchronously, re-adding this same header group first.
            loadDepartments()
        } else {
            items.clear()
            items.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {

                override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                    return departmentAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                }
            }))
        }

        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))
        // Divider inset of 62dp, converted to pixels for the current screen density.
        val dp46: Int = AppUtils.dp2px(YouduApp.getContext(), 62f)
        recyclerView!!.addItemDecoration(
            LineDividerDecoration(dp46)
        )

        listAdapter = ItemListAdapter(activity!!, items)
        recyclerView!!.setAdapter(listAdapter)

        // Asynchronous; the tree arrives later through the kBuildUIDepartmentInfoSuccess
        // notification handled by onBuildTree.
        AppRuntime.getModelManager().orgModel.loadDeptNode(entId, deptId, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationDispatcher.unregister(this)
    }

    /**
     * Gives every new adapter the current selection lists (only when both are set), the user
     * listener, this fragment as click listener and the hidden-status preference, so adapters
     * created later behave like existing ones.
     */
    private fun createDepartmentAdapter(node: DepartmentNode): DepartmentAdapter {
        val adapter = DepartmentAdapter(
            activity!!,
            node
        )
        if (selectedGids != null && fixedGids != null) adapter.enterSelectMode(
            selectedGids!!,
            fixedGids!!,
            selectLimit
        )
        adapter.setOnUserSelectListener(interruptListener)
        adapter.setOnDepartmentClickListener(this)
        adapter.setHideStatus(AppRuntime.getModelManager().cacheModel.isStatusHidden())
        return adapter
    }

    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(title: String) {
        // The title notification can arrive in non-root mode, where the header was never built.
        if (!::expandOrgAdapter.isInitialized) return
        expandOrgAdapter.title = title
        expandOrgAdapter.notifyDataSetChanged()
    }


    /**
     * Level 0 returns the main adapter; any other level returns the content adapter of the group
     * at index 1, or null when there is no such group or header.
     */
    private fun getDepartmentAdapterAt(level: Int): DepartmentAdapter? {
        if (level == 0) {
            return departmentAdapter
        } else {
            if (1 < items.size) {
                val groupHelper: ItemGroupHelper? = items[1].getGroupHelper()
                val headerAdapter: HeaderWrapperAdapter? =
                    groupHelper?.getAdapter() as HeaderWrapperAdapter?
                return if (headerAdapter != null) headerAdapter.contentAdapter as DepartmentAdapter? else null
            }
            return null
        }
    }

    @NotificationHandler(name = "kBuildUIDepartmentInfoSuccess")
    private fun onBuildTree(entId: Int, departmentInfo: UiDepartmentInfo) {
        // Results for the main department go to onDepartmentInfoUpdated; the loop below handles
        // root trees only when no interrupt listener is set.
        if ((entId == 0 || departmentInfo.deptId != 0L) || interruptListener != null)
            onDepartmentInfoUpdated(entId, departmentInfo)
        else {
            // Skips index 0 and finds the enterprise header whose EntInfo id matches; that header
            // gets a fresh adapter built from the tree, and the search stops.
            for (index in 1 until items.size) {
                val groupHelper: ItemGroupHelper? = items[index].getGroupHelper()
                val headerAdapter: HeaderWrapperAdapter? =
                    groupHelper?.getAdapter() as HeaderWrapperAdapter?
                if (headerAdapter != null) {
                    val info: EntInfo = headerAdapter.data as EntInfo
                    if (info.getEntId() == entId) {
                        headerAdapter.contentAdapter =
                            createDepartmentAdapter(DepartmentNode.create(departmentInfo))
                                    as RecyclerView.Adapter<RecyclerView.ViewHolder>
                        headerAdapter.notifyDataSetChanged()
                        return
                    }
                }
            }
            return
        }
    }

    /**
     * Does nothing outside root mode; the callback rebuilds items from scratch, putting the main
     * header first and then one header per shown enterprise, each with no content until its tree
     * arrives.
     */
    fun loadDepartments() {
        if (deptId != 0L)
            return
        AppRuntime.getModelManager().orgModel.getRacList(Callback<List<EntInfo>> { infos ->
            items.clear()
            items.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {

                override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                    return expandOrgAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                }
            }))
            for (info in infos) {
                // Hidden enterprises get no group and no load request.
                if (!info.isShow())
                    continue
                val headerAdapter = HeaderWrapperAdapter(
                    activity!!, info.getName(), null
                )
                headerAdapter.data = info
                items.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {

                    override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                        return headerAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                    }
                }))
                // Each enterprise's root tree comes back later through onBuildTree, which attaches
                // it to this header by matching entId.
                AppRuntime.getModelManager().orgModel.loadDeptNode(info.getEntId(), 0L, false)
            }
            listAdapter?.notifyDataSetChanged()
        })
    }

    /**
     * Ignores results for another department or level, so a load still in flight after selectDept
     * changed deptId is dropped.
     */
    fun onDepartmentInfoUpdated(level: Int, uiDepartmentInfo: UiDepartmentInfo) {
        if (uiDepartmentInfo.deptId != deptId || level != uiDepartmentInfo.level)
            return
        // The empty tip shows only for a non-root department that has no children.
        if (emptyView != null) emptyView!!.setVisibility(if (deptId == 0L || uiDepartmentInfo.hasChildren()) View.GONE else View.VISIBLE)
        if (departmentAdapter != null) departmentAdapter!!.updateDepartment(uiDepartmentInfo)
        var position = 0
        // Expanding returns a row offset used for scrolling below; for example, pendingPosition
        // (5, 42) with deptId 5 expands node 42.
        if (pendingPosition != null && pendingPosition!!.first == deptId) {
            position =
                departmentAdapter!!.root.expandDepartment(pendingPosition!!.second)
        }
        pendingPosition = null
        listAdapter?.notifyDataSetChanged()

        val root = departmentAdapter?.root!!
        refreshSelectedUsers(root)
        // Scrolls to the top, then down by position rows counted as 56dp plus 1px each; position 3
        // at density 3 gives 3*168+3 = 507px.
        recyclerView?.scrollToPosition(0)
        if (position > 0) {
            recyclerView?.scrollBy(
                0, position * AppUtils.dp2px(
                    getContext(), 56f
                ) + position
            )
        }
    }

    /**
     * Calls followContacts only for an expanded node that has users; otherwise it does nothing.
     */
    private fun refreshSelectedUsers(node: DepartmentNode) {
        if (node.expanded && node.userCount > 0) {
            AppRuntime.getModelManager().chatModel.followContacts(node.users)
        }
    }

    @NotificationHandler(name = "kCheckUIDepartmentInfoWithUpdate")
    private fun onNodeUpdated(entId: Int, parentId: Long, deptId: Long) {
        // Acts only when the changed node's parent is this fragment's department.
        if ((entId != this.entId && parentId != 0L) || this.deptId != parentId)
            return
        val adapter: DepartmentAdapter? = getDepartmentAdapterAt(entId)
        if (adapter != null) {
            // Recounts the visible rows after a child node changed, before the list is redrawn.
            val root = adapter.root
            root?.updateVisibleCount()
        }
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Stored for adapters created later and applied to the existing main adapter right away.
     */
    fun setInterruptListener(interruptListener: DepartmentAdapter.UserSelectListener) {
        this.interruptListener = interruptListener
        if (departmentAdapter != null) departmentAdapter!!.setOnUserSelectListener(interruptListener)
    }

    /**
     * Switches department within the same enterprise and ignores other enterprise ids; the view
     * refreshes once the load result reaches onDepartmentInfoUpdated.
     */
    fun selectDept(entId: Int, deptId: Long) {
        if (entId != this.entId)
            return
        this.deptId = deptId
        pendingPosition = null
        AppRuntime.getModelManager().orgModel.loadDeptNode(entId, deptId, false)
    }

    /**
     * Same as selectDept, but also records which node to expand and scroll to once the department
     * loads.
     */
    fun selectDeptAndPosition(entId: Int, deptId: Long, position: Long) {
        if (entId != this.entId)
            return
        this.deptId = deptId
        pendingPosition = Pair(deptId, position)
        AppRuntime.getModelManager().orgModel.loadDeptNode(entId, deptId, false)
    }

    /**
     * Keeps the caller's lists by reference, so changes made here and in the caller are shared;
     * existing adapters enter select mode right away.
     */
    fun setSelection(
        selectedGids: ArrayList<Long>,
        fixedGids: ArrayList<Long>,
        selectLimit: Int
    ) {
        this.selectedGids = selectedGids
        this.fixedGids = fixedGids
        this.selectLimit = selectLimit

        if (departmentAdapter != null) departmentAdapter!!.enterSelectMode(selectedGids, fixedGids, selectLimit)
        // Index 0 is covered above through departmentAdapter; enterprise headers that have no
        // content yet are skipped and pick up the lists in createDepartmentAdapter.
        for (i in 1 until items.size) {
            val groupHelper: ItemGroupHelper? = items[i].getGroupHelper()
            val headerAdapter: HeaderWrapperAdapter? =
                groupHelper?.getAdapter() as HeaderWrapperAdapter?
            val adapter = headerAdapter?.contentAdapter as DepartmentAdapter?
            if (adapter != null) adapter.enterSelectMode(selectedGids, fixedGids, selectLimit)
        }
    }

    override fun onDepartmentClick(view: View, position: Int) {
        when (view.getId()) {
            // Both checkbox ids toggle selection of every user in the tagged node.
            R.id.department_checkbox, R.id.department_second_checkbox -> {
                val node: DepartmentNode = view.getTag() as DepartmentNode
                val state: Int? = departmentAdapter?.getDepartmentState(node)
                // Continues only when the state is 0 (select) or 1 (deselect); a null or any other
                // state ignores the click.
                if (state == null || state != 0) if (state == null || state != 1) return
                if (state == 0) selectDeptNode(node) else deselectDeptNode(node)

                // The first checkbox on a collapsed node expands it instead of only redrawing;
                // every other case just redraws the list.
                if (node.expanded || view.getId() != R.id.department_checkbox) {
                    listAdapter?.notifyDataSetChanged()
                } else {
                    departmentAdapter?.toggleExpand(node)
                }
            }
            // Opens a nested selector for the tagged department, passing the same lists, the limit
            // and the clicked position.
            R.id.department_second_ll -> {
                val node: DepartmentNode = view.getTag() as DepartmentNode
                ActivityNavigator.openEnterpriseDeptSelector(
                    context,
                    selectedGids,
                    fixedGids,
                    1,
                    selectLimit,
                    position,
                    node.deptId
                )
            }
            R.id.department_user_ll -> {
                val user: UISimpleUserInfo =
                    view.getTag() as UISimpleUserInfo
                var state: Int? = null
                if (departmentAdapter != null) state =
                    departmentAdapter!!.getSelectState(user.getGid())
                if (state == null || state != 0) if (state == null || state != 1) return
                // Returns without redrawing when adding is refused because of the limit.
                if (if (state == 0) !addUser(user) else !removeUser(user.getGid())) return
                departmentAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reacts only when the node is now expanded: it asks the model to check the department and
     * follows the department's users.
     */
    override fun onDepartmentItemClick(view: View, position: Int, uiDepartmentNode: DepartmentNode) {
        if (!uiDepartmentNode.expanded)
            return
        AppRuntime.getModelManager().orgModel.checkDeptExpand(uiDepartmentNode.info)
        refreshSelectedUsers(uiDepartmentNode)
    }

    @SuppressLint("StringFormatMatches")
    private fun selectDeptNode(node: DepartmentNode) {
        // A department without members cannot be selected; a hint tells the user why.
        if (node.userCount == 0) {
            (getContext() as BaseActivity).showHint(
                getString(R.string.unable_to_select_dept_no_member_in_this_department),
                false
            )
            return
        }
        val list = ArrayList<UISimpleUserInfo>()
        for (user in node.users!!) {
            if (!selectedGids!!.contains(user.getGid()))
                list.add(user)
        }
        val limit = selectLimit
        val withoutSelected = limit - selectedGids!!.size
        val remaining = withoutSelected - fixedGids!!.size
        if (list.size > remaining) {
            (context as BaseActivity).showHint(
                getString(R.string.fs_selection_limit, "" + Math.max(0, remaining)),
                false
            )
            return
        }
        // Gids are added here, and the users are then passed to the host DeptActivity in one
        // batch.
        for (user in list) {
            selectedGids!!.add(user.getGid())
        }
        (context as DeptActivity).addUserItems(list)
    }

    /**
     * Removes each user of the node from the selection and from the host's list, whether that user
     * was selected or not.
     */
    private fun deselectDeptNode(node: DepartmentNode) {
        val list = node.users
        val deptActivity = context as DeptActivity
        for (user in list!!) {
            selectedGids!!.remove(user.getGid())
            deptActivity.removeUserItem(user.getGid())
        }
    }

    /**
     * Returns false and shows a hint when remaining is 0; for example, limit 80 with 75 selected
     * and 5 fixed gives 0.
     */
    fun addUser(uiSimpleUserInfo: UISimpleUserInfo): Boolean {
        val limit = selectLimit
        val withoutSelected = limit - selectedGids!!.size
        val remaining = withoutSelected - fixedGids!!.size
        if (remaining == 0) {
            (context as BaseActivity).showHint(
                getString(R.string.fs_selection_limit, "" + Math.max(0, remaining)),
                false
            )
            return false
        }
        selectedGids!!.add(uiSimpleUserInfo.getGid())
        (context as DeptActivity).addUserItem(uiSimpleUserInfo)
        return true
    }

    /**
     * Always returns true, and only onDepartmentClick uses the result.
     */
    fun removeUser(userId: Long): Boolean {
        selectedGids!!.remove(userId)
        (context as DeptActivity).removeUserItem(userId)
        return true
    }

    /**
     * Clears the shared selection and redraws so every checkbox shows as unselected.
     */
    override fun onRemoveAll() {
        selectedGids?.clear()
        listAdapter?.notifyDataSetChanged()
    }

    override fun onItemSelected(item: Any?) {
        // The item's string form must parse as a Long gid, otherwise toLong throws
        // NumberFormatException.
        val gid = item.toString().toLong()
        selectedGids?.remove(gid)
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private fun onAddFreqUser(gid: Long, result: Boolean) {
        // An add result needs the same redraw as a remove result.
        onRemoveFreqUser(gid, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private fun onRemoveFreqUser(gid: Long, result: Boolean) {
        if (result) {
            listAdapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreference(preference: Int) {
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // Redraws only for the gid UserActivity shows last (lastGid).
        if (UserActivity.lastGid.toString() == gid) listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_POSITION_PREFERENCE")
    private fun onPosistionShowChanged() {
        // Redraws only when the cached hidden-status preference differs from what the main adapter
        // currently uses.
        if (departmentAdapter == null) return
        val hideStatus = AppRuntime.getModelManager().cacheModel.isStatusHidden()
        if (hideStatus != departmentAdapter!!.isHideStatus()) {
            departmentAdapter!!.setHideStatus(hideStatus)
            listAdapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // sharedUserInfo is set through setSharedUserInfo, and only that one user's detail result
        // is handled.
        val sharedInfo: UISimpleUserInfo? =
            sharedUserInfo
        if (sharedInfo != null && sharedInfo.getGid() == userInfo.getGid()) {
            sharedInfo.setUserInfo(userInfo)
            val gid = userInfo.getGid()

            // Returns quietly when the root tree of the user's enterprise is not loaded.
            val departmentInfo = AppRuntime.getModelManager().orgModel
                .getDeptNode(UserInfo.getEntId(gid), 0L) ?: return

            val list = ArrayList<UserState>()
            list.add(
                UserState(
                    gid, AppRuntime.getModelManager()
                        .chatModel.getState(gid)
                )
            )

            // Passes the enterprise root and a list seeded with this user's state to
            // collectOnlineUserIds before redrawing.
            MessageHelper.collectOnlineUserIds(departmentInfo, list)
            listAdapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // The watermark text is the profile summary when enabled, or null to clear it.
        recyclerView?.setWaterMark(
            if (AppRuntime.getModelManager().cacheModel
                    .isWaterMarkEnabled()
            ) UiStyleHelper.getProfileSummary() else null, -1
        )
    }

    companion object {

        /**
         * Static, so it outlives fragment instances and is shared by all of them.
         */
        private var sharedUserInfo: UISimpleUserInfo? = null
        fun setSharedUserInfo(uiSimpleUserInfo: UISimpleUserInfo?) {
            sharedUserInfo = uiSimpleUserInfo
        }
    }
}
