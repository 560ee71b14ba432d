/*
 * Runs blocking encrypted HTTP calls through CipherHttp objects from ApiManager: JSON posts, file
 * downloads, and file and video uploads. Each call builds a YDHttpResponse for the URL and fails
 * early through the DownloadCallback when the CipherHttp or the request is missing. Otherwise it
 * performs the request on the calling thread, parses the result into the response, and returns
 * whatever onSuccess or onFailure returns. Posts and transfers report their outcome to FileCache.
 * While a download runs it is registered in activeRequests under its request string, which is what
 * lets cancel stop it.
 */
package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.cache.FileCache;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CipherHttpClient {
    /**
     * Maps a download's request string to its running CipherHttp. It is concurrent so that cancel
     * can look up entries while doDownload adds and removes them on other threads. Two downloads
     * with the same request string share one key, so the later put replaces the earlier entry.
     */
    private static ConcurrentHashMap<String, CipherHttp> activeRequests = new ConcurrentHashMap<>();

    /**
     * Follows the same flow as post without a reqId, with three differences: the CipherHttp comes
     * from createCipherHttpIgnoreAuthed, the random sequence and request id are not copied into
     * the response, and failures are logged with both values.
     */
    public static <T> T postWithLog(final YDURL.EndpointUrl url, String request, DownloadCallback<T> callback) {
        String path = url.getUrl();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp fetch " + path);
        }
        final YDHttpResponse resp = new YDHttpResponse(path);

        // The null callback is checked first and thrown as a NullPointerException, since there is
        // no callback to report through. The response is marked CallbackIsNull, but nothing ever
        // returns it.
        if (callback == null) {
            resp.fail(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        CipherHttp cipherHttp = ApiManager.getInstance().createCipherHttpIgnoreAuthed(path);
        // Creation can return null; that case is reported as CipherHttpIsNull through onFailure
        // without sending anything.
        if (cipherHttp == null) {
            resp.fail(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(resp);
        }

        // A null request is checked after the CipherHttp is created, so that object exists but
        // goes unused.
        if (request == null) {
            resp.fail(YDHttpResponse.HttpError.RequestIsNull);
            return callback.onFailure(resp);
        }
        long startTime = System.currentTimeMillis();
        HttpResp httpResp = cipherHttp.Post(request);
        long endTime = System.currentTimeMillis();
        resp.parseResponse(httpResp);
        long spendTime = (endTime - startTime);
        // The wall-clock milliseconds around the blocking Post are cast to int and stored as the
        // response's sequence number, and the same value goes to FileCache. For example, a call
        // taking 350 ms stores 350.
        resp.setSequenceNumber((int) spendTime);
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp(" + url.getUrl() +
                    ", random id :" + cipherHttp.RandomSequence() +
                    ") spend time:" + spendTime + "ms");
        }

        // Success is decided by isSuccessful. FileCache hears about every completed post, with
        // true or false and the elapsed time, before the callback runs.
        if (resp.isSuccessful()) {
            FileCache.getInstance().onResponse(request, resp, true, (int) spendTime);
            return callback.onSuccess(resp);
        }
        LogUtils.error("http request failed with random id : " +
                cipherHttp.RandomSequence() + ", requestId:" + cipherHttp.RequestId());
        FileCache.getInstance().onResponse(request, resp, false, (int) spendTime);
        return callback.onFailure(resp);

    }

    /**
     * 发起Cipher Http Post请求
     *
     * @param url      http请求地址
     * @param request  json字符串格式的请求参数
     * @param callback 请求结果回调
     * @param <T>      请求返回类型
     * @return 请求返回的结果
     */
    public static <T> T post(final YDURL.EndpointUrl url, String request, DownloadCallback<T> callback) {
        // Passes a null reqId, which selects the plain Post branch in the four-argument overload.
        return post(url, request, null, callback);
    }

    public static <T> T postJson(final YDURL.EndpointUrl url, DownloadCallback<T> callback) {
        // Sends an empty JSON object, the string {}, as the request body.
        return post(url, new JSONObject().toJSONString(), callback);
    }

    /**
     * 发起Cipher Http Post请求
     *
     * @param url      http请求地址
     * @param request  json字符串格式的请求参数
     * @param reqId    网络请求当中的reqId
     * @param callback 请求结果回调
     * @param <T>      请求返回类型
     * @return 请求返回的结果
     */
    public static <T> T post(final YDURL.EndpointUrl url, String request, String reqId, DownloadCallback<T> callback) {
        String path = url.getUrl();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp fetch " + path);
        }
        final YDHttpResponse resp = new YDHttpResponse(path);

        if (callback == null) {
            resp.fail(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        CipherHttp cipherHttp = ApiManager.getInstance().createCipherHttp(path);
        if (cipherHttp == null) {
            resp.fail(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(resp);
        }

        if (request == null) {
            resp.fail(YDHttpResponse.HttpError.RequestIsNull);
            return callback.onFailure(resp);
        }
        long startTime = System.currentTimeMillis();
        HttpResp httpResp;
        // A null reqId selects the plain Post; otherwise PostWithReqId sends the given id along
        // with the request.
        if (reqId == null) {
            httpResp = cipherHttp.Post(request);
        } else {
            httpResp = cipherHttp.PostWithReqId(request, reqId);
        }
        long endTime = System.currentTimeMillis();
        resp.parseResponse(httpResp);
        // The random sequence and request id are copied into the response here, which makes them
        // available to the callback.
        resp.setRandomSequence(cipherHttp.RandomSequence());
        resp.setRequestId(cipherHttp.RequestId());
        long spendTime = (endTime - startTime);
        resp.setSequenceNumber((int) spendTime);
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp(" + url.getUrl() +
                    ", random sequence :" + cipherHttp.RandomSequence() +
                    ") spend time:" + spendTime + "ms");
        }

        if (resp.isSuccessful()) {
            FileCache.getInstance().onResponse(request, resp, true, (int) spendTime);
            return callback.onSuccess(resp);
        }
        FileCache.getInstance().onResponse(request, resp, false, (int) spendTime);
        return callback.onFailure(resp);

    }


    public static Boolean downloadFile(final YDURL.EndpointUrl url, String request, String localPath, DownloadCallback<Boolean> callback, CipherHttpCallback cipherHttpCallback) {
        // Downloads without a session; doDownload turns the missing session into an empty string.
        return doDownload(url, request, null, localPath, callback, cipherHttpCallback);
    }

    public static Boolean downloadFile(final YDURL.EndpointUrl url, String request, String session, String localPath, DownloadCallback<Boolean> callback, CipherHttpCallback cipherHttpCallback) {
        return doDownload(url, request, session, localPath, callback, cipherHttpCallback);
    }

    /**
     * 下载文件
     */
    private static Boolean doDownload(final YDURL.EndpointUrl url, String request, String session, String localName, DownloadCallback<Boolean> callback, CipherHttpCallback cipherHttpCallback) {
        String path = url.getUrl();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- fetch " + path);
        }
        final YDHttpResponse resp = new YDHttpResponse(path);
        CipherHttp cipherHttp = ApiManager.getInstance().createCipherHttp(path);
        if (cipherHttp == null) {
            resp.fail(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(resp);
        }
        // Registered before the blocking DownFile starts, so cancel(request) can reach it from
        // another thread while the transfer runs.
        activeRequests.put(request, cipherHttp);

        if (cipherHttpCallback != null) {
            cipherHttp.SetCallback(cipherHttpCallback);
        }

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- " + path + " path:" + localName);
        }
        File localFile = new File(localName);

        // download into a temporary file first, then move it into place
        String fileName = localName + "_" + UUID.randomUUID().toString();
        // The UUID suffix gives each download its own temporary file, even when several target the
        // same localName. For example, a.jpg is first written to a.jpg_ followed by a random UUID.
        File tempFile = new File(fileName);
        // Blocks until the transfer ends; a null session is sent as an empty string.
        HttpResp httpResp = cipherHttp.DownFile(request, fileName, session == null ? "" : session);
        // The two-argument remove deletes the entry only while it still maps to this CipherHttp. A
        // newer download registered under the same request string therefore stays cancellable.
        activeRequests.remove(request, cipherHttp);

        resp.setHttpResp(httpResp);
        // Only a non-JSON body counts as file content. If the rename to localName fails, the flow
        // falls through to the same failure path as a JSON response.
        if (resp.isNonJsonResponse()) {
            boolean rename = tempFile.renameTo(localFile);
            if (rename) {
                FileCache.getInstance().onFileResult(null, localFile, 2);
                return callback.onSuccess(resp);
            }
        }

        // The temporary file is deleted on every failure path and localName is never touched, so a
        // failed download does not disturb a file already in place.
        tempFile.delete();
        LogUtils.error("YDCipherHttp:" + path + "," +
                httpResp.ErrorMessage() + "," + cipherHttp.RandomSequence() +
                "," + httpResp.Body() + "," + localName + ", requestId:" + cipherHttp.RequestId());
        return callback.onFailure(resp);
    }


    public static void cancel(String name) {
        // Looks up the entry by the same request string doDownload used as its key; an unknown or
        // finished request is ignored.
        CipherHttp cipherHttp = activeRequests.get(name);
        if (cipherHttp != null) {
            cipherHttp.Cancel();
        }
    }


    /**
     * 发起Cipher Http Post文件请求
     *
     * @return 请求返回的结果
     */
    public static <T> T upload(YDURL.EndpointUrl url, String localFile, String session, DownloadCallback<T> callback, CipherHttpCallback... cipherHttpCallback) {
        String path = url.getUrl();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- upload " + path);
        }
        final YDHttpResponse resp = new YDHttpResponse(path);
        CipherHttp cipherHttp = ApiManager.getInstance().createCipherHttp(path);
        if (cipherHttp == null) {
            resp.fail(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(resp);
        }

        // Only the first of the varargs callbacks is installed; further ones are ignored, and an
        // empty array installs none.
        if (cipherHttpCallback != null && cipherHttpCallback.length > 0) {
            cipherHttp.SetCallback(cipherHttpCallback[0]);
        }

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- " + path + " path:" + localFile);
        }
        long startTime = System.currentTimeMillis();
        HttpResp httpResp;
        String name = FileUtils.getBaseName(localFile);
        // userDir is passed only when FileUtils classes the file as a user file; otherwise it is
        // an empty string.
        String userDir = (FileUtils.isUserFile(localFile)) ? FileUtils.getUserDir() : "";
        String contentType = "application/octet-stream";
        // An empty session, as judged by StringUtils.isEmpty, selects PostFile; otherwise
        // PostSessionFile sends the session with the file.
        if (StringUtils.isEmpty(session)) {
            httpResp = cipherHttp.PostFile(localFile, name, contentType, userDir);
        } else {
            httpResp = cipherHttp.PostSessionFile(session, localFile, name, contentType, userDir);
        }
        long endTime = System.currentTimeMillis();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- " + path + " spend time:" + (endTime - startTime) + "ms");
        }
        resp.parseResponse(httpResp);
        // Uploads judge the result with isValidResponse rather than isSuccessful. Only a success
        // is reported to FileCache, together with the uploaded local file.
        if (resp.isValidResponse()) {
            FileCache.getInstance().onFileResult(null, new File(localFile), 1);
            return callback.onSuccess(resp);
        }
        return callback.onFailure(resp);

    }

    /**
     * Follows the same flow as upload, but always calls PostVideo with the extra request string
     * and has no session variant.
     */
    public static <T> T uploadVideo(YDURL.EndpointUrl url, String localFile, String request, DownloadCallback<T> callback, CipherHttpCallback... cipherHttpCallback) {
        String path = url.getUrl();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- upload " + path);
        }
        final YDHttpResponse resp = new YDHttpResponse(path);
        CipherHttp cipherHttp = ApiManager.getInstance().createCipherHttp(path);
        if (cipherHttp == null) {
            resp.fail(YDHttpResponse.HttpError.CipherHttpIsNull);
            return callback.onFailure(resp);
        }

        if (cipherHttpCallback != null && cipherHttpCallback.length > 0) {
            cipherHttp.SetCallback(cipherHttpCallback[0]);
        }
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- " + path + " path:" + localFile);
        }
        long startTime = System.currentTimeMillis();
        HttpResp httpResp = cipherHttp.PostVideo(localFile, request, FileUtils.getBaseName(localFile), "application/octet-stream",
                (FileUtils.isUserFile(localFile)) ? FileUtils.getUserDir() : "");
        long endTime = System.currentTimeMillis();
        if (LogUtils.isDebugBuild) {
            LogUtils.debug("YDCipherHttp- " + path + " spend time:" + (endTime - startTime) + "ms");
        }
        resp.parseResponse(httpResp);
        if (resp.isValidResponse()) {
            FileCache.getInstance().onFileResult(null, new File(localFile), 1);
            return callback.onSuccess(resp);
        }
        return callback.onFailure(resp);

    }
}
