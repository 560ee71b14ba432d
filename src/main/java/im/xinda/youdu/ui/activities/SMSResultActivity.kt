/*
 * Shows the outcome of an SMS send, one row per recipient. Recipients come from the static `datas`
 * list, which must be set before launch. The success and failure phone lists come from intent
 * extras, so `handleIntent` must run before `findViewsId` reads them. The header shows a total
 * count and the two list sizes. The list rows label each recipient by whether its mobile appears
 * in the success list.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.SmsRecipient
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.LineDividerDecoration

class SMSResultActivity : BaseActivity() {
    var context: SMSResultActivity = this

    var adapter: ItemListAdapter? = null
    /**
     * Holds the single group built in loadDataAndBindListeners; reading it earlier throws, since
     * it is lateinit.
     */
    lateinit var groups: List<ItemList>

    lateinit var recyclerView: RecyclerView
    private var successPhones: ArrayList<String>? = null
    private var failPhones: ArrayList<String>? = null

    override fun handleIntent(intent: Intent?): Boolean {
        // A missing extra leaves null, which later reads treat as a count of zero.
        successPhones = intent?.getStringArrayListExtra("success")
        failPhones = intent?.getStringArrayListExtra("fail")
        return false
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = NavigationIcon.CLOSE
        setting.title = getString(R.string.sms_result)
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
        val totalTextView = findViewById<TextView>(R.id.sms_result_total_textview)
        val successTextView = findViewById<TextView>(R.id.sms_result_success_textview)
        val failureTextView = findViewById<TextView>(R.id.sms_result_failure_textview)
        // The total counts datas, not the sum of the two phone lists.
        totalTextView.text = datas.size.toString()
        successTextView.text = "${successPhones?.size ?: 0}"
        failureTextView.text = "${failPhones?.size ?: 0}"
    }

    override fun loadDataAndBindListeners() {
        val group = ItemList().setSpanCount(0)
        for (item in datas) {
            // Any mobile absent from the success list, or a null list, gives false, so that row
            // reads failure.
            val success = successPhones?.contains(item.mobile) ?: (false)
            group.addItem(ListTextItem.TextItemBuilder(item.name)
                    .setValue(getString(if (success) R.string.success else R.string.failure))
                    .setClickable(false).build())
            // Failed recipients are highlighted in red
            if (!success)
                // The index itemCount - 1 points at the item just added above.
                group.getListTextItem(group.itemCount - 1).setContentColor(colorOf(R.color.text_red))
        }
        groups = listOf(group)
        adapter = ItemListAdapter(this, groups)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(LineDividerDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {
        // Nothing to do
    }

    override fun getContentViewId(): Int = R.layout.sms_result_haeder
    companion object {
        /**
         * This list is static and shared across instances; left empty, the screen shows zero rows.
         */
        var datas: List<SmsRecipient> = ArrayList(0)
    }

}
