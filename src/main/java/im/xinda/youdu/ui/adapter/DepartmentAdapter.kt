/*
 * Renders a department tree held by a DepartmentNode root as a flat RecyclerView list, asking the
 * root for the row count and for a (view type, payload) pair at each position. Clicks on
 * department rows expand and collapse them; other clicks open departments and users, or hand off
 * to the DepartmentClickListener in select mode. Long presses on top-level departments open a
 * dialog of session and common-department actions. Select mode is entered through enterSelectMode,
 * which supplies the gid lists that checkbox states are computed from.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.UISimpleUserInfo
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.model.UserStateModel
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.holder.DepartmentHolder
import im.xinda.youdu.ui.adapter.holder.DepartmentSecondHolder
import im.xinda.youdu.ui.adapter.holder.DepartmentUserHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.preview.DeptSelectFragment
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.UiStyleHelper

class DepartmentAdapter(val context: Context, var root: DepartmentNode) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Both bitmaps are decoded once per adapter and shared by all department rows; bindDepartment
     * shows closeIcon for an expanded node and openIcon for a collapsed one.
     */
    private val openIcon = BitmapFactory.decodeResource(context.resources, R.drawable.list_department_on)
    private val closeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.list_department_off)

    private var listener: DepartmentClickListener? = null
    private var userSelectListener: UserSelectListener? = null
    private var hideStatus = false

    fun setOnDepartmentClickListener(listener: DepartmentClickListener?) { this.listener = listener }

    fun setOnUserSelectListener(listener: UserSelectListener?) { userSelectListener = listener }

    fun isHideStatus(): Boolean = hideStatus

    fun setHideStatus(hide: Boolean) { hideStatus = hide }
    /**
     * Set only by enterSelectMode; nothing here turns it off again, so the adapter stays in select
     * mode once entered.
     */
    private var editMode = false
    /**
     * A department with more users than this always gets checkbox state 0 in getDepartmentState.
     */
    private var maxMembers = 80
    /**
     * Both gid lists are lateinit and assigned only in enterSelectMode, so getSelectState, isFixed
     * and isSelected throw if called before it.
     */
    private lateinit var selectedGids: List<Long>
    private lateinit var fixedGids: List<Long>

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        // Types 0 and 2 both use the user holder, with 2 drawn indented; 1 and 3 are the two
        // department row layouts. Any other type leaves viewHolder null, and the !! below throws.
        when (type) {
            0, 2 -> {
                val userViewHolder = DepartmentUserHolder.create(context, parent)
                userViewHolder.setIndented(type == 2)
                viewHolder = userViewHolder
            }
            1 -> viewHolder = DepartmentHolder.create(context, parent)
            3 -> viewHolder = DepartmentSecondHolder.create(context, parent)
        }
        return viewHolder!!
    }

    override fun getItemCount(): Int {
        return root.visibleCount
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The pair's first element is the view type and its second the department node or user to
        // show.
        val pair = root.getItemAt(position)

        try {
            when (viewHolder) {
                is DepartmentHolder -> bindDepartment(viewHolder, pair.second as DepartmentNode)
                is DepartmentSecondHolder -> bindDepartmentSecond(viewHolder, pair.second as DepartmentNode)
                is DepartmentUserHolder -> bindUser(viewHolder, pair.second as UISimpleUserInfo)
            }
        } catch (e: ClassCastException) {
            // A payload that does not match the holder's kind is only logged; the recycled holder
            // keeps whatever it showed before.
            LogUtils.logThrowable(e)
        }

    }

    override fun getItemViewType(position: Int): Int {
        return root.getItemAt(position).first as Int
    }

    private fun bindDepartment(holder: DepartmentHolder, department: DepartmentNode) {
        // The checkbox is shown and clickable only in select mode; its tag carries the node for
        // the DepartmentClickListener that receives the view.
        holder.checkbox.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.checkbox.tag = department
        holder.checkbox.setOnClickListener(if (editMode) this else null)
        if (editMode) {
            setCheckIcon(holder.checkbox, getDepartmentState(department))
        }
        holder.label.text = department.deptName
        holder.icon.setImageBitmap(if (department.expanded) closeIcon else openIcon)
        holder.layout.tag = department
        holder.layout.setOnClickListener(this)
        // Long press is attached only when isLongPressable allows it; otherwise a listener left
        // from a recycled holder is cleared.
        holder.layout.setOnLongClickListener(if (isLongPressable(department.deptId)) this else null)
    }

    private fun bindDepartmentSecond(holder: DepartmentSecondHolder, department: DepartmentNode) {
        holder.checkbox.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.checkbox.tag = department
        holder.checkbox.setOnClickListener(if (editMode) this else null)
        if (editMode) {
            setCheckIcon(holder.checkbox, getDepartmentState(department))
        }
        holder.label.text = department.deptName
        holder.layout.tag = department
        holder.layout.setOnClickListener(this)
        holder.layout.setOnLongClickListener(if (isLongPressable(department.deptId)) this else null)
    }

    private fun bindUser(holder: DepartmentUserHolder, user: UISimpleUserInfo) {
        // The user checkbox gets no click listener; in select mode the row's own click reaches
        // onClick and is passed to onDepartmentClick.
        holder.checkbox.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.checkbox.tag = user
        if (editMode) {
            // User rows use 0 unchecked, 1 checked or 2 fixed, the codes setCheckIcon maps to its
            // three bitmaps.
            setCheckIcon(holder.checkbox, getSelectState(user.gid))
        }
        ImageLoader.getInstance().loadUserAvatar(holder.headView, user.gid)
        holder.nameText.text = user.name
        val stateName = UserStateModel.getStateName(user.contactState)
        // An empty state name leaves the text empty and hidden; a name such as X is shown as [X].
        holder.stateText.text = if (stateName.isEmpty()) stateName else "[$stateName]"
        holder.stateText.visibility = if (stateName.isEmpty()) View.GONE else View.VISIBLE
        holder.jobText.text = user.jobTitle
        holder.jobText.visibility = if (hideStatus) View.GONE else View.VISIBLE
        holder.layout.setOnClickListener(this)
        holder.layout.tag = user
    }

    /**
     * Department rows (department_ll) always toggle and report onDepartmentItemClick; in select
     * mode every click, those rows included, also goes to onDepartmentClick.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.department_ll) {
            val department = view.tag as DepartmentNode
            toggleExpand(department)
            if (listener != null) {
                listener!!.onDepartmentItemClick(view, root.level, department)
            }
        }
        if (!editMode) {
            when (view.id) {
                R.id.department_second_ll -> {
                    val department = view.tag as DepartmentNode
                    // A UserSelectListener, when set, takes over navigation from ActivityNavigator
                    // for both department and user rows.
                    if (userSelectListener != null) {
                        userSelectListener!!.onDepartmentMemberClick(root.level, department.deptId)
                    } else {
                        ActivityNavigator.openDept(context, root.level, department.deptId)
                    }
                }

                R.id.department_user_ll -> {
                    val info = view.tag as UISimpleUserInfo
                    DeptSelectFragment.setSharedUserInfo(info)
                    if (userSelectListener != null) {
                        userSelectListener!!.onUserClick(info.gid)
                    } else {
                        ActivityNavigator.openUserForResult(context, info.gid, 3, info.gid)
                    }
                }
            }
        } else {
            if (listener != null) {
                listener!!.onDepartmentClick(view, root.level)
            }
        }
    }

    override fun onLongClick(view: View): Boolean {
        when (view.id) {
            R.id.department_second_ll, R.id.department_ll -> {
                val department = view.tag as DepartmentNode
                // Common-department status is read once when the dialog opens; the third item's
                // label and its add/remove choice both use this value.
                val isStarred = AppRuntime.instance.modelManager.fileModel.isFreqDept(department.deptId)
                val addDepartmentToCommonUseText = ResourceUtils.getString(if (isStarred) R.string.remove_from_common_department else R.string.add_to_common_department)
                val list = ArrayList<String>()
                list.add(ResourceUtils.getString(R.string.start_up_direct_members_conversation))
                list.add(ResourceUtils.getString(R.string.start_up_all_member_conversation))
                list.add(addDepartmentToCommonUseText)


                val dialog = ListDialog(context, list)

                dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                    override fun onItemClick(item: String) {
                        if ("/out_side" == item) return
                        dialog.dismiss()
                        // Items are matched by their text against list, so if two strings are
                        // equal the first branch wins.
                        if (item == list[0]) {
                            // The two session options pass the department's info and its id
                            // respectively; a false result shows a hint, which requires context to
                            // be a BaseActivity.
                            AppRuntime.instance.modelManager.sessionModel.createDepartmentSession(department.info, object : Callback<Boolean> {
                                override fun onResult(aBoolean: Boolean) {
                                    if (!aBoolean) {
                                        (context as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_start_up_conversation), false)
                                    }
                                }
                            })
                        } else if (item == list[1]) {
                            AppRuntime.instance.modelManager.sessionModel.createDepartmentSession(department.deptId, object : Callback<Boolean> {
                                override fun onResult(aBoolean: Boolean) {
                                    if (!aBoolean) {
                                        (context as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_start_up_conversation), false)
                                    }
                                }
                            })
                        } else if (item == list[2]) {
                            // Department id 0 is never added to or removed from the common
                            // departments.
                            if (department.deptId == 0L) {
                                return
                            }
                            if (!isStarred) {
                                // 未在常用部门中，添加到常用部门
                                AppRuntime.instance.modelManager.fileModel.addFreqDept(department.deptId)
                            } else {
                                // 已在常用部门中，从常用部门移除
                                AppRuntime.instance.modelManager.fileModel.removeFreqDept(department.deptId)
                            }
                        }
                    }

                })
                dialog.show()
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Flips expansion, then recomputes the visible row count into root.visibleCount. A full refresh
     * follows because the row positions below the node shift.
     */
    fun toggleExpand(uiDepartmentNode: DepartmentNode) {
        uiDepartmentNode.expanded = !uiDepartmentNode.expanded
        root.visibleCount = root.countVisibleRows(0, 2)
        notifyDataSetChanged()
    }

    /**
     * Stores the given lists and member limit as they are, then rebinds every row so the
     * checkboxes appear.
     */
    fun enterSelectMode(selectedGids: List<Long>, fixedGids: List<Long>, max: Int) {
        editMode = true
        maxMembers = max
        this.selectedGids = selectedGids
        this.fixedGids = fixedGids
        notifyDataSetChanged()
    }

    private fun setCheckIcon(icon: ImageView, state: Int) {
        icon.setImageBitmap(
                if (state == 0)
                    UiStyleHelper.checkboxBitmap
                else if (state == 1)
                    UiStyleHelper.checkboxClickBitmap
                else
                    UiStyleHelper.checkboxBanBitmap)
    }

    private fun isFixed(uid: Long): Boolean {
        return fixedGids.contains(uid)
    }

    private fun isSelected(uid: Long): Boolean {
        return selectedGids.contains(uid)
    }

    // 0：未选中，1：已选中，2：固定
    fun getSelectState(uid: Long): Int {
        return if (isFixed(uid)) 2 else if (isSelected(uid)) 1 else 0
    }

    private fun isLongPressable(departmentId: Long): Boolean {
        // Long press is offered only with no UserSelectListener, a level-0 root, select mode off
        // and an id other than -1000.
        return userSelectListener == null && root.level == 0 && !editMode && departmentId != -1000L
    }

    /**
     * Returns 0 if the department is empty, has more users than maxMembers, or has any user
     * neither fixed nor selected; otherwise 1 if a user is selected, else 2. For [fixed A,
     * selected B] it gives 1, [fixed A, fixed B] 2, [selected A, plain C] 0. A nonzero userCount
     * requires users to be non-null.
     */
    fun getDepartmentState(uiDepartmentNode: DepartmentNode): Int {
        if (uiDepartmentNode.userCount == 0) {
            return 0
        }
        if (uiDepartmentNode.userCount > maxMembers) {
            return 0
        }
        var hasSelect = false
        for (user in uiDepartmentNode.users!!) {
            if (isFixed(user.gid)) {
                continue
            }
            if (isSelected(user.gid)) {
                hasSelect = true
                continue
            }
            return 0
        }
        return if (hasSelect) 1 else 2
    }


    interface DepartmentClickListener {
        fun onDepartmentClick(view: View, level: Int)
        fun onDepartmentItemClick(view: View, level: Int, department: DepartmentNode)
    }

    interface UserSelectListener {
        fun onDepartmentMemberClick(level: Int, departmentId: Long)
        fun onUserClick(userId: Long)
    }

    /**
     * Updates the root in place when level and id match, otherwise replaces it, then forces it
     * expanded and recomputes its visible count; no notify call is made, so a refresh must follow.
     */
    fun updateDepartment(uiDepartmentInfo: UiDepartmentInfo) {
        MessageHelper.ensureUngroupedNode(uiDepartmentInfo)
        if (root.level == uiDepartmentInfo.level && root.deptId == uiDepartmentInfo.deptId) {
            root.updateInfo(uiDepartmentInfo)
        } else {
            root = DepartmentNode.create(uiDepartmentInfo)
        }
        root.expanded = true
        root.updateVisibleCount()
    }
}
