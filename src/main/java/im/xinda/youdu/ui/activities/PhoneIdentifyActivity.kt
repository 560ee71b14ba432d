/*
 * Shows a settings screen with one check row that turns phone identify on or off, and keeps that
 * row in step with localCache.isPhoneIdentify. Turning the row on runs initTag, which asks for the
 * phone-call permissions and then checks the overlay permission; a missing overlay grant leads to
 * a settings prompt whose outcome is read back in onActivityResult or, on the fallback paths, in
 * onResume through the showAlterWindowPermission flag. Each successful enable ends in
 * initToolbarViews, which shows a dialog that can open the self-start guide. On first use,
 * isFirstTime makes onResume start the permission flow without a tap.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.BaseDialog
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.dialog.EmphasizeTextDialog
import im.xinda.youdu.utils.LanguageUtil

class PhoneIdentifyActivity : BaseActivity() {

    /**
     * Holds exactly one ItemList with one check item, which the code reads everywhere as
     * groups[0].items[0] cast to ListButtonItem.
     */
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    /**
     * Set by the fallback paths where the overlay settings screen was not opened for a result;
     * onResume then re-checks both permissions once and clears the flag.
     */
    var showAlterWindowPermission: Boolean = false
    lateinit var recyclerView: RecyclerView
    /**
     * True when fileModel.isEnabled was false at setup; it makes onResume start the permission
     * request while the row is still unchecked.
     */
    var isFirstTime: Boolean = false
    /**
     * Lets the anonymous listeners and handlers refer to the activity, because this inside them
     * means the object itself.
     */
    var context: PhoneIdentifyActivity = this

    companion object {
        /**
         * Passed to openOverlayPermission and matched again in onActivityResult, so both must use
         * the same value.
         */
        private const val OVERLAY_REQUEST_CODE = 0
        val requestCode get() = OVERLAY_REQUEST_CODE
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.phone_identify)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        val itemList = ItemList()
        // The check item starts unchecked, and onResume later sets it from the cached value.
        groups = listOf(itemList.addCheckItem(getString(R.string.colleague_call_phone_identify), false).setGroupHelper(object : ItemGroupHelper() {
            override fun getFooterView(): View {
                return LayoutInflater.from(context).inflate(R.layout.layout_phone_identify_tip, null)
            }
        }))

        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int, id: Int) {
                // Turning the row off needs no permission and only writes the cache; turning it on
                // goes through the full permission flow in initTag.
                if ((groups[0].items[0] as ListButtonItem).isChecked) {
                    (groups[0].items[0] as ListButtonItem).isChecked = false
                    AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify = false
                } else {
                    initTag()
                    adapter!!.notifyDataSetChanged()
                }
            }

        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {
        // isFirstTime is read before markPhoneIdentifyViewed is called.
        isFirstTime = !AppRuntime.getModelManager().fileModel.isEnabled
        AppRuntime.getModelManager().fileModel.markPhoneIdentifyViewed()
    }

    override fun onResume() {
        super.onResume()
        if (adapter != null) {
            // Runs only after a fallback path set the flag and the feature is still off; if the
            // overlay and phone-call permissions are both granted now, the feature is turned on
            // and the confirmation dialog is shown.
            if (showAlterWindowPermission && !AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify) {
                val canDrawOverlays = PermissionHelper.canDrawOverlays()
                val hasPhoneCallPerms = PermissionHelper.hasPermissions(context, PermissionHelper.phoneCallPermissions)
                if (canDrawOverlays && hasPhoneCallPerms) {
                    AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify = true
                    initToolbarViews()
                }
            }
            // Syncs the check row with the cache on every resume, including changes made while the
            // activity was in the background.
            setPhoneIdentifyEnabled(AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify)
            // isFirstTime is cleared only when the request starts, so a row that is already
            // checked leaves it true.
            if (isFirstTime) {
                val b = (groups[0].items[0] as ListButtonItem).isChecked
                if (!b) {
                    initTag()
                    isFirstTime = false
                }
            }
        }
        // Cleared on every resume, so the re-check happens once per fallback path.
        showAlterWindowPermission = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Companion.requestCode) {
            // Checks the overlay permission 500 ms later on the main executor instead of at once;
            // a denial unchecks the row and names the alert window permission in the tip.
            TaskExecutors.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    if (!PermissionHelper.canDrawOverlays()) {
                        setPhoneIdentifyEnabled(false)
                        val tip = getString(R.string.fs2_turn_on_phone_identify_fail_tip, LanguageUtil.getAppName(), getString(R.string.alert_window_permission))
                        showAlterDialog(tip)
                    } else {
                        setPhoneIdentifyEnabled(true)
                        initToolbarViews()
                    }
                }
            }, 500)

        }
    }

    private fun initTag() {
        // Requests the phone-call permissions with request code 9, which both result callbacks
        // match. The rationale path and markRequestCode both turn the feature off with a tip about
        // the phone permission, and onPermissionResult goes on to the overlay check.
        PermissionHelper.requestPermissionsInternal(object : PermissionHelper.PermissionResultHandler() {

            override fun showPermissionRationale(activity: BaseActivity?, requestCode: Int, permissions: Array<String>?) {
                if (requestCode == 9) {
                    showAlterDialog(getString(R.string.fs2_turn_on_phone_identify_fail_tip, LanguageUtil.getAppName(), getString(R.string.phone_permission)))
                    setPhoneIdentifyEnabled(false)
                }
            }

            override fun onPermissionResult(requestCode: Int, previouslyDenied: Boolean) {
                if (requestCode == 9) {
                    if (!PermissionHelper.canDrawOverlays()) {
                        setPhoneIdentifyEnabled(false)
                        val tip = getString(R.string.fs_no_authorization_alert_window_permission, LanguageUtil.getAppName())
                        // From API 23 the user is offered a button to open the overlay settings.
                        // Below that, only the tip is shown and the flag is set so onResume can
                        // re-check.
                        if (Build.VERSION.SDK_INT >= 23) {
                            showConfirmDialog(tip, object : ButtonClickListener {
                                override fun onClick(buttonName: String) {
                                    if (buttonName == getString(R.string.goto_setting)) {
                                        // If the settings screen cannot be opened, a failure tip
                                        // is posted and the flag is set, so the next resume
                                        // re-checks the permissions.
                                        if (!ActivityNavigator.openOverlayPermission(context, Companion.requestCode)) {
                                            TaskExecutors.getMainExecutor().post(object : Task() {
                                                override fun run() {
                                                    showAlterDialog(getString(R.string.goto_alert_window_permission_activity_fail))
                                                    showAlterWindowPermission = true
                                                }
                                            })

                                        }
                                    }
                                }
                            }, getString(R.string.goto_setting), getString(R.string.cancel))
                        } else {
                            showAlterDialog(tip)
                            showAlterWindowPermission = true
                        }
                    } else {
                        ((groups[0].items[0]) as ListButtonItem).isChecked = true
                        AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify = true
                        initToolbarViews()
                    }

                }
            }

            override fun markRequestCode(code: Int) {
                showAlterDialog(getString(R.string.fs2_turn_on_phone_identify_fail_tip, LanguageUtil.getAppName(), getString(R.string.phone_permission)))
                setPhoneIdentifyEnabled(false)
            }

            override fun getActivity(): BaseActivity {
                return context
            }

        }, PermissionHelper.phoneCallPermissions, 9, true)
    }

    /**
     * Writes the row and the cache together and then refreshes the list; the null-safe adapter
     * call allows it to run before the adapter exists.
     */
    private fun setPhoneIdentifyEnabled(enabled: Boolean) {
        ((groups[0].items[0]) as ListButtonItem).isChecked = enabled
        AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify = enabled
        adapter?.notifyDataSetChanged()
    }

    private fun initToolbarViews() {
        // Skips the dialog when the activity is finishing, because this can be reached from
        // delayed or posted tasks.
        if (isFinishing) return
        val dialog: BaseDialog = EmphasizeTextDialog(this)
                .setContentText(getString(R.string.fs_turn_on_phone_identify_tip, LanguageUtil.getAppName()))
                .setTitle(getString(R.string.caller_identification_is_open))
                .setPositiveText(getString(R.string.view_guide))
                .setClickListener(object : ButtonClickListener {
                    override fun onClick(buttonName: String) {
                        if (buttonName == getString(R.string.view_guide)) {
                            ActivityNavigator.openSelfStartGuide(context)
                        }
                    }
                })
        // The dialog cannot be dismissed by back or an outside tap, and only the view-guide button
        // opens the self-start guide.
        dialog.setCancelable(false)
        dialog.show()
    }


    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

}
