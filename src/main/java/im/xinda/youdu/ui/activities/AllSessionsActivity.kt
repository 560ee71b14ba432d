/*
 * Lists the user's group sessions and lets the user pick one, returning the choice to the calling
 * activity. The sessions are loaded asynchronously from fileModel, and the adapter is created only
 * inside that callback. A tap puts the chosen session's id into the result intent under
 * "sessionId", sets RESULT_OK and finishes the activity.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.FreqGroup
import im.xinda.youdu.ui.adapter.SessionListAdapter2
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.utils.Callback

class AllSessionsActivity : BaseActivity() {

    var context: AllSessionsActivity = this
    lateinit var groups: List<ItemList>
    var adapter: SessionListAdapter2? = null
    lateinit var recyclerView: RecyclerView

    override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = getString(R.string.all_groups)
    }

    override fun findViewsId() {
        recyclerView = findViewById<View>(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        // The layout manager, fixed size and divider are set before loading so the list is ready
        // when the adapter arrives.
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.addItemDecoration(LineDividerDecoration())
        AppRuntime.getModelManager().fileModel
            .loadGroupSessions(object : Callback<MutableList<FreqGroup>> {
                override fun onResult(list: MutableList<FreqGroup>?) {
                    // The list stays empty until this callback runs, because no adapter is
                    // attached before it.
                    adapter = SessionListAdapter2(this@AllSessionsActivity, list!!)
                    adapter!!.setHighlighted(true)
                    // The listener receives the session id of the tapped row and sends it back
                    // through setResult with RESULT_OK.
                    adapter!!.setListener { sessionId ->
                        val intent = Intent()
                        intent.putExtra("sessionId", sessionId)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    recyclerView!!.adapter = adapter
                }

            })

    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSecondaryIfOvermuch() {

    }
}
