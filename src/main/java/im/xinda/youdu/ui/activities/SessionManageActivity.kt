/*
 * Builds a group-chat management screen where anyone can see the group's permission switches and
 * only the initiator can change them, transfer the group or dismiss it. handleIntent loads the
 * SessionInfo, loadDataAndBindListeners builds two item sections and an adapter, and initTag then
 * copies the stored right bits into the flags and the switches. A switch tap flips one flag and
 * sends all three through changeRight; on failure the switches are reset from the stored info. A
 * transfer goes through the member selector, comes back in onActivityResult and needs a confirm
 * dialog, and a kExitSession notification for this session closes the screen.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.utils.Callback

class SessionManageActivity : BaseActivity() {

    companion object {
        /**
         * Passed to the member selector and checked again in onActivityResult; requestCode exposes
         * the same value.
         */
        private val TRANSFER_REQUEST_CODE = 1

        val requestCode: Int
            get() = TRANSFER_REQUEST_CODE
    }

    lateinit var info: SessionInfo
    /**
     * True only when the current user's gid equals the session initiator; it decides whether every
     * switch and action row is enabled.
     */
    var isAdmin: Boolean = false
    private var canView: Boolean = false
    /**
     * These three flags mirror the session's right bits; a tap flips one before the server call,
     * and initTag resets them from info on failure.
     */
    internal var canEdit: Boolean = false
    internal var canAdd: Boolean = false
    internal var canExit: Boolean = false
    lateinit var sessionId: String

    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null

    /**
     * Lets the anonymous listeners and helpers below reach the activity, since inside them `this`
     * is the listener object.
     */
    var context: SessionManageActivity = this@SessionManageActivity

    override fun handleIntent(intent: Intent): Boolean {
        // Reads the activity's own intent rather than the parameter; the "sessionId" extra must be
        // present for the lateinit field and the lookup below.
        sessionId = getIntent().getStringExtra("sessionId")
        info = AppRuntime.getModelManager().sessionModel.findSession(sessionId)
        // Returns true when the found session is not a group chat.
        return !info.isGroupChat
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.group_management)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        // Set before the groups are built, because the footer and the enabled states read it.
        isAdmin = CurrentUser.getGid() == info.initiator

        // Section 0 rows 0, 1 and 2 must stay in the order the click handler and initToolbarViews
        // use for edit, add and exit; section 1 holds transfer at row 0 and dismiss at row 1.
        groups = listOf(
                ItemList().addCheckItem(getString(R.string.allow_title_modification))
                        .addCheckItem(getString(R.string.allow_member_invitation))
                        .addCheckItem(getString(R.string.allow_member_leaving)),

                ItemList().addTextItem(getString(R.string.transfer_this_group))
                        .addItem(ListTextItem.TextItemBuilder(getString(R.string.dismiss_group)).setLabelColor(Color.WHITE).build())
                        .setGroupHelper(object : ItemGroupHelper() {
                            override fun getFooterView(): View? {
                                    if (isAdmin) return null
                                    // Prompt only for non-admin.
                                    val tipView = LayoutInflater.from(context).inflate(R.layout.middle_text_tips, null) as TextView
                                    tipView.text = getString(R.string.session_manage_tip)
                                    return tipView
                                }
                        }))


        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, section: Int, row: Int) {
                when (section) {
                    0 -> when (row) {
                        0 -> {
                            // The local flag flips first and all three flags are then sent, so the
                            // request always holds the full set: with edit=true, add=false,
                            // exit=true, tapping row 1 sends (true, true, true).
                            canEdit = !canEdit
                            changeRight(canEdit, canAdd, canExit)
                        }

                        1 -> {
                            canAdd = !canAdd
                            changeRight(canEdit, canAdd, canExit)
                        }

                        2 -> {
                            canExit = !canExit
                            changeRight(canEdit, canAdd, canExit)
                        }

                        else -> {
                        }
                    }

                    1 -> when (row) {
                        // The chosen member comes back in onActivityResult under
                        // TRANSFER_REQUEST_CODE.
                        0 -> ActivityNavigator.openSessionMemberSelector(context, sessionId, getString(R.string.transfer_this_group), false, requestCode)

                        1 -> showConfirmDialog(getString(R.string.dismiss_session_prompt), object : ButtonClickListener {
                            override fun  onClick(buttonName: String) {
                                // The click is treated as a confirm only when the button label
                                // equals the "determine" string.
                                if (getString(R.string.determine) == buttonName) {
                                    dismissSession()
                                }
                            }
                        }, getString(R.string.determine), getString(R.string.cancel))
                        else -> {
                        }
                    }

                    else -> {
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
        // Runs after the adapter is attached, so its notifyDataSetChanged redraws the rows with
        // the stored rights.
        initTag()
    }

    private fun initTag() {
        // Rows 0, 1 and 2 map to hasRightBit1, hasRightBit2 and hasRightBit4, the same order
        // encodeRightFlags takes in changeRight.
        canEdit = info.hasRightBit1()
        canAdd = info.hasRightBit2()
        canExit = info.hasRightBit4()
        canView = info.isGroup
        initToolbarViews()
    }

    private fun initToolbarViews() {
        // Each switch shows its flag but can be toggled only when isAdmin is true; non-admins see
        // the current rights read-only.
        groups[0].getListButtonItem(0).setChecked(canEdit)
        groups[0].getListButtonItem(0).isEnabled = isAdmin
        groups[0].getListButtonItem(1).setChecked(canAdd)
        groups[0].getListButtonItem(1).isEnabled = isAdmin
        groups[0].getListButtonItem(2).setChecked(canExit)
        groups[0].getListButtonItem(2).isEnabled = isAdmin

        groups[1].getItem(0).isEnabled = isAdmin
        groups[1].getItem(1).isEnabled = isAdmin

        adapter?.notifyDataSetChanged()
    }

    override protected fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == TRANSFER_REQUEST_CODE) {
            // A result with no data opens no dialog.
            if (data == null) return
            // Falls back to gid 0 when the extra is missing.
            val transferTo = data.getLongExtra("gid", 0)
            val name = data.getStringExtra("name")
            val dlg = TextDialog(this)
                    .setText(getString(R.string.fs_transfer_confirm_prompt, name))
                    .setTitle(getString(R.string.transfer_this_group))
                    .setPositiveText(getString(R.string.determine))
                    .setNegativeText(getString(R.string.cancel))
                    .setClickListener(object : ButtonClickListener {
                        override fun  onClick(buttonName: String) {
                            if (buttonName == getString(R.string.determine)) {
                                transferAdmin(transferTo)
                            }
                        }
                    })
            // Not cancelable, so the dialog closes only through its buttons.
            dlg.setCancelable(false)
            dlg.show()
        }
    }

    fun changeRight(edit: Boolean, add: Boolean, exit: Boolean) {
        // Packs the three flags, in edit, add, exit order, into one right value for the session
        // model.
        val right = SessionInfo.encodeRightFlags(edit, add, exit)
        AppRuntime.getModelManager().sessionModel.setSessionRight(sessionId, right, object : Callback<Pair<Boolean, String>> {
            override fun onResult(result: Pair<Boolean, String>?) {
                // result!! throws if the callback ever passes null.
                if (result!!.first) {
                    // Refetches the session after success, so a later initTag reads the updated
                    // bits instead of the old ones.
                    info = AppRuntime.getModelManager().sessionModel.findSession(sessionId)
                } else {
                    showAlterDialogForOperation(getString(R.string.modify_permission), result.second)
                    // Restore the switches from the stored session info.
                    initTag()
                }
            }
        })
    }

    fun transferAdmin(gid: Long) {
        // The loading dialog is dismissed first in the callback on both the success and the
        // failure path.
        showLoadingDialog(getString(R.string.group_being_transfered))
        AppRuntime.getModelManager().sessionModel.setSessionAdmin(sessionId, gid, object : Callback<Pair<Boolean, String>> {
            override fun onResult(result: Pair<Boolean, String>?) {
                dismissLoadingDialog()
                if (result!!.first) {
                    // A successful transfer closes the screen.
                    finish()
                } else {
                    showAlterDialogForOperation(getString(R.string.transfer_this_group), result.second)
                }
            }
        })
    }

    fun dismissSession() {
        showLoadingDialog(getString(R.string.dismissing_group))
        AppRuntime.getModelManager().sessionModel.dismissSession(sessionId, object : Callback<Pair<Int, String>> {
            override fun onResult(result: Pair<Int, String>?) {
                dismissLoadingDialog()
                // A null or nonzero code is treated as failure; on code 0 nothing is shown here.
                if (result!!.first == null || result.first != 0) {
                    showAlterDialogForOperation(getString(R.string.dismiss_group), result.second)
                }
            }
        })
    }

    /**
     * Runs for kExitSession notifications and ignores those whose id is not this screen's session.
     */
    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        if (info.sessionId != sessionId) {
            return
        }
        finish()
    }

    override fun getContentViewId(): Int {
        // This layout must contain the setting_recyclerview that findViewsId looks up.
        return R.layout.activity_setting
    }

    override fun initSecondaryIfOvermuch() {

    }
}
