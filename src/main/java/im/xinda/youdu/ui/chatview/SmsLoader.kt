/*
 * Reads SMS from the system provider on a background thread once the permission result arrives,
 * then delivers them to the listener on the main thread. box selects the mode. A value of -1
 * watches for one newly received message dated within 30 seconds before the loader was built. Any
 * other value reads a page of messages newer than since, starting at cursor offset box and holding
 * at most limit rows. The companion lastId is shared by every instance and stops the same newest
 * message from being reported twice.
 */
package im.xinda.youdu.ui.chatview

import android.net.Uri
import im.xinda.youdu.listener.SmsResultListener
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.SmsInfo
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils

class SmsLoader(
        private val hostActivity: BaseActivity,
        private val threadId: Int,
        private val box: Int,
        private val limit: Int,
        private val since: Long,
        private val keyword: String?,
        private val listener: SmsResultListener?
) : PermissionHelper.PermissionResultHandler() {

    override fun getActivity(): BaseActivity = hostActivity
    companion object {
        /**
         * Id of the last message passed to onNewSms; -1 means none yet.
         */
        var lastId = -1
    }

    /**
     * Captured at construction, so the watch window is measured from when the loader was built,
     * not from when permission is granted.
     */
    private val startTime = System.currentTimeMillis()
    private val projection = arrayOf("_id", "address", "body", "date", "read")


    /**
     * Shows the could-not-read-SMS hint on the host activity, except when that activity is already
     * finishing.
     */
    override fun markRequestCode(requestCode: Int) {
        if (activity.isFinishing)
            return

        activity.showHint(ResourceUtils.getString(R.string.could_not_read_sms), false)
    }

    override fun onPermissionResult(requestCode: Int, previouslyDenied: Boolean) {
        // Only request code 4 is handled here; any other code is ignored.
        if (requestCode != 4)
            return

        // The provider query runs on the global executor, and only the listener call moves to the
        // main executor.
        TaskExecutors.getGlobalExecutor().execute(object : Task() {
            override fun run() {
                val messages = loadMessages(box)
                // In watch mode an empty result means nothing new, so nothing is reported. In list
                // mode an empty list is still delivered.
                if (messages.isEmpty() && box == -1)
                    return

                if (listener != null) {
                    if (box == -1) {
                        // messages[0] is the newest row because of the "date DESC" order. If it
                        // matches lastId, it was already reported and is dropped.
                        if (lastId == messages[0].id) {
                            return
                        }
                        lastId = messages[0].id
                    }
                    TaskExecutors.getMainExecutor().execute(object : Task() {
                        override fun run() {
                            if (box == -1) {
                                listener.onNewSms(messages[0])
                            } else {
                                listener.onSmsList(threadId, messages)
                            }
                        }
                    })
                }

            }
        })
    }

    /**
     * Watch mode gives "type = 1 and date > startTime - 30000"; for example, startTime 1000000
     * gives date > 970000. List mode filters on date > since. A keyword adds one LIKE placeholder
     * with backslash escaping, and loadMessages binds that placeholder.
     */
    private fun buildSelection(): String {
        val where = StringBuilder()
        if (box == -1) {
            where.append("type = 1 and date > ${startTime - 30 * 1000}")
        } else {
            where.append("date > $since")
        }

        if (!StringUtils.isEmpty(keyword)) {
            where.append(" and body like ? escape '\\' ")
        }

        return where.toString()
    }


    private fun loadMessages(box: Int): List<SmsInfo> {
        val messages = ArrayList<SmsInfo>()
        // Selection args are passed only when there is a keyword, so their count matches the
        // single placeholder from buildSelection.
        val cursor = activity.contentResolver.query(Uri.parse("content://sms/"), projection, buildSelection(),
                if (StringUtils.isEmpty(keyword)) null else arrayOf(AppUtils.toLikeContainsPattern(keyword)),
                "date DESC")
        if (cursor != null) {
            // box doubles as the start offset in list mode; for example, box 20 with limit 20
            // reads rows 20 through 39.
            val startPos = if (box == -1) 0 else box

            // An offset past the last row makes moveToPosition fail and returns an empty list.
            if (cursor.moveToPosition(startPos)) {
                do {
                    val id = cursor.getInt(cursor.getColumnIndex("_id"))
                    val from = cursor.getString(cursor.getColumnIndex("address"))
                    val body = cursor.getString(cursor.getColumnIndex("body"))
                    val date = cursor.getLong(cursor.getColumnIndex("date"))
                    // Only a stored value of 1 counts as read.
                    val read = cursor.getInt(cursor.getColumnIndex("read")) == 1

                    val sms = SmsInfo()
                    sms.body = body
                    sms.id = id
                    sms.address = from
                    sms.date = date
                    sms.read = read
                    messages.add(sms)

                } while (cursor.moveToNext() && messages.size < limit)
            }

            cursor.close()
        }

        return messages
    }
}
