/*
 * Shows a floating overlay window, over other apps, that identifies which colleagues match a phone
 * number, and removes it again. showIdentify checks overlay permission and the match count, then
 * createWindow builds the window once. The first call picks the single or multi layout, and that
 * layout stays until the window is removed. showSingleIdentify or showMultipleIdentify then fills
 * the window and raises an alert notice. scheduleHide runs hideTask, which clears the
 * PhoneReceiver call flags and removes the view. The single instance shares windowManager,
 * floatMainView and layoutParams with DragTouchListener, which moves the window.
 */
package im.xinda.youdu.ui.service

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.DepartmentInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.task.TimedTask
import im.xinda.youdu.model.MessageHelper
import im.xinda.youdu.ui.adapter.PairListAdapter
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.broadcastreceiver.PhoneReceiver
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResourceUtils

class IdentifyFloatWindow private constructor() {
    /**
     * windowManager and floatMainView are null whenever no window is shown; removeView resets
     * both.
     */
    internal var windowManager: WindowManager? = null
    internal var floatMainView: LinearLayout? = null
    internal val layoutParams = WindowManager.LayoutParams()
    /**
     * One reused task, so scheduleHide can cancel a pending hide before posting a new one.
     */
    private val hideTask = TimedTask(object : Task() {
        override fun run() {
            stopListening()
        }
    })
    private val touchListener = DragTouchListener(this)

    /**
     * 展示单个识别结果，未识别为空
     */
    private fun showSingleIdentify(phone: String, userInfo: UserInfo?) {
        // Does nothing if no window has been created.
        if (null == floatMainView) {
            return
        }

        var displayName: String
        var department: String?

        if (userInfo != null) {
            // For a single user, buildIdentifyItems returns one pair: the display name and the
            // department text, which is null when the user has no department.
            val items = buildIdentifyItems(listOf(userInfo))
            displayName = items[0].first
            department = items[0].second
        } else {
            displayName = ResourceUtils.getString(R.string.not_found_in_organization)
            department = null
        }

        val departmentFrame = floatMainView!!.findViewById(R.id.float_window_department_ll) as LinearLayout
        val departmentTv = floatMainView!!.findViewById(R.id.float_window_department_textview) as TextView
        val headPortraitImageView = floatMainView!!.findViewById(R.id.float_window_head) as HeadPortraitView
        val titleTextView = floatMainView!!.findViewById(R.id.float_window_title_textview) as TextView
        val nameTextView = floatMainView!!.findViewById(R.id.float_window_name_textview) as TextView
        val phoneTextView = floatMainView!!.findViewById(R.id.float_window_phone_textview) as TextView
        val closeImageView = floatMainView!!.findViewById(R.id.float_window_close_imageview) as ImageView

        if (userInfo != null) {
            ImageLoader.getInstance().loadUserAvatar(headPortraitImageView, userInfo.gid)
        } else {
            headPortraitImageView.setImageResource(R.drawable.default_phone_identify)
        }
        // The title is the app name when nobody matched, and the account's chsName otherwise.
        titleTextView.text = if (userInfo == null) LanguageUtil.getAppName()
        else AppRuntime.instance.modelManager.accountInfo.chsName

        nameTextView.text = displayName
        phoneTextView.text = phone

        // The department row is hidden when there is no department text.
        departmentFrame.visibility = if (department != null) View.VISIBLE else View.GONE
        departmentTv.text = department

        // Close hides the window at once, because the delay defaults to 0.
        closeImageView.setOnClickListener { scheduleHide() }

        AppNotifier.getInstance().showAlertNotice(titleTextView.text.toString(),
                ResourceUtils.getString(R.string.fs2_identified_colleagues_ticker, phone, displayName))
    }

    /**
     * 构造识别结果
     */
    private fun buildIdentifyItems(userInfos: List<UserInfo>): List<Pair<String, String?>> {
        // Pairs each user with the department list from the org model and sorts with
        // ItemListComparator, so users who have departments come first. Only the first two are
        // kept. One department gives its full name. Several departments are cut to the text after
        // the last '/' and joined with "；"; for example, "A/B/Sales" and "A/Ops" give "Sales；Ops".
        val infos = ArrayList<Pair<UserInfo, List<DepartmentInfo>>>(userInfos.size)

        for (info in userInfos) {
            val departments = AppRuntime.instance.modelManager.orgModel.getUserDeptList(info.gid)
            infos.add(Pair(info, departments))
        }

        infos.sortWith(ItemListComparator)

        // Limits the result to two items; an empty input gives an empty list.
        val size = Math.min(2, infos.size)
        val items = ArrayList<Pair<String, String?>>(size)
        for (item in infos.subList(0, size)) {
            var fullDepartmentName: String? = null
            if (!item.second.isEmpty()) {
                if (1 == item.second.size) {
                    fullDepartmentName = item.second[0].name
                } else {
                    val sb = StringBuilder()
                    for (department in item.second) {
                        if (!sb.isEmpty()) {
                            sb.append("；")
                        }

                        var departmentName = department.name
                        val index = departmentName.lastIndexOf('/')
                        if (index != -1) {
                            departmentName = departmentName.substring(index + 1)
                        }

                        sb.append(departmentName)
                    }
                    fullDepartmentName = sb.toString()
                }
            }

            items.add(Pair(MessageHelper.getDisplayName(item.first), fullDepartmentName))
        }
        return items
    }

    /**
     * 展示多个识别结果
     */
    private fun showMultipleIdentify(phone: String, infos: List<UserInfo>) {
        if (null == floatMainView) {
            return
        }

        // Only two matches are listed, so the rest are counted here. Five matches give 3; two
        // matches give 0, which hides the "more" text, although its text is still set.
        val otherCount = infos.size - 2
        val items = buildIdentifyItems(infos)

        val closeImageView = floatMainView!!.findViewById(R.id.float_window_close_imageview) as ImageView
        val titleTextView = floatMainView!!.findViewById(R.id.float_window_title_textview) as TextView

        val title = AppRuntime.instance.modelManager.accountInfo.chsName

        titleTextView.text = title
        closeImageView.setOnClickListener { scheduleHide() }

        val otherTextView = floatMainView!!.findViewById(R.id.float_window_more_textview) as TextView
        otherTextView.visibility = if (otherCount > 0) View.VISIBLE else View.GONE
        otherTextView.text = ResourceUtils.getString(R.string.fs_has_identified_colleagues, otherCount)

        val recycleView = floatMainView!!.findViewById(R.id.float_window_recyclerview) as RecyclerView
        recycleView.adapter = PairListAdapter(floatMainView!!.context, items)
        // Turns off vertical scrolling so that list touches are not taken as scrolls.
        recycleView.layoutManager = object : LinearLayoutManager(floatMainView!!.context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        // Lets drags that start on the list also move the window.
        recycleView.setOnTouchListener(touchListener)

        val lineDividerDecoration = LineDividerDecoration(0)
        val drawable = ResourceUtils.getDrawable(R.color.spilt_line_light_blue)
        lineDividerDecoration.divider = drawable
        recycleView.addItemDecoration(lineDividerDecoration)

        // Joins the shown names with "、" for the notice; the notice still reports the full match
        // count, infos.size.
        val sb = StringBuilder()
        for (item in items) {
            if (!sb.isEmpty()) {
                sb.append("、")
            }
            sb.append(item.first)
        }
        AppNotifier.getInstance().showAlertNotice(title,
                ResourceUtils.getString(R.string.fs3_identified_colleagues_ticker_multi, phone, infos.size, sb.toString()))
    }

    /**
     * Does nothing without overlay permission. A null or empty list only logs the phone number's
     * length. Otherwise the window is created, if needed, before it is filled.
     */
    fun showIdentify(phone: String, infos: List<UserInfo>?) {
        if (!PermissionHelper.canDrawOverlays()) {
            return
        }

        val size = if (infos != null) infos.size else 0
        if (size == 0) {
            LogUtils.info("phone match fail:" + phone.length)
            return
        }

        // More than one match selects the multi layout, but only when no window exists yet.
        createWindow(size > 1)

        if (size > 1) {
            showMultipleIdentify(phone, infos!!)
        } else if (size == 1) {
            showSingleIdentify(phone, infos!![0])
        }
    }

    /**
     * Returns at once if a window already exists, so the layout and position set here apply only
     * on first creation.
     */
    private fun createWindow(multiple: Boolean) {
        if (floatMainView != null) {
            return
        }

        val context = YouduApp.getContext()
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE + 36 // WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
        }

        layoutParams.format = PixelFormat.RGBA_8888
        // Not focusable, so key input keeps going to the window behind the overlay.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        // Top-start gravity makes x and y offsets from the top-left corner, which the drag and
        // snap math relies on.
        layoutParams.gravity = Gravity.TOP or Gravity.START

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.x = 0
        // The starting y comes from the file model and is clamped so it is never negative.
        layoutParams.y = Math.max(0, AppRuntime.instance.modelManager.fileModel.count)

        val screenWidth = AppUtils.getScreenWidth(context)
        var windowWidth = screenWidth

        val padding = AppUtils.dp2px(context, 12f)
        // The window is narrower than the screen by 12dp; for example, 1080 px minus 36 px gives
        // 1044 px when 12dp is 36 px.
        windowWidth -= padding

        floatMainView = LayoutInflater.from(context).inflate(if (multiple)
            R.layout.float_window_identify_multi else R.layout.float_window_identify_single,
                null) as LinearLayout

        val mainLinearLayout = floatMainView!!.findViewById(R.id.float_window_main_ll) as LinearLayout
        mainLinearLayout.layoutParams = LinearLayout.LayoutParams(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT)

        windowManager!!.addView(floatMainView, layoutParams)

        // Measuring right after adding the view gives DragTouchListener the measured width it uses
        // for edge snapping.
        floatMainView!!.measure(View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.EXACTLY))
        floatMainView!!.setOnTouchListener(touchListener)
    }

    /**
     * Clearing both references makes the next showIdentify build a new window and stops any
     * running snap animation, which checks windowManager for null.
     */
    private fun removeView() {
        if (null != floatMainView) {
            windowManager?.removeView(floatMainView)
            windowManager = null
            floatMainView = null
        }
    }

    /**
     * Cancels any pending hide first, so repeated calls restart the delay instead of stacking
     * hides.
     */
    fun scheduleHide(delay: Long = 0) {
        TaskExecutors.getMainExecutor().removeCallback(hideTask)
        TaskExecutors.getMainExecutor().postTimedTask(hideTask, delay)
    }

    /**
     * Resets both PhoneReceiver call flags before removing the window.
     */
    private fun stopListening() {
        PhoneReceiver.isCallHandling = false
        PhoneReceiver.isOutgoingCall = false

        removeView()
    }

    companion object {
        private var instance: IdentifyFloatWindow? = null

        /**
         * Creates the instance on the first call and returns the same one after that.
         */
        fun getInstance(): IdentifyFloatWindow {
            if (instance == null) {
                instance = IdentifyFloatWindow()
            }
            return instance!!
        }
    }
}
