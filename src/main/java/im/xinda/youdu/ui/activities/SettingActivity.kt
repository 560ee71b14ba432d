/*
 * Shows the top-level settings list as four groups: account safety, conversation and notification
 * settings, general options and logout. Each click is routed by group and child position to an
 * ActivityNavigator screen or, for group 3, to a logout confirmation. initTag asks vibrationModel
 * for a device-list flag and marks the account-safety row on the main executor. initToolbarViews
 * marks the phone-identify row when fileModel is disabled. Named notifications drive the later
 * steps. onLogoutResult closes the loading dialog and opens the logout screen, and
 * setHasEnterDeviceList and VIEW_PHONE_IDENTIFY_NOTIFICATION redo the two markings. Both marking
 * methods read the lateinit groups list.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.CountdownDialog
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.LanguageUtil

class SettingActivity : BaseActivity() {
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    lateinit var recyclerView: RecyclerView
    var context = this

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun initSecondaryIfOvermuch() {
        // initTag and initToolbarViews both index into groups, so they depend on
        // loadDataAndBindListeners having built it already.
        initTag()
        initToolbarViews()
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        groups = arrayOf(
                ItemList().addTextItem(getString(R.string.account_safety)),
                ItemList().addTextItem(getString(R.string.conversation_setting))
                        .addTextItem(getString(R.string.new_msg_notification)),
                ItemList().addTextItem(getString(R.string.language))
                        .addTextItem(getString(R.string.clear_storage))
                        .addTextItem(LanguageUtil.prefixAppName(getString(R.string.self_start_up_guide)))
                        .addTextItem(getString(R.string.phone_identify)),
                ItemList().addTagItem(getString(R.string.logout))).asList()
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                when (groupPosition) {
                    // Group 0 has a single row, so any child position opens account safety.
                    0 -> ActivityNavigator.openAccountSafety(context)
                    1 -> {
                        when (childPosition) {
                            0 -> ActivityNavigator.openSessionSettings(context)
                            1 -> ActivityNavigator.openMessageAlertSettings(context)
                        }
                    }
                    // Child positions follow the add order above: language, storage clearing,
                    // self-start guide, phone identify.
                    2 -> {
                        when (childPosition) {
                            0 -> ActivityNavigator.openLanguageSelect(context)
                            1 -> ActivityNavigator.openFileCacheClear(context)
                            2 -> ActivityNavigator.openSelfStartGuide(context)
                            3 -> ActivityNavigator.openPhoneIdentify(context)
                        }
                    }
                    // Group 3 holds only the logout tag row.
                    3 -> showLogoutDialog()
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    private fun initTag() {
        // The result arrives through a callback rather than a return value.
        AppRuntime.getModelManager().vibrationModel.loadDeviceListTag(object : Callback<Boolean> {
            override fun onResult(result: Boolean) {
                // The item change and adapter refresh are posted to the main executor instead of
                // running inside the callback.
                TaskExecutors.getMainExecutor().post(object : Task() {
                    override fun run() {
                        // Group 0, item 0 is the account-safety row; its selected state reflects
                        // the device-list flag.
                        val item = groups[0].getItem(0)
                        item.isSelected = result
                        adapter?.notifyDataSetChanged()
                    }
                })
            }
        })
    }

    private fun initToolbarViews() {
        // Group 2, item 3 is the phone-identify row; it is selected when fileModel reports not
        // enabled.
        groups[2].items[3].isSelected = !AppRuntime.getModelManager().fileModel.isEnabled
        adapter?.notifyDataSetChanged()
    }

    private fun showLogoutDialog() {
        // The dialog is attached to the activity returned by YouduApp.currentActivity(), not
        // necessarily this one.
        val logoutDialog = CountdownDialog(YouduApp.currentActivity())
        logoutDialog.setText(getString(R.string.logout_prompt)).setPositiveText(getString(R.string.determine)).setNegativeText(getString(R.string.cancel)).setPositiveColor(colorOf(R.color.red)).setPositiveTextColored(true).setOutsideCancelable(true)
                .setClickListener(object : ButtonClickListener {
                    override fun onClick(buttonName: String) {
                        logoutDialog.dismiss()
                        // The pressed button is recognised by comparing its label with the
                        // "determine" string, so only that button leads to logout.
                        if (buttonName == getString(R.string.determine)) {
                            LogUtils.info("confirm logout")
                            logout()
                        }
                    }
                })
                .show()
    }

    /**
     * Chooses between two label strings based on whether cacheModel sorts by user state.
     */
    val orgText: String
        get() = getString(if (AppRuntime.getModelManager().cacheModel.isSortByUserState()) R.string.sort_by_user_state else R.string.sort_by_name)

    private fun logout() {
        // The loading dialog stays up until the onLogoutResult notification reaches onLogout.
        showLoadingDialog(getString(R.string.logining_out))

        val user = CurrentUser.getInstance()
        user.logout()
    }

    @NotificationHandler(name = "onLogoutResult")
    @Suppress("UNUSED")
    private fun onLogout(result: Int) {
        // The result code is not inspected; any logout result leads to the logout screen.
        dismissLoadingDialog()
        ActivityNavigator.openLogout(this)
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        // Re-queries the device-list flag so the account-safety marking is refreshed.
        initTag()
    }

    @NotificationHandler(name = "VIEW_PHONE_IDENTIFY_NOTIFICATION")
    internal fun onViewPhoneIdentify() {
        // Re-reads fileModel so the phone-identify marking is refreshed.
        initToolbarViews()
    }
}
