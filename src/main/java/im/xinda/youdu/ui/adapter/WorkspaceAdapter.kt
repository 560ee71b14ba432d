/*
 * Drives the workspace screen as one or two rows: an optional banner row and a grid row whose
 * holder shows three app lists, appList, pinnedList and hiddenList. Outside edit mode a synthetic
 * ShortCutMore entry is kept in appList. In edit mode that entry is removed, and tapping an app
 * moves it between appList and the other two lists. The grid holder's listeners are wired in
 * onCreateViewHolder and share the editing and expanded state. The context must be a MainActivity
 * for the long-press and ShortCutMore actions.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.StatusItem
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.holder.AppGridHolder2
import im.xinda.youdu.ui.adapter.holder.WorkBannerHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.config.AppFeatureConfig
import im.xinda.youdu.utils.ResourceUtils

class WorkspaceAdapter(val context: Context,
                       var callback: StatusItem?, var appList: ArrayList<AppInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    //编辑状态
    private var editing = false
    /**
     * This list and hiddenList must be non-null once an edit-mode tap moves an app out of appList.
     */
    var pinnedList: ArrayList<AppInfo>? = null
    var hiddenList: ArrayList<AppInfo>? = null

    private val moreInfo: AppInfo = AppInfo()//新建更多 快捷方式，绑定时排在最后

    /**
     * Set by the grid holder's edit-state callback. While both this and editing are set, app taps
     * are ignored.
     */
    var expanded = false//是否展开editing view
    /**
     * When true the banner row is dropped and the grid is the only row.
     */
    var singleRow = AppFeatureConfig.instance.isBannerHidden //宣传banner是否隐藏

    init {
        moreInfo.appId = "ShortCutMore"
        moreInfo.appType = 1003
        moreInfo.setAppName(ResourceUtils.getString(R.string.setting))//获取app name
    }


    /**
     * Entering edit mode also clears the stored has-new-app flag through the file model. Every
     * call forces a full rebind so the grid picks up the new mode.
     */
    fun setEditing(b: Boolean) {
        editing = b
        if (editing) {
            AppRuntime.getInstance().modelManager.fileModel.setHasNewApp(false, false)
        }
        notifyDataSetChanged()//更新adapter
    }

    fun isExpandedEditing(): Boolean {
        return expanded && editing
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WorkBannerHolder) {
            holder.bind(callback)
        } else if (holder is AppGridHolder2) {
            val h = holder
            h.editMode = editing//编辑状态
            if (!editing) {//非编辑Item 状态
                if (appList == null) {
                    appList = ArrayList()
                }
                // The same moreInfo instance is reused, so this check stops repeated binds from
                // appending it more than once. It goes to whatever end appList has at that moment.
                if (!appList!!.contains(moreInfo)) {//不包含更多时，添加更多到后面
                    appList!!.add(moreInfo)
                }
            } else {//编辑状态下移除更多
                appList?.remove(moreInfo)
            }
            // The holder receives the adapter's own list references, so moves made in the click
            // handler show on the next refreshAdapters.
            h.shortcutApps = appList
            h.systemApps = pinnedList
            h.enterpriseApps = hiddenList
            h.refreshAdapters()
        }
    }

    override fun getItemCount(): Int {
        return if (singleRow) 1 else 2//1，单行 2，多行
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> return WorkBannerHolder.create(context, parent)
            1 -> {
                val holder = AppGridHolder2.create(context, parent)
                // The callback's flag is inverted: expanded becomes true when the callback reports
                // false.
                holder.editStateListener = EditModeListener { appViewList -> expanded = !appViewList }
                holder.appLongClickListener = StickerSelectListener { s ->
                    if (!editing) {
                        (context as MainActivity).onWorkFragmentAction(true)
                    }
                }
                holder.appClickListener = OnItemSelectedListener { s ->
                    if (editing && isExpandedEditing()) {
                        return@OnItemSelectedListener//展开的时候屏蔽所有的点击事件
                    }

                    if ("ShortCutMore" == s) {
                        (context as MainActivity).onWorkFragmentAction(true)
                        return@OnItemSelectedListener
                    }

                    //编辑状态下的Item点击事件处理
                    if (editing) {
                        // 查找被点击的应用所在的列表 [appList, pinnedList, hiddenList]
                        var info: AppInfo? = null
                        // Stays -1 if the id is in none of the lists; then nothing moves, but the
                        // grid is still refreshed.
                        var index = -1
                        val lists = arrayOf(appList, pinnedList, hiddenList)
                        for (i in lists.indices) {
                            info = MessageHelper.findAppById(lists[i], s)
                            if (info != null) {
                                index = i
                                break
                            }
                        }

                        when (index) {
                            0 -> {// 从 appList 移回 pinnedList 或 hiddenList
                                if (info!!.isAssistant) {
                                    pinnedList!!.add(info)
                                    // Sorting uses AppInfo's natural ordering, so a returned app
                                    // takes its sorted place rather than staying at the end.
                                    pinnedList!!.sort()
                                } else {
                                    hiddenList!!.add(info)
                                    hiddenList!!.sort()
                                }
                                appList!!.remove(info)
                            }
                            //pinned or hidden
                            1, 2 -> {
                                // Example: a tap on an app found in hiddenList (index 2) appends
                                // it to appList, clears its new-app mark and removes it from
                                // hiddenList.
                                appList!!.add(info!!)
                                AppRuntime.getInstance().modelManager.fileModel.removeNewAppId(info.appId)//清除应用新状态
                                lists[index]!!.remove(info)//删除index对应列表中item信息（原列表中删除）
                            }
                        }
                        notifyDataSetChanged()//更新adapter
                        return@OnItemSelectedListener
                    }

                    // Outside edit mode only apps found in appList can be opened; ids found there
                    // are not looked up in the other lists.
                    val info = MessageHelper.findAppById(appList, s)
                    if (info != null) {
                        ActivityNavigator.openApp(context, info)
                    }
                }

                return holder
            }
            else -> return null!!
        }
    }

    /**
     * Position 0 is the banner only when there are two rows; every other case is the grid,
     * matching the two view types created above.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && !singleRow) 0 else 1
    }

    companion object
}
