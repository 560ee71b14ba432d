/*
 * Application entry that sets up the app only in its main process. It stores a static context,
 * gives AppRuntime a bridge plus event, login, notification, image, item and data handlers that
 * forward to UI helpers, installs the crash handler, logs device details, applies the server
 * setting, registers push, deletes decrypted and temporary file caches and starts the X5 web core.
 * It also keeps the foreground activity and a map of activity callbacks in static fields;
 * activities update the first through setCurrentActivity, and the bridge reaches the map through
 * addActivityCallback and removeActivityCallback.
 */
package im.xinda.youdu.ui.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.tencent.smtt.sdk.QbSdk;

import im.xinda.youdu.app.AppBridge;
import im.xinda.youdu.app.AppDataProvider;
import im.xinda.youdu.app.AppEventListener;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.ImageLoader2;
import im.xinda.youdu.app.LoginHandler;
import im.xinda.youdu.app.NotificationCallback;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.AppSetting;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.LoginErrorHelper;
import im.xinda.youdu.ui.chatview.SyncManager;
import im.xinda.youdu.ui.config.AppFeatureConfig;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.CountdownDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.service.AppNotifier;
import im.xinda.youdu.utils.CrashHandler;
import im.xinda.youdu.ui.widget.UpgradeNotifier;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.UiStyleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YouduApp extends MultiDexApplication {
    /**
     * Set at the start of onCreate in every process, before the main-process check, so getContext
     * works even where the rest of setup is skipped; volatile makes the value visible to other
     * threads.
     */
    private static volatile Context appContext = null;

    public static Context getContext() {
        // Null until onCreate has run.
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // Other processes of the same package stop here and get none of the runtime setup.
        if (!shouldInit(this)) {
            return;
        }

        AppRuntime.instance.init(this, new AppBridge() {
            @NotNull
            @Override
            public String getAppKey() {
                // The internal-build check chooses which app name string serves as the key.
                return getString(AppUtils.isInternalBuild(AppRuntime.instance.getContext()) ? R.string.app_name_internal : R.string.app_name);
            }

            @NotNull
            @Override
            public Application getApplication() {
                // Works because appContext was set to this instance at the start of onCreate.
                return (YouduApp) getContext();
            }

            @Nullable
            @Override
            public Activity getCurrentActivity() {
                return currentActivity();
            }

            @Override
            public void addActivityCallback(@NonNull Callback<Activity> callback) {
                currentActivityWithCallback(callback);
            }

            @Override
            public void removeActivityCallback(@NonNull Callback<Activity> callback) {
                clearActivityCallBack(callback);
            }
        });

        registerCallbacks();
        // uncaught exceptions are reported from the start on
        CrashHandler.getInstance().init(this);

        LogUtils.info("-----------YouduApp was created-----------");
        LogUtils.info("app version:" + AppPackageInfo.getVersionCode(appContext));
        LogUtils.info("sdk version:" + Build.VERSION.SDK_INT);
        LogUtils.info("device:" + Build.MANUFACTURER + " " + Build.FINGERPRINT);

        LogUtils.info("package name:" + AppPackageInfo.getPackageName(appContext));
        CurrentUser.getInstance().applyCurrentServerSetting(new boolean[]{true});

        ModelManager.HuaweiPushRegistrar.register(this);
        // 清理解密过的文件缓存
        FileUtils.deleteRecursivelyAsync(new File(FileUtils.getPathFor(FileUtils.PathType.Decryption)));
        // Temporary files are cleared the same way as decrypted ones on each main-process start.
        FileUtils.deleteRecursivelyAsync(new File(FileUtils.getPathFor(FileUtils.PathType.Tmp)));
        LogUtils.info("start init X5 core");
        // Both X5 callbacks only log their outcome; startup continues without waiting for them.
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                LogUtils.info("X5 core init complete");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                // 是否使用x5内核
                LogUtils.info("X5 webView init:" + b);
            }
        });
    }

    /**
     * Returns true only when the running process list has an entry with this pid whose name equals
     * the package name, which is the default main process; a missing ActivityManager or process
     * list also gives false, so setup is skipped then.
     */
    public static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am ==null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos ==null) {
            return false;
        }
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected void attachBaseContext(Context base) {
        Context localized = LanguageUtil.applySavedLocale(base);
        super.attachBaseContext(localized);
    }


    private void registerCallbacks() {
        AppRuntime.instance.setNavigationBridge(new AppEventListener() {
            @Override
            public void onWipeData(ArrayList<WipeInfo> wipeInfo) {
                ActivityNavigator.openWipeData(getContext(), wipeInfo);
            }

            @Override
            public void onEnterPassword() {
                ActivityNavigator.openEnterPassword(getContext());
            }

            @Override
            public void onLogoutDialog(@NonNull Activity activity, @NonNull String tips) {
                // Back presses and outside taps cannot cancel this dialog; its button does nothing
                // more on LoginActivity and otherwise opens logout with a wipe check.
                BaseDialog ad = new CountdownDialog(activity)
                        .setText(tips)
                        .setPositiveText(getString(R.string.determine))
                        .setClickListener(v -> {
                            if (activity instanceof LoginActivity)
                                return;

                            ActivityNavigator.openLogoutWithWipeCheck((Context) activity);
                        });
                ad.setCancelable(false);
                ad.setCanceledOnTouchOutside(false);
                ad.show();
            }

            @Override
            public void onError(int code, String str, @NonNull String tips) {
                // Empty tips select a plain error message, otherwise a dialog shows the tips with
                // the code; both go to whichever activity is in front.
                if (tips.isEmpty()) {
                    LoginErrorHelper.getInstance(YouduApp.currentActivity()).showErrorMessage(code, str);
                } else {
                    LoginErrorHelper.getInstance(YouduApp.currentActivity()).showErrorDialog(tips, code, str);
                }
            }

            @Override
            public void onCreatePassword() {
                ActivityNavigator.openCreatePassword(getContext(), 2);
            }

            @Override
            public void onClearCaches() {
                ChatAdapter.releaseResources();
                UserActivity.Companion.initTags();
            }

            @Override
            public void onHint(@NonNull String message) {
                Activity activity = currentActivity();
                // Hints reach only a foreground BaseActivity; otherwise the message is dropped.
                if (activity != null && activity instanceof BaseActivity)
                    ((BaseActivity) activity).showHint(message, false);
            }

            @Override
            public void onRemoveBitmap(@NotNull String msgId) {
                ImageLoader.getInstance().removeBitmap(msgId);
            }
        });

        AppRuntime.instance.setLoginHandler(new LoginHandler() {
            @Override
            public void onConferenceJoin(@NonNull String tip, long confId, boolean visible) {
                ActivityNavigator.joinConference(tip, confId);
            }

            @Override
            public void onLoginPrepare() {
                AppNotifier.getInstance().cancelCallNotice();
                AppNotifier.getInstance().delayRingtoneRelease();
            }

            @Override
            public void onFloatHide() {
                AppNotifier.getInstance().hideFloatWindow();
            }

            @Override
            public void onFloatRefresh() {
                AppNotifier.getInstance().refreshFloatWindow();
            }
        });

        AppRuntime.instance.setChatHandler(new NotificationCallback() {
            @Override
            public void onImmediateEvent(@NonNull ImmediateEventInfo info) {
                AppNotifier.getInstance().showImmediateEvent(info);
            }

            @Override
            public void onNotice(@NonNull AppNotice notice, @NonNull String inSessionId) {
                // The badge is refreshed for every notice, but a notice is shown only with a
                // non-empty tip and a positive count.
                AppNotifier.getInstance().refreshBadge();
                if (!StringUtils.isEmpty(notice.getTip()) && notice.getCount() > 0) {
                    AppNotifier.getInstance().showAppNotice(notice, inSessionId);
                }
            }

            @Override
            public void onMessage(@NonNull MessageInfo info) {
                AppNotifier.getInstance().notifyMessage(info);
            }

            @Override
            public void onText(@NonNull String sessionId) {
                AppNotifier.getInstance().cancelSessionNotification(sessionId);
            }

            @Override
            public void onStart() {
                AppNotifier.getInstance().clearAllNotifications();
            }

            @Override
            public void onStop() {
                AppNotifier.getInstance().refreshNotifications();
            }

            @NotNull
            @Override
            public String getSummary() {
                // The summary is the session id AppNotifier currently holds.
                return AppNotifier.currentSessionId;
            }
        });

        AppRuntime.instance.setImageLoader(new ImageLoader2() {
            @Override
            public void onSyncStop() {
                SyncManager.getInstance().setSyncEnabled(false);
            }

            @Override
            public void onDownloadUpdate(String path, String ver) {
                UpgradeNotifier.downloadUpdate(path, ver);
            }
        });

        AppRuntime.instance.setItemViewBinder((context, view, textBuilder) -> {
            UiStyleHelper.INSTANCE.handleSpanClick(context, view, textBuilder);
        });

        AppRuntime.instance.setAppDataProvider(new AppDataProvider() {
            @NotNull
            @Override
            public Bitmap getIcon() {
                return UiStyleHelper.INSTANCE.getPlaceholderBitmap();
            }

            @NotNull
            @Override
            public UserNameInfo getDetail() {
                return AppFeatureConfig.INSTANCE.createServerInfo();
            }

            @NotNull
            @Override
            public AppSetting getPrimaryCredentials() {
                return AppFeatureConfig.INSTANCE.getXiaomiPushConfig();
            }

            @NotNull
            @Override
            public AppSetting getSecondaryCredentials() {
                return AppFeatureConfig.INSTANCE.getHuaweiPushConfig();
            }

            @NotNull
            @Override
            public AppSetting getFallbackCredentials() {
                return AppFeatureConfig.INSTANCE.getMeizuPushConfig();
            }

            @Override
            public boolean isReady() {
                return !AppFeatureConfig.INSTANCE.isAssistantHidden();
            }

            @Override
            public boolean isActive() {
                return !AppFeatureConfig.INSTANCE.isLoginAccountOnly();
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.info("onLowMemory");
        // Drops every cached bitmap and requests a garbage collection; trim levels below are only
        // logged.
        ImageLoader.getInstance().clearAll();
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtils.info("onTrimMemory " + level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Null until an activity reports itself through setCurrentActivity.
     */
    private static Activity foregroundActivity = null;
    private static boolean initialized = false;
    /**
     * Maps each registered callback to a done flag: false while active, true once cleared.
     */
    public static Map<Callback<Activity>, Boolean> mCallbacks = new HashMap<>();

    /**
     * Rebuilds the map keeping only active callbacks; it runs only when a new callback is
     * registered, so cleared entries remain until then.
     */
    private static void removeCompletedCallbacks() {
        Map<Callback<Activity>, Boolean> newCallback = new HashMap<>();
        for (Map.Entry<Callback<Activity>, Boolean> entry: mCallbacks.entrySet()) {
            if (entry == null || entry.getValue()) continue;
            newCallback.put(entry.getKey(), entry.getValue());
        }
        mCallbacks = newCallback;
    }


    /**
     * Calls every active callback with the activity, and none for a null or finishing activity.
     * Callbacks stay registered after being called, so each one runs again on every later activity
     * change until cleared.
     */
    private static void notifyCallbacks(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        for (Map.Entry<Callback<Activity>, Boolean> entry : mCallbacks.entrySet()) {
            if (entry == null || entry.getValue()) continue;
            entry.getKey().onResult(activity);
        }
    }

    /**
     * Each call notifies all active callbacks again with the new activity.
     */
    public static void setCurrentActivity(Activity activity) {
        foregroundActivity = activity;
        notifyCallbacks(foregroundActivity);
    }

    public static Activity currentActivity() {
        return foregroundActivity;
    }

    /**
     * The new callback runs at once if a usable foreground activity exists, and every other active
     * callback runs again with it.
     */
    public static void currentActivityWithCallback(Callback<Activity> callback) {
        removeCompletedCallbacks();
        mCallbacks.put(callback, false);
        notifyCallbacks(foregroundActivity);
    }

    /**
     * Marks the callback done instead of removing it; a put on an existing key leaves the key set
     * unchanged, so a callback can clear itself inside onResult while notifyCallbacks iterates.
     * Unknown callbacks are ignored.
     */
    public static void clearActivityCallBack(Callback<Activity> callback) {
        if (mCallbacks.containsKey(callback)) {
            mCallbacks.put(callback, true);
        }
    }
}
