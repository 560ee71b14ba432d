/*
 * Builds the "mine" tab as a RecyclerView of four item groups: settings under a profile header,
 * scan, favourites and files, and about. ItemListAdapter renders the groups, and clicks are routed
 * by group and child position to ActivityNavigator or to the host activity. Two badges live in
 * item flags. isSelected on group 0's first item comes from an asynchronously loaded device-list
 * tag, and isExpanded on group 3's first item marks a pending upgrade. updateTabUnread merges the
 * two into MainActivity's tab 3 unread mark. Dispatcher handlers, live between onCreateView and
 * onDestroyView, either redraw the adapter or rerun a badge loader, and they all rely on groups
 * already being assigned.
 */
package im.xinda.youdu.ui.preview

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.UpgradeInfo
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.HeadItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.holder.HeadViewHolder
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback

class MineFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var viewHolder: HeadViewHolder
    var adapter: ItemListAdapter? = null
    /**
     * Order is fixed: the click listener and both badge routines index groups 0 to 3 directly, so
     * reordering or inserting a group shifts every branch.
     */
    lateinit var groups: List<ItemList>

    init {
        // Needed for onCreateOptionsMenu to be called, which uses the menu pass as an extra
        // adapter refresh.
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationDispatcher.unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_mine_layout, null)
        recyclerView = view.findViewById(R.id.fragment_mine_recyclerview)

        // One header holder per view, reused by the header callback below; a click on
        // profile_head_main_cl opens the profile, and a click on any other clickable view in it
        // opens the signature editor with the user's department name.
        viewHolder = HeadViewHolder.create(context!!)
        viewHolder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (v!!.id == R.id.profile_head_main_cl) {
                    ActivityNavigator.openProfile(activity)
                } else {
                    ActivityNavigator.openSignatureModify(
                        context,
                        MessageHelper.getUserDeptName(CurrentUser.getGid())
                    )
                }
            }

        })

        var mItemList0 = ItemList().addItem(
            ListTextItem.TextItemBuilder(getString(R.string.setting))
                .setIcon(R.drawable.a18000_008).build()
        )
            .setGroupHelper(object : ItemGroupHelper() {
                // Each call binds a fresh HeadItem for the current gid into the same holder, so
                // any adapter refresh re-reads the user's profile data before the view is
                // returned.
                override fun getHeaderView(): View? {
                    val headItem =
                        HeadItem(CurrentUser.getGid(), true, true)

                    viewHolder.bindItem(headItem)

                    return viewHolder.itemView

                }
            })
            .setSpanCount(0)

        val mItemList1 = ItemList().addItem(
            ListTextItem.TextItemBuilder(getString(R.string.scan_it))
                .setIcon(R.drawable.a18000_005).build()
        )

        val mItemList2 = ItemList().addItem(
            ListTextItem.TextItemBuilder(getString(R.string.favorit))
                .setIcon(R.drawable.a18000_003).build()
        ).addItem(
            ListTextItem.TextItemBuilder(getString(R.string.file))
                .setIcon(R.drawable.a18000_004).build()
        )


        val mItemList3 = ItemList().addItem(
            ListTextItem.TextItemBuilder(getString(R.string.about))
                .setIcon(R.drawable.a18000_009).build()
        )

        groups = listOf(mItemList0, mItemList1, mItemList2, mItemList3)
        adapter = ItemListAdapter(activity!!, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                // groupPosition is the index in groups; childPosition matters only for group 2,
                // where 0 is favourites and any other child opens the file browser.
                when (groupPosition) {
                    0 -> {
                        ActivityNavigator.openSettings(activity)
                    }
                    // Scanning is delegated to the host, which this cast requires to be
                    // MainActivity.
                    1 -> (activity as MainActivity).scanQrCode()
                    2 -> {
                        if (childPosition == 0)
                            ActivityNavigator.openCollections(activity)
                        else
                            ActivityNavigator.openFileBrowserForResult(
                                activity,
                                getString(R.string.file),
                                -1,
                                false,
                                3,
                                1
                            )
                    }
                    3 -> ActivityNavigator.openAbout(activity)
                }
            }

        })


        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
        // Registered with each new view (onDestroyView unregisters), once groups and the adapter
        // exist for the handlers.
        NotificationDispatcher.register(this)
        // Both badges are recomputed on every new view, since their flags live in freshly built
        // items.
        refreshUpgradeBadge()
        loadUnreadCount()
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        onConnectStateChange()
    }

    private fun refreshUpgradeBadge() {
        // Skips the work while detached, because isLatestVersion needs the activity.
        activity ?: return
        val upgradeInfo: UpgradeInfo? =
            AppRuntime.getModelManager().groupModel.localUpgradeInfo
        // The about row is badged only when local upgrade info exists and is not the installed
        // version; null info clears the badge.
        groups[3].getItem(0).isExpanded =
            (upgradeInfo != null && !AppUtils.isLatestVersion(activity, upgradeInfo))
        adapter?.notifyDataSetChanged()
        updateTabUnread()
    }

    /**
     * Tab 3 gets 1 when either badge flag is set, otherwise 0. For example, no upgrade pending
     * with isSelected false gives 0.
     */
    private fun updateTabUnread() {
        val activity = this.activity
        if (activity is MainActivity) {
            if (groups[0].getItem(0).isSelected || groups[3].getItem(0)
                    .isExpanded
            ) activity.setUnread(3, 1) else activity.setUnread(3, 0)
        }
    }

    private fun loadUnreadCount() {
        AppRuntime.getModelManager().vibrationModel
            .loadDeviceListTag(object : Callback<Boolean?> {
                override fun onResult(b: Boolean?) {
                    // The callback may arrive on another thread, so item flags and the adapter are
                    // touched only from the main executor.
                    TaskExecutors.getMainExecutor().execute(object : Task() {
                        override fun run() {
                            // For example, b = false with the file model enabled leaves the badge
                            // off, while a disabled file model turns it on whatever the tag says;
                            // a null b throws here.
                            var unread =
                                b!! || !AppRuntime.getModelManager().fileModel.isEnabled
                            groups[0].getItem(0).isSelected = unread
                            adapter?.notifyDataSetChanged()
                            updateTabUnread()
                        }
                    })
                }
            })
    }

    /**
     * Handler names must match the names posted to NotificationDispatcher; this one is also
     * invoked directly from onCreateOptionsMenu.
     */
    @NotificationHandler(name = "kConnectStateChangeNotification")
    private fun onConnectStateChange() {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kOrgSyncFinished")
    private fun onOrgSynComplete(isFullSync: Boolean, iSyncSuccess: Boolean) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        loadUnreadCount()
    }

    @NotificationHandler(name = "VIEW_PHONE_IDENTIFY_NOTIFICATION")
    internal fun onViewPhoneIdentify() {
        loadUnreadCount()
    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private fun didFetchUpgradeInfo(info: UpgradeInfo?, isHttp: Boolean) {
        refreshUpgradeBadge()
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreferenceChange(preference: Int) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    internal fun onAvatarChangeed(gid: String) {
        onNewUserAvatarDownloaded(gid)
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String?) {
        // The gid is compared as a string with the current user's gid, so only the user's own
        // avatar, shown in the header, causes a redraw.
        if (gid == "" + CurrentUser.getGid()) {
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private fun onRelogin(gid: Long?) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(enterpriseName: String?) {
        adapter?.notifyDataSetChanged()
    }

}
