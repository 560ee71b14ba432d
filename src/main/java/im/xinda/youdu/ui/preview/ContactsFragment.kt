/*
 * Shows a contacts preview as one scrolling list with three headed sections: frequent users,
 * frequent sessions and frequent departments. onCreateView builds a HeaderWrapperAdapter per
 * section and joins them into one ItemListAdapter, then starts three loaders. Each loader's
 * callback puts a new content adapter into its section and redraws the whole list. Notification
 * handlers, registered for the life of the view, either rerun a loader after a successful add or
 * remove, or just redraw. The section fields and adapter stay null until onCreateView runs, which
 * is why handlers and callbacks reach them through safe calls.
 */
package im.xinda.youdu.ui.preview

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.FreqGroup
import im.xinda.youdu.item.UISimpleUserInfo
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.ui.activities.UserActivity
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.adapter.SessionListAdapter2
import im.xinda.youdu.ui.adapter.UserSelectAdapter
import im.xinda.youdu.ui.adapter.HeaderWrapperAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.UiStyleHelper
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.Signable

class ContactsFragment : Fragment() {

    //通讯录组
    var contactsSection: HeaderWrapperAdapter? = null
        private set

    //群组组
    var groupsSection: HeaderWrapperAdapter? = null
        private set

    //部门组
    var departmentSection: HeaderWrapperAdapter? = null
        private set

    var recyclerView: YDRecyclerView? = null
        private set

    /**
     * The combined adapter over all three sections; onFreqDataReady uses its null value to skip
     * loading before any view exists.
     */
    var adapter: ItemListAdapter? = null
        private set


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Paired with unregister in onDestroyView, so the annotated handlers below only receive
        // events while a view exists.
        NotificationDispatcher.register(this)

        // Inflating with a null parent means the layout params on the root of the layout are not
        // applied.
        val view = inflater.inflate(R.layout.fragment_with_emptyview, null)

        recyclerView = view.findViewById(R.id.recyclerView)

        // Runs only after recyclerView is assigned, because updateWaterMark does nothing while
        // recyclerView is null.
        updateWaterMark()


        recyclerView!!.layoutManager = LinearLayoutManager(activity)

        recyclerView!!.addItemDecoration(LineDividerDecoration())

        // Each section starts with no content; its contentAdapter is set later by the matching
        // loader's callback.
        contactsSection = HeaderWrapperAdapter(activity!!, getString(R.string.common_contacts), null)

        groupsSection = HeaderWrapperAdapter(activity!!, getString(R.string.common_groups), null)

        departmentSection = HeaderWrapperAdapter(activity!!, getString(R.string.common_department), null)

        val sections = ArrayList<ItemList>()

        // The order of these adds is the on-screen order: contacts, then groups, then departments.
        // Each helper reads the section field when asked, so it returns the wrapper currently
        // stored there.
        sections.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper(object : ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                return this@ContactsFragment.contactsSection as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        }))

        sections.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper((object : ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                return this@ContactsFragment.groupsSection as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        })))

        sections.add(ItemList().setSpanCount(0).setGapSize(0).setGroupHelper((object : ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                return this@ContactsFragment.departmentSection as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        })))


        // Throws if the fragment is not attached to a context.
        adapter = ItemListAdapter(context!!, sections)

        recyclerView!!.adapter = adapter

        // The three loads are independent and may finish in any order; each one refreshes the
        // whole list on completion.
        loadFreqUsers()

        loadFreqSessions()

        loadFreqDepts()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationDispatcher.unregister(this)
    }

    /**
     * Sorts the frequent users, shows them with selection turned off and details hidden when
     * status is hidden, then requests signatures for the same users.
     */
    private fun loadFreqUsers() {
        AppRuntime.getModelManager().fileModel.loadAllFreqUsers(object : Callback<List<UISimpleUserInfo>> {
            override fun onResult(userList: List<UISimpleUserInfo>?) {
                // The result can arrive after the fragment has left its activity; returning here
                // avoids the activity!! below throwing.
                if (activity == null)
                    return

                AppUtils.sortContacts(userList)

                val userSelectAdapter = UserSelectAdapter(activity!!, userList)

                userSelectAdapter.setSelected(false )

                userSelectAdapter.setHideDetail(AppRuntime.getModelManager().cacheModel.isStatusHidden())

                contactsSection?.contentAdapter = userSelectAdapter

                adapter?.notifyDataSetChanged()

                val manager = AppRuntime.getModelManager().orgModel
                manager.requestSignatures(userList as List<Signable>)
            }
        })
    }

    private fun loadFreqSessions() {

        AppRuntime.getModelManager().fileModel.loadFavoriteSessionItems(object : Callback<List<FreqGroup>> {
            override fun onResult(freqGroups: List<FreqGroup>?) {

                if (activity == null)
                    return
                // A new adapter replaces the old one on every load, so a reload shows the fresh
                // list in full.
                val sessionListAdapter2 = SessionListAdapter2(activity!!, freqGroups)

                groupsSection?.contentAdapter = sessionListAdapter2

                adapter?.notifyDataSetChanged()
            }
        })
    }

    private fun loadFreqDepts() {
        AppRuntime.getModelManager().fileModel.loadFreqDepts(object : Callback<DepartmentNode> {
            override fun onResult(root: DepartmentNode?) {

                if (activity == null)
                    return

                // Throws if the loader reports a null root.
                val departmentAdapter = DepartmentAdapter(activity!!, root!!)

                departmentAdapter.setHideStatus(AppRuntime.getModelManager().cacheModel.isStatusHidden())

                departmentSection?.contentAdapter = departmentAdapter

                // Clicking a department item asks the org model to check its expansion and then
                // requests signatures for its users.
                departmentAdapter.setOnDepartmentClickListener(object : DepartmentAdapter.DepartmentClickListener {
                    override fun onDepartmentItemClick(v: View, position: Int, uiDepartmentNode: DepartmentNode) {

                        AppRuntime.getModelManager().orgModel.checkDeptExpand(uiDepartmentNode.info)

                        loadChildren(uiDepartmentNode)
                    }

                    override fun onDepartmentClick(v: View, position: Int) {}
                })

                adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Requests signatures only for an expanded node that has users; for example, an expanded node
     * with userCount 0 requests nothing.
     */
    private fun loadChildren(root: DepartmentNode) {

        if (root.expanded && root.userCount > 0) {

            AppRuntime.getModelManager().orgModel.requestSignatures(root.users)
        }
    }

    //**************************************    Notification   *********************************************//

    @NotificationHandler(name = "kCheckUIDepartmentInfoWithUpdate")
    private fun onNodeUpdated(entId: Int, parentId: Long, deptId: Long) {
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("onNodeUpdated:$entId,$parentId,$deptId")
        }
        // Null when the department section has not loaded yet, in which case there is nothing to
        // update.
        val root = (departmentSection?.contentAdapter as DepartmentAdapter?)?.root

        if (root == null) {
            return
        }
        // Recounts visible rows before the redraw so the row count matches the new expansion
        // state.
        root.updateVisibleCount()
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "ADD_FREQ_DEPT_RESULT")
    private fun onAddFreqDept(deptId: Long, result: Boolean) {
        // Adding and removing share the same handling: success reloads the whole department
        // section and failure changes nothing.
        this.onRemFreqDept(deptId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    private fun onRemFreqDept(deptId: Long, result: Boolean) {
        if (result) {
            loadFreqDepts()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private fun onAddFreqUser(gid: Long, result: Boolean) {
        // Same as removal: a successful add reloads the frequent users section.
        this.onRemoveFreqUser(gid, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private fun onRemoveFreqUser(gid: Long, result: Boolean) {
        if (result) {
            loadFreqUsers()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSession(sessionId: String, result: Boolean) {
        // Same as removal: a successful add reloads the frequent sessions section.
        this.onRemoveSession(sessionId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSession(sessionId: String, result: Boolean) {
        if (result) {
            loadFreqSessions()
        }
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(session: String) {
        // Reloads only when the exited session is one of those currently shown in the groups
        // section.
        val adapter = groupsSection?.contentAdapter as SessionListAdapter2?
        if (adapter != null) {
            if (adapter.containsSession(session)) {
                loadFreqSessions()
            }
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun onFreqDataReady() {
        // Before onCreateView has built the adapter there are no sections to fill, so loading is
        // skipped.
        if (adapter == null) {
            return
        }
        loadFreqUsers()
        loadFreqSessions()
        loadFreqDepts()
    }


    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        // The arguments are not used; any department state change simply redraws the list.
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {

        // Despite its name, this holds the users list of the contacts section, which is sorted
        // again under the new preference.
        val selectAdapter = (contactsSection?.contentAdapter as UserSelectAdapter?)?.users

        if (selectAdapter != null)
            AppUtils.sortContacts(selectAdapter)

        adapter?.notifyDataSetChanged()

    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // Redraws only when the downloaded avatar's gid matches UserActivity.lastGid as a string.
        if (UserActivity.lastGid.toString() == gid) {
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        // The watermark text comes from the profile summary, so a change to the user's own info
        // redraws it.
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // When the watermark is enabled it shows the profile summary in white; when disabled, null
        // is passed.
        recyclerView?.setWaterMark(if(AppRuntime.getModelManager().cacheModel.isWaterMarkEnabled()) UiStyleHelper.getProfileSummary() else null, Color.WHITE)
    }
}
