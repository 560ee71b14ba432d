/*
 * Watches the SMS content provider. On each change it asks for SMS permissions and hands over an
 * SmsLoader, which reports results to the listener given at construction. watchLoginCodes builds
 * an observer whose listener pulls a numeric code out of each new message and posts it as a
 * notification. The context must be a BaseActivity, since both loader paths cast it, and the
 * observer stays registered until unregisterObserver is called.
 */
package im.xinda.youdu.ui.location;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import im.xinda.youdu.item.SmsInfo;
import im.xinda.youdu.listener.SmsResultListener;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.chatview.SmsLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsContentObserver extends ContentObserver {
    private Context context;
    private SmsResultListener listener;

    public SmsContentObserver(Context context, Handler handler, SmsResultListener listener) {
        super(handler);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Watches for the SMS that brings a login code: its first run of 4 to 8 digits is posted as
     * RECEIVER_NEW_SMS (sender, time, code), which the login screens fill in.
     */
    public static SmsContentObserver watchLoginCodes(BaseActivity activity) {
        SmsContentObserver observer = new SmsContentObserver(activity, new Handler(), new SmsResultListener() {
            @Override
            public void onNewSms(SmsInfo sms) {
                // A null body is matched as empty and posts nothing. find takes the first match,
                // so "Code 123456, valid 5 minutes" posts "123456", and a run of nine digits
                // yields its first eight.
                Matcher code = Pattern.compile("\\d{4,8}").matcher(sms.getBody() == null ? "" : sms.getBody());
                if (code.find()) {
                    NotificationDispatcher.post("RECEIVER_NEW_SMS", sms.getAddress(), sms.getDate(), code.group());
                }
            }

            @Override
            public void onSmsList(int total, List<SmsInfo> smsList) {
            }
        });
        observer.registerObserver();
        return observer;
    }

    // 注册监听
    public void registerObserver() {
        try {
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://sms")
                    , true, this);
        } catch (Exception e) {
            // A failed registration is logged, not thrown, and the observer then stays inactive.
            LogUtils.logThrowable(e);
        }
    }

    // 取消注册
    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Queues a loader with the thread, limit, event and time values the caller chooses, behind the
     * same permission request that onChange uses; results reach the listener.
     */
    public void enqueueSmsSync(int threadId, int limit, int nEvent, long lastTime, String filter) {
        PermissionHelper.requestPermissions(new SmsLoader(
                (BaseActivity) context, threadId, limit, nEvent, lastTime, filter, listener), PermissionHelper.smsPermissions,
                4
        );
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        LogUtils.info("onChange:" + selfChange);
        // Every change, self changes included, queues a loader with thread and limit -1, event 1,
        // time 0 and no filter.
        PermissionHelper.requestPermissions(new SmsLoader(
                (BaseActivity) context, -1, -1, 1, 0, null, listener), PermissionHelper.smsPermissions,
                4
        );
    }

}
