package im.xinda.youdu.ui.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.item.MediaChatInfo;
import im.xinda.youdu.item.SessionRecord;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutor;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.loader.RingtonePlayer;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.UserStateModel;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.EnterpriseAppActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.VideoViewActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.preview.NotifyCounter;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.UiStyleHelper;
import im.xinda.youdu.lib.utils.AppPackageInfo;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AppNotifier {
    public static String currentSessionId;
    private static AppNotifier instance;
    public static final String[] vendorNames = new String[]{"xiaomi", "huawei", "meizu"};
    public static final int[] noticeLevels = new int[]{-1, -1, 5};
    private boolean useDefaultNotify = false;
    private boolean badgeSupported = false;
    private Set<String> notifiedSessions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private TaskExecutor executor = TaskExecutors.newSerialExecutor("NotificationServiceExecutor");
    private ReentrantLock lock = new ReentrantLock();
    private static long lastSoundTime = -1;
    private static long lastVibrateTime = -1;
    private List<Integer> notificationIds = new ArrayList<>();
    private Map<String, SessionRecord> sessionRecords = new ConcurrentHashMap<>();
    private static int totalMsgCount;
    private ConcurrentHashMap<Integer, Integer> notificationCounts = new ConcurrentHashMap<>();

    private Handler handler = new Handler(Looper.getMainLooper());

    public static long lastNotifyTime;
    private Runnable delayedNotifyTask = new Runnable() {
        @Override
        public void run() {
            totalMsgCount--;
            executor.execute(new Task() {
                @Override
                public void run() {
                    showNotification(pendingTitle, pendingContent, pendingSessionId);
                }
            });
        }
    };


    private boolean ringtoneActive = false;
    private boolean voipNotifying;
    private String pendingContent;
    private String pendingSessionId;
    private String pendingTitle;
    private LinearLayout floatView;
    private Boolean floatViewShown = false;
    private RingtonePlayer ringtonePlayer;
    /**
     * 处理新消息：判断是否应该通知，需要时生成通知文本并展示通知。
     */
    public void notifyMessage(MessageInfo messageInfo) {
        handleMessage(messageInfo, false);
    }

    private void handleMessage(final MessageInfo message, final boolean assistant){
        executor.execute(new Task() {
            @Override
            public void run() {
                final SessionInfo sessionInfo = AppRuntime.instance.getModelManager().getSessionModel().findSession(message.getSessionId());
                if (sessionInfo == null) {
                    LogUtils.error("handle a message info, but session info is null");
                    return;
                }

                if(message.getSender() == 0){
                    LogUtils.error("handle a message info, but sender's id is 0");
                    return;
                }

                boolean shouldNotify = shouldNotify(sessionInfo, message, assistant);
                if (!shouldNotify) {
                    if (!sessionInfo.isAllRead() && message.getMsgId() >= getLastMessageTime(sessionInfo.getSessionId())) {
                        updateSessionRecord(sessionInfo, message.getMsgId());
                        if (!notifiedSessions.contains(sessionInfo.getSessionId())) {
                            notifiedSessions.add(sessionInfo.getSessionId());
                        }
                        if (NotifyCounter.overrideCount == -1) {
                            refreshBadge();
                        }
                    } else if (sessionInfo.isAllRead()){
                        // 会话已全部读取时，取消该会话的通知
                        TaskExecutors.getMainExecutor().execute(new Task() {
                            @Override
                            protected void run() throws Exception {
                                cancelSessionNotification(sessionInfo.getSessionId());
                            }
                        });

                    }
                    return;
                }
                updateSessionRecord(sessionInfo, message.getMsgId());
                Pair<String, String> messagePair;
                if (useDefaultNotify) {
                    messagePair = MessageHelper.buildNotificationText(message, assistant);
                } else {
                    messagePair = buildMessagePair(sessionInfo, message, assistant);
                }
                if (messagePair.first == null) {
                    //some types also no need to notify current message
                    return;
                }
                handler.removeCallbacks(delayedNotifyTask);
                Integer msgCount = getSessionRecord(message.getSessionId()).getMsgCount();
                showNotification(messagePair.first, msgCount == 1 ? messagePair.second : ResourceUtils.getString(R.string.fs2_amount_content,"" + msgCount,messagePair.second), sessionInfo.getSessionId());
                // 60秒后再次显示通知
                handler.postDelayed(delayedNotifyTask, 60 * 1000);
            }
        });
    }

    /**
     * 返回title和文本，如果title为null，则不显示通知
     */
    private Pair<String, String> buildMessagePair(SessionInfo sessionInfo, MessageInfo message, boolean assistant) {
        String content = MessageHelper.getDetailText(message);
        if (content.length() > 0 && content.charAt(content.length() - 1) == '\u0005' && !assistant) {
            return new Pair<>(null, "");
        }
        String source = content.length() > 0 && content.charAt(content.length() - 1) == '\u0005' ||
                !sessionInfo.isGroupChat() && !sessionInfo.isTypeTwoSession() ? "" : MessageHelper.getNameOfGid(message.getSender()) + ": ";
        String title = MessageHelper.buildSessionTitle(sessionInfo);

        if (title.equals(ResourceUtils.getString(R.string.broadcast_msg))) {
            title = ResourceUtils.getString(R.string.broadcast);
        } else if (title.equals(ResourceUtils.getString(R.string.system_msg))) {
            title = ResourceUtils.getString(R.string.system_msg_notification);
        }

        String text = source + content;
        return new Pair<>(title, text);
    }

    private AppNotifier() {
        this.useDefaultNotify = !this.isOtherManufacturer();
        this.badgeSupported = this.isBadgeSupported();
    }

    public static synchronized AppNotifier getInstance() {
        if (instance == null) {
            instance = new AppNotifier();
        }
        return instance;
    }


    private boolean isBadgeSupported() {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                PackageManager localPackageManager = YouduApp.getContext().getPackageManager();
                PackageInfo localPackageInfo = localPackageManager.getPackageInfo("com.huawei.android.launcher", 0);
                // 当且仅当HW的launch版本大于等于63029时支持
                if (localPackageInfo != null && localPackageInfo.versionCode >= 63029) {
                    return true;
                }
            } catch (Exception ignored) {

            }

        }
        return false;
    }

    private long getLastMessageTime(String sessionId){
        Long lastTime = getLastMessageTimes().get(sessionId);
        if (lastTime != null){
            return lastTime;
        }
        return 0L;
    }

    private SessionRecord getSessionRecord(String sessionId) {
        SessionRecord record = sessionRecords.get(sessionId);
        if (record == null) {
            record = new SessionRecord();
            sessionRecords.put(sessionId, record);
        }
        if (record.getLastMsgId() == null) {
            record.setLastMsgId(getLastMessageTime(sessionId));
        }

        return record;
    }

    private ConcurrentHashMap<String, Long> lastMessageTimes;

    private Map<String, Long> getLastMessageTimes() {
        if (lastMessageTimes == null) {
            lastMessageTimes = AppRuntime.instance.getModelManager().getDataManager().getLocalCache().getNotificationMap();
        }
        return lastMessageTimes;
    }

    private void updateSessionRecord(SessionInfo sessionInfo,long msgTime) {
        SessionRecord record = getSessionRecord(sessionInfo.getSessionId());
        int msgCount = (int) (msgTime - record.getLastMsgId());
        msgCount = Math.min(msgCount,sessionInfo.getUnreadMsgCount());
        record.setMsgCount(Math.max(msgCount,1));
        if (msgCount < 1) {
            LogUtils.debug("updateNotificationRecord:" + sessionInfo.getSessionId() + "," + sessionInfo.getVisibility() + "," + sessionInfo.getLastReadMsgId() + "," + sessionInfo.getMaxMsgId());
        }
    }

    private int assignNotificationId(NotificationManager nm, String sessionId) {
        boolean recycleNeeded = true;
        SessionRecord record = getSessionRecord(sessionId);
        Integer currentId = record.getNotificationId();
        int size = notificationIds.size();
        int minId = 0;
        int maxId = 0;
        if (size > 0) {
            minId = notificationIds.get(0);
            maxId = notificationIds.get(notificationIds.size() - 1);
        }
        // 如果没有id，则分配最大id+1；如果有，但不是最大的id，则取消旧通知并分配新的最大id
        if (currentId == null) {
            currentId = maxId + 1;
        } else if (currentId != maxId){
            if (notificationIds.contains(currentId)) {
                nm.cancel(currentId);
                notificationIds.remove(currentId);
                notificationCounts.remove(currentId);
            }
            currentId = maxId + 1;
        } else {
            recycleNeeded = false;
        }
        // 如果分配了新成员，则加到队尾
        if (recycleNeeded) {
            notificationIds.add(currentId);
            record.setNotificationId(currentId);
            // 回收第一个通知，ID队列从头部自动收缩。
            if (notificationIds.size() > 4) {
                nm.cancel(minId);
                notificationCounts.remove(minId);
                notificationIds.remove(0);
            }
        }
        return currentId;
    }

    private void showNotification(String noticeTitle, String noticeText, String sessionId) {
        pendingSessionId = sessionId;
        pendingTitle = noticeTitle;
        pendingContent = noticeText;


        boolean vibrate;
        final boolean playSound = AppRuntime.instance.getModelManager().getCacheModel().isSoundEnabled();
        vibrate = AppRuntime.instance.getModelManager().getCacheModel().isVibrationEnabled();

        final boolean showSession = AppRuntime.instance.getModelManager().getCacheModel().isShowContent();

        final boolean quietTime = AppRuntime.instance.getModelManager().getCacheModel().isSilentMode();
        boolean playSoundFinal = false;
        boolean playVibrateFinal = false;
        if (!quietTime && System.currentTimeMillis() - lastSoundTime > 1000) {
            playSoundFinal = playSound;
            playVibrateFinal = vibrate;
        }
        if(playSoundFinal) {
            lastSoundTime = System.currentTimeMillis();
            lastVibrateTime = lastSoundTime;
        }else if(playVibrateFinal){
            lastVibrateTime = System.currentTimeMillis();
        }
        Context context = YouduApp.getContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("NotificationService");
        notificationIntent.putExtra("sessionId", showSession ? sessionId : "");
        notificationIntent.putExtra("buin", AppRuntime.instance.getModelManager().getAccountInfo().getBuin());
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        totalMsgCount++;
        Integer id = 0;
        try {
            lock.lock();
            if (!notifiedSessions.contains(sessionId)) {
                notifiedSessions.add(sessionId);
            }
            id = showSession ? assignNotificationId(nm, sessionId) : -1;
        } finally{
            lock.unlock();
        }

        if (!showSession) {
            noticeTitle = LanguageUtil.getAppName();
            noticeText = LanguageUtil.isUsLocale() ? ResourceUtils.getString(R.string.fs2_amount_msg_from_conversation, "" + getTotalMsgCount(), "" + notifiedSessions.size())
                    : ResourceUtils.getString(R.string.fs2_amount_msg_from_conversation, "" + notifiedSessions.size(), "" + getTotalMsgCount());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = buildNotification(context, noticeText, pendingIntent, noticeTitle, noticeText, playSoundFinal, playVibrateFinal, getAvatar(sessionId, showSession));

        if (!ActivityStack.getInstance().hasActivity(LoginActivity.class)) {
            // 桌面角标使用总未读数，小米按通知分摊
            int badgeCount = getBadgeCount();
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                Integer currentSessionId = getSessionRecord(sessionId).getNotificationId();
                int priorSessionMsgCount = 0;
                for (Map.Entry<Integer,Integer> entry : notificationCounts.entrySet()) {
                    if (!entry.getKey().equals(currentSessionId)) {
                        priorSessionMsgCount += entry.getValue();
                    }
                }

                badgeCount = Math.max(1, badgeCount - priorSessionMsgCount);
                notificationCounts.put(id,badgeCount);
            }
            setBadgeCount(notification, badgeCount);
            nm.notify(id, notification);
            cleared = false;
        }
    }

    private boolean useHuaweiBadge() {
        return !useDefaultNotify || Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    private boolean isOtherManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        for (String vendorName : vendorNames) {
            if (vendorName.equalsIgnoreCase(manufacturer)) {
                return false;
            }
        }
        return true;
    }

    private int getBadgeCount() {
        int sysNoticeCount = MessageHelper.getAppNoticeCount() - MessageHelper.getDeskAssistantCount();
        return sysNoticeCount + (NotifyCounter.overrideCount != -1 ? NotifyCounter.overrideCount : getTotalMsgCount());
    }

    private Bitmap getAvatar(String sessionId, boolean needAvatar){
        if (!needAvatar || !useHuaweiBadge()) {
            return UiStyleHelper.INSTANCE.getPlaceholderBitmap();
        }

        return AppRuntime.instance.getModelManager().getAttachmentModel().loadBitmap(sessionId, false);

    }

    private int getTotalMsgCount(){
        totalMsgCount = 0;
        for (String sessionId : notifiedSessions) {
            SessionRecord record = getSessionRecord(sessionId);
            totalMsgCount += record.getMsgCount();
        }
        if (notifiedSessions.size() > 3 && LogUtils.isDebugBuild) {
            // 调试检查
            for (String sessionId : notifiedSessions) {
                SessionRecord record = getSessionRecord(sessionId);
                LogUtils.debug("getMsgSize: " + sessionId + "," + record.getLastMsgId() + "," + record.getMsgCount() + "," + record.getNotificationId());
                final SessionInfo info = AppRuntime.instance.getModelManager().getSessionModel().findSession(sessionId);
                if (info != null) {
                    LogUtils.debug("sessionInfo: " + info.getVisibility() + "," + info.getMaxMsgId() + "," + info.getLastReadMsgId() + "," + getLastMessageTime(sessionId));
                }
            }
        }
        return totalMsgCount;
    }

    private Notification buildNotification(Context context, String showMsg, PendingIntent pendingIntent, String contentTitle, String contentText, boolean playSound, boolean vibrate, Bitmap avatar) {
        playSound = playSound && VideoViewActivity.isStop;
        Notification notification;
        notification = createNotification(context, showMsg, pendingIntent, contentTitle,
                contentText, playSound, vibrate,avatar);
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification createNotification(Context context, String showMsg, PendingIntent pendingIntent, String contentTitle, String contentText, boolean playSound, boolean vibrate, Bitmap avatar) {
        Notification notification;
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.a40_001)
                .setLargeIcon(avatar)
                .setTicker(showMsg)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setLights(Color.argb(255, 255, 255, 255), 1000, 3000)
                .setSound(playSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                .setVibrate(vibrate ? vibratePattern : new long[] {0, 0})
                .setDefaults(Notification.DEFAULT_LIGHTS);
        notification = notificationBuilder.build();
        return notification;
    }

    public void cancelSessionNotification(String sessionId) {
        if (sessionId.equals(pendingSessionId)) {
            handler.removeCallbacks(delayedNotifyTask);
        }
        SessionRecord record = getSessionRecord(sessionId);
        Integer currentId = record.getNotificationId();
        record.setLastMsgId(getLastMessageTime(sessionId));
        NotificationManager nm = (NotificationManager) YouduApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (sessionId.equals(noticeSessionId)) {
            nm.cancel(RESERVED_ID4);
        }
        try {
            lock.tryLock(1000, TimeUnit.MILLISECONDS);
            notifiedSessions.remove(sessionId);
            if (currentId != null) {
                nm.cancel(currentId);
                notificationIds.remove(currentId);
                notificationCounts.remove(currentId);
            }

        } catch (Exception err) {
            LogUtils.logThrowable(err);
        } finally {
            lock.unlock();
        }
    }

    public void recordMessageTime(String sessionId, long time) {
        if (getLastMessageTime(sessionId) < time) {
            lastMessageTimes.put(sessionId, time);
            AppRuntime.instance.getModelManager().getDataManager().getLocalCache().saveNotificationMap(lastMessageTimes);
        }
    }

    private boolean isInNotificationRange(int notificationId) {
        int size = notificationIds.size();
        if (size > 0){
            int min = notificationIds.get(0);
            int max = notificationIds.get(notificationIds.size() - 1);
            return notificationId >= min && notificationId <= max;
        }
        return false;
    }

    private void cancelStaleNotifications(){
        NotificationManager nm = (NotificationManager) YouduApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        try {
            StatusBarNotification[] statusBarNotifications = nm.getActiveNotifications();
            if (statusBarNotifications == null) {
                return;
            }
            //取消本地ID范围之外的状态栏通知
            for (StatusBarNotification sbn : statusBarNotifications) {
                if (!isInNotificationRange(sbn.getId())) {
                    nm.cancel(sbn.getId());
                }
            }
        } catch (Throwable ignore) {
            LogUtils.logThrowable(ignore);
        }
    }

    public void refreshNotifications(){
        if (!useDefaultNotify) {
            return;
        }
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            getInstance().clearAllNotifications();
        } else {
            cancelStaleNotifications();
        }
    }

    private boolean cleared;
    private static final int RESERVED_ID1 = -1;

    public static final int RESERVED_ID2 = -2;
    public static final int RESERVED_ID3 = -3;//音频显示状态栏
    public static final int RESERVED_ID4 = -4;
    public static final int RESERVED_ID5 = -5;
    public static final int[] reservedIds = {RESERVED_ID1, RESERVED_ID2,RESERVED_ID3,RESERVED_ID4,RESERVED_ID5};

    public void clearAllNotifications() {
        setBadgeCount(null, 0);
        if (notificationIds.isEmpty() && cleared) {
            return;
        }
        NotificationManager nm = (NotificationManager) YouduApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        sessionRecords.clear();
        handler.removeCallbacks(delayedNotifyTask);
        for (int i = 0; i < notificationIds.size(); i++) {
            nm.cancel(notificationIds.get(i));
        }
        //取消保留ID的通知
        for (int i = 0; i < reservedIds.length; i++) {
            nm.cancel(reservedIds[i]);
        }
        totalMsgCount = 0;
        try {
            lock.tryLock(1000, TimeUnit.MILLISECONDS);
            notificationIds.clear();
            notificationCounts.clear();
            notifiedSessions.clear();

        } catch (Exception err) {
            LogUtils.logThrowable(err);
        } finally {
            if (lock.isLocked()) {
                lock.unlock();
            }
        }
        cleared = true;
    }

    public void cancelSystemNotification() {
        if(cleared){
            return;
        }
        cleared = true;
        NotificationManager nm = (NotificationManager) YouduApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(RESERVED_ID1);
    }

    private String noticeSessionId;
    public void showImmediateEvent(final ImmediateEventInfo event){
        switch (event.getType()) {
            case Online : {
                final Intent notificationIntent = new Intent(YouduApp.getContext(), MainActivity.class);
                notificationIntent.setAction("NOTICE_NOTIFICATION");
                notificationIntent.putExtra("sessionId", event.getSessionId());
                final boolean muteNotice = AppRuntime.instance.getModelManager().getCacheModel().isSilentMode();
                NotificationManager nm = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getContext(), 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = buildNotification(YouduApp.getContext(), event.getContent(), pendingIntent, LanguageUtil.getAppName(), event.getContent(), !muteNotice, !muteNotice, UiStyleHelper.INSTANCE.getPlaceholderBitmap());

                nm.cancel(RESERVED_ID4);
                nm.notify(RESERVED_ID4, notification);
                noticeSessionId = event.getSessionId();
                break;
            }
            default:
                break;
        }

        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            public void run() {
                Activity currentActivity = YouduApp.currentActivity();
                if (currentActivity == null) {
                    return;
                }
                ((BaseActivity) currentActivity).showNoticeBar(event);
            }
        });
    }

    private boolean shouldNotify(SessionInfo sessionInfo, MessageInfo messageInfo, boolean assistant) {
        String sessionId = messageInfo.getSessionId();
        if (!assistant) {
            SessionRecord sessionRecord = getSessionRecord(sessionId);
            long lastTime = sessionRecord.getLastMsgId();
            if (lastTime == 0) {
                sessionRecord.setLastMsgId(Math.max(sessionInfo.getLastReadMsgId() + sessionInfo.getVisibility(), sessionInfo.getMaxMsgId() - 1));
            }
            recordMessageTime(sessionId, messageInfo.getMsgId());
            if (sessionInfo.isAllRead()) {
                return false;
            }
            if (lastTime >= messageInfo.getMsgId()) {
                return false;
            }
        }
        long uid = AppRuntime.instance.getModelManager().getAccountInfo().getGid();
        if (messageInfo.getSender() == uid) {
            return false;
        }
        if (MessageHelper.isMentionedMe(messageInfo)) {
            return true;
        }

        String onlineState = AppRuntime.instance.getModelManager().getChatModel().getMyStateName();
        // 其他端在线时，仅在满足条件时才通知
        if (!onlineState.equals(UserStateModel.pcOnlineState) && !onlineState.equals(UserStateModel.webOnlineState) && !onlineState.equals(UserStateModel.rtxOnlineState) && !onlineState.equals(UserStateModel.macOnlineState)
                || MessageHelper.isGroupSession(messageInfo)
                || AppRuntime.instance.getModelManager().getCacheModel().isMobileRemindOn()) {
            if (!AppRuntime.instance.getModelManager().getCacheModel().isShowContent()) {
                if (AppUtils.isAppInForeground() && !AppUtils.isScreenLocked()) {
                    return false;
                }
            }

            if (AppRuntime.instance.getModelManager().getCacheModel().isSessionMuted(sessionId)) {
                return false;
            }
            if (currentSessionId != null && currentSessionId.equals(sessionId)) {
                if (System.currentTimeMillis() - lastVibrateTime > 1000) {
                    if (AppRuntime.instance.getModelManager().getCacheModel().isVibrationEnabled()) {
                        AppUtils.vibrate(600);
                        lastVibrateTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }


    public void refreshBadge(){
        setBadgeCount(null, getBadgeCount());
    }

    private void setBadgeCount(Notification notification, int count) {
        if (!badgeSupported) {
            return;
        }
        try {
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {

                if (notification == null) {
                    return;
                }
                Object localObject = notification.getClass().getDeclaredField("extraNotification").get(notification);
                Method localMethod = localObject.getClass().getDeclaredMethod("setMessageCount", new Class[]{Integer.TYPE});
                localMethod.invoke(localObject, new Object[]{Integer.valueOf(count)});

            } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                Bundle localBundle = new Bundle();
                localBundle.putInt("badgenumber", count);
                localBundle.putString("package", AppPackageInfo.getPackageName(YouduApp.getContext()));
                localBundle.putString("class", "im.xinda.youdu.ui.activities.DefaultActivity");
                YouduApp.getContext().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, localBundle);
            } else if ("samsung".equalsIgnoreCase(manufacturer)) {
                Intent localIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                localIntent.putExtra("badge_count", count);
                localIntent.putExtra("badge_count_package_name", AppPackageInfo.getPackageName(YouduApp.getContext()));
                localIntent.putExtra("badge_count_class_name", "im.xinda.youdu.ui.activities.DefaultActivity");
                YouduApp.getContext().sendBroadcast(localIntent);
            }
        } catch (Exception ignored) {

        }
    }

    public void showAppNotice(final AppNotice notice, final String contentTitle) {
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                final Intent notificationIntent = new Intent(YouduApp.getContext(), EnterpriseAppActivity.class);
                NotificationManager nm = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getContext(), 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify(RESERVED_ID2, buildNotification(YouduApp.getContext(), notice.getTip(), pendingIntent, contentTitle, notice.getTip(), true, true, UiStyleHelper.INSTANCE.getPlaceholderBitmap()));
            }
        }, 1000);

    }


    public void showAlertNotice(String title, String content) {
        Intent notificationIntent = new Intent(YouduApp.getContext(), MainActivity.class);
        final NotificationManager nm = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(RESERVED_ID5, buildNotification(YouduApp.getContext(), content, pendingIntent, title, content, false, true, UiStyleHelper.INSTANCE.getPlaceholderBitmap()));
    }

    public void showVoipNotice(final String sessionId) {
        executor.execute(new Task() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(YouduApp.getContext(), MainActivity.class);
                notificationIntent.setAction("VOIP_NOTIFICATION");
                notificationIntent.putExtra("sessionId", sessionId);
                notificationIntent.putExtra("inviter", -1L);
                String name = MessageHelper.getSessionNameById(sessionId);
                String content = ResourceUtils.getString(R.string.calling_and_click_to_continue);

                NotificationManager nm = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getContext(), 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify(RESERVED_ID3, new Notification.Builder(YouduApp.getContext())
                        .setSmallIcon(R.drawable.a40_001)
                        .setLargeIcon(getAvatar(sessionId, true))
                        .setTicker(name + content)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(name)
                        .setContentText(content)
                        .setLights(Color.argb(255, 255, 255, 255), 1000, 3000)
                        .setSound(null)
                        .setVibrate(new long[]{0, 0})
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .build());
                voipNotifying = true;
            }
        });

    }

    public void showCallInvite(final String sessionId, final long inviter, final boolean videoCall) {
        if (inviter == -1L) {
            return;
        }
        executor.execute(new Task() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(YouduApp.getContext(), MainActivity.class);
                notificationIntent.setAction("VOIP_NOTIFICATION");
                notificationIntent.putExtra("sessionId", sessionId);
                notificationIntent.putExtra("inviter", inviter);
                String name = MessageHelper.getSessionNameById(sessionId);
                String content = MessageHelper.getNameOfGid(inviter) + ":"
                        + (videoCall ? ResourceUtils.getString(R.string.invite_you_to_video_call) : ResourceUtils.getString(R.string.invite_you_to_voice_call));
                NotificationManager nm = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getContext(), 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify(RESERVED_ID3, new Notification.Builder(YouduApp.getContext())
                        .setSmallIcon(R.drawable.a40_001)
                        .setLargeIcon(getAvatar(sessionId, true))
                        .setTicker(name + content)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(name)
                        .setContentText(content)
                        .setLights(Color.argb(255, 255, 255, 255), 1000, 3000)
                        .setSound(null)
                        .setVibrate(new long[]{0, 0})
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .build());
                voipNotifying = true;
            }
        });

    }

    public void cancelCallNotice() {
        NotificationManager nm = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(RESERVED_ID3);
        voipNotifying = false;
    }

    public static long[] vibratePattern = new long[]{0, 300};

    public void startRingtone() {
        if (ringtonePlayer == null) {
            ringtonePlayer = new RingtonePlayer();
        }
        ringtonePlayer.ensurePlaying(true);
        ringtoneActive = true;
    }

    public void stopRingtone() {
        if (ringtonePlayer == null) {
            ringtonePlayer = new RingtonePlayer();
        }
        ringtonePlayer.ensurePlaying(false);
        ringtoneActive = true;
    }

    public void releaseRingtone() {
        if (ringtonePlayer == null) {
            return;
        }
        ringtonePlayer.stop();
    }

    public void delayRingtoneRelease() {
        ringtoneActive = false;
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                if (ringtonePlayer != null && !ringtoneActive) {
                    ringtonePlayer.playThen(player -> {
                        player.release();
                        ringtonePlayer = null;
                    });
                }
            }
        }, 1000);
    }

    private WindowManager windowManager = null;

    public void showFloatWindow() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Context applicationContext = YouduApp.getContext();
        windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        int screenWidth = AppUtils.getScreenWidth(applicationContext);
        int dp = AppUtils.dp2px(applicationContext, 1);
        MediaChatInfo mediaChatInfo = AppRuntime.instance.getModelManager().getAgoraModel().getChatInfo();
        floatView = new LinearLayout(applicationContext);
        if (mediaChatInfo.isMutedVideo() || mediaChatInfo.getType() == MediaChatInfo.Type.VideoConference) {
            layoutParams.x = screenWidth - dp * 80 - dp * 8;
            layoutParams.y = dp * 48;
            View.inflate(applicationContext, R.layout.float_window_call, floatView);
        } else {
            layoutParams.x = screenWidth - dp * 90 - dp * 10;
            layoutParams.y = dp * 10;
        }
        windowManager.addView(floatView, layoutParams);
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        floatView.setOnTouchListener(new View.OnTouchListener() {
            PointF startPoint = new PointF();
            Point originPoint = new Point();

            boolean moved = false;
            boolean animating = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (animating) {
                    return false;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startPoint.set(event.getRawX(), event.getRawY());
                        originPoint.set(layoutParams.x, layoutParams.y);
                        moved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = (event.getRawX() - startPoint.x);
                        float dy = (event.getRawY() - startPoint.y);
                        float dr = dx * dx + dy * dy;
                        if (dr > 100) {
                            moved = true;
                            layoutParams.x = originPoint.x + (int) dx;
                            layoutParams.y = originPoint.y + (int) dy;
                            windowManager.updateViewLayout(floatView, layoutParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            openCallFromFloat();
                        }
                    case MotionEvent.ACTION_CANCEL:
                        if (moved) {
                            int width = AppUtils.getScreenWidth(applicationContext);
                            int viewWidth = floatView.getMeasuredWidth();
                            int startX = AppUtils.dp2px(applicationContext, 8);
                            int endX = width - startX - viewWidth;
                            if (layoutParams.x + viewWidth / 2 < width / 2) {
                                endX = startX;
                            }
                            snapToEdge(endX);
                        }
                        break;
                }
                return false;
            }

            private void snapToEdge(int endX) {
                if (windowManager == null) {
                    return;
                }
                if (endX == layoutParams.x) {
                    animating = false;
                    return;
                }
                animating = true;
                // 每次移动剩余距离的1/5，并限制在2dp到10dp之间
                int step = (endX - layoutParams.x) / 5;
                int maxDrag = AppUtils.dp2px(applicationContext, 10);
                int minDrag = Math.min(Math.abs(endX - layoutParams.x), AppUtils.dp2px(applicationContext, 2));
                if(Math.abs(step) > maxDrag){
                    step = endX - layoutParams.x < 0 ? maxDrag * -1 : maxDrag;
                }
                if(Math.abs(step) < minDrag){
                    step = endX - layoutParams.x < 0 ? minDrag * -1 : minDrag;
                }
                layoutParams.x = step == 0 ? endX : step + layoutParams.x;
                windowManager.updateViewLayout(floatView, layoutParams);
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() {
                        snapToEdge(endX);
                    }
                });
            }
        });
    }

    private void openCallFromFloat() {
        hideFloatWindow();
        ActivityNavigator.joinConference(AppRuntime.instance.getModelManager().getAgoraModel().getChatInfo().getSessionId(), -1L);
    }

    public void hideFloatWindow() {
        if (floatViewShown && floatView != null) {
            windowManager.removeView(floatView);
            windowManager = null;
            floatView = null;
        }
        floatViewShown = false;
        AppRuntime.instance.getModelManager().getAgoraModel().getChatInfo().setFloatWindow(false);
    }

    public void updateFloatTime() {
        int timeCount = AppRuntime.instance.getModelManager().getAgoraModel().getChatInfo().getElapsedSeconds();
        DecimalFormat decimalFormat = new DecimalFormat("00");

        TextView timer = (TextView) floatView.findViewById(R.id.float_time_view);
        timer.setText(decimalFormat.format(timeCount / 60) + ":" + decimalFormat.format(timeCount % 60));
    }

    public void scheduleTimeUpdate() {
        if (floatView == null || !AppRuntime.instance.getModelManager().getAgoraModel().getChatInfo().isConversational()) {
            return;
        }
        updateFloatTime();
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                scheduleTimeUpdate();
            }
        }, 1000);
    }

    public boolean minimizeCall(final Activity activity, final int requestCode) {
        final MediaChatInfo info = AppRuntime.instance.getModelManager().getAgoraModel().getChatInfo();
        if (!info.isActive()) {
            activity.finish();
            return true;
        }
        Toast.makeText(activity,R.string.video_call_minimized,Toast.LENGTH_SHORT).show();
        if (!PermissionHelper.canDrawOverlays() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity)activity).showConfirmDialog(ResourceUtils.getString(R.string.fs_no_authorization_alert_window_permission, LanguageUtil.getAppName()), result -> {
                boolean handled = true;
                if (result.equals(ResourceUtils.getString(R.string.goto_setting))) {
                    handled = !ActivityNavigator.openOverlayPermission(activity, requestCode);
                }
                if (handled) {
                    floatViewShown = true;
                    info.setFloatWindow(true);
                    showVoipNotice(info.getSessionId());
                    activity.finish();
                }
            }, ResourceUtils.getString(R.string.goto_setting), ResourceUtils.getString(R.string.i_know));
            return false;
        }

        floatViewShown = true;
        info.setFloatWindow(true);
        showVoipNotice(info.getSessionId());
        if (PermissionHelper.canDrawOverlays()) {
            showFloatWindow();
            if (info.isMutedVideo() || info.getType() == MediaChatInfo.Type.VideoConference) {
                scheduleTimeUpdate();
                AppRuntime.instance.getModelManager().getAgoraModel().muteAllRemoteVideo(true);
            } else {
                SurfaceView surfaceView = AppRuntime.instance.getModelManager().getAgoraModel().getVoipEngine().getRemoteSurfaceView((int) info.getVideoUserId());
                if (surfaceView.getParent() != null) {
                    ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                }
                surfaceView.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dp2px(YouduApp.getContext(), 90), AppUtils.dp2px(YouduApp.getContext(), 160)));
                floatView.addView(surfaceView);
            }
        } else {
            AppRuntime.instance.getModelManager().getAgoraModel().muteAllRemoteVideo(true);
            TaskExecutors.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    YouduApp.currentActivityWithCallback(new Callback<Activity>() {
                        @Override
                        public void onResult(Activity currentActivity) {
                            YouduApp.clearActivityCallBack(this);
                            new TextDialog(currentActivity).setText(ResourceUtils.getString(R.string.fs_floating_permission_not_allow, AppRuntime.instance.getAppImpl().getAppKey()))
                                    .setTitle(ResourceUtils.getString(R.string.floating_permission_not_yet_permitted))
                                    .setPositiveText(ResourceUtils.getString(R.string.i_know))
                                    .show();
                        }
                    });
                }
            }, 100);
        }
        activity.finish();
        return true;
    }

    public void refreshFloatWindow() {
        if (floatView == null) {
            return;
        }
        floatView.removeAllViews();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatView.getLayoutParams();
        layoutParams.x = AppUtils.getScreenWidth(YouduApp.getContext()) - AppUtils.dp2px(YouduApp.getContext(), 88);
        windowManager.updateViewLayout(floatView, layoutParams);
        View.inflate(floatView.getContext(), R.layout.float_window_call, floatView);
        AppRuntime.instance.getModelManager().getAgoraModel().muteAllRemoteVideo(true);
        scheduleTimeUpdate();
    }
}
