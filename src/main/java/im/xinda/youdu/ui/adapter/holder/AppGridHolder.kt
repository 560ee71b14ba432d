/*
 * Shows a grid of apps, four per row, inside a single list row, and fills it from an AppGridInfo.
 * The caller sets appGridInfo and any listeners, then calls setupAdapter. The first call builds
 * the AppGridAdapter, the optional drag helper and the divider. Every call pushes edit mode, the
 * new-tip flag, the app list and the notices into the adapter. The adapter reads unread counts and
 * item operation types back through a state provider, which checks appGridInfo and notices at bind
 * time, so changes to them show on the next refresh.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.ViewGroup
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.AppNotice
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.AppGridAdapter
import im.xinda.youdu.ui.adapter.EditModeListener
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.adapter.StickerSelectListener
import im.xinda.youdu.ui.decoration.GridDividerDecoration
import im.xinda.youdu.ui.decoration.SwipeTouchCallback
import im.xinda.youdu.ui.model.AppGridInfo
import im.xinda.youdu.ui.widget.AppItemView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

class AppGridHolder(appGridRV: RecyclerView) : RecyclerView.ViewHolder(appGridRV) {

    var adapter: AppGridAdapter? = null
        private set

    var appInfos: List<AppInfo>? = null
    /**
     * Must be assigned before setupAdapter, which reads it on every call; because it is lateinit,
     * reading it earlier throws.
     */
    lateinit var appGridInfo: AppGridInfo
        set

    var clickListener: OnItemSelectedListener? = null
    var longClickListener: StickerSelectListener? = null
    var dragListener: EditModeListener? = null
    var multiSelect = true

    private var touchHelper: SwipeTouchCallback? = null
    var notices: List<AppNotice>? = null
        private set
    private lateinit var recyclerView: RecyclerView

    init {
        recyclerView = appGridRV
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 4)
        recyclerView.setHasFixedSize(true)
        // -0x1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        recyclerView.setBackgroundColor(-0x1)
    }

    /**
     * Declared after init so that recyclerView is already assigned when this runs; moving it above
     * init would read the lateinit field too early. Example: a 1080-pixel-wide screen gives (1080
     * - 4) / 4 = 269.
     */
    private val itemWidth: Int = (AppUtils.getScreenWidth(recyclerView.context) - 4) / 4


    fun setupAdapter() {
        // Only the first call builds the adapter and its helpers; later calls go straight to the
        // refresh steps, so whether the grid is draggable is fixed by appGridInfo at that first
        // call.
        if (adapter == null) {
            adapter = AppGridAdapter(recyclerView.context, null, false)
            adapter!!.stateProvider = object : AppGridAdapter.ItemStateProvider {
                override fun getUnreadCount(appId: String?): Int {
                    return if (appGridInfo.isEditMode) 0 else MessageHelper.getNoticeCountByAppId(notices, appId)
                }

                // In edit mode, draggable grids show Remove and other grids show Add; outside edit
                // mode no operation is shown.
                override fun getOpType(appId: String?): AppItemView.Type {
                    return if (appGridInfo.isEditMode) if (appGridInfo.isDraggable) AppItemView.Type.Remove else AppItemView.Type.Add else AppItemView.Type.None
                }
            }
            // These wrappers read the holder's listener fields at click time, so the fields can be
            // replaced after setup and still take effect.
            adapter!!.clickListener = object : OnItemSelectedListener {
                override fun onItemSelected(itemId: String?) {
                    if (clickListener != null) {
                        clickListener!!.onItemSelected(itemId)
                    }
                }
            }
            adapter!!.showNewTip = multiSelect
            adapter!!.longClickListener = object : StickerSelectListener {
                override fun onSelectionChanged(itemId: String?) {
                    if (longClickListener != null) {
                        longClickListener!!.onSelectionChanged(itemId)
                    }
                }

            }

            recyclerView.adapter = adapter

            adapter?.columnWidth = itemWidth

            if (appGridInfo.isDraggable) {
                touchHelper = SwipeTouchCallback(adapter)
                ItemTouchHelper(touchHelper!!).attachToRecyclerView(recyclerView)
            }

            recyclerView.addItemDecoration(GridDividerDecoration(
                    ResourceUtils.getDrawable(R.color.spilt_line),
                    !appGridInfo.isDraggable)
            )

        }
        // touchHelper exists only if the grid was draggable at the first call; otherwise these
        // three calls do nothing.
        touchHelper?.editMode = appGridInfo.isEditMode
        touchHelper?.setListener(dragListener)
        touchHelper?.resetItem(recyclerView.context)

        // In edit mode the notice list stays as it was, and the state provider reports 0 unread
        // anyway.
        if (!appGridInfo.isEditMode) {
            val models = AppRuntime.instance.modelManager
            notices = models.fileModel.noticeList
        }
        adapter!!.editMode = appGridInfo.isEditMode
        adapter!!.showNewTip = appGridInfo.isShowNewTip
        adapter!!.items = appGridInfo.apps
        adapter?.notifyDataSetChanged()

        // 未读数延时更新
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            // Runs on the main executor 2000 ms after each setupAdapter call, and each call posts
            // its own refresh.
            override fun run() {
                adapter!!.notifyDataSetChanged()
            }
        }, 2000)
    }

    companion object {

        fun create(context: Context, parent: ViewGroup): AppGridHolder {
            val appGridRV = RecyclerView(context)
            // -1 and -2 are MATCH_PARENT for the width and WRAP_CONTENT for the height.
            appGridRV.layoutParams = RecyclerView.LayoutParams(-1, -2)
            return AppGridHolder(appGridRV)
        }
    }
}
