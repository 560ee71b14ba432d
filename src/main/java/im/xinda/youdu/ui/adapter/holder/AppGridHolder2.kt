/*
 * Shows app grids as stacked sections inside one vertical RecyclerView, with a separate
 * AppGridAdapter2 for shortcut, system and enterprise apps. The holder registers itself as the
 * listener on all three adapters and relays each callback to whichever outer listener is set.
 * Callers fill the three app lists and editMode, then call refreshAdapters. That call builds a
 * fresh grid info for each adapter and hands a new section list to ItemListAdapter.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.ui.adapter.AppGridAdapter2
import im.xinda.youdu.ui.adapter.EditModeListener
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.adapter.StickerSelectListener
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.model.AppGridInfo
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

/**
 * editMode is read only inside refreshAdapters and buildSections, so changing it has no visible
 * effect until the next refreshAdapters call.
 */
class AppGridHolder2(listAppGridRV: RecyclerView, var editMode: Boolean = false)
    : RecyclerView.ViewHolder(listAppGridRV), OnItemSelectedListener, EditModeListener, StickerSelectListener{

    companion object Factory {
        /**
         * The parent argument is not used; the RecyclerView is created in code with full width and
         * content height, and no layout is inflated.
         */
        fun create(context: Context, parent: ViewGroup) : AppGridHolder2 {
            val view = RecyclerView(context)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            return AppGridHolder2(view)
        }
    }

    private var recyclerView: RecyclerView = listAppGridRV
    /**
     * The non-null assertion throws if the view has no context.
     */
    private var context: Context = recyclerView.context!!
    /**
     * All three outer listeners may stay null, in which case the matching forwarded callback does
     * nothing.
     */
    var appClickListener: OnItemSelectedListener? = null;
    var appLongClickListener: StickerSelectListener? = null;
    var editStateListener: EditModeListener? = null;
    var shortcutAdapter: AppGridAdapter2? = null;
    var systemAdapter: AppGridAdapter2? = null;
    var enterpriseAdapter: AppGridAdapter2? = null;
    private var mainAdapter: ItemListAdapter? = null;
    /**
     * These lists are read only in refreshAdapters and are passed on as they are, including when
     * null.
     */
    var systemApps: ArrayList<AppInfo>? = null
    var enterpriseApps: ArrayList<AppInfo>? = null
    var shortcutApps: ArrayList<AppInfo>? = null

    init {
        shortcutAdapter = AppGridAdapter2(context, null)
        shortcutAdapter!!.itemListener = this
        shortcutAdapter!!.extraListener = this
        shortcutAdapter!!.toggleListener = this
        // Only the shortcut adapter gets a toggleListener and is disabled.
        shortcutAdapter!!.enabled = false

        systemAdapter = AppGridAdapter2(context, null)
        systemAdapter!!.itemListener = this
        systemAdapter!!.extraListener = this
        enterpriseAdapter = AppGridAdapter2(context, null)
        enterpriseAdapter!!.itemListener = this
        enterpriseAdapter!!.extraListener = this

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.clipChildren = false
        // The list adapter starts with no sections, so nothing is shown until refreshAdapters
        // runs.
        mainAdapter = ItemListAdapter(context, ArrayList<ItemList>())
        recyclerView.adapter = mainAdapter
    }

    /**
     * The shortcut section is always first. Enterprise and then system sections are added only in
     * edit mode, and only when their adapter reports at least one app. For example, with editMode
     * true, 0 enterprise apps and 5 system apps, the result is [shortcut, system]; with editMode
     * false it is [shortcut] alone.
     */
    private fun buildSections() : List<ItemList> {
        val sections = ArrayList<ItemList>()
        sections.add(ItemList().setGroupHelper(object: ItemGroupHelper() {
            override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                // This unchecked cast exposes the typed adapter as a generic ViewHolder adapter
                // for the section helper.
                return shortcutAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }
        }).setSpanCount(0).setGapSize(0))
        if (editMode) {
            if ((enterpriseAdapter?.countApps() ?: 0) > 0) {
                sections.add(ItemList().setGroupHelper(object: ItemGroupHelper() {
                    override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                        return enterpriseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    }
                }).setSpanCount(AppUtils.dp2px(context, 16f)).setGapSize(0))
            }
            if ((systemAdapter?.countApps() ?: 0) > 0) {
                sections.add(ItemList().setGroupHelper(object: ItemGroupHelper() {
                    override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                        return systemAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    }
                }).setSpanCount(AppUtils.dp2px(context, 16f)).setGapSize(0))
            }
        }
        return sections
    }

    /**
     * Each adapter gets a one-element list holding a newly built grid info. buildSections is
     * called last, after every adapter has been given its new data.
     */
    fun refreshAdapters() {
        val systemGridInfo = AppGridInfo()
        systemGridInfo.setTitle(ResourceUtils.getString(R.string.system_application))
        systemGridInfo.setApps(systemApps)
        systemGridInfo.setEditMode(editMode)
        systemAdapter?.gridInfos = listOf(systemGridInfo)

        val enterpriseGridInfo = AppGridInfo()
        enterpriseGridInfo.setTitle(ResourceUtils.getString(R.string.ent_application))
        enterpriseGridInfo.setApps(enterpriseApps)
        enterpriseGridInfo.setEditMode(editMode)
        enterpriseAdapter?.gridInfos = listOf(enterpriseGridInfo)

        val shortcutGridInfo = AppGridInfo()
        shortcutGridInfo.setTitle(ResourceUtils.getString(R.string.short_cut_added))
        shortcutGridInfo.setApps(shortcutApps)
        shortcutGridInfo.setEditMode(editMode)
        // Only the shortcut grid is marked collapsed.
        shortcutGridInfo.setCollapsed(true)
        shortcutAdapter?.gridInfos = listOf(shortcutGridInfo)

        // Both the enterprise and system adapters receive the shortcut list as their appInfos, not
        // their own app lists.
        enterpriseAdapter?.appInfos = shortcutApps
        systemAdapter?.appInfos = shortcutApps

        mainAdapter?.sections = buildSections()
        // A full data-set notification is used because the whole section list is replaced.
        mainAdapter?.notifyDataSetChanged()
    }

    /**
     * All three overrides only forward the call with the same argument to the corresponding outer
     * listener, if one is set.
     */
    override fun onItemSelected(itemId: String?) {
        appClickListener?.onItemSelected(itemId)
    }

    override fun onSelectionChanged(itemId: String?) {
        appLongClickListener?.onSelectionChanged(itemId)
    }

    override fun onEditModeChanged(editMode: Boolean) {
        editStateListener?.onEditModeChanged(editMode)
    }
}
