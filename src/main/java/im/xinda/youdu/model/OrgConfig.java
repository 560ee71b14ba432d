/*
 * Implements the upload model's server side for a Qiniu-based flow. It fetches an upload token for
 * a file id, uploads the local file through a Qiniu UploadManager, records the finished upload,
 * and resolves a download url together with its key. Every server call posts JSON through
 * CipherHttpClient with a ResponseCallback, and the value returned by onSuccess or onFailure
 * becomes the method's own return value. The upload API type is fetched once and then cached in
 * uploadApiType. moveToSessionSpace runs on the global executor and reports its outcome only
 * through a notification.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;

public class OrgConfig extends YDUploadModel {
    private final AppModelManager2 appModel;
    /**
     * Package-private cache of the upload API type. It is null until the first getUploadApiType
     * call. The success handler of fetchUploadApiType also writes to it.
     */
    UPLOAD_API_TYPE uploadApiType;
    /**
     * Stays null if the UploadManager constructor throws, because the exception is only logged.
     */
    private UploadManager qiniuUploader;

    protected OrgConfig(AppModelManager2 appModel) {
        this.appModel = appModel;
        try {
            qiniuUploader = new UploadManager();
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }

    @Override
    public UPLOAD_API_TYPE getUploadApiType() {
        // Only the first call, or a later call after a fetch left the field null, makes a network
        // request. After that the cached value is returned.
        if (uploadApiType == null) {
            uploadApiType = fetchUploadApiType();
            return uploadApiType;
        }
        return uploadApiType;
    }

    @Override
    public Pair<Boolean, Pair<String, String>> getUploadToken(final String fileId) {
        // The token request body is a flat {"fileId": ...}, unlike recordUpload, which nests its
        // fields under "req".
        JSONObject req = new JSONObject();
        req.put("fileId", fileId);
        return CipherHttpClient.post(YDURL.QINIUUPLOAD.QINIU_UPLOAD_TOKEN, req.toJSONString(), new ResponseCallback<Pair<Boolean, Pair<String, String>>>() {
            @Override
            public Pair<Boolean, Pair<String, String>> onFailure(YDHttpResponse resp) {
                return handleTokenError(resp);
            }

            @Override
            public Pair<Boolean, Pair<String, String>> onSuccess(YDHttpResponse resp) {
                return parseTokenResponse(resp);
            }

            // Reads rsp.token and rsp.key and puts the key first. For example, rsp
            // {"token":"t","key":"k"} yields (true, ("k", "t")).
            public Pair<Boolean, Pair<String, String>> parseTokenResponse(YDHttpResponse resp) {
                JSONObject body = resp.getJsonBody();
                JSONObject jsonObject = body.getJSONObject("rsp");
                String token = jsonObject.getString("token");
                String fileKey = jsonObject.getString("key");
                Pair<String, String> pair = new Pair<>(fileKey, token);

                return new Pair<>(true, pair);
            }

            public Pair<Boolean, Pair<String, String>> handleTokenError(YDHttpResponse resp) {
                // Error 1001 returns (false, null). Error 1003 posts SERVER_EXCEED_LIMIT and then
                // falls through to null, and any other code also returns null. A caller can
                // therefore tell the explicit 1001 refusal (a pair whose first value is false)
                // apart from other failures (null).
                switch (resp.getErrorCode()) {
                case 1001:
                    return new Pair<>(false, null);
                case 1003:
                    NotificationDispatcher.post("SERVER_EXCEED_LIMIT", new Object[0]);
                    break;
                }

                return null;
            }
        });
    }

    @Override
    public boolean recordUpload(String fileId, long size, String name, String enKey) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileId", fileId);
        jsonObject.put("size", size);
        jsonObject.put("name", name);
        jsonObject.put("enKey", enKey);

        // Unlike the token and download-url requests, the record fields are wrapped under a "req"
        // key.
        JSONObject wrapperObj = new JSONObject();
        wrapperObj.put("req", jsonObject);

        // Returns true for any success response and false for any failure. The response body is
        // never read.
        return CipherHttpClient.post(YDURL.QINIUUPLOAD.QINIU_UPLOAD_RECORD, wrapperObj.toJSONString(), new ResponseCallback<Boolean>() {
            @Override
            public Boolean onFailure(YDHttpResponse data) {
                return handleComplete(data);
            }

            @Override
            public Boolean onSuccess(YDHttpResponse data) {
                return handleDone(data);
            }

            public Boolean handleDone(YDHttpResponse data) {
                return true;
            }

            public Boolean handleComplete(YDHttpResponse data) {
                return false;
            }
        });
    }

    @Override
    public Pair<String, String> getDownloadUrl(String fileId) {
        JSONObject req = new JSONObject();
        req.put("fileId", fileId);
        return CipherHttpClient.post(YDURL.QINIUUPLOAD.QINIU_GET_DOWNLOAD_URL, req.toJSONString(), new ResponseCallback<Pair<String, String>>() {
            @Override
            public Pair<String, String> onFailure(YDHttpResponse data) {
                return handleComplete(data);
            }

            @Override
            public Pair<String, String> onSuccess(YDHttpResponse data) {
                return handleDone(data);
            }

            // Returns (url, enKey) taken from the "rsp" object. The failure handler returns null
            // instead.
            public Pair<String, String> handleDone(YDHttpResponse resp) {
                if (LogUtils.isDebugBuild) {
                    // 响应中包含下载地址与加密密钥，不写入日志
                    LogUtils.debug("resp " + resp.getErrorCode());
                }
                Pair<String, String> pair;
                JSONObject body = resp.getJsonBody();
                JSONObject jsonObject = body.getJSONObject("rsp");
                String downloadUrl = jsonObject.getString("url");
                String enKey = jsonObject.getString("enKey");
                pair = new Pair<>(downloadUrl, enKey);
                return pair;
            }

            public Pair<String, String> handleComplete(YDHttpResponse data) {
                return null;
            }
        });
    }

    @Override
    public void uploadFile(String fileId, String localPath, String uploadToken, UpCompletionHandler handler, UploadOptions options) {
        // fileId is passed as the Qiniu object key, so the stored object is named by the file id,
        // not by the local path.
        qiniuUploader.put(localPath, fileId, uploadToken, handler, options);
    }

    /**
     * Posts with no request body. The returned type also ends up cached, because getUploadApiType
     * assigns the result to uploadApiType.
     */
    private UPLOAD_API_TYPE fetchUploadApiType() {
        return CipherHttpClient.postJson(YDURL.QINIUUPLOAD.UPLOAD_API_TYPE, new ResponseCallback<UPLOAD_API_TYPE>() {
            @Override
            public UPLOAD_API_TYPE onFailure(YDHttpResponse data) {
                return handleComplete(data);
            }

            @Override
            public UPLOAD_API_TYPE onSuccess(YDHttpResponse data) {
                return handleDone(data);
            }

            // A type of "qiniu" in any letter case maps to QINIU, and any other non-empty value
            // maps to YOUDU. An empty or missing type leaves the field unchanged. On a first fetch
            // that value is null, so the next getUploadApiType call asks the server again.
            public UPLOAD_API_TYPE handleDone(YDHttpResponse resp) {
                JSONObject body = resp.getJsonBody();
                String type = body.getString("type");

                if (!StringUtils.isEmpty(type)) {
                    if (type.equalsIgnoreCase("qiniu")) {
                        uploadApiType = UPLOAD_API_TYPE.QINIU;
                    } else {
                        uploadApiType = UPLOAD_API_TYPE.YOUDU;
                    }
                }

                return uploadApiType;
            }

            // Any failure falls back to YOUDU. Since getUploadApiType caches this result, the type
            // is not fetched again after a failed request.
            public UPLOAD_API_TYPE handleComplete(YDHttpResponse data) {
                return UPLOAD_API_TYPE.YOUDU;
            }
        });
    }

    @Override
    public void moveToSessionSpace(final String bucketId, final String fileId, final String fileName) {
        // The request runs on the global executor, so the method returns before the server has
        // answered.
        TaskExecutors.getGlobalExecutor().submit(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fileId", fileId);
                jsonObject.put("bucketId", bucketId);
                jsonObject.put("fileName", fileName);

                // This body is flat, with no "req" wrapper. The Boolean result of the post is
                // discarded.
                CipherHttpClient.post(YDURL.SessionSpace.MoveTo, jsonObject.toJSONString(), new ResponseCallback<Boolean>() {
                    @Override
                    public Boolean onFailure(YDHttpResponse resp) {
                        return handleComplete(resp);
                    }

                    @Override
                    public Boolean onSuccess(YDHttpResponse resp) {
                        return handleDone(resp);
                    }

                    // On success it posts NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE with {true,
                    // 0}. The failure handler posts the same name with {false, errorCode}. Both
                    // return null.
                    public Boolean handleDone(YDHttpResponse resp) {
                        JSONObject responseBody = resp.getJsonBody();
                        String fileGuid = responseBody.getString("fileGuid");
                        NotificationDispatcher.post("NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE", new Object[]{true, 0});
                        return null;
                    }

                    public Boolean handleComplete(YDHttpResponse resp) {
                        LogUtils.info("move file to session space errorcode:" + resp.getErrorCode());
                        NotificationDispatcher.post("NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE", new Object[]{false, resp.getErrorCode()});
                        return null;
                    }
                });
            }
        });
    }
}
