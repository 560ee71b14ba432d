/*
 * Lists users in DepartmentUserHolder rows with avatar, name, optional state label and job title,
 * and an optional checkbox. Rows show checkboxes only after setFixedAndSelectedGids sets
 * checkable. getCheckState then ranks fixed ids above selected ones. A click goes to the
 * OnItemSelectedListener when one is set; otherwise it opens the user through ActivityNavigator.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.UISimpleUserInfo
import im.xinda.youdu.ui.adapter.holder.DepartmentUserHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.utils.UiStyleHelper

/**
 * 用户列表
 */
class UserSelectAdapter(private val context: Context, var users: List<UISimpleUserInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
 
    /**
     * When true, the job title is shown as an empty string.
     */
    private var hideDetail: Boolean = false
    /**
     * Selects which background drawable the row layout uses, not a per-user check state.
     */
    private var selected: Boolean = false
    
    /**
     * Set only by setFixedAndSelectedGids, which also fills both id lists that getCheckState
     * dereferences.
     */
    private var checkable: Boolean = false
    private var selectedGids: List<Long>? = null
    private var fixedGids: List<Long>? = null
    
    private var listener: OnItemSelectedListener? = null
    
    override fun getItemCount(): Int {
        return if (users != null)
            users!!.size
        else
            0
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DepartmentUserHolder) {
            val departmentUserHolder = holder as DepartmentUserHolder
            departmentUserHolder.layout.setBackgroundResource(if (selected) R.drawable.selector_white else R.drawable.selector_none_white)
            
            ImageLoader.getInstance().loadUserAvatar(departmentUserHolder.headView,users!![position].gid)
            departmentUserHolder.nameText.text = users!![position].name
            val state = AppRuntime.getModelManager().chatModel.getStateName(users!![position].gid)
            // A non-empty state is wrapped in brackets, for example "[busy]". An empty state is
            // left as is and its view is hidden.
            departmentUserHolder.stateText.text = if (state.isEmpty()) state else "[$state]"
            departmentUserHolder.stateText.visibility = if (state.isEmpty()) View.GONE else View.VISIBLE
            departmentUserHolder.jobText.text = if (hideDetail) "" else users!![position].jobTitle
            departmentUserHolder.layout.setOnClickListener(this)
            // The tag holds the row's user so that onClick can recover its gid.
            departmentUserHolder.layout.tag = users!![position]
            departmentUserHolder.checkbox.visibility = if (checkable) View.VISIBLE else View.GONE
            if (checkable) {
                val checkState = getCheckState(users!![position].gid);
                departmentUserHolder.checkbox.setImageBitmap(
                        when(checkState) {
                                1 -> UiStyleHelper.checkboxClickBitmap
                                2 -> UiStyleHelper.checkboxBanBitmap
                                else -> UiStyleHelper.checkboxBitmap
                        }
                )
            }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DepartmentUserHolder.create(context, parent)
    }
    
    override fun onClick(v: View) {
        val info = v.tag as UISimpleUserInfo
        if (listener != null) {
            // The listener receives the gid as a decimal string.
            listener!!.onItemSelected(info.gid.toString())
        } else {
            ActivityNavigator.openUserForResult(context, info.gid, 3, 0)
        }
    }
    
    fun findUser(gid: Long): UISimpleUserInfo? {
        return users?.find {
            o -> o.gid == gid
        }
    }
    
    fun setSelected(s: Boolean) {
        selected = s
    }
    
    fun setHideDetail(h: Boolean) {
        hideDetail = h
    }
    
    fun setSelectedGids(s: List<Long>?) {
        selectedGids = s
    }
    
    fun setOnItemSelectedListener(l: OnItemSelectedListener?) {
        listener = l
    }
    
    /**
     * Enables checkboxes and sets both lists in one call. setSelectedGids alone does not make rows
     * checkable.
     */
    fun setFixedAndSelectedGids(f : List<Long>, s:List<Long>) {
        checkable = true;
        fixedGids = f;
        selectedGids = s;
    }
    
    fun getCheckState(gid: Long):Int {
        // Precondition: both lists are non-null, which holds after setFixedAndSelectedGids. A gid
        // in both lists returns 2, because fixedGids is checked first.
        return if (fixedGids!!.contains(gid)) 2 else if (selectedGids!!.contains(gid)) 1 else 0;
    }
}
