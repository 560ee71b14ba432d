/*
 * Shows four message-alert switches (sound, vibration, notification content display and silent
 * mode) read from the cache model, and writes each change straight back to it.
 * loadDataAndBindListeners copies the stored flags into private fields, builds two item groups
 * from them and routes taps by group and child index to the update methods. Those methods set the
 * field, tick the item and persist the value, keeping all three in step. The two notification
 * handlers reuse the same update methods with an explicit value to put a switch back after a
 * failed global change. Because groups is lateinit, it must already be built before either
 * notification arrives.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.decoration.LineDividerDecoration

class MessageAlertSettingActivity : BaseActivity() {
    var context: MessageAlertSettingActivity = this
    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null

    /**
     * Local copies of the cached flags; each update method keeps its field, the row's tick and the
     * cache model in step.
     */
    private var showContent: Boolean = false
    private var sound: Boolean = false
    private var vibration: Boolean = false
    private var silentMode: Boolean = false

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = this.getString(R.string.new_msg_notification)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        // The flags are read before groups is built because each addCheckItem call takes its
        // switch's initial state from them.
        showContent = AppRuntime.getModelManager().cacheModel.isShowContent()
        sound = AppRuntime.getModelManager().cacheModel.isSoundEnabled()
        vibration = AppRuntime.getModelManager().cacheModel.isVibrationEnabled()
        silentMode = AppRuntime.getModelManager().cacheModel.isSilentMode()
        groups = listOf(ItemList()
                .addCheckItem(this@MessageAlertSettingActivity.getString(R.string.sound), sound)
                .addCheckItem(this@MessageAlertSettingActivity.getString(R.string.vibration), vibration)
                .addCheckItem(this@MessageAlertSettingActivity.getString(R.string.system_notification_content_display), showContent),
                ItemList()
                .addCheckItem(this@MessageAlertSettingActivity.getString(R.string.silent_mode), silentMode)
                .setTips(this@MessageAlertSettingActivity.getString(R.string.when_silent_mode_on_no_sound_or_vibration_notificaiton)))
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupIndex: Int, childIndex: Int) {
                val item = groups[groupIndex].getListButtonItem(childIndex)
                // Index pairs follow the order of the addCheckItem calls above: group 0 holds
                // sound, vibration and content display at children 0, 1 and 2. Group 1 has only
                // the silent-mode row, so its child index is not checked.
                when (groupIndex) {
                    0 -> when (childIndex) {
                        0 -> updateSound(item)
                        1 -> updateVibration(item)
                        2 -> updateShowContent(item)
                    }
                    1 -> updateSilentMode(item)
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {

    }

    //通知不显示详情
    @NotificationHandler(name = "kGlobalShowContent")
    private fun onGlobalShowContent(preference: Boolean) {
        // restores the switch to the given state and reports the failed change
        updateShowContent(groups[0].getListButtonItem(2), preference)
        adapter?.notifyDataSetChanged()
        // With preference true the hint uses the failed-to-turn-off text, and with false the
        // failed-to-turn-on text; either one is inserted into the check-network message.
        this.showHint(this.getString(R.string.fs_please_check_network, this.getString(if (preference) R.string.failed_to_turn_off_notification else R.string.failed_to_turn_on_notificaiton)), false)
    }

    //静音模式
    @NotificationHandler(name = "kGlobalSlient")
    private fun onGlobalSlient(preference: Boolean) {
        // Same pattern as the content-display handler: groups[1] item 0 is the silent-mode row,
        // and the switch is forced to preference rather than toggled.
        updateSilentMode(groups[1].getListButtonItem(0), preference)
        adapter?.notifyDataSetChanged()
        this.showHint(this.getString(R.string.fs_please_check_network, this.getString(if (preference) R.string.failed_to_turn_off_silent_mode else R.string.failed_to_turn_on_silent_mode)), false)
    }

    fun updateSound(item: ListButtonItem) {
        // Always flips the stored state: for example, sound false becomes true, the row is ticked
        // and true is written to the cache model.
        sound = !sound
        item.setChecked(sound)
        AppRuntime.getModelManager().cacheModel.setSoundEnabled(sound)
    }

    fun updateVibration(item: ListButtonItem) {
        vibration = !vibration
        item.setChecked(vibration)
        AppRuntime.getModelManager().cacheModel.setVibrationEnabled(vibration)
    }

    /**
     * The default serves taps by toggling: with showContent false, b is true, so the row is ticked
     * and true is written. The notification handler passes b explicitly to set a fixed state
     * instead.
     */
    fun updateShowContent(item: ListButtonItem, b: Boolean = !showContent) {
        showContent = b
        item.setChecked(showContent)
        AppRuntime.getModelManager().cacheModel.setShowContent(showContent)
    }

    /**
     * Same shape as updateShowContent; the cached silent-mode value is rewritten even when called
     * from the failure handler.
     */
    fun updateSilentMode(item: ListButtonItem, b: Boolean = !silentMode) {
        silentMode = b
        item.setChecked(silentMode)
        AppRuntime.getModelManager().cacheModel.setSilentMode(silentMode)
    }


}
