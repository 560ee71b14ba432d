/*
 * Abstract receiver for HTTP responses and file results, plus a flush step; FileCache implements
 * it.
 */
package im.xinda.youdu.cache;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.model.YDHttpResponse;

import java.io.File;

public abstract class NetworkCache {

    public abstract void onResponse(String url, YDHttpResponse res, boolean process, int tag);

    public abstract void onFileResult(JSONObject res, File file, int tag);

    public abstract void flush();

}
