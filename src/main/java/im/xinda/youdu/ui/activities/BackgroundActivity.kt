/*
 * Lets the user pick a chat background for one session, or for all sessions when no session id
 * arrives. The background can come from a built-in wallpaper, the album or the camera.
 * handleIntent sets the mode, and loadDataAndBindListeners builds the list and routes taps. Album
 * and camera picks come back through onActivityResult, which passes the file path to a photo
 * preview through applyBackground. When the kSessionBackgroundChanged notification names this
 * screen's session, the screen closes.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ButtonClickListener

import java.io.File

class BackgroundActivity : BaseActivity() {

    /**
     * True when no sessionId was passed. It adds the apply-to-all group and leaves sessionId null
     * for every call that forwards it.
     */
    var global = false

    var sessionId: String? = null
    var recyclerView: RecyclerView? = null
    var adapter: ItemListAdapter? = null

    /**
     * A missing "sessionId" extra switches the screen into global mode.
     */
    override fun handleIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        global = sessionId == null
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.all_session_background)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {

        recyclerView = findViewById<View>(R.id.setting_recyclerview) as RecyclerView?
    }

    override fun loadDataAndBindListeners() {
        // Group 0 holds the three sources in this order, and the click handler's child positions
        // 0, 1 and 2 depend on that order.
        val itemList = ItemList().addTextItem(getString(R.string.select_wallpaper))
                .addTextItem(getString(R.string.select_from_album))
                .addTextItem(getString(R.string.take_pic))
        val list = mutableListOf(itemList)
        // Without a session the choice can be applied to every session
        if (global) {
            list.add(ItemList().addItem(ListTextItem.TextItemBuilder(getString(R.string.apply_all_session)).setSize(-1).build()))
        }
        adapter = ItemListAdapter(this, list)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.addItemDecoration(LineDividerDecoration())
        recyclerView!!.adapter = adapter
        adapter!!.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                // Group 1 exists only in global mode, so its branch can only be reached there.
                when (groupPosition) {
                    0 -> {
                        when (childPosition) {
                            0 -> ActivityNavigator.openDefaultBackground(this@BackgroundActivity, sessionId)
                            1 -> ActivityNavigator.openAlbumWithMenuForResult(this@BackgroundActivity, true, AT_ALBUM, false, getString(R.string.determine), 1)
                            2 -> {
                                PermissionHelper.requestPermissions(object : PermissionHelper.PermissionResultHandler() {
                                    override fun onPermissionResult(requestCode: Int, previouslyDenied: Boolean) {
                                        // The camera opens only for the AT_READ request issued
                                        // below; it opens whether or not the permission had to be asked for.
                                        if (requestCode == AT_READ) {
                                            // Stored in a static field of ChatActivity so
                                            // onActivityResult can rebuild the same file path
                                            // under FileUtils.cameraDir after the camera returns.
                                            ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                            ActivityNavigator.takePhotoForResult(this@BackgroundActivity, ChatActivity.cameraName, AT_CAMERA)
                                        }
                                    }

                                    override fun getActivity(): BaseActivity {
                                        // Returns whichever activity is current when the callback
                                        // runs, cast to BaseActivity.
                                        return YouduApp.currentActivity() as BaseActivity
                                    }
                                }, PermissionHelper.cameraPermissions, AT_READ)

                            }
                        }
                    }
                    1 -> showHintConfirmDialog(getString(R.string.set_global_chat_background_tip),
                            object : ButtonClickListener {
                                override fun onClick(buttonName: String) {
                                    if (getString(R.string.confirm) == buttonName) {
                                        // Runs only when the pressed button's text equals the
                                        // confirm string; cancel does nothing.
                                        AppRuntime.getModelManager().dataManager.sessionStore.clearBackground()
                                    }
                                }
                            }, getString(R.string.confirm), getString(R.string.cancel))
                }
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                AT_ALBUM -> {
                    // With null data the comparison is true, and the elvis on the next line
                    // returns. A "size" of 0 applies nothing, and only the first picked path,
                    // "path0", is used.
                    if (data?.getIntExtra("size", 0) != 0) {
                        val path = data?.getStringExtra("path0") ?: return
                        applyBackground(path)
                    }
                }
                AT_CAMERA -> {
                    val file = File(FileUtils.cameraDir + "/" + ChatActivity.cameraName)
                    // A successful camera result with no file on disk is silently ignored.
                    if (!file.exists()) {
                        return
                    }
                    applyBackground(file.path)
                }
            }
        } else if (resultCode == 1) {
            if (requestCode == AT_READ) {
                showAlterDialog(getString(R.string.fail_to_set_chat_background))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun applyBackground(path: String) {
        // The preview receives this screen's sessionId, which is null in global mode.
        ActivityNavigator.openSinglePhotoWithSession(this, path, getString(R.string.determine), 0, sessionId, 3)
    }

    @NotificationHandler(name = "kSessionBackgroundChanged")
    private fun setBackground(sessionId: String?) {
        // In global mode this.sessionId is null, so this handler never closes the screen.
        if (sessionId != null && sessionId == this.sessionId) {
            finish()
        }
    }

    override fun initSecondaryIfOvermuch() {

    }

    companion object {
        // Request codes for album, camera and permission results
        const val AT_ALBUM = 1
        const val AT_CAMERA = 2
        const val AT_READ = 3
    }
}
