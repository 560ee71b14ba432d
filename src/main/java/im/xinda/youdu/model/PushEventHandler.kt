/*
 * Tracks which users are online and dispatches server push messages. The online list lives in
 * dataManager.clientStore. setUserOnline and setUserOffline update it on the global executor and
 * then post kUserOnlineListChanged. handlePushMessage decodes the bytes as JSON on the same
 * executor, switches on the integer "type" and reads the fields for that type from the "content"
 * object, routing each type to the matching model or notification.
 */
package im.xinda.youdu.model

import com.alibaba.fastjson.JSONObject
import im.xinda.youdu.AppResources
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.AppCertificate
import im.xinda.youdu.item.ImmediateEventInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.DeviceInfo
import im.xinda.youdu.utils.ResourceUtils

class PushEventHandler(val modelManager: AppModelManager2) : PushEventHandlerBase() {

    override fun isUserOnline(uid: Long): Boolean {
        // Answers from the stored list without a reload.
        val onlineStore = modelManager.dataManager.clientStore
        return onlineStore.onlineUserIds.contains(uid)
    }

    override fun setUserOnline(uid: Long) {
        updateOnlineList(uid, true)
    }

    override fun setUserOffline(uid: Long) {
        updateOnlineList(uid, false)
    }

    private fun updateOnlineList(uid: Long, online: Boolean) {
        TaskExecutors.getGlobalExecutor().submit(object : Task() {
            override fun run() {
                // The saved list is rewritten only when setOnline reports a change, but the
                // notification is posted in either case.
                if (modelManager.dataManager.clientStore.setOnline(uid, online)) {
                    // Copies into a new mutable list, because the stored list is replaced through
                    // saveOnlineIds rather than edited in place.
                    val list = modelManager.dataManager.clientStore.onlineUserIds.toMutableList()
                    if (online) {
                        list.add(uid)
                    } else {
                        list.remove(uid)
                    }
                    modelManager.dataManager.clientStore.saveOnlineIds(list)
                }
                NotificationDispatcher.post("kUserOnlineListChanged")
            }
        })
    }

    fun refreshOnlineList() {
        // A null result leaves the previously saved list untouched.
        val ids = modelManager.dataManager.clientStore.loadOnlineIds(0)
        if (ids != null) {
            modelManager.dataManager.clientStore.saveOnlineIds(ids)
        }
    }

    companion object {

    }

    fun handlePushMessage(content: ByteArray) {
        TaskExecutors.getGlobalExecutor().submit(object : Task() {
            override fun run() {
                // Kotlin's String(ByteArray) decodes as UTF-8, and the whole message is parsed
                // inside the task, off the caller's thread.
                val jsonObj = JSONObject.parseObject(String(content))
                val payload = jsonObj?.getJSONObject("content")

                // A null parse result gives -1, which matches no branch, so the message is
                // ignored.
                when (jsonObj?.getIntValue("type") ?: -1) {
                    0 -> {
                        // A missing payload or gid gives 0, which skips the online notice.
                        val uid = payload?.getLongValue("gid") ?: 0
                        if (uid > 0) {
                            val user = modelManager.orgModel.loadUser(uid, true)
                            // The session id is built from this account's gid and the other user's
                            // gid, so the notice appears only if a chat with that user already
                            // exists.
                            val session = modelManager.sessionModel.findSession(SessionInfo.build(modelManager.accountInfo.gid, uid))
                            val name = MessageHelper.getDisplayName(user)
                            if (session != null && name!!.length > 0) {
                                val info = ImmediateEventInfo()
                                info.gid = user.gid
                                info.content = ResourceUtils.getString(
                                    AppResources.StringRes.fs_is_online,
                                    name
                                )
                                info.type = ImmediateEventInfo.Type.Online
                                info.sessionId = session.sessionId
                                // If no chat handler is registered, the event is dropped.
                                AppRuntime.instance.chatHandler?.onImmediateEvent(info)
                            }
                        }
                    }
                    1 -> {
                        LogUtils.info("org update")
                        val devId = payload?.getString("devId")
                        val fileId = payload?.getString("fileId")
                        // Resolves to -1 only when there is no payload at all.
                        val version = payload?.getLongValue("version") ?: -1L
                        if (version != -1L) {
                            val uuid = DeviceInfo.getDeviceId(AppRuntime.instance.context)
                            // Only the device whose id matches devId syncs the org data; every
                            // other device ignores the push.
                            if (uuid == devId) {
                                modelManager.orgModel.syncOrgData(fileId, version)
                            }
                        }
                    }
                    2 -> modelManager.chatModel.followOtherEntStates()
                    3 -> modelManager.chatModel.resetOtherEntStates()
                    4 -> {
                        val aid = payload?.getString("appId")
                        val cert = payload?.getString("cert")
                        // appId and cert are passed through as read, and either may be null.
                        modelManager.agoraModel.setAgoraConfig(AppCertificate(aid, cert))
                    }
                    5 -> modelManager.orgModel.applyOrgSwitch(
                        payload?.getString("sign"),
                        payload?.getLongValue("version") ?: 0
                    )
                    6 -> {
                        val sid = payload?.getString("sessionId")
                        val mid = payload?.getLongValue("msgId") ?: 0
                        val sender = payload?.getLongValue("gid") ?: 0
                        val version = payload?.getLongValue("version") ?: 0
                        // Every field must be present and non-zero; otherwise the receipt is
                        // dropped.
                        if (sid != null && mid != 0L && sender != 0L && version != 0L) {
                            modelManager.messageModel.onReadReceipt(version, sid, mid, sender)
                        } else return
                    }
                    8 -> {
                        // Runs the refresh as a separate task, then posts the change once the
                        // stored list has been reloaded.
                        TaskExecutors.getGlobalExecutor().submit(object : Task() {
                            override fun run() {
                                modelManager.pushEventHandler.refreshOnlineList()
                                NotificationDispatcher.post("kUserOnlineListChanged")
                            }
                        })
                    }
                    // Forwards the payload as JSON text, or null if there is no content object.
                    9 -> NotificationDispatcher.post(
                        "kLoginFailNotification",
                        317,
                        payload?.toJSONString()
                    )
                }
            }
        })
    }
}
