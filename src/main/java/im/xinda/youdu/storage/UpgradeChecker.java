/*
 * Checks for a new client version in two server round trips: it first asks the upgrade server for
 * its type and version, then sends those, together with the app version code, the channel and the
 * config's buin, to the upgrade info endpoint and builds an UpgradeInfo from the reply. Unless
 * forced, a check is skipped within two hours of the last recorded one. The check time is saved
 * through UpgradeCache only when an UpgradeInfo comes back, while the server version is saved
 * through SettingsStore. The class also posts statistics in the background, hands the result to
 * the main thread, and downloads an upgrade package into the apks directory.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDRedirectHttp;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;

public class UpgradeChecker {
    private final int clientCode = 1001;
    /**
     * Holds the buin read from the DataManager config at construction; it is sent as the buin
     * field of the info request.
     */
    private int currentVersion = 0;

    private DataManager context;

    protected UpgradeChecker(DataManager context) {
        this.context = context;
        currentVersion = this.context.getConfig().getBuin();
    }

    public UpgradeInfo checkUpgrade(boolean isForce) {
        UpgradeInfo info = null;
        long lastCheckTime = context.getUpgradeCache().getUpgradeTime();
        long currentTime = System.currentTimeMillis();
        // 先判断是否在上一次检查间隔两个小时内.
        if (!isForce && lastCheckTime + 2 * 60 * 60 * 1000 >= currentTime && currentTime >= lastCheckTime) {
            return info;
        }

        UpgradeServerInfo serverInfo = fetchServerUpgradeInfo();
        // An empty type, which is what a failed or ack-less server reply yields, ends the check
        // with null and saves nothing.
        if (serverInfo == null || StringUtils.isEmpty(serverInfo.upgradeType)) {
            return info;
        } else {
            // The server version is recorded before the second request, so it is kept even if that
            // request fails.
            context.getSettingsStore().setServerVersion(serverInfo.upgradeVersion);
            int versionCode = AppPackageInfo.getVersionCode(AppRuntime.instance.getContext());
            String channel = AppUtils.getChannelName(AppRuntime.instance.getContext());;
            // The app's version code goes in as clientCode (sent as cVer) and the buin field as
            // currentVersion (sent as buin).
            info = requestUpgradeInfo(serverInfo, versionCode, currentVersion, channel);
        }

        // Only a parsed reply updates the check time, so after a failed second request the next
        // call can retry without waiting two hours.
        if (info != null) {
            context.getUpgradeCache().saveUpgradeTime();
        }

        return info;
    }

    // 表示服务器的信息.
    private class UpgradeServerInfo {
        public String upgradeType = "";
        public int upgradeVersion = 0;
    }

    private UpgradeServerInfo fetchServerUpgradeInfo() {
        return CipherHttpClient.postJson(YDURL.Upgrade.ServerInfo, new DownloadCallback<UpgradeServerInfo>() {
            @Override
            public UpgradeServerInfo onFailure(YDHttpResponse response) {
                // Failure returns an empty info rather than null, so callers see an empty type and
                // version 0.
                return new UpgradeServerInfo();
            }

            @Override
            public UpgradeServerInfo onSuccess(YDHttpResponse response) {
                UpgradeServerInfo serverInfo = new UpgradeServerInfo();
                if (response.getJsonBody() != null) {
                    JSONObject jsonObject = response.getJsonBody().getJSONObject("ack");
                    if (jsonObject != null) {
                        serverInfo.upgradeType = jsonObject.getString("type");
                        // getIntValue gives 0 when the version is missing.
                        serverInfo.upgradeVersion = jsonObject.getIntValue("version");
                    }
                }
                return serverInfo;
            }
        });
    }

    private UpgradeInfo requestUpgradeInfo(final UpgradeServerInfo serverInfo,
                                           final int clientCode,
                                           final int currentVersion,
                                           final String channelName) {

        JSONObject innerObj = new JSONObject();
        innerObj.put("cType", AppRuntime.instance.getContext().getString(AppResources.StringRes.cType));
        innerObj.put("userType",
                AppUtils.getChannelName(AppRuntime.instance.getContext()));
        innerObj.put("serVer", serverInfo.upgradeVersion);
        innerObj.put("serType", serverInfo.upgradeType);
        innerObj.put("buin", currentVersion);
        innerObj.put("cVer", clientCode);

        JSONObject obj = new JSONObject();
        obj.put("info", innerObj);


        // Sent through YDRedirectHttp with the Upgrade type rather than CipherHttpClient; null
        // comes back on failure or when the body has no rsp object.
        return YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Upgrade,
                YDURL.Upgrade.Info,
                obj.toJSONString(), new DownloadCallback<UpgradeInfo>() {
                    @Override
                    public UpgradeInfo onFailure(YDHttpResponse response) {
                        return null;
                    }

                    @Override
                    public UpgradeInfo onSuccess(YDHttpResponse response) {
                        JSONObject jsonObject = response.getJsonBody() != null ? response.getJsonBody().getJSONObject("rsp") : null;
                        if (jsonObject != null) {
                            String historyUrl = jsonObject.getString("hisUrl");
                            String versionName = jsonObject.getString("verStr");
                            // Missing boolean fields read as false, so a reply without
                            // hasNewVersion or isForce means no upgrade and no forced upgrade.
                            boolean needUpgrade = jsonObject.getBooleanValue("hasNewVersion");
                            String descUrl = jsonObject.getString("descUrl");
                            String upgradeDesc = jsonObject.getString("upDesc");
                            boolean force = jsonObject.getBooleanValue("isForce");
                            String url = jsonObject.getString("url");

                            return new UpgradeInfo(needUpgrade, historyUrl, versionName, force, url, descUrl, upgradeDesc);
                        } else {
                            return null;
                        }

                    }
                });
    }

    public void reportStatistics(final String statData) {
        // The request runs on the global executor so the caller is not blocked, and the boolean
        // result is then handed to ApiManager on the main executor.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("data", statData);
                final Boolean res = YDRedirectHttp.sendRequest(YDRedirectHttp.Type.Statis,
                        YDURL.Setting.Check,
                        json.toJSONString(), new DownloadCallback<Boolean>() {
                            @Override
                            public Boolean onFailure(YDHttpResponse response) {
                                return false;
                            }

                            @Override
                            public Boolean onSuccess(YDHttpResponse response) {
                                return true;
                            }
                        });
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        ApiManager.getInstance().setStatisReportResult(res);
                    }
                });
            }
        });
    }

    public String handleFileTask(String url, String versionStr, Callback<Integer> downloadProgressCallback) {
       // Delegates to AppUtils.downloadFile, saving into FileUtils.apksDir, passing versionStr
       // along and reporting progress through the callback.
       return AppUtils.downloadFile(url, FileUtils.apksDir, versionStr, downloadProgressCallback);
    }

    /**
     * Makes a fresh server request on every call and returns 0 when the request failed or the
     * reply carried no version.
     */
    public long getServerUpgradeVersion() {
        UpgradeServerInfo serverInfo = fetchServerUpgradeInfo();
        return (serverInfo != null) ? serverInfo.upgradeVersion : 0;
    }
}
