/*
 * Lets the user switch an offline safety password on or off or change it, with the switch state
 * derived from whether a password is stored locally. updateUI reads the stored password into
 * userPsw, ticks the switch when it is non-empty and enables the modify row only then. It runs
 * from initSecondaryIfOvermuch and again on the kNewOfflinePassword notification. Tapping the
 * switch either opens the create-password screen or, when a password exists, asks the vibration
 * model whether one is required and shows a dialog that may clear it. Because groups is lateinit,
 * loadDataAndBindListeners must build it before updateUI runs.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.CountdownDialog
import im.xinda.youdu.utils.Callback

class OfflinePasswordSettingActivity : BaseActivity() {
    var context: OfflinePasswordSettingActivity = this
    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    /**
     * Stays empty until updateUI runs, so a tap before then takes the create-password path.
     */
    var userPsw: String = ""

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = this.getString(R.string.safety_psw_setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        groups = listOf(ItemList()
                .addCheckItem(this@OfflinePasswordSettingActivity.getString(R.string.safety_psw))
                .setTips(this@OfflinePasswordSettingActivity.getString(R.string.after_setting_up_you_need_to_fill_in_psw_to_login)),
                ItemList()
                .addTextItem(this@OfflinePasswordSettingActivity.getString(R.string.modify_safety_psw)))
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupIndex: Int, childIndex: Int) {
                when (groupIndex) {
                    0 -> {
                        // no password yet: open the screen to set one, otherwise ask whether it may be turned off
                        if (StringUtils.isEmpty(userPsw))
                            ActivityNavigator.openCreatePassword(context, 1)
                        else
                            AppRuntime.getModelManager().vibrationModel.checkOfflinePasswordRequired(object : Callback<Boolean> {
                                override fun onResult(enable: Boolean) {
                                    showSwitchDialog(enable)
                                }
                            })
                    }
                    // In this class, this row is enabled only by updateUI, and only when a stored
                    // password exists.
                    1 -> ActivityNavigator.openCreatePassword(context, 3)
                }
                // Redraws after every tap; within this class the switch's tick itself changes only
                // in updateUI.
                adapter?.notifyDataSetChanged()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {
        updateUI()
    }

    fun updateUI() {
        userPsw = AppRuntime.getModelManager().dataManager.localCache.offlinePassword
        // Example: an empty stored password gives enable false, so the switch is unticked and the
        // modify row disabled; any non-empty value sets both the other way.
        val enable = !StringUtils.isEmpty(userPsw)
        groups[0].getListButtonItem(0).setChecked(enable)
        groups[1].getItem(0).isEnabled = enable
        adapter?.notifyDataSetChanged()
    }

    fun showSwitchDialog(enable: Boolean) {
        val dialog = CountdownDialog(context)
        // enable false means a password is not required, so the user may confirm turning it off,
        // which clears it. enable true shows only an explanation.
        if (!enable) {
            dialog.setText(this@OfflinePasswordSettingActivity.getString(R.string.turn_off_safety_code_results_in_code_clearing))
                    .setPositiveText(this@OfflinePasswordSettingActivity.getString(R.string.determine))
                    .setNegativeText(this@OfflinePasswordSettingActivity.getString(R.string.cancel))
                    .setClickListener(object : ButtonClickListener {
                        override fun onClick(buttonName: String) {
                            // The pressed button is identified by comparing its label to the same
                            // determine string given to setPositiveText, so cancel does nothing.
                            if (this@OfflinePasswordSettingActivity.getString(R.string.determine) == buttonName)
                                AppRuntime.getModelManager().fileModel.clearOfflinePassword()

                        }
                    }).show()
        } else
            dialog.setText(this@OfflinePasswordSettingActivity.getString(R.string.unable_to_turn_off_due_to_safety_policy))
                    .setPositiveText(this@OfflinePasswordSettingActivity.getString(R.string.determine))
                    .setClickListener(null).show()
    }

    /**
     * Rereads the stored password when this notification arrives, so the switch and the modify row
     * follow it.
     */
    @NotificationHandler(name = "kNewOfflinePassword")
    private fun onNewOfflinePassword() {
        updateUI()
    }

}
