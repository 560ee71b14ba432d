/*
 * Lets the user edit a signature text that starts from a value passed in the intent, and saves it
 * through the org model. Each edit compares the text with that starting value, and the toolbar
 * Save button is enabled only while they differ. Save hides the keyboard, shows a loading dialog
 * and sends the text; the returned code then either finishes the screen with result -1 or shows an
 * alert. Leaving with back or the toolbar home item while the text differs first asks whether to
 * save or discard. The Save button exists only after the options menu is created, so the enable
 * check skips while it is null.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
 * Modify signature
 */
class SignatureModifyActivity : BaseActivity() {
    lateinit var editText: EditText
    private var toolbarSendButton: ColorGradButton? = null

    /**
     * Baseline for change detection and the initial text of the editor; it is set from the intent
     * before any view is bound.
     */
    private var lastValue: String = ""

    public override fun handleIntent(intent: Intent): Boolean {
        // Returns false here, while the other handleIntent overrides in this document return true
        // when their input is missing.
        lastValue = intent.getStringExtra("lastValue")
        return false
    }

    public override fun initSetting(setting: ToolbarConfig) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = getString(R.string.work_sign)
    }

    public override fun findViewsId() {
        editText = findViewById<View>(R.id.signature_modify_edittext) as EditText
    }

    override fun loadDataAndBindListeners() {
        editText.setText(lastValue)
        // Puts the cursor after the existing text so typing appends to it.
        editText.setSelection(lastValue.length)

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Runs after every edit, including deletions, so the Save state always matches the
                // current text.
                initTag()
            }
        })
        // Limits input to MAX_LEN characters. The filter is installed after setText, so it checks
        // later edits but not the initial baseline text.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_LEN))
    }

    public override fun initSecondaryIfOvermuch() {
        // Shows the keyboard after a 200 ms delay on the main executor instead of immediately.
        TaskExecutors.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                AppUtils.showSoftInput2(editText.context, editText)
            }
        }, 200)
    }

    /**
     * Example: with baseline "abc", typing "abcd" enables Save, and deleting back to "abc"
     * disables it again.
     */
    private fun initTag() {
        if (toolbarSendButton != null) {
            toolbarSendButton!!.isEnabled = editText.text.toString() != lastValue
        }

    }

    override fun onPause() {
        super.onPause()
        AppUtils.hideSoftInput(this, editText)
    }

    /**
     * Reuses the album_send item's action-view button as Save. It starts disabled because the text
     * still equals the baseline when the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_album, menu)
        val item = menu.findItem(R.id.album_send)
        val button = item.actionView.findViewById<View>(R.id.toolbar_text_button) as ColorGradButton
        button.isEnabled = false
        button.setText(getString(R.string.save))
        button.setOnClickListener { initToolbarViews() }
        toolbarSendButton = button
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Performs the save; the callback's code goes to onSaveResult along with the operation label
     * used in one alert text.
     */
    private fun initToolbarViews() {

        AppUtils.hideSoftInput(this, editText)
        showLoadingDialog(getString(R.string.saving))
        val model = AppRuntime.getModelManager().orgModel
        model.updateSignature(editText.text.toString(), object : Callback<Int> {
            override fun onResult(code: Int) {
                onSaveResult(code, getString(R.string.this_operation))
            }

        })
    }

    /**
     * 0 sets result -1 and closes the screen. 1045, 1044 and 404 each show their own alert. Any
     * other code shows a generic failure alert that includes the screen title and the code, for
     * example "500".
     */
    private fun onSaveResult(success: Int?, tip: String) {

        dismissLoadingDialog()

        when (success) {

            1045 -> showAlterDialog(getString(R.string.banned_on_profile_modification))

            1044 -> showAlterDialog(getString(R.string.fs_not_support_due_to_rtx_running, tip))

            0 -> {
                setResult(-1)
                finish()
            }
            404 -> showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade))
            else -> showAlterDialog(getString(R.string.fs2_failed_to_modify_try_again, title, success!!.toString() + ""))
        }
    }

    /**
     * Check if value changes
     */
    private fun confirmDiscardChanges(): Boolean {
        // Returns true when it has taken over by showing the save-or-discard dialog, and false so
        // the caller falls back to default handling when nothing changed.
        if (lastValue != editText.text.toString()) {

            AppUtils.hideSoftInput(this, editText)
            showConfirmDialog(getString(R.string.save_this_edition), object : ButtonClickListener {
                override fun onClick(name: String) {
                    // Only the Save button saves; any other button closes the screen and drops the
                    // edit.
                    if (name == getString(R.string.save)) {
                        initToolbarViews()
                    } else {
                        finish()
                    }

                }
            }, getString(R.string.save), getString(R.string.ignore_saving))
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home arrow is consumed only when the dialog was shown; otherwise the base class
        // handles it.
        if (item.itemId == android.R.id.home && confirmDiscardChanges()) {

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware back key follows the same rule as the toolbar home arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK && confirmDiscardChanges()) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_signature_modify
    }

    companion object {
        /**
         * Character limit enforced by the LengthFilter on the editor.
         */
        const val MAX_LEN = 255
    }
}
