/*
 * Runs the in-app upgrade flow. It checks whether a version is already downloading or downloaded,
 * asks the user before replacing another download or using mobile data, downloads on a background
 * task and reports through one ongoing notification. All notification work uses the fixed id -100,
 * whose builder is cached in builders, so each stage edits the same entry. versionName marks the
 * download that owns that notification: progress and results for any other version are ignored,
 * and it is cleared when a download completes or fails.
 */
package im.xinda.youdu.ui.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.util.SparseArray;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.utils.UiStyleHelper;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * This is a notifier used to notify the statuses of app upgrade,
 */
public class UpgradeNotifier {

    private static UpgradeNotifier instance;
    /**
     * Last percentage shown; startDownload resets it to -1 so the first reported value, even 0, is
     * displayed.
     */
    private int progress;

    /**
     * Builders keyed by notification id, here only -100; later updates look the builder up and
     * skip their work when none is stored.
     */
    private SparseArray<Notification.Builder> builders = null;
    private NotificationManager notificationManager;
    /**
     * Kept for the retry intent built when a download fails.
     */
    private String downloadUrl ;
    private String versionName ;

    private UpgradeNotifier() {
        builders = new SparseArray<>();
        notificationManager = (NotificationManager) YouduApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized UpgradeNotifier getInstance() {
        if (instance == null) {
            instance = new UpgradeNotifier();
        }
        return instance;
    }

    public void showProgressNotification(String ticker, String contentTitle, String contentText) {
        // An existing progress notification is cancelled and its builder dropped before a fresh
        // one replaces it.
        if (builders.get(-100) != null) {
            cancelNotification(-100);
        }
        Context context = YouduApp.getContext();

        Notification.Builder builder = buildNotification(context, ticker, contentTitle, contentText);

        builders.put(-100, builder);
        notificationManager.notify(-100, builder.getNotification());
    }

    /**
     * Builds an ongoing, silent, non-vibrating notification whose bar has a maximum of 100, the
     * same maximum updateNotification uses.
     */
    private Notification.Builder buildNotification(Context context, String ticker, String contentTitle, String contentText) {
        return new Notification.Builder(context)
                // set the small icon for the notification box
                .setSmallIcon(R.drawable.a40_001)
                .setLargeIcon(UiStyleHelper.INSTANCE.getPlaceholderBitmap())
                        // set the ticker, that's text that appears in the status bar at the top of the screen
                .setTicker(ticker)
                        // the time when the event occurred in the Notification object
                .setWhen(System.currentTimeMillis())
                        // keep the notification when someone touches it
                .setAutoCancel(false)
                        // ongoing notification that the user can't clear
                .setOngoing(true)
                        // required ContentTitle
                .setContentTitle(contentTitle)
                        // text that appears inside the notification
                .setContentText(contentText)
                        // set the LED colour
                .setLights(Color.argb(255, 255, 255, 255), 1000, 3000)
                        // vibration switched off
                .setVibrate(new long[] {0, 0})
                        // sound switched off
                .setSound(null)
                        // default LED lights only
                .setDefaults(Notification.DEFAULT_LIGHTS)
                        // progress bar
                .setProgress(100, 0, false);
    }

    private void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
        builders.remove(notificationId);
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Checks in order: the same version already downloading shows a hint; a matching downloaded
     * APK goes straight to install; another version still downloading asks for confirmation;
     * otherwise the network check follows.
     */
    public void download(String url,String versionName){

        // The hint needs a current activity, which is cast to BaseActivity; with none, the
        // repeated request is silently dropped.
        if (AppRuntime.instance.getModelManager().getGroupModel().isDownloading(versionName)){
            if (YouduApp.currentActivity() != null){
                ((BaseActivity)YouduApp.currentActivity()).showHint(ResourceUtils.getString(R.string.fs_already_downloading,versionName),true);
            }
            return ;
        }



        UpgradeInfo info = AppRuntime.instance.getModelManager().getGroupModel().getLocalUpgradeInfo();
        // A local record for the same version without a downloaded APK falls through to a new
        // download.
        if (info != null && info.getVersionName().equals(versionName)){
            if (info.isApkDownloaded()){
                ActivityNavigator.installApk(YouduApp.getContext(),info.getApkPath());
                return ;
            }
        }

        // getVersionName is the version last passed to beginDownload and not yet finished, so this
        // asks whether a different download is still running.
        if (AppRuntime.instance.getModelManager().getGroupModel().isDownloading(getVersionName())){
            if (YouduApp.currentActivity() != null){
                new TextDialog(YouduApp.currentActivity())
                        .setText(ResourceUtils.getString(R.string.fs2_downloading_continue,getVersionName(),versionName))
                        .setNegativeText(ResourceUtils.getString(R.string.cancel))
                        .setPositiveText(ResourceUtils.getString(R.string.determine))
                        .setPositiveColor(Color.RED)
                        .setClickListener(t -> {
                            // Dialog buttons are identified by their label, so the download
                            // continues only when the clicked text equals the confirm string.
                            if (t.equals(ResourceUtils.getString(R.string.determine))){
                                checkMobileAndDownload(url,versionName);
                            }
                        }).show();
            }
            return ;
        }

        checkMobileAndDownload(url,versionName);
    }

    /**
     * On mobile data the user must agree first, and if no activity can host that dialog nothing
     * starts; on other networks the download starts at once.
     */
    public void checkMobileAndDownload(String url,String versionName){
        boolean mobileNetworkConnected = AppUtils.isMobileNetworkConnected();
        if (mobileNetworkConnected){
            if (YouduApp.currentActivity() != null){
                new TextDialog(YouduApp.currentActivity())
                        .setText(ResourceUtils.getString(R.string.app_might_be_large_a_wifi_environment_is_recommended))
                        .setPositiveText(ResourceUtils.getString(R.string.continue_download))
                        .setNegativeText(ResourceUtils.getString(R.string.cancel))
                        .setClickListener(t -> {
                            if (t.equals(ResourceUtils.getString(R.string.continue_download))){
                                startDownload(url,versionName);
                            }
                        }).show();
            }
        }else{
            startDownload(url,versionName);
        }
    }

    public void startDownload(String url,String versionName){
        // The task calls downloadApk on the global executor and uses the path it returns; progress
        // callbacks arrive as pairs of version and percent and go to updateProgress.
        TaskExecutors.getGlobalExecutor().execute(new Task(){
            @Override
            public void run(){

                // URL and versionName are stored and the notification posted before downloading,
                // so progress callbacks match this version and a failure can build its retry
                // intent.
                downloadUrl = url ;
                beginDownload(versionName);
                // Reset after beginDownload so the first reported value differs from -1 and is
                // shown.
                progress = -1 ;

                String downloadedApkPath = AppRuntime.instance.getModelManager().getGroupModel().downloadApk(url,versionName, data ->{

                    String version = (String)data.first ;
                    Integer progress = (Integer)data.second ;
                    updateProgress(version,progress);
                });

                // A newer download has taken over the shared notification, so this result is dropped.
                if (!versionName.equals(UpgradeNotifier.this.versionName)){
                    return ;
                }

                // A null path or one without the ".apk" suffix counts as a failure.
                if (downloadedApkPath != null && downloadedApkPath.endsWith(".apk")){
                    notifyDownloadComplete(downloadedApkPath);
                }else{
                    notifyDownloadFailed();
                }
            }
        });
    }

    /**
     * Static shortcut into download on the singleton.
     */
    public static void downloadUpdate(String url,String versionInfo){
        getInstance().download(url,versionInfo);
    }

    /**
     * Takes over the notification for this version, replacing any earlier progress notification.
     */
    public void beginDownload(String versionName){
        this.versionName = versionName ;
        this.showProgressNotification(ResourceUtils.getString(R.string.fs2_begin_download_version, LanguageUtil.getAppName(), this.versionName),ResourceUtils.getString(R.string.fs_downloading,LanguageUtil.getAppName()),ResourceUtils.getString(R.string.fs_version,versionName));
    }

    public void updateProgress(String versionName,int progress){
        // Calls for any other version are ignored, including every call after versionName has been
        // cleared to null.
        if (!versionName.equals(this.versionName)){
            return ;
        }

        // Repeated percentages are dropped; reporting 37 twice posts only one update.
        if (this.progress == progress){
            return ;
        }

        this.progress = progress ;
        this.updateNotification(ResourceUtils.getString(R.string.fs_downloading, LanguageUtil.getAppName()),ResourceUtils.getString(R.string.fs_version,versionName),progress);
    }

    /**
     * Turns the notification into a tappable failure entry. Tapping opens MainActivity with a
     * retry action that carries the URL and version. The entry is dismissible, plays the default
     * sound and loses its bar. versionName is cleared afterwards, so late progress callbacks are
     * ignored.
     */
    public void notifyDownloadFailed(){
        Notification.Builder builder = builders.get(-100);
        if (builder != null){
            Intent intent = new Intent(YouduApp.getContext(), MainActivity.class);
            intent.setAction("DOWNLOAD_APK_NOTIFICATION");
            intent.putExtra("url",downloadUrl);
            intent.putExtra("name",versionName);

            // Request code -100 with FLAG_UPDATE_CURRENT makes a later post replace the extras of
            // an earlier pending intent.
            builder.setContentIntent(PendingIntent.getActivity(YouduApp.getContext(), -100, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(LanguageUtil.prefixAppName(ResourceUtils.getString(R.string.failed_to_download)))
                    .setContentText(ResourceUtils.getString(R.string.fs_download_again,versionName))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setProgress(0, 0, false);

            notificationManager.notify(-100, builder.getNotification());
        }
        versionName = null ;
    }

    /**
     * On success the notification becomes a tap-to-install entry; one second later the installer
     * is launched directly and the notification is removed. If no install intent can be built, the
     * failure path runs instead.
     */
    public void notifyDownloadComplete(String apkPath){
        Notification.Builder builder = builders.get(-100);
        if (builder != null) {
            Intent intent = ActivityNavigator.buildApkInstallIntent(YouduApp.getContext(),apkPath);
            if (intent == null){
                notifyDownloadFailed();
                return ;
            }

            builder.setContentIntent(PendingIntent.getActivity(YouduApp.getContext(), -100, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(LanguageUtil.prefixAppName(ResourceUtils.getString(R.string.download_success)))
                    .setContentText(ResourceUtils.getString(R.string.fs_click_to_install,versionName))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setProgress(0, 0, false);

            notificationManager.notify(-100, builder.getNotification());

            TaskExecutors.getMainExecutor().executeDelayed(new Task(){
                @Override
                public void run(){
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    YouduApp.getContext().startActivity(intent);
                    notificationManager.cancel(-100);
                }
            },1000L);
        }

        // Cleared even when no builder is stored, so this version no longer counts as the current
        // download.
        versionName = null ;
    }

    private void updateNotification(String title, String contentText, int progress) {
        // Does nothing when no builder is stored for -100, for example before
        // showProgressNotification has run.
        Notification.Builder builder = builders.get(-100);
        if (builder != null) {
            builder.setContentTitle(title);
            builder.setContentText(contentText).setProgress(100, progress, false);
            notificationManager.notify(-100, builder.build());
        }
    }
}
