/*
 * Shows the detail screen for an app session: a header with the app icon and session name, a
 * feature-intro row, and a group with mute and sticky switches and a clear-messages action.
 * handleIntent resolves the AppInfo from the sessionId extra. loadDataAndBindListeners then builds
 * the two item groups and routes row clicks by group and child index, and initSecondaryIfOvermuch
 * sets the title from the mute switch. Tapping the header icon adds a HeadPreviewFragment into a
 * frame layout, or reuses one already added, and the back key hides it first. Annotated handlers
 * react to message deletion and app-info updates for this session only.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Rect
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.preview.HeadPreviewFragment
import im.xinda.youdu.ui.preview.NoticeCallbacks
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.AppHeadImageView
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.EmojiUtil

class ApplicationDetailsActivity: BaseActivity(){

    /**
     * Hosts the head preview; its size gives the container rect passed to the preview in
     * showFragment.
     */
    lateinit private var frameLayout: FrameLayout
    lateinit var recyclerView: RecyclerView
    lateinit var sessionId: String
    var fragment: HeadPreviewFragment? =null
    lateinit var  appInfo: AppInfo
    /**
     * Alias for this, used from the anonymous listener and header objects below.
     */
    var context: ApplicationDetailsActivity = this

    /**
     * Group 0 is the intro with its header, and group 1 holds the switch and clear rows; the click
     * handler and initSecondaryIfOvermuch index into this list.
     */
    lateinit var groups: List<ItemList>
    var adapter:ItemListAdapter?=null

    /**
     * Returns true when the extra is missing or empty, or when no app is found. Only the false
     * path assigns the lateinit appInfo, which loadDataAndBindListeners and showFragment read.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        sessionId = intent?.getStringExtra("sessionId") ?: ""
        if( sessionId.isEmpty() ){
            return true
        }
        val appModel = AppRuntime.getModelManager().fileModel
        // The lookup uses the id after SessionInfo.trimOwnGidSuffix, while the mute, sticky and
        // delete calls use the untrimmed sessionId.
        val info = appModel.getApp( SessionInfo.trimOwnGidSuffix(sessionId) , false)
        info?.let { appInfo = it }
        return info == null
    }

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.application_detail)
        setting.navigationIcon =  BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.app_detail_recyclerview) as RecyclerView
        frameLayout = findViewById(R.id.app_detail_fragment_fl) as FrameLayout
    }

    override fun loadDataAndBindListeners() {
        val info = getString(R.string.feature_intro)
        // The intro row is neither clickable nor enabled, so it only displays appInfo.extraData.
        val builder = ItemList()
                .addItem(ListTextItem.TextItemBuilder(info).setValue(appInfo.extraData).setClickable(false)
                    .setEnabled(false).build())
                .setGroupHelper(object :ItemGroupHelper(){
                    // The header is inflated each time the helper asks for it, and the icon click
                    // passes the tapped view so the preview can start from its on-screen bounds.
                    override fun getHeaderView(): View {
                        val inflate = LayoutInflater.from(context).inflate(R.layout.icon_text, null)as LinearLayout
                        val title = inflate.findViewById(R.id.icon_name_textview) as TextView
                        title.text = MessageHelper.getSessionNameById(sessionId)
                        val icon = inflate.findViewById(R.id.icon_name_textview_imageview) as AppHeadImageView
                        ImageLoader.getInstance().loadAppIcon(icon,appInfo.appId)
                        icon.setOnClickListener{
                            showFragment(it)
                        }
                        return inflate
                    }
                }) .setSpanCount(0)

        // The same variable is reused for the three row labels. The rows must keep the order mute
        // (0), sticky (1), clear messages (2), because onItemClick switches on these child
        // positions.
        var muteName = getString(R.string.msg_mute)
        var noDisturbing = AppRuntime.getModelManager().cacheModel.isSessionMuted(sessionId)
        val muteList = ItemList()
                .addCheckItem(muteName, noDisturbing)

        muteName = getString(R.string.sticky_app)
        val isSticky =  AppRuntime.getModelManager().fileModel.isSticky(sessionId)
        val stickyList = muteList.addCheckItem(muteName, isSticky)
        muteName = getString(R.string.clear_msgs)
        val clearMsgs = stickyList
                .addItem(ListTextItem.TextItemBuilder(muteName).setLabelColor(android.graphics.Color.WHITE).build())

        groups = listOf( builder, clearMsgs )
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                when (groupPosition) {
                     1 -> {
                         when (childPosition) {
                             0 -> {
                                 // The switch has already toggled, so isOpened is the requested
                                 // state, and the item is updated before the server answers.
                                 var checked: Boolean = (view as SwitchView).isOpened
                                 groups.get(groupPosition).getListButtonItem(childPosition).setChecked(checked);
                                 // In the result pair, first marks success and second is the
                                 // reported state. On failure the hint still uses the requested
                                 // value to pick its text, then checked becomes the inverse of
                                 // second. For example, a failed attempt to mute with second =
                                 // true sets checked to false, and the switch and title revert.
                                 AppRuntime.getModelManager().cacheModel.setSessionMuted(sessionId, checked, object : Callback<Pair<Boolean, Boolean>> {
                                     override fun onResult(result: Pair<Boolean, Boolean>?) {
                                         // A null result throws here.
                                         if (result!!.first){
                                             checked = result.second
                                         }else{
                                             this@ApplicationDetailsActivity.showHint(getString(R.string.fs_please_check_network,if (checked) getString(R.string.fail_to_turn_on_mute_notificaiton) else getString(R.string.fail_to_turn_off_mute_notification)), false);
                                             checked = !result.second
                                         }
                                         groups.get(groupPosition).getListButtonItem(childPosition).setChecked(checked);
                                         // The whole list is refreshed so the reverted or
                                         // confirmed switch state is redrawn.
                                         adapter?.notifyDataSetChanged()
                                         updateTitle(checked)
                                     }
                                 })
                             }
                             1 -> {
                                 val checked: Boolean = (view as SwitchView).isOpened
                                 groups.get(groupPosition).getListButtonItem(childPosition).setChecked(checked);
                                 // Sticky is stored directly and the switch is not reconciled
                                 // afterwards.
                                 AppRuntime.getModelManager().fileModel.setSticky(sessionId, checked, 0L);
                             }
                             2 -> {
                                 val arrayList: ArrayList<String> = ArrayList()
                                 arrayList.add(getString(R.string.clear_all_msgs_in_session_locally))
                                 val listDialog = ListDialog(context, arrayList)
                                 listDialog.setItemClickListener(object: ListDialog.ItemClickListener{
                                     override fun onItemClick(string: String?) {
                                         // The listener also receives "/out_side", and that case
                                         // returns without dismissing the dialog.
                                         if( string=="/out_side" ){
                                             return
                                         }
                                         listDialog.dismiss();
                                         // Deletion matches the tapped text against the same
                                         // resource string. Its outcome is reported through the
                                         // DELETE_MESSAGE handler, not here.
                                         if( getString(R.string.clear_all_msgs_in_session_locally) == string ){
                                             AppRuntime.getModelManager().messageModel.deleteSession(sessionId)
                                         }
                                     }
                                 })
                                 listDialog.show()
                             }
                         }
                    }
                }
            }
        })

        recyclerView.setLayoutManager(LinearLayoutManager(this@ApplicationDetailsActivity))
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration());
        recyclerView.setAdapter(adapter)

    }


    override fun initSecondaryIfOvermuch() {
        // Reads the mute item that loadDataAndBindListeners built, so it must run after groups is
        // assigned.
        updateTitle( groups.get(1).getListButtonItem(0).isChecked );
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first closes a visible preview and consumes the key. Otherwise the default handling
        // runs.
        if( keyCode==android.view.KeyEvent.KEYCODE_BACK ){
            if( fragment?.isShown==true){
                fragment?.hide(false)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_application_details
    }

    /**
     * Looks up the fragment by tag before creating one, so a fragment already attached under that
     * tag is reused instead of being added twice.
     */
    fun showFragment(view: View) {
        if( fragment == null ) {
            fragment = supportFragmentManager.findFragmentByTag("ApplicationDetailActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if( fragment==null ) {
                fragment = HeadPreviewFragment()
                context.supportFragmentManager.beginTransaction()
                        .add(R.id.app_detail_fragment_fl, fragment!!, "ApplicationDetailActivity-HeadPreviewFragment")
                        .commit()
            }
        }
        val headPreview:HeadPreviewFragment = fragment ?: return
        if (headPreview.isShown){
        }
        headPreview.setAppId(appInfo.appId);
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        // The status bar height is subtracted so the icon rect is measured below the status bar.
        // An icon at screen (40, 300), 48 by 48 px, with a 72 px status bar gives Rect(40, 228,
        // 88, 276).
        val top = location[1] - AppUtils.getStatusBarHeight(context)
        val right = left + view.getWidth()
        val bottom = top + view.getHeight()
        val iconRect = Rect(left, top, right, bottom)

        val containerWidth = frameLayout.width
        val containerHeight = frameLayout.height
        // The container rect starts at the origin and spans the preview frame's current size.
        val containerRect = Rect(0, 0, containerWidth, containerHeight)

        headPreview.show(iconRect, containerRect)
    }

    /**
     * When muted, the title gets an icon span prefix, and it is reset to plain text otherwise.
     */
    private fun updateTitle(mute: Boolean){
        var title: CharSequence = getString(R.string.application_detail)
        if( mute ){
            title = EmojiUtil.prefixIconSpan(title.toString())
        }
        supportActionBar?.title = title
    }

    /**
     * Fires for deletions in any session, so the id check limits the hint to this screen's
     * session.
     */
    @NotificationHandler( name = "DELETE_MESSAGE" )
    private fun onDeleteMessageInfo(result: Boolean, sessionId:String) {
        // 删除消息事件
        if( this.sessionId != sessionId){
            return
        }
        // The hint text depends on whether any messages were removed.
        showHint( getString(if( result ) R.string.msgs_in_this_session_has_been_moved_locally else R.string.no_msgs_to_remove_in_this_sesison), true );
    }

    @NotificationHandler( name = UPDATE_NOTIFICATION)
    private fun onAppInfoUpdated(appInfo: AppInfo) {
        // Updates for other apps are ignored. A match replaces appInfo and refreshes the list.
        if( appInfo.appId != this.appInfo.appId ){
            // 只关系自己的appInfo更新了没有
            return
        }
        this.appInfo = appInfo
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Notification name bound by the onAppInfoUpdated annotation.
         */
        const val UPDATE_NOTIFICATION = "UPDATE_NOTIFICATION_APPINFO"
    }

}
