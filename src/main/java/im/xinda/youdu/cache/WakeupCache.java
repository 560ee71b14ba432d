/*
 * Singleton BaseCache for the account returned by getLastAccountInfo, holding one JSON object read
 * from today's "<date>.wakeup.txt" under the external storage directory plus LogUtils.logDir. The
 * constructor loads it under the class lock. reset drops the instance and builds a new one that
 * rereads the file, without posting a flush.
 */
package im.xinda.youdu.cache;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ApiManager;

import java.io.File;

public class WakeupCache extends BaseCache {

    private String userKey;
    private JSONObject json;
    private static WakeupCache instance;

    public WakeupCache() {
        super();
        AccountInfo info = ApiManager.getInstance().getLastAccountInfo();
        // Key has the form "<buin>-<user name>", e.g. "1001-u1"; getLastAccountInfo must not
        // return null here.
        userKey = String.valueOf(info.GetBuin()) + "-" + info.GetUserName();
        init();
    }

    public static void reset() {
        instance = null;
        getInstance();
    }

    public synchronized static BaseCache getInstance() {
        if (instance == null) {
            instance = new WakeupCache();
        }
        return instance;
    }

    public String getUserKey() {
        return userKey;
    }

    /**
     * Public, so it can be called again to reload. A missing, unreadable or unparsable file gives
     * an empty object, and "user" and "time" are then overwritten with the current key and date,
     * so json is never null afterwards.
     */
    public void load() {
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + LogUtils.logDir;
        String fileName = rootDir + "/" + CacheUtils.currentDate() + ".wakeup.txt";
        File file = new File(fileName);
        String content = FileUtils.readTextFile(file);
        if (content != null) {
            try {
                json = JSONObject.parseObject(content);
            } catch (Exception e) {
                LogUtils.logThrowable(e);
                json = null;
            }
        } else {
            json = null;
        }
        if (json == null) {
            json = new JSONObject();
        }
        json.put("user", getUserKey());
        json.put("time", CacheUtils.currentDate());
    }

    private void init() {
        synchronized (WakeupCache.class) {
            load();
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void clearData() {

    }

}
