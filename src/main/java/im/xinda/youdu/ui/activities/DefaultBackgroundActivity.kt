/*
 * Lets the user pick one of six built-in chat backgrounds for a session from a three-column grid
 * and saves the choice. The session's stored background sets the starting highlight, and the
 * adapter tracks the current pick. initTag enables the confirm button in the toolbar only when the
 * current pick differs from the starting one. Confirming stores the position as a string together
 * with the matching meanColors entry, then closes the activity.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.BackgroundAdapter
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.utils.AppUtils

/**
 * 选取默认背景图的Activity
 */
class DefaultBackgroundActivity : BaseActivity() {

    var recyclerView: RecyclerView? = null
    var sendButton: ColorGradButton? = null
    /**
     * Read from the launching intent's "sessionId" extra; it is used both to look up and to save
     * the background.
     */
    var sessionId: String? = null
    var adapter: BackgroundAdapter? = null
    //进入页面时已设置的背景图片位置
    private var selectedPosition = -1

    /**
     * One entry per image in the grid list, at the same position. The confirm handler reads
     * meanColors[position], so both lists must keep the same length and order.
     */
    private var meanColors: ArrayList<Int> = arrayListOf(0xf0, 0xe6, 0x38, 0xad, 0xa1, 0xc8)

    override fun handleIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        return false
    }


    override fun initSetting(config: ToolbarConfig) {
        config.navigationIcon = NavigationIcon.BACK
        config.title = getString(R.string.select_wallpaper)

    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView?
    }

    override fun loadDataAndBindListeners() {
        recyclerView!!.setBackgroundColor(Color.WHITE)
        recyclerView!!.setLayoutManager(GridLayoutManager(this, 3))
        val space = AppUtils.dp2px(this@DefaultBackgroundActivity, 3f)
        recyclerView!!.setPadding(space, space, space, space)
        // A stored value whose key is in defaultBackgroundMap gives the starting position. A
        // non-null value outside that map leaves selectedPosition at -1, which matches no tile. No
        // stored value counts as position 0.
        val value = AppRuntime.getModelManager().sessionModel.getSessionBackground(sessionId)
        if (value != null) {
            if (ChatActivity.defaultBackgroundMap.containsKey(value.first)) {
                selectedPosition = Integer.parseInt(value.first)
            }
        } else {
            selectedPosition = 0
        }

        val images = listOf(R.drawable.a_background_0, R.drawable.cloud_s, R.drawable.dark_s, R.drawable.desert_s, R.drawable.purple_s, R.drawable.pink_s)
        adapter = BackgroundAdapter(this@DefaultBackgroundActivity, images, selectedPosition)
        adapter!!.clickListener = object : OnItemSelectedListener {
            override fun onItemSelected(position: String) {
                // Example: entering with stored key "2" and tapping the fifth tile sets position 4
                // and enables confirm. Tapping the third tile again sets position 2 and disables
                // it.
                adapter!!.selectedPosition = Integer.parseInt(position)
                adapter!!.notifyDataSetChanged()
                initTag()
            }

        }
        recyclerView!!.setAdapter(adapter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        val item = menu.findItem(R.id.album_send)
        sendButton = item.actionView.findViewById(R.id.toolbar_text_button) as ColorGradButton?
        sendButton!!.setEnabled(false)
        sendButton!!.setText(getString(R.string.determine))
        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                AppRuntime.getModelManager().sessionModel.setSessionBackground(sessionId, adapter!!.selectedPosition.toString(), meanColors[adapter!!.selectedPosition])
                finish()
            }
        })
        initTag()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Called from both the item listener and menu creation; it does nothing until both the button
     * and the adapter exist.
     */
    private fun initTag() {
        if (sendButton != null && adapter != null) {
            sendButton!!.setEnabled(adapter!!.selectedPosition != selectedPosition)
        }
    }

    override fun initSecondaryIfOvermuch() {

    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

}
