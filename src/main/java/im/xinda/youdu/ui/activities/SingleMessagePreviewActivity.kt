/*
 * Shows one message's text in a full-screen view. The message is found by the session id and
 * message id from the intent, and its text is converted with image and clickable spans. The text
 * sits in a header of a ListView that has no adapter, so the list acts only as a scroll container
 * for it. One touch callback on both the text and the list closes the screen on a tap, unless the
 * scroll listener has marked the list as scrolling or flinging. Opening and closing use fade
 * transitions.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.MessageInfo
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.MessageTextParser
import im.xinda.youdu.utils.TouchBinder
import im.xinda.youdu.utils.UiStyleHelper

/**
 * 单个消息查看
 */
class SingleMessagePreviewActivity : BaseActivity() {

    lateinit var listView: ListView
    lateinit var textView: TextView
    var messageInfo: MessageInfo? = null
    var scrolling = false

    public override fun handleIntent(intent: Intent): Boolean {
        val sessionId = intent.getStringExtra("sessionId")
        val msgId = intent.getLongExtra("msgId", 0)
        messageInfo = AppRuntime.getModelManager().messageModel.getMessage(sessionId, msgId)
        // Returns true when no message matches the session and message ids, for example when the
        // msgId extra is missing and defaults to 0.
        return messageInfo == null
    }

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = ""
        setting.navigationIcon = NavigationIcon.NONE
    }

    override fun findViewsId() {
        UiStyleHelper.setStatusBarStyle(window, Color.WHITE)

        val context = this
        val header = View.inflate(context, R.layout.single_message_preview_header, null)
        textView = header.findViewById<View>(R.id.single_message_preview_header_textview) as TextView
        // Makes the header nearly fill the screen so a tap almost anywhere lands on the text.
        // Example: a 2000 px screen at density 3 gives 2000 − 72 = 1928 px.
        textView.minHeight = AppUtils.getScreenHeight(context) - AppUtils.dp2px(context, 24f)
        // Needed so taps on the clickable spans reach their handlers instead of being ignored by
        // the TextView.
        textView.movementMethod = LinkMovementMethod.getInstance()
        listView = findViewById<View>(R.id.listView) as ListView
        listView.addHeaderView(header)
        // A null adapter leaves the header as the list's only content.
        listView.adapter = null
    }

    override fun loadDataAndBindListeners() {

        val message = MessageHelper.toChatMessage(messageInfo)
        // Normalizes line breaks: each '\r' and each U+2028 becomes '\n', so "a\r\nb" turns into
        // "a\n\nb".
        val text = message.text.replace('\r', '\n').replace("\u2028", "\n")
        val editable = SpannableStringBuilder(text)
        val parser = MessageTextParser()
        // Image spans are sized to 23 sp, converted to pixels as a float.
        parser.addImageSpans(this, text, editable, 1f * AppUtils.sp2px(this, 23f))
        parser.addClickableSpans(this, text, false, editable)
        textView.text = editable

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // True during a finger drag or a fling, and false once the list is idle.
                scrolling = when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> true
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> true
                    else -> false
                }
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        })
        val touchCallback = object : TouchBinder.TouchCallback {
            override fun onPressStateChanged(view: View?, isTouched: Boolean) {
            }

            override fun getCapabilities(): Int {
                return 0
            }

            // Ignores the tap while the list is moving, so a touch that stops a fling does not
            // close the screen.
            override fun onClick(v: View?) {
                if (scrolling) {
                    return
                }
                finish()
            }

            override fun onDoubleClick(v: View?) {

            }
        }
        // The same callback on both views means a tap on the text or on empty list area behaves
        // the same.
        TouchBinder.bindTouchCallback(textView, touchCallback)
        TouchBinder.bindTouchCallback(listView, touchCallback)
    }

    override fun initSecondaryIfOvermuch() {
        overridePendingTransition(R.anim.alpha_in, R.anim.none_animation)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the close uses a fade-out instead of the default
        // transition.
        overridePendingTransition(R.anim.none_animation, R.anim.alpha_out)
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_single_message_perview
    }
}
