/*
 * Shows the settings for one user, identified by gid, as two switches: common contact and online
 * notice. A tap on a switch stores its new state in the list item at once and sends the matching
 * add or remove request. The results come back through the @NotificationHandler methods. On
 * failure these show a network hint and restore the switch from the model's state, and on success
 * they only refresh the list. Positions in groups are fixed: index 0 is the common-contact switch
 * and index 1 is online notice, and the click listener and handlers rely on that order.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.widget.SwitchView

class UserSettingActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    var adapter: ItemListAdapter? = null
    var gid: Long = 0
    var context = this
    /**
     * Index order must stay 0 for common contact and 1 for online notice, because clicks and
     * notifications address the groups by these indexes.
     */
    lateinit var groups: List<ItemList>

    public override fun handleIntent(intent: Intent): Boolean {
        gid = intent.getLongExtra("gid", 0)
        // A missing or zero gid returns true.
        return gid == 0L
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById<View>(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        // Both switches start from the current model state: starred status for common contact and
        // the push handler's online flag for notice.
        groups = listOf(
                ItemList().addCheckItemAt(getString(R.string.common_contacts),
                        R.drawable.a12300_047,
                        MessageHelper.isStarredUser(gid)).setTips(getString(R.string.set_common_contact_tip)),
                ItemList().addCheckItemAt(getString(R.string.online_notice),
                        R.drawable.a12300_048,
                        AppRuntime.getModelManager().pushEventHandler.isUserOnline(gid)).setTips(getString(R.string.set_online_notice_tip)))
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(clickedView: View, position: Int, index: Int) {
                // position selects the group and index selects the item inside it.
                when (position) {
                    0 -> {
                        val valueStar = (clickedView as SwitchView).isOpened()
                        // Stores the switch value before the request finishes, so a refresh keeps
                        // the user's choice until a failure notification resets it.
                        groups[position].getListButtonItem(index).setChecked(valueStar)
                        if (valueStar) {
                            AppRuntime.getModelManager().fileModel.addFreqUser(gid)
                        } else {
                            AppRuntime.getModelManager().fileModel.removeFreqUser(gid)
                        }
                    }
                    1 -> {
                        val valueOnline = (clickedView as SwitchView).isOpened()
                        // Same approach as the common-contact switch, but through the push event
                        // handler's online list.
                        groups[position].getListButtonItem(index).setChecked(valueOnline)
                        if (valueOnline) {
                            AppRuntime.getModelManager().pushEventHandler.setUserOnline(gid)
                        } else {
                            AppRuntime.getModelManager().pushEventHandler.setUserOffline(gid)
                        }
                    }
                }
            }

        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    public override fun initSecondaryIfOvermuch() {

    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    fun addFreqUserCallback(gid: Long, success: Boolean) {
        // On failure the hint is shown at once, and the refresh waits 100 ms on the main executor.
        if (!success) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_add_common_contact)), false)
        }
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                if (success) {
                    adapter?.notifyDataSetChanged()
                } else {
                    // On failure, resets the common-contact switch from
                    // MessageHelper.isStarredUser so it no longer shows the failed change.
                    initTag()
                }
            }
        }, 100)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    fun removeFreqUserCallback(gid: Long, success: Boolean) {
        if (!success) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_del_common_contact)), false)
        }
        // Mirrors the add handler: on success it refreshes the list, and on failure it restores
        // the switch from the model after 100 ms.
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                if (success) {
                    adapter?.notifyDataSetChanged()
                } else {
                    initTag()
                }
            }
        }, 100)
    }


    @NotificationHandler(name = "kUserOnlineListChanged")
    private fun onUserOnlineListChanged(groupId: Long, result: Boolean) {
        // Acts only on failures for this screen's user; successes and other users' notifications
        // are ignored.
        if (gid != groupId || result) {
            return
        }

        val value_online = AppRuntime.getModelManager().pushEventHandler.isUserOnline(groupId)
        groups[1].getListButtonItem(0).setChecked(value_online)
        adapter?.notifyDataSetChanged()
        // The online state just re-read tells which request failed: if the user is not online the
        // add failed, otherwise the cancel failed.
        showHint(getString(R.string.fs_please_check_network,
                if (!value_online) getString(R.string.failed_to_add_online_notice)
                else getString(R.string.failed_to_cancel_online_notice)), false)
    }

    private fun initTag() {
        // Only the common-contact switch is restored here; the online switch is restored in
        // onUserOnlineListChanged.
        groups[0].getListButtonItem(0).setChecked(MessageHelper.isStarredUser(gid))
        adapter?.notifyDataSetChanged()
    }

}
