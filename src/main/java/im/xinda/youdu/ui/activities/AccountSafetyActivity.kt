/*
 * Shows the current user's account-safety settings as a sectioned list and routes taps on its rows
 * to the matching flow. Section 0 holds identity rows (buin, display name, mobile), section 1 is
 * the modify-password row, and section 2 holds the devices-list and offline-password rows.
 * loadDataAndBindListeners builds the shared groups list and the adapter and wires the click
 * routing. After that, initSecondaryIfOvermuch and the @NotificationHandler methods edit rows of
 * groups in place and refresh the adapter. Those methods address rows by fixed section and row
 * indices, and reading the lateinit groups before it is built throws.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.View
import com.alibaba.fastjson.JSONArray
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.CommonConfig
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.ApiManager
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback

class AccountSafetyActivity : BaseActivity() {
    lateinit var profile: UserInfo
    var context: AccountSafetyActivity = this
    /**
     * Rows are found by position: groups[0] row 2 is the mobile number, groups[2] row 0 is the
     * devices list and groups[2] row 1 is the offline password, so reordering the builder means
     * updating every handler that indexes it.
     */
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    lateinit var recyclerView: RecyclerView
    var commonConfig: CommonConfig? = null

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.account_safety)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById<View>(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        // Registering here lets the methods marked @NotificationHandler below receive their named
        // notifications.
        NotificationDispatcher.registerUpTo(this, javaClass)
        val userInfo = AppRuntime.getModelManager().orgModel.getUser(CurrentUser.getGid())
        LogUtils.info("mobile：" + userInfo.getMobile())
        // A null mobile number is shown as an empty value rather than the text "null"; all three
        // identity rows are built non-clickable.
        groups = arrayOf<ItemList>(
            ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.buin_str)).setValue(AppRuntime.getModelManager().accountInfo.getBuin().toString()).setClickable(false).build()).addItem(ListTextItem.TextItemBuilder(getString(R.string.account)).setValue(MessageHelper.getDisplayName(userInfo)).setClickable(false).build()).addItem(ListTextItem.TextItemBuilder(getString(R.string.phone_num)).setValue(if (userInfo.getMobile() != null) userInfo.getMobile() else "").setClickable(false).build()),
            ItemList().addTextItem(getString(R.string.modify_psw)), ItemList().addTextItem(getString(R.string.devices_list)).addTextItem(getString(R.string.safety_psw_setting))).toList()
        adapter = ItemListAdapter(this, groups)
        // Sets whether the mobile row is clickable from the mobile-bind config; it runs after the
        // adapter exists so that the change is also pushed to the adapter.
        initToolbarViews()
        if (adapter != null) {
            adapter!!.setListener(object : OnItemClickListener {
                override fun onItemClick(view: View, section: Int, position: Int) {
                    // This branch does not check position, and it does nothing unless a
                    // mobile-bind config exists and is enabled.
                    when (section) {
                        0 -> {
                            val config =
                                AppRuntime.getModelManager().cacheModel.getMobileBindConfig()
                            if (config != null && config.isEnable) {
                                LogUtils.error("bind mobile is open")
                                AppRuntime.getModelManager().fileModel
                                    .fetchDraft("mobileBind", object : Callback<Pair<String?, String?>?> {
                                        override fun onResult(pair: Pair<String?, String?>?) {
                                            TaskExecutors.getMainExecutor().post(object : Task() {
                                                public override fun run() {
                                                    // Only an absolute http or https redirect is
                                                    // accepted; anything else is logged and the tap is
                                                    // dropped.
                                                    if (!pair!!.second!!.startsWith("http://") && !pair.second!!
                                                            .startsWith("https://")
                                                    ) {
                                                        LogUtils.error("mobile bind url is invalid")
                                                        return
                                                    }
                                                    var addr = ApiManager.getInstance()
                                                        .getServerAddr("jgapp")
                                                    // With no server address for "jgapp" the flow stops
                                                    // without a message.
                                                    if (addr == "") {
                                                        return
                                                    }
                                                    val tempUrl = addr
                                                    val index = tempUrl.lastIndexOf("/")
                                                    // Removes a single trailing slash so the format
                                                    // below does not produce "//v3". For example, "abc/"
                                                    // has lastIndexOf 3 and length - 1 = 3, so it
                                                    // becomes "abc".
                                                    if (index == tempUrl.length - 1) {
                                                        // For an empty string, lastIndexOf gives -1, which
                                                        // equals length - 1, so this guard keeps
                                                        // substring(0, -1) from being called.
                                                        if (tempUrl.length != 0)
                                                            addr = tempUrl.substring(
                                                                0,
                                                                tempUrl.length - 1
                                                            )
                                                    }
                                                    // The redirect is URL-encoded so its own '?' and '&'
                                                    // do not mix into this query. The backslashes stop
                                                    // Kotlin string templating, so the literal text
                                                    // $appVer$ stays in the URL.
                                                    val mobileBindUrl = String.format(
                                                        "%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=\$appVer\$",
                                                        addr,
                                                        AppUtils.urlEncode(pair.second)
                                                    )
                                                    LogUtils.info("mobileBindUrl is $mobileBindUrl")
                                                    ActivityNavigator.openMobileBindWeb(
                                                        context,
                                                        mobileBindUrl,
                                                        0,
                                                        null,
                                                        false,
                                                        true
                                                    )
                                                }
                                            })
                                        }
                                    }, null)
                            }
                        }
                        1 -> {
                            //修改密码
                            val config =
                                AppRuntime.getModelManager().cacheModel.getModifyPasswordConfig()
                            // Password change is blocked only when a config exists and is
                            // disabled; a null config lets the user through. The hint shows the
                            // config's tip, or a default message when the tip is empty.
                            if (config != null && !config.isEnable) {
                                showHint(
                                    if (StringUtils.isEmpty(config.tip))
                                        getString(R.string.no_permission_to_modify_psw)
                                    else
                                        config.tip,
                                    false
                                )
                                return
                            }
                            ActivityNavigator.openModifyPassword(context)
                        }
                        // Rows are matched by position within section 2; any other position is
                        // ignored.
                        2 -> when (position) {
                            0 -> {
                                ActivityNavigator.openDevices(context)
                            }
                            1 -> {
                                ActivityNavigator.openOfflinePasswordSetting(
                                    context
                                )
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
        }
        // The adapter is attached last, after its click listener is already set.
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.setAdapter(adapter)
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    /**
     * Calls onNewOfflinePassword directly so the offline-password row is filled on entry, using
     * the same code that later handles the kNewOfflinePassword notification.
     */
    override fun initSecondaryIfOvermuch() {
        AppRuntime.getModelManager().orgModel.refreshUserInfo(CurrentUser.getGid())
        commonConfig = AppRuntime.getModelManager().cacheModel.getCommonConfig()
        initTag()
        onNewOfflinePassword()
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        initTag()
    }

    @NotificationHandler(name = "kNewOfflinePassword")
    private fun onNewOfflinePassword() {
        // The offline-password row shows the "not set up" text when no password is stored and an
        // empty value otherwise.
        val password = AppRuntime.getModelManager().dataManager.localCache.getOfflinePassword()
        groups[2].getListTextItem(1).setValue(
            if (StringUtils.isEmpty(password)) getString(R.string.not_setup) else ""
        )
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Marks the devices-list row as selected according to the boolean reported by vibrationModel.
     * The callback's update is posted to the main executor because it changes list items and
     * notifies the adapter.
     */
    private fun initTag() {
        AppRuntime.getModelManager().vibrationModel
            .hasEnteredDeviceList(object : Callback<Boolean?> {
                override fun onResult(result: Boolean?) {
                    TaskExecutors.getMainExecutor().post(object : Task() {
                        override fun run() {
                            groups[2].getItem(0).isSelected = result!!
                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                            }
                        }
                    })
                }
            })
    }

    @NotificationHandler(name = "kMobileBindStateChange")
    private fun onMobileBindingState() {
        initToolbarViews()
    }

    /**
     * Both branches differ only in the flag: the mobile row is clickable exactly when the config
     * is non-null and enabled, and the adapter is refreshed either way.
     */
    private fun initToolbarViews() {
        val config = AppRuntime.getModelManager().cacheModel.getMobileBindConfig()
        if (config != null && config.isEnable) {
            groups[0].getItem(2).isClickable = true
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
        } else {
            groups[0].getItem(2).isClickable = false
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    @NotificationHandler(name = "kWebImpNotification")
    private fun onWebImplNotification(state: Int) {
        LogUtils.info("mobile binding success")
        if (state == 0) {
            AppRuntime.getModelManager().orgModel.refreshUserInfo(CurrentUser.getGid())
        }
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // This notification can carry any user, so details for anyone other than the current user
        // are ignored.
        if (userInfo.getGid() != CurrentUser.getGid()) {
            return
        }
        profile = userInfo
        LogUtils.info("mobile binding success : " + profile.getMobile())
        // Updates the mobile row the same way it was first built, showing an empty value when the
        // number is null.
        groups[0].getListTextItem(2).setValue(if (profile.getMobile() != null) profile.getMobile() else "")
        if (adapter != null) adapter!!.notifyDataSetChanged()
    }
}
