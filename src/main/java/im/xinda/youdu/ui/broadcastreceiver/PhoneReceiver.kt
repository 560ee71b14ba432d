/*
 * Shows caller details for phone calls: an outgoing-call broadcast looks up the dialed number, and
 * any other broadcast registers a call-state listener. The listener shows details when a call
 * rings and hides the float window for the other states. Both paths run on the main executor and
 * pass through showCallerInfo, which fetches matching users for IdentifyFloatWindow. The shared
 * companion flags link the paths: isOutgoingCall tells the listener whether an off-hook state came
 * from a dialed call, and isCallHandling gates each late result.
 */
package im.xinda.youdu.ui.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.LoginSettingsManager
import im.xinda.youdu.ui.service.IdentifyFloatWindow
import im.xinda.youdu.utils.Callback

class PhoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.info("onReceive, " + intent.getAction())
        if (Intent.ACTION_NEW_OUTGOING_CALL == intent.getAction()) {
            val phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            if (StringUtils.isEmpty(phoneNumber)) {
                return
            }

            // The flag is set before the lookup so the OFFHOOK state that follows leaves the
            // window shown.
            isOutgoingCall = true
            // Only the number's length is logged, not its digits.
            LogUtils.info("call, " + phoneNumber.length)

            TaskExecutors.getMainExecutor().execute(object : Task() {
                override fun run() {
                    // Nothing is looked up while logged out or offline.
                    if (!LoginSettingsManager.isLoggedIn()
                            || !AppRuntime.getModelManager().chatModel.isOnline) {
                        return
                    }

                    showCallerInfo(phoneNumber)
                    IdentifyFloatWindow.getInstance().scheduleHide(5000)
                }
            })
        } else {
            TaskExecutors.getMainExecutor().execute(object : Task() {
                override fun run() {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Registers this instance's listener; every broadcast other than an outgoing
                    // call repeats the registration.
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            })
        }
    }

    val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            LogUtils.info("onCallStateChanged, " + state + ", " + incomingNumber?.length)
            // Empty numbers stop here, so such a state change neither shows nor hides the window.
            if (StringUtils.isEmpty(incomingNumber)) {
                return
            }

            TaskExecutors.getMainExecutor().execute(object : Task() {
                override fun run() {
                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING -> showCallerInfo(incomingNumber)
                        // OFFHOOK hides only when the call isn't flagged as outgoing, while IDLE
                        // and any other state always hide.
                        TelephonyManager.CALL_STATE_OFFHOOK -> if (!isOutgoingCall) {
                            IdentifyFloatWindow.getInstance().scheduleHide()
                        }

                        else -> IdentifyFloatWindow.getInstance().scheduleHide()
                    }
                }
            })
        }
    }

    fun showCallerInfo(phoneNumber: String?) {
        if (phoneNumber == null || !AppRuntime.getModelManager().chatModel.isOnline
                || !AppRuntime.getModelManager().dataManager.localCache.isPhoneIdentify) {
            return
        }

        isCallHandling = true
        callStartTime = System.currentTimeMillis()
        // Once isCallHandling is false, results are dropped. Otherwise the show waits 300 ms minus
        // the time already spent. A reply 120 ms after callStartTime waits 180 ms, and one after
        // 450 ms gets max(-150, 0) = 0.
        AppRuntime.getModelManager().onlineStatusModel
                .fetchUserInfos(phoneNumber, Callback<MutableList<UserInfo>> { result ->
                    if (!isCallHandling) {
                        return@Callback
                    }

                    // Shows the result no earlier than 300 ms after the call was noticed
                    TaskExecutors.getMainExecutor().executeDelayed(object : Task() {
                        override fun run() {
                            // Checked again because the flag can change during the delay.
                            if (!isCallHandling) {
                                return
                            }

                            IdentifyFloatWindow.getInstance().showIdentify(phoneNumber, result)
                        }
                    }, Math.max(300L - System.currentTimeMillis() + callStartTime, 0L))
                })
    }

    companion object {
        /**
         * These values are shared by every PhoneReceiver instance and its listener.
         */
        var isCallHandling = false

        var isOutgoingCall = false

        var callStartTime: Long = 0
            private set
    }
}
