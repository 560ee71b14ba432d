/*
 * Shows the signed-in user's profile as one list of rows (avatar, name, gender, mobile, an
 * optional landline and email, custom fields, then departments) and sends each tap to the matching
 * editor. loadDataAndBindListeners builds the rows with empty values and records where the
 * optional rows landed. initSecondaryIfOvermuch asks for fresh user info and loads commonConfig.
 * When a NOTIFICATION_USER_DETAIL arrives for the current user, onUserDetail fills the fixed rows,
 * rebuilds the department rows through initTag, fills the custom rows through fillCustomFields and
 * redraws the list. Before opening an editor, each tap checks that field's config in cacheModel
 * and, if the field is disabled, shows a dialog instead.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONArray
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.CommonConfig
import im.xinda.youdu.item.CustomField
import im.xinda.youdu.item.DepartmentInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.ApiManager
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.UserDepartmentItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.preview.HeadPreviewFragment
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback

class ProfileActivity : BaseActivity() {
    /**
     * Loaded in initSecondaryIfOvermuch. A non-empty tip from it replaces the default text of
     * every ban dialog; while it is null, the default strings are used.
     */
    var commonConfig: CommonConfig? = null
    private var customAttrsInfos: List<CustomField>? = null
    /**
     * Number of fixed rows before the first custom field row. With both landline and email shown
     * it is 1 + 3 + 2 = 6, so custom field k sits at row 6 + k; with both hidden it is 4.
     */
    private var fixHeadItemCount: Int = 0
    /**
     * emailIndex and phoneIndex hold the row of the email or landline row, or -1 when hidden. With
     * the landline shown, phoneIndex is 4 and emailIndex is 5; with the landline hidden,
     * emailIndex becomes 4.
     */
    private var emailIndex = 0
    private var phoneIndex = 0
    /**
     * Departments from the last initTag, in the same order as positionIndexs, so one index works
     * for both lists.
     */
    private var positionInfos: List<DepartmentInfo>? = null

    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    private lateinit var frameLayout: FrameLayout

    /**
     * Set only in onUserDetail; the click guard stops the fixed rows from reading it before then.
     */
    lateinit var profile: UserInfo
    var fragment: HeadPreviewFragment? = null

    /**
     * Once ISAVATARSERVICEAVAILABLE has arrived, fetchAvatarSwitch is true and avatarSwitch
     * decides whether the avatar may change, without calling clearCache.
     */
    private var fetchAvatarSwitch = false
    private var avatarSwitch = true
    /**
     * Alias for the activity, used inside anonymous listeners where this would mean the listener.
     */
    var context : ProfileActivity = this
    /**
     * Row positions of the department rows, filled by initTag.
     */
    private var positionIndexs : ArrayList<Int>? = ArrayList()
    override fun getContentViewId(): Int {
        return R.layout.activity_profile
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.profile)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.profile_recyclerview)
        frameLayout = findViewById(R.id.profile_fl)
    }

    override fun loadDataAndBindListeners() {
        customAttrsInfos = AppRuntime.modelManager.cacheModel.customFields

        // Rows 0 to 3 are always head, name, gender and mobile; the click handler and onUserDetail
        // address them by these fixed numbers.
        val nameGroup = ItemList().addHeadItem(CurrentUser.getGid())
                .addTextItem(getString(R.string.name_str))
                .addTextItem(getString(R.string.gender))
                .addTextItem(getString(R.string.mobile_phone))
        if (isLandlineHidden()) {
            phoneIndex = -1
        } else {
            // The index is read before the add, so it equals the new row's position.
            phoneIndex = nameGroup.itemCount
            nameGroup.addTextItem(getString(R.string.landline))
        }
        if (isEmailHidden) {
            emailIndex = -1
        } else {
            emailIndex = nameGroup.itemCount
            nameGroup.addTextItem(getString(R.string.email))
        }
        // Taken before the custom rows are added, so it marks where they begin.
        fixHeadItemCount = nameGroup.itemCount
        var infos = customAttrsInfos
        if (infos != null) {
            for (info in infos) {
                // A null name gives an empty label; fillCustomFields may replace the label later.
                nameGroup.addTextItem(if (info.name != null) info.name else "")
            }
        }
        groups = listOf<ItemList>(nameGroup)
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {

            override fun onItemClick(v: View, group: Int, position: Int) {
                // Rows 1 to fixHeadItemCount - 1 read profile, so taps on them are dropped until
                // onUserDetail has run. Row 0 and the rows after the fixed ones pass this check.
                if (position in 1 until fixHeadItemCount && !this@ProfileActivity::profile.isInitialized) {
                    return
                }
                if (position == 0) {
                    // A tap on the avatar image previews it; a tap elsewhere on the head row
                    // offers a new picture.
                    if (v.id == R.id.list_group_item_headview) {
                        showFragment(v)
                    } else {
                        showChangeHeadDialog()
                    }
                    return
                }
                if (position == 1) {//修改姓名
                    // A missing config counts as allowed; only a config that is present and
                    // disabled blocks the edit.
                    var config = AppRuntime.modelManager.cacheModel.nameConfig
                    if (config != null && !config.isEnable) {
                        // The ban text is the commonConfig tip when it is non-empty, otherwise the
                        // field's default string.
                        var toastMsg = if (StringUtils.isEmpty(commonConfig?.getTip())) getString(R.string.banned_on_name_modification) else commonConfig?.getTip()
                        showAlterDialog(toastMsg)
                        return
                    }
                    // The number passed to openSingleModify differs per field: 0 for name, 1 for
                    // mobile, 2 for landline, 3 for email.
                    ActivityNavigator.openSingleModify(context,0, profile.getChsName())
                    return
                }
                if (position == 2) {//修改性别
                    var config = AppRuntime.modelManager.cacheModel.genderConfig
                    if (config != null && !config.isEnable) {
                        var toastMsg = if (StringUtils.isEmpty(commonConfig?.getTip())) getString(R.string.banned_on_gender_modification) else commonConfig?.getTip()
                        showAlterDialog(toastMsg)
                        return
                    }
                    val values = ArrayList<String>()
                    values.add(getString(R.string.male))
                    values.add(getString(R.string.female))
                    // Male is option 0 and female option 1, matching onUserDetail, which shows
                    // male when the gender is 0.
                    ActivityNavigator.openRadioList(context, getString(R.string.gender), values, profile.getGender(), 1)
                    return
                }
                if (position == 3) {//修改手机号
                    var configBindVal = AppRuntime.modelManager.cacheModel.mobileConfig
                    // Both configs count as enabled when null. When mobileConfig is enabled, the
                    // web binding path is taken whatever mobileBindConfig says; only when it is
                    // disabled does mobileBindConfig choose between the ban dialog and a direct
                    // edit.
                    val mobileBindConfigBind = if (configBindVal == null) true else configBindVal.isEnable

                    var mobileBindConfig = AppRuntime.modelManager.cacheModel.mobileBindConfig
                    val mobileBindConfig_bind = if (mobileBindConfig == null) true else mobileBindConfig.isEnable

                    if (mobileBindConfigBind) {
                        LogUtils.info("bind mobile is open")
                        AppRuntime.modelManager.fileModel.fetchDraft("mobileBind", object : Callback<Pair<String, String>> {
                            override fun onResult(pair: Pair<String, String>) {
                                // The callback switches to the main executor before it builds the
                                // URL and opens a screen.
                                TaskExecutors.getMainExecutor().execute(object : Task() {
                                    override fun run() {
                                        var url = pair.second
                                        // Only an absolute http or https URL is accepted; anything
                                        // else is logged and dropped.
                                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                            LogUtils.error("mobile bind url is invalid")
                                            return
                                        }
                                        var server = ApiManager.getInstance().getServerAddr("jgapp")
                                        // With no server address, nothing is opened.
                                        if (server == "") {
                                            return
                                        }
                                        // strip a trailing slash
                                        if (server.lastIndexOf("/") == server.length - 1 && server.length != 0) {
                                            server = server.substring(0, server.length - 1)
                                        }
                                        // The bind URL is URL-encoded into the redirect parameter.
                                        // The escaped dollar signs keep $appVer$ as literal text
                                        // rather than a Kotlin template.
                                        url = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=\$appVer\$", server, AppUtils.urlEncode(url))
                                        ActivityNavigator.openMobileBindWeb(context, url, 0, null, false, true)
                                    }
                                })
                            }
                        } , null)
                    } else {
                        if (!mobileBindConfig_bind) {
                            var toastMsg = if (StringUtils.isEmpty(commonConfig?.getTip())) getString(R.string.banned_on_mobile_phone_modification) else commonConfig?.getTip()
                            showAlterDialog(toastMsg)
                            return
                        }
                        ActivityNavigator.openSingleModify(context,1, profile.getMobile())
                    }
                    return
                }
                // phoneIndex and emailIndex are -1 when their rows are hidden, so no tapped
                // position can match them.
                if (position == phoneIndex) {//修改固话
                    var config = AppRuntime.modelManager.cacheModel.phoneConfig
                    if (config != null && !config.isEnable) {
                        var toastMsg = if (StringUtils.isEmpty(commonConfig?.getTip())) getString(R.string.banned_on_landline_modification) else commonConfig?.getTip()
                        showAlterDialog(toastMsg)
                        return
                    }
                    ActivityNavigator.openSingleModify(context,2, profile.getPhone())
                    return
                }
                if (position == emailIndex) {//修改邮箱
                    var config = AppRuntime.modelManager.cacheModel.emailConfig
                    if (config != null && !config.isEnable) {
                        var toastMsg = if (StringUtils.isEmpty(commonConfig?.getTip())) getString(R.string.banned_on_email_modification) else commonConfig?.getTip()
                        showAlterDialog(toastMsg)
                        return
                    }
                    ActivityNavigator.openSingleModify(context,3, profile.getEmail())
                    return
                }
                for (index in positionIndexs.orEmpty()) {//检索部门岗位
                    if (position == index) {
                        // indexOf gives this department's slot in positionInfos, because initTag
                        // fills both lists together.
                        val indexPos = positionIndexs?.indexOf(position)
                        val info = positionInfos!!.get(indexPos!!)
                        var config = AppRuntime.modelManager.cacheModel.positionConfig
                        if (config != null && !config.isEnable) {
                            var toastMsg = if (StringUtils.isEmpty(commonConfig?.getTip())) getString(R.string.banned_on_position_modification) else commonConfig?.getTip()
                            showAlterDialog(toastMsg)
                            return
                        }
                        ActivityNavigator.openSearchWithKey(context, info.name, info.position)
                        return
                    }
                }
                //修改自定义字段
                val customField = customAttrsInfos!![position - fixHeadItemCount]
                if (!customField.isModifiable) {
                    showAlterDialog(getString(R.string.fs_banned_on_modification, customField.name))
                    return
                }
                // The row's current value is passed as the starting value of the editor.
                ActivityNavigator.openKeyModify(context, customField.key, customField.name, groups[0].getListTextItem(position).getValue().toString())
                return

            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        val divider = LineDividerDecoration()
        recyclerView.addItemDecoration(divider)
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {

        // Only starts the refresh; the rows are filled by onUserDetail, not here. onPositionChange
        // also reuses this method.
        AppRuntime.modelManager.orgModel.refreshUserInfo(CurrentUser.getGid())
        commonConfig = AppRuntime.modelManager.cacheModel.commonConfig

    }

    private fun initTag() {
        // There is only one group, so the last group is the same as groups[0].
        var nameGroup = groups!!.get(groups.size - 1)
        positionInfos = AppRuntime.modelManager.orgModel.getUserDeptList(CurrentUser.getGid())
        if (positionInfos!!.size > 0) {
            // Walks backwards so that removing a department row does not shift the rows still to
            // be visited.
            for (i in nameGroup.itemCount - 1 downTo 0) {
                if (i < nameGroup.itemCount && nameGroup.getItem(i) is UserDepartmentItem) {
                    nameGroup.removeItem(i)
                }
            }
        }
        val hiddenPosition = isPositionHidden()
        positionIndexs?.clear()
        // Each department row's index is recorded before it is appended. The position text is
        // blanked when the cache says positions are hidden.
        for ((i, info) in positionInfos!!.withIndex()) {
            positionIndexs?.add(nameGroup.itemCount)
            nameGroup.addItem(UserDepartmentItem.create(0, info.deptId, info.name, if(hiddenPosition) "" else info.position, info.name, i==0, false))
        }
    }
    private fun fillCustomFields(infos: JSONArray?) {
        if (infos == null) {
            return
        }
        val nameGroup = groups!![groups.size - 1]
        // Visits the custom rows, from fixHeadItemCount up to the first department row. The row
        // offset picks the key from customAttrsInfos, which is matched against each JSON entry's
        // "key"; on a match, "name" and "value" become the label and value.
        for (i in fixHeadItemCount until nameGroup.itemCount) {
            if (nameGroup.getItem(i) is UserDepartmentItem) {
                break
            }
            val key = getCustomFieldKey(i - fixHeadItemCount)
            var find = false
            for (k in 0 until infos.size) {
                if (key == infos.getJSONObject(k).getString("key")) {
                    (nameGroup.getItem(i) as ListTextItem).setLabel(infos.getJSONObject(k).getString("name"))
                    (nameGroup.getItem(i) as ListTextItem).setValue(infos.getJSONObject(k).getString("value"))
                    find = true
                    break
                }
            }
            // A custom field missing from the JSON has its old value cleared.
            if (!find) {
                (nameGroup.getItem(i) as ListTextItem).setValue("")
            }
        }
    }

     fun showFragment(v: View) {

        if (fragment == null) {
            // The fragment is looked up by tag first, so an instance the fragment manager already
            // holds is reused rather than added a second time.
            fragment = getSupportFragmentManager().findFragmentByTag("ProfileActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if (fragment == null) {
                fragment = HeadPreviewFragment()
                (context as FragmentActivity).getSupportFragmentManager().beginTransaction().add(R.id.profile_fl, fragment!!, "ProfileActivity-HeadPreviewFragment").commit()
            }

        }
        val h = fragment
        if (h == null) {
            return
        }
        h.isShown()
        h.setGid(CurrentUser.getGid())
        val pos = IntArray(2)
        v.getLocationOnScreen(pos)
        val left = pos[0]
        // The avatar's screen position is shifted up by the status bar height. srcRect is its
        // bounds and dstRect is the whole frame, and the preview is shown from one to the other.
        val top = pos[1] - AppUtils.getStatusBarHeight(context)
        val right = left + v.getWidth()
        val bottom = top + v.getHeight()
        val srcRect = Rect(left, top, right, bottom)
        val dstRect = Rect(0, 0, frameLayout.getWidth(), frameLayout.getHeight())
        h.show(srcRect, dstRect)
    }

     fun showChangeHeadDialog() {
        val c = ArrayList<String>()
        c.add(getString(R.string.take_pic))
        c.add(getString(R.string.select_from_album))
        val d = ListDialog(context, c)
        d.setItemClickListener(object : ListDialog.ItemClickListener {

            override fun onItemClick(s: String) {
                // the dialog was dismissed by tapping outside it
                if (s == "/out_side") {
                    return
                }
                d.dismiss()
                // Stays -1 for any other text, and then onHeadSourceChosen matches no branch.
                var chosen = -1
                if (s == c[0]) {
                    chosen = 0
                } else if (s == c[1]) {
                    chosen = 1
                }
                // Until ISAVATARSERVICEAVAILABLE has arrived, the Boolean from the clearCache
                // callback decides whether the change is allowed; after that, the stored
                // avatarSwitch decides.
                if (!fetchAvatarSwitch) {
                    val finalChosen = chosen
                    AppRuntime.modelManager.attachmentModel.clearCache(object : Callback<Boolean?> {
                        override fun onResult(b: Boolean?) {
                            onHeadSourceChosen(b!!, finalChosen)
                        }
                    })
                } else {
                    onHeadSourceChosen(avatarSwitch, chosen)
                }
            }
        })
        d.show()
    }

    private fun onHeadSourceChosen(b: Boolean, chosen: Int) {
        // False means the avatar may not change, so only the ban dialog is shown.
        if (!b) {
            showAlterDialog(getString(R.string.banned_on_head_modification))
            return
        }
        when (chosen) {
            // Asks for the camera permissions with code 3, and opens the camera only when the
            // handler reports that same code.
            0 -> PermissionHelper.requestPermissionsInternal( object : PermissionHelper.PermissionResultHandler() {

                override fun getActivity(): BaseActivity {
                    return context
                }

                override fun onPermissionResult(code: Int, previouslyDenied: Boolean) {
                   if (code == 3) {
                        ActivityNavigator.openAvatarCamera(context)
                    }
                }

            }, PermissionHelper.cameraPermissions, 3, true)
            // The album's last argument, 2, is the request code that onActivityResult checks
            // before opening the avatar editor.
            1 -> ActivityNavigator.openAlbumWithMenuForResult(context, true, 1, false, getString(R.string.determine), 2)
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    internal fun onAvatarChangeed(gid: String) {
        // Redraws every row so that the head row picks up the new avatar; the gid is not checked.
        adapter?.notifyDataSetChanged()
    }
    @NotificationHandler(name = "ISAVATARSERVICEAVAILABLE")
    internal fun onAvatarSwitch(avatarSwitch:Boolean){
        // Once set, fetchAvatarSwitch stays true for the life of the activity.
        fetchAvatarSwitch=true
        this.avatarSwitch=avatarSwitch
    }
    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // Details for other users are ignored.
        if (userInfo.getGid() != CurrentUser.getGid()) {
            return
        }
        profile = userInfo

        //初始化固定字段
        groups!!.get(0).getListTextItem(1).setValue(profile!!.getChsName())
        // Gender 0 shows as male; any other value shows as female.
        groups!!.get(0).getListTextItem(2).setValue(getString(if (profile!!.getGender() == 0) R.string.male else R.string.female))
        groups!!.get(0).getListTextItem(3).setValue(profile!!.getMobile())
        if (phoneIndex != -1) {
            groups!!.get(0).getListTextItem(phoneIndex).setValue(profile!!.getPhone())
        }
        if (emailIndex != -1) {
            groups!!.get(0).getListTextItem(emailIndex).setValue(profile!!.getEmail())
        }
        //所在部门
        initTag()
        //填充自定义字段
        fillCustomFields(customFields)
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kWebImpNotification")
    private fun onWebImplNotification(state: Int){
        LogUtils.info("mobile binding success")
        // Only state 0 triggers a fresh user-info request.
        if (state == 0){
            AppRuntime.modelManager.orgModel.refreshUserInfo(CurrentUser.getGid())
        }
    }
    @NotificationHandler(name = "NOTIFICATION_MY_INFO_POSITION_CHANGED")
    internal fun onPositionChange() {
        // A position change reruns the refresh, which also reloads commonConfig.
        initSecondaryIfOvermuch()
    }

    private fun getCustomFieldKey(index: Int): String {
        // With no custom field list, or a field without a key, the key is "".
        val customField = customAttrsInfos?.get(index)
        return customField?.key ?: ""
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back closes a visible avatar preview instead of leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragment != null && fragment!!.isShown()) {
                fragment!!.hide(false)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK && requestCode == 2){
            // size is null only when data is null. getIntExtra falls back to 0, so a result
            // without the extra opens nothing.
            val size = data?.getIntExtra("size",0)
            if(size==null ||size != 0){
                ActivityNavigator.openAvatarEdit(context, data?.getStringExtra("path0"))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    private fun isLandlineHidden() : Boolean {
        val config = AppRuntime.modelManager.cacheModel.phoneConfig
        // A missing config means the landline row is shown.
        return if (config == null)  false else config.isHide
    }
    private val isEmailHidden : Boolean
        get() {
            val config = AppRuntime.modelManager.cacheModel.emailConfig
            return if (config == null) false else config.isHide
        }
    private fun isPositionHidden() : Boolean {
        // Read from the cache on each call, so every initTag uses the current setting.
        return AppRuntime.modelManager.cacheModel.isPositionHidden;
    }
    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }
}
