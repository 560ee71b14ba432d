/*
 * Lets the user write an SMS and build a recipient list from organisation members picked in a
 * department selector or from mobile numbers typed into a dialog, shown as wrapping items inside a
 * height-capped scroll view. All recipients live in `datas`, which the adapter, the manual-entry
 * dialog, the chooser result and the send step share. Every change to that list or to the text
 * ends in updateSendButton, which enables sending only when both are non-empty. Sending passes the
 * numbers and joined names to the message model; a zero result code hands the list to
 * SMSResultActivity and closes this screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.SmsRecipient
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.CurrentUser
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.adapter.TextItemAdapter
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.dialog.InputDialog
import im.xinda.youdu.ui.utils.LineFeedLayoutManager
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback
import kotlin.math.min

class SMSSendActivity : BaseActivity(),View.OnClickListener,View.OnTouchListener {

    /**
     * Gid of the signed-in user, set in initSecondaryIfOvermuch; it is pre-marked in the chooser
     * and skipped when chooser results come back.
     */
    var myGid: Long = 0

    override fun handleIntent(intent: Intent?): Boolean {
        // A missing or empty extra both become an empty string, so the method returns true in
        // exactly those cases.
        sessionId = intent?.getStringExtra("sessionId") ?: ""
        return sessionId.isEmpty()
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK;
        setting.title = getString(R.string.edit_sms_content)
    }

    override fun getContentViewId(): Int = R.layout.activity_sms_send

    override fun findViewsId() {
        userLayout = findViewById(R.id.sms_user_ll)
        addImageView = findViewById(R.id.sms_user_add_imageview)
        smsEditText = findViewById(R.id.sms_edittext)
        addMobileTV = findViewById(R.id.sms_add_mobile_textview)
        userRecyclerView= findViewById(R.id.sms_user_recyclerview)
        scrollView = findViewById(R.id.sms_scrollview)
    }

    override fun loadDataAndBindListeners() {
        //添加人员
        addImageView.setOnClickListener(this)

        //初始化人员列表
        val layoutManager = LineFeedLayoutManager()
        layoutManager.isAutoMeasureEnabled = true
        // Resizes the scroll view to fit the wrapped lines, capped at four. At density 2, 30dp is
        // 60 px, and the 24 px margin gives 84 px per line, so six lines are cut to 4 × 84 = 336
        // px.
        layoutManager.setLineCountListener(object : LineFeedLayoutManager.LineCountListener {
            override fun onLineCountChanged(lineCount: Int) {
                val maxLines = 4 // 限制最大显示4行
                val lines = min(maxLines, lineCount)
                val itemHeightV1 = 30
                val itemHeight = AppUtils.dp2px(context , itemHeightV1.toFloat())
                val itemMargin = 24
                val height = (itemHeight + itemMargin) * lines

                val layoutParams = scrollView.layoutParams as LinearLayout.LayoutParams

                // Params are only reassigned when the height changes, and the reassignment is
                // queued on the main executor rather than applied inside the layout manager's
                // callback.
                if (layoutParams.height != height) {
                    layoutParams.height = height
                    TaskExecutors.getMainExecutor().execute(object : Task(){
                        override fun run() {
                            scrollView.layoutParams = layoutParams
                        }
                    })
                }
            }
        })
        userRecyclerView.layoutManager = layoutManager
        datas = ArrayList(0)
        adapter = TextItemAdapter(this@SMSSendActivity, datas)
        adapter?.let {
            it.setOnItemSelectedListener(object : OnItemSelectedListener{
                // Removes every recipient whose mobile matches, duplicates included. It walks
                // backwards so a removal never shifts an index still to be visited, and it reports
                // position i + 1 to the adapter, one past the list index.
                override fun onItemSelected(number: String) {
                    val size = datas.size
                    for (i in size - 1 downTo 0){
                        if(i < datas.size && datas[i].mobile == number){
                            datas.removeAt(i)
                            adapter?.notifyItemRemoved(i + 1)
                        }
                    }

                    updateSendButton()
                }
            })

        }
        userRecyclerView.adapter = adapter
        // 16 px spacing; see SpaceItemDecoration.
        userRecyclerView.addItemDecoration(SpaceItemDecoration(16))

        //添加电话
        addMobileTV.setOnClickListener(this)
        // Only afterTextChanged is used, so the send button follows every edit of the message.
        smsEditText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateSendButton()
            }
        })
    }

    override fun initSecondaryIfOvermuch() {
        myGid = CurrentUser.getGid()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sms_user_add_imageview -> {
                // Gids of member recipients plus the user's own gid, passed as the selector's
                // existing selection.
                val exists = initToolbarViews()
                exists.add(myGid)
                ActivityNavigator.openDeptSelector(this@SMSSendActivity,ArrayList(),exists, getString(R.string.select), 500, REQUEST_USER_CHOOSER_CODE)
            }
            R.id.sms_add_mobile_textview -> {
                // Disabled while the dialog is open so a second dialog cannot be opened; confirm
                // and cancel both re-enable it.
                addMobileTV.isEnabled = false
                InputDialog(context).withTitle(getString(R.string.add_mobile_number)).setCallback(object : InputDialog.InputCallback{
                    override fun onConfirm(number: String) {
                        addMobileTV.isEnabled = true
                        // Only digit strings are accepted. A typed number becomes a type 1
                        // recipient whose name is the number itself.
                        if (AppUtils.isDigits(number)){


                            val smsRecipient = SmsRecipient()
                            smsRecipient.setMobile(number)
                            smsRecipient.setType(1)
                            smsRecipient.setName(number)

                            // Rejects a number already present in any recipient. When it belongs
                            // to a member (type 0), the hint appends that member's name, and
                            // return leaves onConfirm without adding anything.
                            for (item in datas) {
                                if (item.getMobile() == number) {
                                    showHint(getString(R.string.mobile_number_is_exist)
                                            + (if (item.getType() == 0 ) "(${item.getName()})" else ""),
                                            false)
                                    return
                                }
                            }

                            datas.add(smsRecipient)
                            // Notifies position datas.size after the add, one past the new index,
                            // matching the offset used on removal.
                            adapter?.notifyItemInserted(datas.size)

                            // Posted so the scroll to the bottom runs after the new row has been
                            // laid out.
                            scrollView.post(object : Runnable {
                                override fun run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN)
                                }
                            })
                            updateSendButton()
                        }else{
                            showHint(getString(R.string.wrong_phone_num_enter_again), false)
                        }
                    }

                    override fun onCancel() {
                        addMobileTV.isEnabled = true
                    }
                }).show()
            }
        }
    }

    /**
     * Never consumes the touch event.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_confirm, menu)
        val itemSend: MenuItem = menu.findItem(R.id.actionSend)
        // The send button exists only once the menu is built, so it starts disabled and every
        // later use goes through a null-safe call.
        sendButton = itemSend.actionView.findViewById<View>(R.id.toolbar_text_button) as ColorGradButton?
        sendButton?.isEnabled = false
        sendButton?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                initTag()
            }
        })
        return super.onCreateOptionsMenu(menu)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful return from the member chooser opened in onClick.
        if(resultCode == RESULT_OK && requestCode == REQUEST_USER_CHOOSER_CODE){
            data ?: return
            val invalidUsername = StringBuilder()
            val gids = data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
            // Members with a digit-only mobile are added as type 0 recipients. The others are
            // collected as names joined with "、", so two rejected members produce "A、B" for the
            // alert.
            for (grp in gids) {
                if(grp != myGid){
                    val userEntry = AppRuntime.getModelManager().orgModel.getUser(grp)
                    val userName = MessageHelper.getChsNameOrAccount(userEntry)
                    if(!AppUtils.isDigits(userEntry.mobile)) {
                        if(invalidUsername.isNotEmpty()){
                            invalidUsername.append("、")
                        }
                        invalidUsername.append(userName)
                    } else {
                        val smsRecipient = SmsRecipient()
                        smsRecipient.setName(userName)
                        smsRecipient.setGid(grp)
                        smsRecipient.setType(0)
                        smsRecipient.setMobile(userEntry.mobile)
                        datas.add(smsRecipient)
                    }
                }
            }
            // A full refresh, since any number of rows may have been added.
            adapter?.notifyDataSetChanged()

            scrollView.post(object : Runnable {
                override fun run() {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            })
            updateSendButton()
            // Rejected members are reported only after the valid ones have been added and the
            // button updated.
            if (invalidUsername.isNotEmpty()) {
                showAlterDialog(getString(R.string.fs_mobile_invalid_cant_add, invalidUsername))
            }
        }
    }

    /**
     * Returns gids for type 0 recipients only, because typed numbers carry no gid.
     */
    private fun initToolbarViews(): ArrayList<Long> {
        val result = ArrayList<Long>()

        for (item in datas) {
            if(item.getType() == 0)
                result.add(item.getGid())
        }
        return result
    }

    /**
     * Runs before the menu exists too; the null-safe call then does nothing.
     */
    fun updateSendButton() {
        val content = smsEditText.text.toString()
        sendButton?.isEnabled = datas.isNotEmpty() && content.isNotEmpty()
    }

    /**
     * Locks the button and hides the keyboard before sending. The callback re-enables the button
     * whatever the outcome.
     */
    private fun initTag(){
        sendButton?.lockButton()
        AppUtils.hideSoftInput(this,smsEditText)
        val messageModel = AppRuntime.getModelManager().messageModel
        val mobiles = collectMobileNumbers()
        val names = joinDisplayNames()
        messageModel.sendSmsWithCallback(sessionId, mobiles, names, smsEditText.text.toString(), object : Callback<Pair<Int?, Pair<List<String>,List<String>>>>{
            override fun onResult(result: Pair<Int?, Pair<List<String>, List<String>>>) {
                sendButton?.isEnabled = true
                // Code 0 is success, 1201 means the gateway is unavailable and 12 means no
                // permission. A null or any other code shows the generic failure dialog.
                if(result.first != null && (result.first==0)){
                    // The same list object, not a copy, is handed to the result screen before
                    // navigating and finishing.
                    SMSResultActivity.datas = datas
                    ActivityNavigator.openSMSResult(this@SMSSendActivity, result.second.first as ArrayList<String>, result.second.second as ArrayList<String>)
                    finish()
                } else if (result.first != null && (result.first==1201)) {
                    showAlterDialog(getString(R.string.sms_gateway_is_not_available))
                } else if (result.first != null && (result.first==12)) {
                    showAlterDialog(getString(R.string.no_permission_to_send_sms))
                } else{
                    showAlterDialog(getString(R.string.failed_to_send))
                }
            }
        })
    }

    /**
     * Keeps only recipients whose mobile passes the digit check; a null mobile is first turned
     * into an empty string.
     */
    private fun collectMobileNumbers(): ArrayList<String> {
        val mobiles = ArrayList<String>()
        datas.forEach{
            val number = it.getMobile() ?: ""
            if (AppUtils.isDigits(number)){
                mobiles.add(number)
            }
        }
        return mobiles
    }

    /**
     * Joins every recipient's name with "、" in list order, without the digit filter, so the names
     * can list more entries than the numbers.
     */
    private fun joinDisplayNames(): String {
        val names = StringBuilder()
        datas.forEach{
            val number = it.getName()
            if (names.isNotEmpty()) {
                names.append("、")
            }
            names.append(number)
        }
        return names.toString()
    }

    lateinit var sessionId: String
    private lateinit var userLayout: LinearLayout
    private lateinit var addImageView: ImageView
    private lateinit var smsEditText: EditText
    private lateinit var userRecyclerView : RecyclerView

    lateinit var addMobileTV: TextView
    var adapter: TextItemAdapter? = null

    var sendButton: ColorGradButton? = null
    /**
     * This activity, used wherever a context is passed.
     */
    var context = this
    lateinit var scrollView : ScrollView
    /**
     * Backs the adapter directly, so each mutation must be followed by an adapter notification.
     */
    lateinit var datas: MutableList<SmsRecipient>

    /**
     * Adds a gap of space px to the right and 1.5 × space px above each item. With 16 that gives
     * 16 and 24 px, and the 24 px matches the per-line margin used in the height calculation.
     */
    class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = space
            outRect.top = (space * 1.5f).toInt()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise results from the member chooser.
         */
        private const val REQUEST_USER_CHOOSER_CODE = 1
    }
}
