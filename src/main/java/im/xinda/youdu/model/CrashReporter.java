/*
 * Sends crash reports as multipart posts to the feedback endpoint, and only over Wi-Fi. update
 * builds the report fields and either posts them at once or, without Wi-Fi, appends them to the
 * kCrashKeys JSON array in preferences. resendCachedCrashReports later replays that array and
 * trims it. Every write to the stored array happens while holding the CrashReporter class lock.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cache.FileCache;
import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.PreferenceStore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrashReporter extends ModelFactory {

    protected CrashReporter() {
    }

    /**
     * Does nothing off Wi-Fi; otherwise it reads the stored reports and posts them one by one on
     * the global executor.
     */
    public static void resendCachedCrashReports() {
        if (!AppUtils.isWifiConnected(AppRuntime.instance.getContext())) {
            return;
        }

        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONArray logArray = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getJSONArray("kCrashKeys");
                if (logArray == null) {
                    return;
                }

                for (int i = 0; i < logArray.length(); i++) {
                    JSONObject obj = logArray.getJSONObject(i);
                    postCrashReport(obj);
                }

                // The tried entries are removed from the cache once every one has been tried. postCrashReport swallows
                // its own failures, so a report that failed to send is not kept.
                synchronized (CrashReporter.class) {
                    JSONArray current = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getJSONArray("kCrashKeys");
                    JSONArray remaining = new JSONArray();
                    // Starting at the count already tried keeps only reports added during the
                    // sends. For example, if 3 were read and 1 was appended meanwhile, the current
                    // length is 4, so only index 3 survives.
                    for (int i = logArray.length(); current != null && i < current.length(); i++) {
                        remaining.put(current.get(i));
                    }
                    PreferenceStore.getInstance(AppRuntime.instance.getContext()).putJSONArray("kCrashKeys", remaining);
                }
            }
        });
    }

    @Override
    public void update(String content, String file) {
        ApiClient api = new PlatformApiImpl().GetApiClient();
        String account = AppRuntime.instance.getModelManager().getAccountInfo().getBuin() + "";
        String gid = AppRuntime.instance.getModelManager().getAccountInfo().getGid() + "";

        JSONObject obj = new JSONObject();
        try {
            obj.put("buin", account);
            obj.put("gid", gid);
            obj.put("clientVer", api.Version());
            obj.put("osVer", api.OsVersion());
            obj.put("deviceId", api.DeviceId());
            obj.put("deviceType", api.DeviceType() + "");
            obj.put("content", content);
            obj.put("file1", file);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }

        // without wifi the report is kept and sent later by resendCachedCrashReports
        if (!AppUtils.isWifiConnected(AppRuntime.instance.getContext())) {
            synchronized (CrashReporter.class) {
                JSONArray logArray = PreferenceStore.getInstance(AppRuntime.instance.getContext()).getJSONArray("kCrashKeys");
                if (logArray == null) {
                    logArray = new JSONArray();
                }
                logArray.put(obj);

                PreferenceStore.getInstance(AppRuntime.instance.getContext()).putJSONArray("kCrashKeys", logArray);
            }
            return;
        }

        // On Wi-Fi the report is sent on the calling thread.
        postCrashReport(obj);
    }

    /**
     * Reads every field back with getString, so an object missing any key throws a JSONException,
     * which is logged and drops that report.
     */
    private static void postCrashReport(JSONObject obj) {
        RedirectHttp http = ApiManager.getInstance().createFeedbackHttp("/v3/api/jgstatisc/crash.feedback");

        try {
            http.AddMultiTextPart("buin", obj.getString("buin"));
            http.AddMultiTextPart("gid", obj.getString("gid"));
            http.AddMultiTextPart("clientVer", obj.getString("clientVer"));
            http.AddMultiTextPart("osVer", obj.getString("osVer"));
            http.AddMultiTextPart("deviceId", obj.getString("deviceId"));
            http.AddMultiTextPart("deviceType", obj.getString("deviceType"));
            http.AddMultiTextPart("content", obj.getString("content"));
            http.AddMultiFilePart("file1", obj.getString("file1"));

            HttpResp resp = http.PostFile("");
            // Success requires both an HTTP OK and an OK status code in the JSON body; any other
            // outcome is only logged.
            if (resp == null || !resp.IsHttpOk() || !resp.IsJsonStatusCodeOk()) {
                LogUtils.error("Upload log fail");
                return;
            }

            LogUtils.info("Upload log success " + FileUtils.formatFileSize((int) new File(obj.getString("file1")).length()));
            // This is only reached after a confirmed upload, so only files from reports the server
            // accepted are passed to the file cache.
            FileCache.getInstance().onFileResult(null, new File(obj.getString("file1")), 0);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }
}
