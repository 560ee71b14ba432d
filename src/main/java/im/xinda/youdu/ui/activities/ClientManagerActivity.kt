/*
 * Shows the user's other signed-in clients and lets the user kick a client out, toggle mobile
 * reminders or open the file-transfer session. loadDataAndBindListeners fetches active clients
 * asynchronously. onFetchClients and updateClients then choose the single-client or multi-client
 * layout, and an empty result closes the screen. A kick shows a loading dialog and completes
 * through the kOnDeviceKickout notification, which removes the device from the shared clients
 * list. The muted flag drives the mute icons through initToolbarViews and is reset from the server
 * result by kMsgRemindNotification.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.ClientItem
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.adapter.DeviceListAdapter
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.utils.UiStyleHelper

class ClientManagerActivity : BaseActivity(), View.OnClickListener {
    private lateinit var closeTV: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var singleView: View
    private lateinit var multiView: View
    /**
     * The same list instance the adapter shows, so removals in onDeviceKickOut change both. It is
     * null until the first fetch arrives.
     */
    private var clients: MutableList<ClientItem>? = null

    /**
     * Set before leaving for the file-transfer chat so finish skips its slide-out transition.
     */
    private var noAnimation: Boolean = false
    private var adapter: DeviceListAdapter? = null

    /**
     * Reads muted directly; true selects the muted icon and shows the mute badge.
     */
    private val initTag: Boolean
        get() = muted

    private var muted: Boolean = false

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_client_manage
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {

    }

    override fun findViewsId() {
        UiStyleHelper.setStatusBarStyle(window, Color.WHITE)
        closeTV = findViewById(R.id.client_manage_close_text_view)
        recyclerView = findViewById(R.id.client_manage_recycler_view)
        singleView = findViewById(R.id.client_manage_single_view)
        multiView = findViewById(R.id.client_manage_multi_view)
    }

    override fun loadDataAndBindListeners() {
        AppRuntime.getModelManager().vibrationModel
                .fetchActiveClients(false) { value -> onFetchClients(value) }
        closeTV.setOnClickListener(this)
        // Starts as the inverse of the cached mobile-reminder setting: reminders on means not
        // muted.
        muted = !AppRuntime.getModelManager().cacheModel.isMobileRemindOn
    }

    override fun finish() {
        super.finish()
        if (noAnimation) {
            return
        }
        this.overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }

    private fun updateClients(items: MutableList<ClientItem>?) {
        // With no clients left there is nothing to manage, so the screen closes.
        if (items == null || items.isEmpty()) {
            finish()
            return
        }
        // Shared with the adapter so that removals show up in the list
        clients = items
        val size = items.size
        // Exactly one of the two layouts is visible: one client uses singleView, and two or more
        // use the list.
        multiView.visibility = if (size > 1) View.VISIBLE else View.GONE
        singleView.visibility = if (items.size == 1) View.VISIBLE else View.GONE
        if (items.size == 1) {
            showSingleClient(items[0])
        } else {
            if (adapter == null) {
                adapter = DeviceListAdapter(this, items)
                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                recyclerView.adapter = adapter
            } else {
                // Later fetches reuse the adapter instead of repeating the RecyclerView setup.
                adapter!!.devices = items
                adapter?.notifyDataSetChanged()
            }
            adapter!!.setListener(object : OnItemSelectedListener {
                override fun onItemSelected(s:String) {
                    // The adapter reports the position as a string, which is parsed back to index
                    // the items list passed to this call.
                    kickClient(items[s.toInt()])
                }

            })
            val multiMuteMobileView = findViewById<ImageView>(R.id.multi_client_mute_mobile_image_view)
            val multiFileTransferView = findViewById<ImageView>(R.id.multi_client_file_transfer_image_view)
            val listener = this
            // Also refreshes the single-view icons, which are hidden in this layout.
            initToolbarViews()
            multiMuteMobileView.setOnClickListener(listener)
            multiFileTransferView.setOnClickListener(listener)
        }
    }

    private fun showSingleClient(item: ClientItem) {
        val iconView = singleView.findViewById<ImageView>(R.id.single_client_icon_image_view)
        val titleView = singleView.findViewById<TextView>(R.id.single_client_title_text_view)
        val muteMobileView = singleView.findViewById<ImageView>(R.id.single_client_mute_mobile_image_view)
        val fileTransferView = singleView.findViewById<ImageView>(R.id.single_client_file_transfer_image_view)
        val kickOutView = singleView.findViewById<TextView>(R.id.single_client_kick_out_text_view)
        // Each known type code gets its own icon and title. Any other code gets the unknown-device
        // title with the same icon as code 0.
        when (item.clienType) {
        0->{
            iconView.setImageResource(R.drawable.a12000_006)
            titleView.text = getString(R.string.windows_online)
        }
            8->{
                iconView.setImageResource(R.drawable.a12000_013)
                titleView.text = getString(R.string.rtx_online)
            }
            5->{
                iconView.setImageResource(R.drawable.a12000_014)
                titleView.text = getString(R.string.mac_online)
            }
            6->{
                iconView.setImageResource(R.drawable.a12000_007)
                titleView.text = getString(R.string.web_online)
            }
            else->{
                iconView.setImageResource(R.drawable.a12000_006)
                titleView.text = getString(R.string.unknown_device_online)
            }
        }
        initToolbarViews()
        val listener = this@ClientManagerActivity
        muteMobileView.setOnClickListener(listener)
        fileTransferView.setOnClickListener(listener)
        kickOutView.setOnClickListener(listener)
    }

    private fun initToolbarViews() {
        val muteIconView = singleView.findViewById<ImageView>(R.id.single_client_mute_icon_image_view)
        val muteMobileView = singleView.findViewById<ImageView>(R.id.single_client_mute_mobile_image_view)
        val tag = initTag
        muteIconView.visibility = if (tag) View.VISIBLE else View.GONE
        muteMobileView.setImageResource(if (tag) R.drawable.a12000_015 else R.drawable.a12000_016)
        val multiMuteMobileView = findViewById<ImageView>(R.id.multi_client_mute_mobile_image_view)
        multiMuteMobileView.setImageResource(if (tag) R.drawable.a12000_015 else R.drawable.a12000_016)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.client_manage_close_text_view -> finish()
            // The single layout holds exactly one client, so index 0 is that client; the kick is
            // skipped while the screen is closing.
            R.id.single_client_kick_out_text_view -> if (!isFinishing) {
                kickClient(clients!![0])
            }
            R.id.single_client_mute_mobile_image_view, R.id.multi_client_mute_mobile_image_view -> {
                // On an unsupported server the toggle is refused before muted changes.
                if (!AppRuntime.getModelManager().cacheModel.isServerSupported) {
                    showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade))
                    return
                }
                // The icons flip at once. The server's answer arrives later through
                // onMsgRemindNotification, which sets muted again from the result.
                muted = !muted
                initToolbarViews()
                AppRuntime.getModelManager().cacheModel.setMobileRemind(!muted)
            }
            R.id.single_client_file_transfer_image_view, R.id.multi_client_file_transfer_image_view -> openSession()
        }
    }

    private fun openSession() {
        AppRuntime.getModelManager().sessionModel
                .openAppSession(SessionInfo.fileAssistantPrefix) { value ->
                    if (value != null) {
                        // Set before finish so finish skips its slide-out transition when the chat
                        // opens.
                        noAnimation = true
                        ActivityNavigator.openCustomServiceChat(this@ClientManagerActivity, value.sessionId)
                        finish()
                    } else {
                        showHint(getString(R.string.failed_to_start_app_session), false)
                    }
                }
    }

    private fun kickClient(item: ClientItem) {
        // The dialog stays up until onDeviceKickOut dismisses it.
        showLoadingDialog(getString(R.string.logining_out))
        AppRuntime.getModelManager().vibrationModel.kickClient(item)
    }

    @NotificationHandler(name = "kOnDeviceKickout")
    private fun onDeviceKickOut(deviceId: String?) {
        dismissLoadingDialog()
        // An empty device id counts as a failed kick, and the list stays unchanged.
        if (StringUtils.isEmpty(deviceId)) {
            showHint(getString(R.string.failed_to_exit_try_again), false)
            return
        }
        if (clients == null) {
            finish()
            return
        }
        val len = clients!!.size
        var index = -1
        // Linear search for the first client with a matching deviceId; an unknown id leaves the
        // list as it is.
        for (i in 0 until len) {
            val item = clients!![i]
            if (item.deviceId == deviceId) {
                index = i
                break
            }
        }
        if (index == -1) {
            return
        }
        clients!!.removeAt(index)
        // Example: with 3 clients, one kick leaves 2 and only that row is removed. A second kick
        // leaves 1, so updateClients switches to the single layout. Removing the last client
        // closes the screen.
        if (clients!!.size <= 1) {
            updateClients(clients)
            return
        }
        adapter?.notifyItemRemoved(index)
    }

    @NotificationHandler(name = "FETCHACTIVECLIENTS")
    private fun onFetchClients(items: MutableList<ClientItem>) {
        // Only the count is compared: a fetch with as many clients as are already shown is
        // ignored, even if the devices differ.
        if (clients != null) {
            val size = items.size
            if (size == clients!!.size) {
                return
            }
        }
        updateClients(items)
    }

    @NotificationHandler(name = "kMsgRemindNotification")
    private fun onMsgRemindNotification(result: Boolean, msgRemind: Boolean) {
        // Takes the server's reminder state whether or not the change succeeded, so the icons
        // match the real setting. A failed result also shows a network hint.
        muted = !msgRemind
        initToolbarViews()
        if (!result) {
            showHint(getString(R.string.fs_please_check_network, getString(R.string.failed_to_setup)), false)
        }
    }

    override fun initSecondaryIfOvermuch() {
        // Slides the screen in from the bottom, the counterpart of the out_to_bottom exit in
        // finish.
        this.overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }
}
