/*
 * Shows the internal app list, split by MessageHelper.splitAppsByPin into a system grid and an
 * enterprise grid, inside a pull-to-refresh RecyclerView. The "editCommon" intent extra switches
 * to an edit mode that adds a draggable shortcut grid on top. In that mode, tapping an app in the
 * lower grids appends it to the shortcut list, tapping a shortcut removes it, and the finish menu
 * item saves the list through fileModel. Every change to the shortcut list goes through
 * updateShortcutList, which hands the same list to all three grid adapters. It then redraws the
 * outer ItemListAdapter.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.AppNotice
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.model.YDURL
import im.xinda.youdu.ui.adapter.AppGridAdapter2
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.config.AppFeatureConfig
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.model.AppGridInfo
import im.xinda.youdu.ui.widget.CheckCanPullDownListener
import im.xinda.youdu.ui.widget.OnRefreshBeginListener
import im.xinda.youdu.ui.widget.YDRefreshLayout
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import `in`.srain.cube.views.ptr.PtrDefaultHandler

/**
 * 各类内部应用列表
 */
class EnterpriseAppActivity() : BaseActivity() {

    /**
     * Read from the intent in handleIntent. It must already be set when initTag runs, because it
     * decides whether shortcutAdapter and its group exist.
     */
    var editCommon: Boolean = false
    private var ydRefreshLayout: YDRefreshLayout? = null
    var recyclerView: RecyclerView? = null
    var adapter: ItemListAdapter? = null
    var enterpriseAdapter: AppGridAdapter2? = null
    var systemAdapter: AppGridAdapter2? = null
    /**
     * Only created in edit mode by initTag, so it stays null otherwise.
     */
    var shortcutAdapter: AppGridAdapter2? = null

    override fun loadDataAndBindListeners() {
        // The RecyclerView is built in code by findViewsId rather than inflated, so it has to be
        // attached to the refresh layout here.
        ydRefreshLayout!!.setContentView(recyclerView!!)
        ydRefreshLayout!!.setOnRefreshBeginListener(object : OnRefreshBeginListener {
            override fun onRefreshBegin() {
                loadApps(true, object : Callback<Boolean> {
                    override fun onResult(b: Boolean?) {
                        // loadApps reports true just before the lists are redrawn, and that value
                        // is passed on to the refresh layout.
                        ydRefreshLayout!!.triggerRefresh(b!!)
                    }
                })
            }
        })

        ydRefreshLayout!!.setCheckCanPullDownListener(object : CheckCanPullDownListener {
            override fun checkCanPullDown(): Boolean {
                // Pull-down is blocked while editing shortcuts, and otherwise allowed only when
                // the list can scroll no further up.
                return !editCommon && PtrDefaultHandler.checkContentCanBePulledDown(null, recyclerView, null)
            }
        })

        enterpriseAdapter = AppGridAdapter2(this, null).apply {
            itemListener = object : OnItemSelectedListener {
                override fun onItemSelected(id: String) {
                    if (editCommon) {
                        // Adds an app only when findAppById finds no match in the current shortcut
                        // list, so repeated taps never create duplicates. This expects
                        // showAddedShortcuts to have filled shortcutAdapter's first grid.
                        if (MessageHelper.findAppById(shortcutAdapter!!.gridInfos!![0].apps, id) == null) {
                            AppRuntime.getInstance().modelManager.fileModel.getApp(id, false)?.let {app ->
                                addShortcut(app)
                            }
                        }
                    } else {
                        // Outside edit mode a tap opens the app. Nothing happens if fileModel has
                        // no app for the id.
                        AppRuntime.getInstance().modelManager.fileModel.getApp(id, false)?.let {app ->
                            ActivityNavigator.openApp(this@EnterpriseAppActivity, app)
                        }
                    }
                }

            }
        }
        systemAdapter = AppGridAdapter2(this, null).apply {
            itemListener = object : OnItemSelectedListener {
                override fun onItemSelected(id: String) {
                    if (editCommon) {
                        // Same add-or-open handling as the enterprise grid, applied to the system
                        // grid.
                        if (MessageHelper.findAppById(shortcutAdapter!!.gridInfos!![0].apps, id) == null) {
                            AppRuntime.getInstance().modelManager.fileModel.getApp(id, false)?.let {app ->
                                addShortcut(app)
                            }
                        }
                    } else {
                        AppRuntime.getInstance().modelManager.fileModel.getApp(id, false)?.let {app ->
                            ActivityNavigator.openApp(this@EnterpriseAppActivity, app)
                        }
                    }

                }
            }
        }
        // initTag reads enterpriseAdapter and systemAdapter only lazily through getAdapter, but
        // both have to be created before this call.
        adapter = ItemListAdapter(this, initTag())
        recyclerView!!.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {
        // Called without a callback, so the lists are posted with no delay.
        loadApps(true, null)
        if (editCommon) {
            // The shortcut list is loaded only in edit mode. The activity slides in from the
            // bottom, and finish reverses this.
            initToolbarViews()
            overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
        }
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(if (editCommon) R.string.common_application else R.string.application)
        setting.navigationIcon = if (editCommon) NavigationIcon.CLOSE else NavigationIcon.BACK
    }

    override fun findViewsId() {
        ydRefreshLayout = findViewById(R.id.enterprise_app_refresh)
        recyclerView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@EnterpriseAppActivity)
            setHasFixedSize(true)
            clipChildren = false
            // A zero-height divider with a transparent colour, so the groups are not visually
            // separated by lines.
            addItemDecoration(LineDividerDecoration(AppUtils.dp2px(YouduApp.getContext(), 0f)).apply {
                divider = drawableOf(R.color.none)
            })

        }
    }

    /**
     * Builds the groups shown by ItemListAdapter. In edit mode these are shortcut, enterprise and
     * system, with no gap before the system group. Otherwise they are enterprise and system, with
     * a 30 dp gap converted to pixels.
     */
    private fun initTag(): List<ItemList> {
        if (editCommon){
            shortcutAdapter = AppGridAdapter2(this, null).apply {
                this.itemListener = object : OnItemSelectedListener {
                    override fun onItemSelected(id: String) {
                        // Only apps already in the shortcut list can be found here, so a tap
                        // always removes an existing entry.
                        MessageHelper.findAppById(shortcutAdapter!!.gridInfos!![0].apps, id)?.let {app ->
                            removeShortcut(app)
                        }
                    }
                }
            }

            return listOf(
                    ItemList().setGroupHelper(object : ItemGroupHelper() {
                        override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                            return shortcutAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                        }
                    }).setSpanCount(0),

                    ItemList().setGroupHelper(object : ItemGroupHelper() {
                        override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                            return enterpriseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                        }
                    }),

                    ItemList().setGroupHelper(object : ItemGroupHelper() {
                        override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                            return systemAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                        }
                    }).setGapSize(0))

        } else {
            return listOf(ItemList().setGroupHelper(object : ItemGroupHelper() {
                override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                    return enterpriseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                }
            }).setSpanCount(0),

                    ItemList().setGroupHelper(object : ItemGroupHelper() {
                        override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>? {
                            return systemAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                        }
                    }).setGapSize(AppUtils.dp2px(this, 30f)))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The edit action, relabelled to the finish string in edit mode, saves the current
            // shortcut list.
            R.id.action_edit ->  saveShortcutList()
            R.id.system_more -> {
                val howToAddEntApp = ArrayList<String>()
                howToAddEntApp.add(getString(R.string.how_to_add_ent_app))
                // The dialog has a single entry, and its click handler compares the text with that
                // entry before opening the how-to page, using the entry text as the page title.
                ListDialog(this, howToAddEntApp).apply {
                    setItemClickListener(object : ListDialog.ItemClickListener{
                        override fun onItemClick(item: String) {
                            if (item == howToAddEntApp[0]){
                                ActivityNavigator.openWebPageWithTitle(this@EnterpriseAppActivity, YDURL.Html.App.url, 0, item)
                            }
                        }

                    })
                }.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (editCommon){
            menuInflater.inflate(R.menu.menu_edit, menu)
            val edit = menu.findItem(R.id.action_edit)
            edit.title = getString(R.string.finish)
        } else {
            // Outside edit mode the more menu appears only when the FAQ is not hidden by
            // AppFeatureConfig.
            if (!AppFeatureConfig.instance.isFaqHidden){
                menuInflater.inflate(R.menu.menu_ent_app, menu)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun finish() {
        super.finish()
        if (editCommon){
            // Pairs with the in_from_bottom transition started in initSecondaryIfOvermuch, so edit
            // mode leaves by sliding down.
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        }
    }

    override fun handleIntent(intent: Intent): Boolean {
        editCommon = intent.getBooleanExtra("editCommon", false)
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_enterprise_app
    }

    private fun showAppLists(list: List<AppInfo>) {
        // The first part of the pair becomes the system grid and the second becomes the enterprise
        // grid. Each is wrapped as a single AppGridInfo carrying the current edit flag.
        MessageHelper.splitAppsByPin(list).let { pair ->
            systemAdapter?.gridInfos = listOf(AppGridInfo().apply {
                title = getString(R.string.system_application)
                apps = pair.first
                isEditMode = editCommon
            })

            enterpriseAdapter?.gridInfos = listOf(AppGridInfo().apply {
                title = getString(R.string.ent_application)
                apps = pair.second
                isEditMode = editCommon
            })

            adapter?.notifyDataSetChanged()
        }
    }

    private fun loadApps(refresh: Boolean, callback: Callback<Boolean>?) {
        AppRuntime.getInstance().modelManager.fileModel.loadShortcuts(refresh, object : Callback<List<AppInfo>> {
            override fun onResult(list: List<AppInfo>?) {
                // With a callback (pull-to-refresh) the result is posted 300 ms later; without
                // one, such as the initial load or a notification, it is posted at once. Either
                // way, the UI work runs on the main executor.
                TaskExecutors.getMainExecutor().postDelayed(object : Task() {
                    override fun run() {
                        callback?.let {
                            it.onResult(true)
                        }
                        // This asserts a non-null list from loadShortcuts.
                        showAppLists(list!!)
                    }
                }, if (callback != null) 300L else 0L)
            }
        })
    }


    private fun showAddedShortcuts(list: List<AppInfo>) {
        // The shortcut grid is the only draggable one. The same list is also passed as appInfos to
        // the enterprise and system grids.
        shortcutAdapter?.gridInfos = listOf(AppGridInfo().apply {
            title = getString(R.string.short_cut_added)
            apps = list
            isEditMode = editCommon
            isDraggable = true
        })

        enterpriseAdapter?.appInfos = list
        systemAdapter?.appInfos = list
        adapter?.notifyDataSetChanged()
    }

    private fun initToolbarViews() {
        AppRuntime.getInstance().modelManager.fileModel.loadShortcutsAsync(object : Callback<List<AppInfo>> {
            override fun onResult(list: List<AppInfo>?) {
                showAddedShortcuts(list!!)
            }
        })
    }


    private fun addShortcut(app: AppInfo) {
        // The stored list is copied into a new ArrayList before appending, so the list held by the
        // adapter is replaced rather than mutated. A null list starts a fresh one, so adding after
        // a null list yields [app].
        val list = shortcutAdapter!!.gridInfos!![0].apps
        val shortCuts = if (list != null) {
            ArrayList(list)
        } else {
            ArrayList<AppInfo>()
        }
        shortCuts.add(app)
        updateShortcutList(shortCuts)
    }

    private fun removeShortcut(app: AppInfo) {
        val originalShortCuts = shortcutAdapter!!.gridInfos!![0].apps
        if (originalShortCuts != null) {
            val shortCuts = ArrayList(originalShortCuts)
            // Removal relies on AppInfo equality. The argument is the instance found in this same
            // list, so the matching entry is removed. Nothing is done when the list is null.
            shortCuts.remove(app)
            updateShortcutList(shortCuts)
        }
    }

    private fun updateShortcutList(list: List<AppInfo>) {
        // Keeps the shortcut grid and the appInfos of both other grids pointing at one list, then
        // refreshes the whole RecyclerView.
        shortcutAdapter?.gridInfos!![0].apps = list
        enterpriseAdapter?.appInfos = list
        systemAdapter?.appInfos = list
        adapter?.notifyDataSetChanged()
    }

    private fun saveShortcutList() {
        // Persists whatever the shortcut grid currently holds, including any reordering done by
        // dragging.
        AppRuntime.getInstance().modelManager.fileModel.saveShortcuts(shortcutAdapter!!.gridInfos!![0].apps)
    }

    // ########################## ########################## ########################## ##########################
    // NOTIFICATIONS
    // ########################## ########################## ########################## ##########################
    @NotificationHandler(name = "APP_NOTICES_CHANGES")
    private fun onAppNoticeChanges(notices: List<AppNotice>) {
        // App notice changes only trigger a redraw of the existing lists, with no reload.
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private fun onAppChange() {
        // Reloads from fileModel without a callback, so there is no refresh animation and no
        // delay.
        loadApps(true, null)
    }
}
