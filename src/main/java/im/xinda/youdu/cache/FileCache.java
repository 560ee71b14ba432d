/*
 * Singleton NetworkCache for the account returned by getLastAccountInfo that, when built, loads
 * two JSON objects from today's "<date>.file.txt" and "<date>.http.txt" under the external storage
 * directory plus LogUtils.logDir. Each object is then stamped with the account key and the date.
 * getInstance creates the instance lazily under the class lock. reset discards it, builds a fresh
 * one that rereads both files, and posts a flush to the global executor.
 */
package im.xinda.youdu.cache;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.YDHttpResponse;

import java.io.File;

public class FileCache extends NetworkCache {

    /**
     * Built as "<buin>-<user name>", e.g. buin 1001 and user "u1" give "1001-u1", and written into
     * both JSON objects under "user".
     */
    private String userKey;
    private JSONObject httpJson;
    private JSONObject fileJson;
    private static FileCache instance;

    /**
     * Requires getLastAccountInfo to return an account, since the result is dereferenced without a
     * check.
     */
    public FileCache() {
        super();
        AccountInfo info = ApiManager.getInstance().getLastAccountInfo();
        userKey = String.valueOf(info.GetBuin()) + "-" + info.GetUserName();
        init();
    }

    /**
     * The class lock makes concurrent first calls share one instance.
     */
    public synchronized static NetworkCache getInstance() {
        if (instance == null) {
            instance = new FileCache();
        }
        return instance;
    }

    public String getUserKey() {
        return userKey;
    }

    private void init() {
        // Takes the same monitor as the static synchronized getInstance; the lock is reentrant, so
        // construction from inside getInstance does not block.
        synchronized (FileCache.class) {
            loadFileCache();
            loadHttpCache();
        }
    }

    private void loadFileCache() {
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + LogUtils.logDir;
        String fileName = rootDir + "/" + CacheUtils.currentDate() + ".file.txt";
        File file = new File(fileName);
        // Null content or a parse error leaves fileJson null, and the check below replaces it with
        // an empty object, so fileJson is never null once this method returns.
        String content = FileUtils.readTextFile(file);
        if (content != null) {
            try {
                fileJson = JSONObject.parseObject(content);
            } catch (Exception e) {
                LogUtils.logThrowable(e);
                fileJson = null;
            }
        } else {
            fileJson = null;
        }
        if (fileJson == null) {
            fileJson = new JSONObject();
        }
        // Overwrites any stored "user" and "time", so a file left today by another account is
        // relabelled with the current key.
        fileJson.put("user", getUserKey());
        fileJson.put("time", CacheUtils.currentDate());
    }

    /**
     * Same steps as loadFileCache, but reads "<date>.http.txt" into httpJson.
     */
    private void loadHttpCache() {
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + LogUtils.logDir;
        String fileName = rootDir + "/" + CacheUtils.currentDate() + ".http.txt";
        File file = new File(fileName);
        String content = FileUtils.readTextFile(file);
        if (content != null) {
            try {
                httpJson = JSONObject.parseObject(content);
            } catch (Exception e) {
                LogUtils.logThrowable(e);
                httpJson = null;
            }
        } else {
            httpJson = null;
        }
        if (httpJson == null) {
            httpJson = new JSONObject();
        }
        httpJson.put("user", getUserKey());
        httpJson.put("time", CacheUtils.currentDate());
    }

    /**
     * Nulls the instance and calls getInstance to build a new one that rereads today's files for
     * the current account. The posted flush runs later on whichever instance is current at that
     * time.
     */
    public static void reset() {
        instance = null;
        getInstance();
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                FileCache.getInstance().flush();
            }
        });
    }

    @Override
    public void flush() {

    }

    @Override
    public void onResponse(String apiName, YDHttpResponse response, boolean cached, int retry) {

    }

    @Override
    public void onFileResult(JSONObject result, File outputFile, int retry) {

    }

}
