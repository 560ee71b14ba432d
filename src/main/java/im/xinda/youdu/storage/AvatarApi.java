/*
 * Wraps the server's avatar endpoints: reading the avatar switch, uploading an avatar file, and
 * looking up avatar file ids for groups or one session. Each method hands a DownloadCallback to
 * CipherHttpClient and returns whatever that callback produced, so the callback decides both the
 * value on success and the fallback on failure.
 */
package im.xinda.youdu.storage;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;

import java.util.List;

public class AvatarApi {
    private final DataManager dbManager;

    protected AvatarApi(DataManager dm) {
        this.dbManager = dm;
    }

    /**
     * 从服务器获取头像开关状态
     * @return true: 打开， false: 关闭
     */
    public boolean isAvatarSwitchOn() {
        // A failed request counts as switched on; on success only a switch value of exactly 1
        // means on.
        return CipherHttpClient.postJson(YDURL.Avatar.Switch,
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return response.getJsonBody().getInteger("switch") == 1;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return true;
                    }
        });
    }

    /**
     * 上传头像
     * @param filePath 头像文件路径
     * @return fileId
     */
    public String uploadAvatar(String filePath) {
        // Passes null and an empty CipherHttpCallback array as the extra arguments; returns the
        // server's fileId, or null when the upload fails.
        return CipherHttpClient.upload(YDURL.Avatar.Upload, filePath, null, new DownloadCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse response) {
                String fileId = response.getJsonBody().getString("fileId");
                return fileId;
            }

            @Override
            public String onFailure(YDHttpResponse response) {
                return null;
            }
        }, new CipherHttpCallback[0]);
    }

    /**
     * 查询群头像的id列表
     * @param gids 群的id列表
     * @return key: gid, value: fileId
     */
    public LongSparseArray<String> getFileIdsByGids(List<Long> gids) {
        JSONObject body = new JSONObject();
        // The ids are sent as a JSON array under "gids".
        body.put("gids", gids);

        return CipherHttpClient.post(YDURL.Avatar.UserFileIdList, body.toJSONString(),
                new DownloadCallback<LongSparseArray<String>>() {

                    @Override
                    public LongSparseArray<String> onSuccess(YDHttpResponse response) {
                        // Builds the map from the "list" array: a list holding gid 7 with fileId
                        // "a" yields 7 mapped to "a", and a repeated gid keeps its later fileId. A
                        // response without a JSON body yields null, as does a failure, whose error
                        // text is logged.
                        if (response.getJsonBody() != null ) {
                            JSONArray jsonArray = response.getJsonBody().getJSONArray("list");
                            LongSparseArray<String> fileIdArray = new LongSparseArray<>(jsonArray.size());
                            for (int i = 0; i < jsonArray.size(); i++) {
                                fileIdArray.put(jsonArray.getJSONObject(i).getLongValue("gid"),
                                        jsonArray.getJSONObject(i).getString("fileId"));
                            }

                            return fileIdArray;
                        }

                        return null;
                    }

            @Override
            public LongSparseArray<String> onFailure(YDHttpResponse response) {
                LogUtils.error(response.getErrorText());
                return null;
            }
        });
    }

    /**
     * 通过sessionId获取头像 fileId
     * @return fileId
     */
    public String getSessionFileId(String sessionId) {
        JSONObject body = new JSONObject();
        body.put("sessionId", sessionId);

        // Posts the sessionId as a JSON object and returns the fileId field, or null on failure.
        return CipherHttpClient.post(YDURL.Avatar.GetSessionFileId, body.toJSONString(),
            new DownloadCallback<String>() {
                @Override
                public String onSuccess(YDHttpResponse response) {
                    String fileId = response.getJsonBody().getString("fileId");
                    return fileId;
                }

                @Override
                public String onFailure(YDHttpResponse response) {
                    return null;
                }
            });
    }
}
