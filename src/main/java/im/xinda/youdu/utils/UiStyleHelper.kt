/*
 * Gathers UI helpers for the chat screens. The span path starts at handleSpanClick, which sets
 * ChatAdapter.menuLocked and usually goes through SpanClickDispatcher, SpanClickHandler and
 * showItemListDialog, whose ItemListClickListener clears the lock again. createWaterMarkBitmap
 * draws one slanted two-line text tile and drawWaterMarkTiles repeats it over a canvas. Both size
 * the tile from a third of a width, so they match when given the same width.
 */
package im.xinda.youdu.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.model.LoginSettingsManager
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ChatAdapter
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.dialog.ContactConfirmDialog
import im.xinda.youdu.ui.dialog.ListDialog

object UiStyleHelper {

    val checkboxBitmap: Bitmap = ResourceUtils.getBitmap2(R.drawable.checkbox)
    val checkboxClickBitmap: Bitmap = ResourceUtils.getBitmap2(R.drawable.checkbox_click)
    val checkboxBanBitmap: Bitmap = ResourceUtils.getBitmap2(R.drawable.checkbox_ban)
    val checkboxOffBanBitmap: Bitmap = ResourceUtils.getBitmap2(R.drawable.checkbox_off_ban)
    val checkboxGalleryBitmap: Bitmap = ResourceUtils.getBitmap2(R.drawable.checkbox_gallary)
    val placeholderBitmap: Bitmap = ResourceUtils.getBitmap2(R.drawable.a10)


    /**
     * The listener is given the dialog so it can read the entered QQ, mobile and email after
     * confirm.
     */
    fun showLeaveContactDialog(context:Context) {
        val dialog = ContactConfirmDialog(context)
        dialog.setPositiveText(ResourceUtils.getString(R.string.determine))
            .setNegativeText(ResourceUtils.getString(R.string.cancel))
            .setTitle(ResourceUtils.getString(R.string.leave_contact_to_us))
            .setClickListener(LeaveContactDialogListener(dialog))
            .show()
    }

    /**
     * ChatAdapter.menuLocked blocks further span clicks until a handler or list click clears it, so
     * a double tap opens one action only.
     */
    fun handleSpanClick(context: Context, widget: View, touchableSpan: ListItem) {
        // A tap while the lock is held is dropped, even if it lands on a different span.
        if(ChatAdapter.menuLocked)
            return

        ChatAdapter.menuLocked = true
        val spanType = touchableSpan.spanType
        val asAccount = touchableSpan.asAccount
        val sessionId = touchableSpan.sessionId
        val content = touchableSpan.content
        // Types other than 1 and 5 open at once; types 1 and 5 first hide the keyboard.
        if (spanType != 1 && spanType != 5) {
            SpanClickDispatcher.dispatch(context, spanType, true, content, asAccount)
        } else {
            AppUtils.hideSoftInput(context, widget)
            // links and message references are opened after a short delay
            TaskExecutors.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    if (spanType == 5) {
                        ChatAdapter.menuLocked = false
                        // content must parse as a Long, the message id opened within sessionId.
                        // The lock is cleared first because no list follows.
                        ActivityNavigator.openMessage(context as BaseActivity, sessionId, content.toLong())
                        return
                    }
                    SpanClickDispatcher.dispatch(context, spanType, true, content, asAccount)
                }
            }, 85L)
        }
    }


    fun showItemListDialog(context: Context, withTitle: Boolean, content: String, list: List<String>, vararg params: String) {

        val dialog = ListDialog(context, list)
        if (withTitle)
            dialog.withTitle(content)

        dialog.setItemClickListener(ItemListClickListener(dialog, content, context, params))
        dialog.show()
    }


    fun styleSearchView(context: Context?, searchView: SearchView) {
        if (context == null)
            return

        val editGroup = searchView.findViewById(R.id.search_edit_frame) as View
        editGroup.setBackgroundResource(R.drawable.input_line_click)
        val searchLinearParam = editGroup.layoutParams as LinearLayout.LayoutParams
        searchLinearParam.setMargins(0, AppUtils.dp2px(context,8f), AppUtils.dp2px(context,16f), AppUtils.dp2px(context,8f))
        searchLinearParam.height = LinearLayout.LayoutParams.MATCH_PARENT
        editGroup.layoutParams = searchLinearParam
        val searchPlate = searchView.findViewById(R.id.search_plate) as View
        searchPlate.background = null

        val inputText = searchView.findViewById(R.id.search_src_text) as AutoCompleteTextView
        val inputTextParam = inputText.layoutParams as LinearLayout.LayoutParams
        inputTextParam.gravity = Gravity.CENTER_VERTICAL
        inputTextParam.height = LinearLayout.LayoutParams.MATCH_PARENT
        inputTextParam.setMargins(0, 0, 0, 0)
        inputText.layoutParams = inputTextParam
        inputText.setPadding(AppUtils.dp2px(context,2f), AppUtils.dp2px(context,2f), AppUtils.dp2px(context,2f), AppUtils.dp2px(context,2f))
        inputText.textSize = 14f

        //search icon
        val d = ResourceUtils.getDrawable(R.drawable.a200_031)
        // textSize reads back in pixels after the 14 sp set above. At density 2 with font scale 1
        // it is 28, so the icon is 35 pixels square.
        val size = (inputText.textSize.toDouble() * 1.25).toInt()
        d.setBounds(0, 0, size, size)
        // The hint is a single space covered by the icon span, so the hint shows only the search
        // icon.
        val sps = SpannableStringBuilder(" ")
        val span = ImageSpan(d)
        sps.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        inputText.setHint(sps)
        inputText.setHintTextColor(ContextCompat.getColor(context, R.color.text_dark_gary))

        val closeBtn = searchView.findViewById(R.id.search_close_btn) as ImageView
        closeBtn.setPadding(0, 0, 0, 0)
        closeBtn.setImageDrawable(ResourceUtils.getDrawable(R.drawable.a200_030))

    }

    /**
     * Every path makes exactly one callback.onResult call before returning. A null context, hidden
     * VoIP or a missing Agora config gives false; otherwise the readiness flag goes through
     * VoipCheckCallback.
     */
    fun checkVoipConfigured(context: Context?, callback: Callback<Boolean>) {

        if (context == null) {
            callback.onResult(false)
            return
        }

        if (!AppRuntime.instance.modelManager.cacheModel.isVoipShown) {
            callback.onResult(false)
            return
        }

        if (!(AppRuntime.instance.modelManager.agoraModel.agoraConfig != null))//voip not configured
        {
            // The alert is shown only on an activity that is not finishing; refreshConfig and the
            // false result happen regardless.
            if (context is BaseActivity && !context.isFinishing) {
                context.showAlterDialog(ResourceUtils.getString(R.string.voip_unconfigured))
            }
            AppRuntime.instance.modelManager.agoraModel.refreshConfig()
            callback.onResult(false)
        } else
            VoipCheckCallback<Boolean>(context, callback).onResult(AppRuntime.instance.modelManager.agoraModel.isConfigReady)

    }


    fun checkPermissionsAndPrompt(context: Context) {
        if (LoginSettingsManager.isPhoneIdentifySupported() && AppRuntime.instance.modelManager.dataManager.localCache.isPhoneIdentify) {
            val canDrawOverlay = PermissionHelper.canDrawOverlays()
            val hasPhoneCallPermission = PermissionHelper.hasPermissions(context, PermissionHelper.phoneCallPermissions)

            if (!hasPhoneCallPermission || !canDrawOverlay) {

                // Switched off before prompting, so later calls skip the check until the flag is
                // set again.
                AppRuntime.instance.modelManager.dataManager.localCache.isPhoneIdentify = false

                // If both are missing, fs2_and joins the two permission names; otherwise only the
                // missing one is named.
                val permissions = if (!hasPhoneCallPermission && !canDrawOverlay)
                    ResourceUtils.getString(R.string.fs2_and, ResourceUtils.getString(R.string.phone_permission), ResourceUtils.getString(R.string.alert_window_permission))
                else if (!hasPhoneCallPermission)
                    ResourceUtils.getString(R.string.phone_permission)
                else
                    ResourceUtils.getString(R.string.alert_window_permission)


                YouduApp.currentActivityWithCallback(PhoneIdentifyDialogCallback(permissions, context))
            }
        }
    }


    fun getProfileSummary(): String {
        val account = AppRuntime.instance.modelManager.accountInfo
        // A null chsName leaves the user name followed by a trailing newline.
        return account.userName + "\n" + (account.chsName ?: "")
    }


    fun createWaterMarkBitmap(width: Int, WaterMarkText: String, textSize: Float, color: Int): Bitmap {

        // The tile is a third of width with height 5/12 of that. Width 1080 gives 360 by 150, and
        // the bitmap adds 52 plus the 20 margin on each axis, making 432 by 222.
        val tileWidth = width / 3
        val tileHeight = tileWidth * 5 / 12
        val offset = 52
        val margin = 20
        val canvasWidth = tileWidth + offset + margin
        val canvasHeight = tileHeight + offset + margin
        val bmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = textSize
        paint.color = color

        // Only the first two lines are drawn; text without a newline gives an empty second line.
        val wms = WaterMarkText.split("\n")
        val l1 = wms[0]
        val l2 = if (wms.size > 1) wms[1] else ""

        drawWaterMarkText(canvas, l1, l2, tileWidth, tileHeight, margin, margin, paint)

        return bmp
    }

    private fun drawWaterMarkText(canvas: Canvas, l1: String, l2: String, width: Int, height: Int, x: Int, y: Int, paint: Paint) {
        //水印第一行
        val path = Path()
        val sX = x.toFloat()
        val sY = (height + y).toFloat()
        // Line one runs on a rising diagonal. For a 360 by 150 tile with margin 20 it goes from
        // (20, 170) to (478, -20), since integer division gives 98 and 40 for the overshoots.
        val eX = (x + width + width * 3 / 11).toFloat()
        val eY = (y - height * 3 / 11).toFloat()
        path.moveTo(sX, sY)
        path.lineTo(eX, eY)
        canvas.drawTextOnPath(l1, path, 0f, 0f, paint)

        if (l2 == l1) return

        //水印第二行
        val path2 = Path()
        // Both ends of line two move by the same amount, keeping it parallel to line one. For 360
        // by 150 that is 19 right and 46 down.
        val offset = 46 * height / width
        path2.moveTo(sX + offset, sY + 46)
        path2.lineTo(eX + offset, eY + 46)
        canvas.drawTextOnPath(l2, path2, 0f, 0f, paint)

    }


    /**
     * Rows are rowStep apart, and each holds five tiles. Canvas width 1080 gives tiles 360 by 150
     * and rowStep 350, placing tile i at x = 240i - 50 and y = row + 75i - 100.
     */
    fun drawWaterMarkTiles(c: Canvas, paint: Paint, offset: Int, WaterMark: Bitmap) {
        val h = c.height - 1
        val tileWidth = c.width / 3
        val tileHeight = tileWidth * 5 / 12
        val rowStep = tileHeight * 7 / 3

        // offset modulo rowStep scrolls the pattern, which repeats every rowStep. Starting a row
        // above the top fills tiles reaching down from above; offset 500 starts at -500.
        var y = -(offset % rowStep) - rowStep
        while (y <= h + rowStep) {
            for (i in 0..4) {

                val x = i * tileWidth * 2 / 3 - 50
                val yy = tileHeight / 2 * i + y - 100
                // Tiles wholly above the top are skipped. yy grows with i, so the first tile below
                // the bottom ends the row.
                if (yy + tileHeight < 0) continue

                if (yy > h) break

                // Pulling back by 20 matches the margin createWaterMarkBitmap leaves around its
                // text.
                c.drawBitmap(WaterMark, x.toFloat() - 20f, yy.toFloat() - 20f, paint)
            }
            y += rowStep
        }

    }

    fun createTextColorPair(color: Int): Pair<Int, Int> {
        // Clamps to 40..240, then returns a solid grey 90 away and a translucent grey 30 away at
        // alpha 76: darker for bright values, lighter for dark ones. 200 gives rgb(110,110,110)
        // and argb(76,170,170,170); 10 clamps to 40 and gives rgb(130,...) and argb(76,70,...).
        val c = Math.max(Math.min(color, 240), 40)

        return if (c > 127)
            Pair<Int, Int>(Color.rgb(c - 90, c - 90, c - 90), Color.argb(76, c - 30, c - 30, c - 30))
        else
            Pair<Int, Int>(Color.rgb(c + 90, c + 90, c + 90), Color.argb(76, c + 30, c + 30, c + 30))
    }


    fun setStatusBarStyle(window: Window, statusColor: Int, invert: Boolean = false) {
        if (Build.VERSION.SDK_INT < 23) return
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = statusColor
        // invert leaves systemUiVisibility as it is, so a light-status-bar flag set earlier is not
        // cleared.
        if(!invert)
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

}
