/*
 * Shows the conversation settings as two groups of rows. The first group has two check rows, voice
 * playback through the earpiece and automatic image download; clicking one flips a local flag,
 * updates the check mark and saves the new value to cacheModel. The second group has two text rows
 * that open the font-size screen and the background screen. initTag writes the current font-size
 * description onto the font row, so it needs groups and fontDescriptions set first. It runs again
 * whenever a started activity returns a result.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.decoration.LineDividerDecoration

/**
 * 会话设置
 */
class SessionSettingActivity : BaseActivity() {
    /**
     * Click handling and initTag find rows by group and child position, so the order of rows built
     * here must match them.
     */
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    /**
     * These mirror the cached settings and are the values that get toggled and written back.
     */
    var optionImage = false
    var optionSpeaker = false
    lateinit var recyclerView: RecyclerView
    private lateinit var fontDescriptions: Array<String>
    var context = this

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.conversation_setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun initSecondaryIfOvermuch() {
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        // Must be loaded before initTag, which indexes this array by the cached font size.
        fontDescriptions = resources.getStringArray(R.array.fontSizeDescriptions)
        optionImage = AppRuntime.getModelManager().cacheModel.isAutoDownloadImage()
        optionSpeaker = AppRuntime.getModelManager().cacheModel.isUseEarpiece()
        groups = arrayOf(
                ItemList().addCheckItem(getString(R.string.use_earpiece_to_play_voice), optionSpeaker)
                        .addCheckItem(getString(R.string.img_msg_auto_download), optionImage),
                ItemList().addTextItem(getString(R.string.font_size))
                        .addTextItem(getString(R.string.all_session_background))
        ).asList()
        // The adapter is still null here, so the notify call inside initTag is skipped; the label
        // set on the item appears when the adapter first binds.
        initTag()
        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                when (groupPosition) {
                    0 -> {
                        // Only group 0 holds check rows, so the button item is looked up only in
                        // this branch.
                        val buttonItem = groups[groupPosition].getListButtonItem(childPosition)
                        when (childPosition) {
                            0 -> {
                                optionSpeaker = !optionSpeaker
                                buttonItem.setChecked(optionSpeaker)
                                AppRuntime.getModelManager().cacheModel.setUseEarpiece(optionSpeaker)
                            }
                            1 -> {
                                optionImage = !optionImage
                                buttonItem.setChecked(optionImage)
                                AppRuntime.getModelManager().cacheModel.setAutoDownloadImage(optionImage)
                            }
                        }
                    }
                    1 -> {
                        when (childPosition) {
                            // Opened for a result so that onActivityResult refreshes the font-size
                            // label when the screen returns.
                            0 -> ActivityNavigator.openFontSettingsForResult(context)
                            1 -> ActivityNavigator.openBackground(context, null)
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any request and result code, re-reading the font size from cacheModel.
        initTag()
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    private fun initTag() {
        val fontSize = AppRuntime.getModelManager().cacheModel.getFontSize()
        // The cached font size is used directly as the array index; a stored size of 2 shows
        // fontDescriptions[2] as the row's value.
        groups[1].getListTextItem(0).setValue(fontDescriptions[fontSize])
        //reset tag
        adapter?.notifyDataSetChanged()
    }
}
