/*
 * Manages app upgrade information and the apk download. fetchUpgradeInfo runs on the global
 * executor, merges the upgrade checker's result with the cached UpgradeInfo, keeps the merged
 * record in upgradeInfo and announces it with the "FetchUpgradeInfoComplted" notification.
 * startUpgradeDownload decides whether a new download is warranted and hands it either to the
 * upgrade checker or to the image loader on the main thread. downloadApk performs the download
 * synchronously, tracking running tasks in downloadTasks under their version name and persisting
 * the apk path and downloaded flag. checkVersionUpgraded compares a version code stored in
 * preferences with the installed one.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.ImageLoader2;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.UpgradeChecker;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 版本更新接口
 */
public final class UpgradeModelImpl extends UpgradeModel {

    private AppModelManager2 appModel;
    /**
     * Running download tasks, keyed by version name. downloadApk puts and removes entries, and
     * startUpgradeDownload checks and cancels them. The map is synchronized, and bulk walks go
     * over a copied entry list.
     */
    private Map<String, AsyncTaskRunner> downloadTasks = Collections.synchronizedMap(new HashMap<String, AsyncTaskRunner>());
    /**
     * Holds only the callback of the most recent downloadApk call. The inner progress callback
     * reads this field at call time, so an earlier download reports through the newest callback.
     */
    private Callback<Pair<String, Integer>> downloadProgressCallback;
    /**
     * The last merged upgrade record, set by fetchUpgradeInfo and by a finished download. It is
     * never reset to null once set.
     */
    private UpgradeInfo upgradeInfo = null;

    protected UpgradeModelImpl(AppModelManager2 appModel) {
        this.appModel = appModel;
    }

    /**
     * 获取本地升级信息
     */
    @Override
    public UpgradeInfo getLocalUpgradeInfo() {
        return appModel
                .getDataManager()
                .getUpgradeCache()
                .getUpgradeInfo();
    }

    @Override
    public void setLocalUpgradeInfo(UpgradeInfo info) {
        appModel
                .getDataManager()
                .getUpgradeCache()
                .saveUpgradeInfo(info);
    }

    //远程获取升级信息
    @Override
    public void fetchUpgradeInfo(boolean request) {
        TaskExecutors.getGlobalExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {
                UpgradeInfo data = getLocalUpgradeInfo();
                UpgradeChecker checker = appModel
                        .getDataManager()
                        .getUpgradeChecker();


                //远程获取当前有没有更新
                boolean isLocal = data == null;
                // true is passed to checkUpgrade when nothing is cached or when the caller asked
                // for it explicitly.
                isLocal |= request;
                UpgradeInfo remoteUpgradInfo = checker.checkUpgrade(isLocal);


                /**
                 * 处理远程获取到的有更新的情况
                 */
                if (remoteUpgradInfo != null) {
                    // A remote result always replaces the in-memory record and is marked
                    // non-local. When its version name equals the cached one, the apk path,
                    // downloaded flag and last dialog time are carried over, so an apk already on
                    // disk is still known.
                    upgradeInfo = remoteUpgradInfo;
                    upgradeInfo
                            .setIsLocal(false);

                    //新的跟本地的都有，并且版本一致
                    if (data != null && remoteUpgradInfo.getVersionName().equals(data.getVersionName())) {

                        //原有的升级信息可以沿用
                        upgradeInfo
                                .setApkPath(data.getApkPath());
                        upgradeInfo
                                .setIsDownloaded(data.isDownloaded());
                        upgradeInfo
                                .setLastShowDialogTime(data.getLastShowDialogTime());

                    }

                    //远程有要更新的，或者本地没有更新信息
                    if(data == null || remoteUpgradInfo.isNeedUpgrade()){
                        // The record is saved only when nothing was cached or when the remote says
                        // an upgrade is needed. For example, cached 2.0 and remote 2.0 with
                        // isNeedUpgrade false updates upgradeInfo in memory but leaves the cache
                        // as it was.
                        appModel
                                .getDataManager()
                                .getUpgradeCache()
                                .saveUpgradeInfo(upgradeInfo);
                    }


                    /**
                     * 处理只有本地获取到，有更新的情况
                     */
                } else if (data != null) {
                    // The checker returned null, so the cached record is used and marked local.
                    upgradeInfo = data;
                    upgradeInfo
                            .setIsLocal(true);
                }

                //本地也没有，远程也没有，没有需要更新的
                if (upgradeInfo == null) {
                    // This checks the field, not this run's results. Info left from an earlier
                    // fetch or download is therefore announced again even when both lookups found
                    // nothing now.
                    return;
                }

                //准备用户更新
                notifyFetchComplete(upgradeInfo, remoteUpgradInfo != null);
            }
        });
    }

    private void notifyFetchComplete(UpgradeInfo upgradeInfo, boolean remote) {
        // The payload is {info, remote}, where remote is true only when this run got a non-null
        // result from the checker.
        NotificationDispatcher.post("FetchUpgradeInfoComplted", new Object[]{upgradeInfo, remote});
    }

    /**
     * 拉去更新信息之后，下载好的apk
     */
    @Override
    public void startUpgradeDownload(UpgradeInfo info, boolean downloadService) {
        //本地版本跟远程版本一致，则忽略更新信息
        if (AppUtils.isLatestVersion(AppRuntime.instance.getContext(), info)) {
            // Returns early when the installed app already matches info's version.
            return;
        }

        //远程版本的更新包已经下载好，即是已经更新过了，也要忽略
        if (info != null && info.isApkDownloaded()) {
            // An apk for this version is already on disk, so nothing needs downloading.
            return;
        }

        //远程版本未更新，本地也未保存该版本的更新记录
        String url = info.getVersionName();
        // Only the downloadService path stops here for a version that is already downloading. The
        // loader path goes on to the replacement check.
        if (downloadTasks.containsKey(url) && downloadService) {
            return;
        }

        //新的要替换原有的
        boolean valid = false;
        try {
            // Walks a snapshot of the map, cancelling and removing every running task whose
            // version compares lower than the new one. valid is true only when nothing was running
            // or at least one older task was replaced. For example, running {"2.0"} with new "2.1"
            // cancels 2.0 and proceeds, while running {"2.1"} or {"2.2"} with new "2.1" returns
            // without starting anything.
            List<Map.Entry<String, AsyncTaskRunner>> tasks = new ArrayList<>(downloadTasks.entrySet());
            List<String> olds = new ArrayList<String>();
            for (Map.Entry<String, AsyncTaskRunner> taskEntry : tasks) {
                String existUrl = taskEntry.getKey();
                if (AppUtils.compareVersion(existUrl, url) < 0) {
                    TaskRunner.cancel(taskEntry.getValue());
                    olds.add(existUrl);
                }
            }
            valid = downloadTasks.size() == 0 || olds.size() > 0;
            for (String old : olds) {
                downloadTasks.remove(old);
            }
        } catch (NumberFormatException e) {
            // A malformed version makes compareVersion throw. valid then stays false, so no
            // download is started.
            LogUtils.logThrowable(e);
        }

        if (!valid) {
            return;
        }

        // The service path calls handleFileTask directly, passing the version name as the second
        // argument and no progress callback. The other path goes through the image loader.
        if (downloadService) {
            AppSessionManager.getUserSession()
                    .getDataManager().getUpgradeChecker()
                    .handleFileTask(info.getUrl(), info.getVersionName(), null);
        } else {
            // Switches to the main executor. Nothing happens if no image loader is available.
            TaskExecutors.getMainExecutor().submit(new Task() {
                @Override
                public void run() throws Exception {
                    //由UIloader下载进行下载
                    ImageLoader2 loader = AppRuntime.instance.getImageLoader();
                    if (loader != null) {
                        loader.onDownloadUpdate(info.getUrl(), info.getVersionName());
                    }
                }
            });
        }
    }

    @Override
    public boolean isDownloading(String url) {
        // Looks the argument up among the map keys, which downloadApk sets to version names.
        return downloadTasks.containsKey(url);
    }

    @Override
    public String downloadApk(String url, final String versionName, Callback<Pair<String, Integer>> progressCallback) {
        UpgradeInfo data = getLocalUpgradeInfo();
        final UpgradeInfo apkInfo;
        // The cached record is reused only when its version name equals versionName. Otherwise the
        // download runs without touching the cache.
        if (data == null || !data.getVersionName().equals(versionName)) {
            apkInfo = null;
        } else {
            apkInfo = data;
        }

        downloadProgressCallback = progressCallback;
        AsyncTaskRunner<String> task = new AsyncTaskRunner<>(new BackgroundTask<String>() {

            @Override
            public String call() throws Exception {
                // Clears the downloaded flag and path before downloading, so the cache never
                // points at an apk while a new one is being fetched.
                if (apkInfo != null) {
                    apkInfo.setIsDownloaded(false);
                    apkInfo.setApkPath("");
                    appModel
                            .getDataManager()
                            .getUpgradeCache()
                            .saveUpgradeInfo(apkInfo);
                }
                // The file name is "youdu" + versionName + ".apk", so version 3.1.0 gives
                // "youdu3.1.0.apk". Each progress integer is forwarded as (versionName, value).
                String path = appModel
                        .getDataManager()
                        .getUpgradeChecker()
                        .handleFileTask(url, "youdu" + versionName + ".apk", new Callback<Integer>() {


                            @Override
                            public void onResult(Integer arg) {
                                if (downloadProgressCallback != null) {
                                    downloadProgressCallback.onResult(new Pair<>(versionName, arg));
                                }
                            }
                        });

                //更新保存下载到本地的更新包信息
                if (apkInfo != null) {
                    // An empty path counts as a failed download, which leaves the downloaded flag
                    // false.
                    apkInfo.setIsDownloaded(!StringUtils.isEmpty(path));
                    apkInfo.setApkPath(path);
                    appModel
                            .getDataManager()
                            .getUpgradeCache()
                            .saveUpgradeInfo(apkInfo);
                    upgradeInfo = apkInfo;

                    //如果下载成功，则进行通知升级信息拉取成功
                    if (apkInfo.isApkDownloaded()) {
                        // "kDownloadApkResult" is posted only when the apk path is non-empty.
                        NotificationDispatcher.post("kDownloadApkResult", new Object[]{apkInfo});
                    }
                }

                return path;
            }
        });

        // The task is registered before it is started, so isDownloading and startUpgradeDownload
        // see it while it runs.
        downloadTasks.put(versionName, task);
        TaskRunner.execute(task);

        // get() blocks the calling thread until the download finishes. The entry is removed only
        // after that, and the method returns the downloaded path.
        String res = task.get();//同步更新apk
        downloadTasks.remove(versionName);
        return res;
    }

    @Override
    public boolean checkVersionUpgraded() {
        // A missing "app:version" counts as 0, so an install with no record reports true. For
        // example, stored "120" with installed 121 sets the new-install flag, stores "121" and
        // returns true. A parse failure returns false without storing anything.
        Integer versionCode = 0;
        try {
            String verCodeStr = PreferenceStore
                    .getInstance(AppRuntime.instance.getContext())
                    .getString("app:version");
            if (verCodeStr != null) {
                versionCode = Integer.parseInt(verCodeStr);
            }

            int curVeersion = AppPackageInfo.getVersionCode(AppRuntime.instance.getContext());
            if (versionCode < curVeersion) {
                appModel.getFileModel().setNewInstalled(true);
                PreferenceStore
                        .getInstance(AppRuntime.instance.getContext())
                        .putString("app:version", curVeersion + "");
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }
}
