/*
 * Lets the user edit a group announcement's title and content and send the change for one session.
 * The intent supplies the session id and the current text, which prefill both fields and stay as
 * the baseline for every later comparison. Each edit re-checks the fields and enables or disables
 * the toolbar send button created in onCreateOptionsMenu. Sending asks for confirmation, then
 * calls updateAnnouncement and finishes on success. Leaving with unsaved changes through the back
 * key or the home arrow first asks the user to confirm.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.ui.dialog.ButtonClickListener
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.Callback

/**
 * 功能：群公告修改页面
 *
 **/
class AnnouncementModifyActivity : BaseActivity() {

    private var sessionId: String? = null

    /**
     * Unedited values from the intent, kept to detect whether the user changed anything.
     */
    lateinit var oldTitle: String
    lateinit var oldContent: String

    lateinit var titleET: EditText
    lateinit var contentET: EditText

    private var activity = this

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, so any enable update before then
     * does nothing.
     */
    private var sendButton: ColorGradButton? = null

    override fun handleIntent(intent: Intent): Boolean {
        this.sessionId = intent.getStringExtra("sessionId")
        this.oldTitle = intent.getStringExtra("title") ?: ""
        this.oldContent = intent.getStringExtra("content") ?: ""

        // Returns true only when the intent carried no sessionId; a missing title or content falls
        // back to an empty string.
        return this.sessionId == null
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.title = getString(R.string.edit_group_announcement)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_announcement_modify
    }

    override fun findViewsId() {
        titleET = findViewById(R.id.announcement_title_modify_edittext)
        contentET = findViewById(R.id.announcement_content_modify_edittext)
    }

    override fun loadDataAndBindListeners() {
        titleET.setText(this.oldTitle)
        // Puts the cursor after the existing title text.
        titleET.setSelection(this.oldTitle.length)
        contentET.setText(oldContent)

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {


            }

            // Runs after every edit in either field, so the send button always matches the current
            // text.
            override fun afterTextChanged(s: Editable) {
                initToolbarViews()
            }

        }
        titleET.addTextChangedListener(textWatcher)
        contentET.addTextChangedListener(textWatcher)
    }

    override fun initSecondaryIfOvermuch() {
        // Shows the keyboard on the title field after a 200 ms delay on the main executor.
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                AppUtils.showSoftInput2(activity, titleET)
            }
        }, 200)
    }

    /**
     * Decides whether sending is allowed, using the untrimmed text. Unchanged text gives false.
     * Empty content is allowed only if the title is also empty, which clears the announcement.
     * Example: old title "A" and content "B"; deleting only "B" gives false, deleting both gives
     * true.
     */
    private fun initTag(): Boolean {
        if (oldTitle.length == titleET.text.length
            && oldContent.length == contentET.text.length
            && oldTitle == titleET.text.toString()
            && oldContent == contentET.text.toString()
        ) {
            return false
        }
        if (contentET.text.isEmpty()) {
            //清除
            return titleET.text.isEmpty()
        }
        return true
    }

    private fun initToolbarViews() {
        sendButton?.isEnabled = initTag()
    }

    override fun onPause() {
        super.onPause()
        AppUtils.hideSoftInput(this, contentET)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> if (confirmDiscardChanges()) true else super.onOptionsItemSelected(item)
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        val sendItem = menu.findItem(R.id.album_send)
        val customView = sendItem.actionView
        val buttonView = customView.findViewById<ColorGradButton>(R.id.toolbar_text_button)
        sendButton = buttonView
        // Starts disabled until the first text change runs initTag.
        buttonView.isEnabled = false
        buttonView.text = getString(R.string.announce)
        buttonView.setOnClickListener {
            onSendClicked()
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun onSendClicked() {
        AppUtils.hideSoftInput(this, titleET)
        // Both fields empty means clearing the announcement, so a separate prompt is shown. Only
        // the "empty" button submits.
        if (titleET.text.isEmpty() && contentET.text.isEmpty()) {
            showHintConfirmDialog(getString(R.string.clear_announcement_tip), object : ButtonClickListener {
                override fun onClick(buttonName: String) {
                    if (buttonName == getString(R.string.empty)) {
                        submitAnnouncement()
                    }
                }
            }, getString(R.string.empty), getString(R.string.cancel))
        } else {
            val title = titleET.text.toString().trim()
            val content = contentET.text.toString().trim()

            // Compares trimmed text, so edits that only add surrounding spaces close the page
            // without sending anything.
            if (oldTitle == title && oldContent == content) {
                finish()
            } else {
                showHintConfirmDialog(getString(R.string.announce_announcement_tip), object : ButtonClickListener {
                    override fun onClick(buttonName: String) {
                        if (buttonName == getString(R.string.announce)) {
                            submitAnnouncement()
                        }
                    }
                }, getString(R.string.announce), getString(R.string.cancel))
            }
        }
    }

    private fun submitAnnouncement() {
        showLoadingDialog(getString(R.string.submiting_dots))
        // Sends the trimmed title and content. A true result closes the page, and anything else
        // shows a network failure alert.
        AppRuntime.getModelManager().fileModel.updateAnnouncement(sessionId, titleET.text.toString().trim(), contentET.text.toString().trim(), object : Callback<Boolean> {
            override fun onResult(b: Boolean?) {
                dismissLoadingDialog()
                if (b!!) {
                    finish()
                } else {
                    showAlterDialog(
                        getString(R.string.fs_please_check_network, getString(R.string.fail_to_announce_group_announcement))
                    )
                }
            }
        })
    }

    private fun confirmDiscardChanges(): Boolean {
        // Returns false when nothing changed, so the caller falls back to default back handling.
        // Otherwise it shows the exit prompt and returns true to consume the event. Only the
        // "exit" button finishes the page.
        return if (oldTitle == titleET.text.toString() && oldContent == contentET.text.toString()) {
            false
        } else {
            AppUtils.hideSoftInput(this, titleET)
            showConfirmDialog(
                getString(R.string.exit_edit),
                object : ButtonClickListener {
                    override fun onClick(buttonName: String) {
                        if (getString(R.string.exit) == buttonName) {
                            finish()
                        }
                    }
                },
                getString(R.string.proceed),
                getString(R.string.exit))
            true
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the back key is intercepted, and only when confirmDiscardChanges reports that it
        // showed its prompt.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (confirmDiscardChanges()) {
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
