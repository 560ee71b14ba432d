/*
 * Wraps the server's organisation endpoints: each public method builds a JSON request, sends it
 * through CipherHttpClient, and gets its return value from a DownloadCallback whose onSuccess or
 * onFailure turns the response into a list, pair, code or null. Several methods build on others:
 * getUsersByGids splits ids and calls fetchUsers, and fetchUserDepts calls getUser once per id.
 * getUser also writes what it fetches into the organisation store through the DataManager's org DB
 * update executor. Apart from the DataManager, the class keeps no state between calls.
 */
package im.xinda.youdu.storage;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.cache.CacheUtils;
import im.xinda.youdu.datastructure.tables.EntInfo;
import im.xinda.youdu.datastructure.tables.ExtraField;
import im.xinda.youdu.datastructure.tables.LocalUser;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrgDataService {

    /**
     * Supplies the config (buin, orgId), the organisation store and the org DB update executor
     * used below.
     */
    private DataManager context;

    protected OrgDataService(DataManager context) {
        this.context = context;
    }

    /**
     * AppUtils.splitByEnt divides the ids into two lists: the first is fetched from the
     * Organization user list, the second from the RCA one. An empty half sends no request. Results
     * of the first list come before those of the second.
     */
    public List<UserInfo> getUsersByGids(List<Long> gids) {
        Pair<ArrayList<Long>, ArrayList<Long>> listPair = AppUtils.splitByEnt(gids);
        List<UserInfo> userInfos = new ArrayList<>();
        if (!listPair.first.isEmpty()) {
            userInfos.addAll(fetchUsers(false, listPair.first));
        }
        if (!listPair.second.isEmpty()) {
            userInfos.addAll(fetchUsers(true, listPair.second));
        }
        return userInfos;
    }

    /**
     * Returns an empty list without a request when gids is null or empty. On success the list
     * holds live users first, then the deleteList entries marked deleted, then placeholders for
     * absent ids.
     */
    public List<UserInfo> fetchUsers(boolean isRca, List<Long> gids) {
        if (gids != null && gids.size() != 0) {
            JSONObject req = new JSONObject();
            req.put("gids", gids);
            // isRca only chooses the endpoint; the request body and parsing are the same for both.
            List<UserInfo> result = CipherHttpClient.post(isRca ? YDURL.RCA.UserList : YDURL.Organization.UserList, req.toJSONString(), new DownloadCallback<List<UserInfo>>() {
                @Override
                public List<UserInfo> onSuccess(YDHttpResponse response) {
                    List<UserInfo> userInfos = new ArrayList<>();
                    JSONObject jsonObject = response.getJsonBody().getJSONObject("userInfoListAck");
                    JSONArray list = jsonObject.getJSONArray("user");
                    // A missing user array is allowed, so a reply carrying only deleteList or
                    // absence still produces entries.
                    if (list != null) {
                        for (int i = 0; i < list.size(); ++i) {
                            UserInfo userInfo = parseUser(list.getJSONObject(i));
                            userInfos.add(userInfo);
                        }
                    }
                    JSONArray deleteList = jsonObject.getJSONArray("deleteList");
                    JSONArray absence = jsonObject.getJSONArray("absence");
                    if (deleteList != null) {
                        for (int i = 0; i < deleteList.size(); ++i) {
                            // Deleted users come back with full fields, so they are parsed as
                            // LocalUser rather than as placeholders.
                            LocalUser cachedUser = parseLocalUser(deleteList.getJSONObject(i));
                            cachedUser.setDeleted(true);
                            userInfos.add(cachedUser);
                        }
                    }
                    // Absent ids get a placeholder only when deleteList lacks them. Example:
                    // deleteList holds gid 5 and absence is [5, 7]; 5 is skipped because it was
                    // already added with its fields, and 7 becomes a deleted placeholder.
                    if (absence != null) {
                        for (int i = 0; i < absence.size(); ++i) {
                            long absenceGid = absence.getLong(i);
                            boolean found = false;
                            if (deleteList != null) {
                                for (int j = 0; j < deleteList.size(); ++j) {
                                    if (deleteList.getJSONObject(j).getLongValue("gid") == absenceGid) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                UserInfo user = MessageHelper.createDeletedUser(absence.getLong(i));
                                user.setDeleted(true);
                                userInfos.add(user);
                            }
                        }
                    }
                    return userInfos;
                }

                @Override
                public List<UserInfo> onFailure(YDHttpResponse response) {
                    //  1009: 非好友关系
                    List<UserInfo> userInfos = new ArrayList<>();
                    // Only a body with status code 1009 yields entries: each id in notFrdGids
                    // becomes a placeholder user. Any other failure, or a parse error, which is
                    // logged, gives an empty list rather than null.
                    if (response.getJsonBody() != null) {
                        try {
                            if (response.getJsonBody().getJSONObject("status").getIntValue("code") == 1009) {
                                JSONArray jsonArray = response.getJsonBody().getJSONArray("notFrdGids");
                                for (int i = 0; i < jsonArray.size(); ++i) {
                                    userInfos.add(MessageHelper.createDeletedUser(jsonArray.getLong(i)));
                                }
                            }
                        } catch (Exception ex) {
                            LogUtils.logThrowable(ex);
                        }
                    }
                    return userInfos;
                }
            });
            return result;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Chooses the RCA or Organization detail endpoint by UserInfo.isOtherEnt(gid). Returns the
     * parsed user, or null when the request fails. As a side effect, the user, its custom field
     * and its department rows are written to the organisation store.
     */
    public UserInfo getUser(final long gid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gid", gid);
        UserInfo userInfo = CipherHttpClient.post(
                UserInfo.isOtherEnt(gid) ? YDURL.RCA.UserDetail : YDURL.Organization.UserDetail,
                jsonObject.toJSONString(), new DownloadCallback<UserInfo>() {
            @Override
            public UserInfo onSuccess(YDHttpResponse response) {
                JSONObject userDetail = response.getJsonBody().getJSONObject("userDetail");
                JSONObject userInfoJson = userDetail.getJSONObject("userInfo");
                boolean deleted = userDetail.getBooleanValue("deleted");
                final UserInfo fetchedUser;
                // A deleted user is parsed as LocalUser; the store step below depends on that type
                // when it casts.
                if (deleted) {
                    fetchedUser = parseLocalUser(userInfoJson);
                } else {
                    fetchedUser = parseUser(userInfoJson);
                }
                fetchedUser.setDeleted(deleted);
                // customAttr is Base64-decoded when it can be. If decoding throws, the raw string
                // is stored unchanged, and null stays null.
                String customAttr = userInfoJson.getString("customAttr");
                if (customAttr != null) {
                    try {
                        byte[] customAttrData = Base64.decode(customAttr, Base64.NO_WRAP);
                        customAttr = new String(customAttrData);
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
                final String escapedCustomAttr = customAttr;
                // Queued on the org DB executor and not awaited, so this write may still be
                // pending when the method returns.
                context.getOrgDBUpdateExecutor().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        // For a deleted user the organisation row is removed and the user is saved
                        // as a local user instead; otherwise the user row is saved or updated.
                        if (deleted) {
                            context.getOrgStore().deleteUsers(Arrays.asList(fetchedUser.getGid()));
                            context.getOrgStore().saveLocalUser((LocalUser) fetchedUser);
                        } else {
                            context.getOrgStore().saveUsers(Arrays.asList(fetchedUser));
                        }
                        context.getOrgStore().saveUserCustomField(gid, escapedCustomAttr);
                    }
                });
                JSONArray positions = userDetail.getJSONArray("positions");
                // With no positions, the department rows already stored are left as they are and
                // the user carries no dept list.
                if (positions != null && !positions.isEmpty()) {
                    final List<OrgDeptUserInfo> deptInfoList = new ArrayList<>();
                    for (int i = 0; i < positions.size(); ++i) {
                        JSONObject position = positions.getJSONObject(i);
                        OrgDeptUserInfo orgDeptUserInfo = new OrgDeptUserInfo();
                        orgDeptUserInfo.setDeptId(position.getLongValue("deptId"));
                        orgDeptUserInfo.setPosition(position.getString("position"));
                        orgDeptUserInfo.setPosWeight(position.getIntValue("weight"));
                        // Each relation takes its gid from the fetched user rather than from the
                        // request.
                        orgDeptUserInfo.setGid(fetchedUser.getGid());
                        orgDeptUserInfo.setDeptName(position.getString("deptName"));
                        deptInfoList.add(orgDeptUserInfo);
                    }
                    fetchedUser.setOrgDeptUserInfos(deptInfoList);
                    // The delete and the save of this user's department rows are submitted to the
                    // same executor as a future.
                    AsyncTaskRunner<Boolean> asyncTaskRunner = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            // One transaction, so that no reader sees the user between the delete and the save.
                            context.getOrgStore().getOrgDb().runInTransaction(new DbManager.DbTransaction() {
                                @Override
                                public void run() throws DbException {
                                    context.getOrgStore().deleteDeptUsers(gid);
                                    context.getOrgStore().saveDeptUsers(UserInfo.getEntId(gid), deptInfoList);
                                }
                            });
                            return true;
                        }
                    });
                    context.getOrgDBUpdateExecutor().executeFuture(asyncTaskRunner);
                    // Blocks the calling thread until the department rows are committed, so
                    // callers such as fetchUserDepts get data that is already stored.
                    asyncTaskRunner.get();
                }
                return fetchedUser;
            }

            @Override
            public UserInfo onFailure(YDHttpResponse response) {
                return null;
            }
        });
        return userInfo;
    }

    /**
     * Copies the common profile fields into a fresh UserInfo; missing ints such as gender read as
     * 0.
     */
    private UserInfo parseUser(JSONObject user) {
        UserInfo result = new UserInfo();
        result.setGid(user.getLong("gid"));
        result.setMobile(user.getString("mobile"));
        result.setGender(user.getIntValue("gender"));
        result.setChsName(user.getString("chsName"));
        result.setAccount(user.getString("account"));
        result.setEmail(user.getString("email"));
        result.setPhone(user.getString("phone"));
        result.setEngName(user.getString("engName"));
        return result;
    }

    /**
     * Same field mapping as parseUser, but builds a LocalUser, the type used for deleted users.
     */
    private LocalUser parseLocalUser(JSONObject user) {
        LocalUser result = new LocalUser();
        result.setGid(user.getLong("gid"));
        result.setMobile(user.getString("mobile"));
        result.setGender(user.getIntValue("gender"));
        result.setChsName(user.getString("chsName"));
        result.setAccount(user.getString("account"));
        result.setEmail(user.getString("email"));
        result.setPhone(user.getString("phone"));
        result.setEngName(user.getString("engName"));
        return result;
    }

    /**
     * Returns the name field of the reply for the configured buin, or null on failure or when
     * there is no body.
     */
    public String getEnterpriseName() {
        JSONObject req = new JSONObject();
        req.put("buin", context.getConfig().getBuin());
        String result = CipherHttpClient.post(YDURL.Organization.EnterpriseName, req.toJSONString(), new DownloadCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() != null) {
                    return response.getJsonBody().getString("name");
                } else {
                    return null;
                }
            }

            @Override
            public String onFailure(YDHttpResponse response) {
                return null;
            }
        });
        return result;
    }

    /**
     * Asks for the file id of the organisation database at this version for the configured orgId.
     */
    public String getDbFileId(long version) {
        UserAccountInfo config = context.getConfig();
        JSONObject req = new JSONObject();
        req.put("orgId", config.getOrgId());
        req.put("version", version);
        String result = CipherHttpClient.post(YDURL.Organization.DBFileIdGet, req.toJSONString(), new DownloadCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() == null) {
                    return null;
                }
                // When the server answers wait, null is returned, the same as on failure, so a
                // caller cannot tell the two apart.
                if (response.getJsonBody().getBooleanValue("wait")) {
                    return null;
                } else {
                    return response.getJsonBody().getString("fileId");
                }
            }

            @Override
            public String onFailure(YDHttpResponse response) {
                return null;
            }
        });
        return result;
    }

    /**
     * Asks whether orgKey (an organisation database file id) is known: (0, its version) when it
     * is, (status code, 0) when not, (-1, 0) when the server cannot be reached.
     */
    public Pair<Integer, Long> checkOrgKey(String orgKey) {
        JSONObject req = new JSONObject();
        req.put("fileId", orgKey);
        Pair<Integer, Long> result = CipherHttpClient.post(YDURL.Organization.DBFileCheck, req.toJSONString(), new DownloadCallback<Pair<Integer, Long>>() {
            @Override
            public Pair<Integer, Long> onSuccess(YDHttpResponse response) {
                // A success without a body still counts as known, with version 0.
                long version = response.getJsonBody() == null ? 0 : response.getJsonBody().getLongValue("version");
                return new Pair<>(0, version);
            }

            @Override
            public Pair<Integer, Long> onFailure(YDHttpResponse response) {
                int code = response.getJsonStatusCode();
                // Status code 0 means no server code was parsed, so it is reported as -1, like an
                // unreachable server.
                return new Pair<>(code != 0 ? code : -1, 0L);
            }
        });
        // Covers a null from post, so callers always receive a pair.
        return result != null ? result : new Pair<>(-1, 0L);
    }

    /**
     * Downloads the organisation database file with this id to savePath; true only when the
     * download callback reports success.
     */
    public boolean downloadOrgDb(String fileId, String savePath) {
        boolean result = CipherHttpClient.downloadFile(YDURL.Download.Org, fileId, savePath, new DownloadCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        }, new CipherHttpCallback() {
            @Override
            public void OnProgress(double total, double nowProgress, double extra0, double extra1) {
                // Progress is broadcast under kDownloadSearchIndex as [total, nowProgress] for
                // listeners.
                NotificationDispatcher.post("kDownloadSearchIndex", new Object[]{total, nowProgress});
            }
        });
        return result;
    }

    /**
     * The request is wrapped under a req key. Returns 0 on success, the server status code when
     * the error is a status-code error, 404 on HTTP 404, and -1 otherwise.
     */
    public int updateUser(JSONObject req) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", req);
        Integer returnCode = CipherHttpClient.post(YDURL.Organization.UserUpdate, jsonObject.toJSONString(), new DownloadCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse response) {
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorText())) {
                    return response.getJsonStatusCode();
                } else if (response.getStatusCode() == 404) {
                    return 404;
                } else {
                    return -1;
                }
            }
        });
        return returnCode;
    }

    /**
     * Changes one field of the user's profile.
     */
    public int updateUserField(long gid, String key, String value) {
        // key is the field name in the request; the request carries nothing but gid and this one
        // field.
        JSONObject req = new JSONObject();
        req.put("gid", gid);
        req.put(key, value);
        return updateUser(req);
    }

    /**
     * The department relations of each user, read from the user details; users that cannot be
     * fetched are left out.
     */
    public List<OrgDeptUserInfo> fetchUserDepts(List<Long> gids) {
        List<OrgDeptUserInfo> result = new ArrayList<>();
        // Runs one getUser request per id, one after another, so each id costs one round trip and
        // also updates the store.
        for (Long gid : gids) {
            UserInfo user = getUser(gid);
            if (user != null && user.getOrgDeptUserInfos() != null) {
                result.addAll(user.getOrgDeptUserInfos());
            }
        }
        return result;
    }

    /**
     * Same request wrapping and return codes as updateUser.
     */
    public Integer updatePassword(long gid, String currentPassword, String newPassword) {
        JSONObject req = new JSONObject();
        req.put("gid", gid);
        // The current password is sent twice, hashed with CacheUtils.md5 and with
        // CacheUtils.hashPadded; the new password only with md5.
        req.put("oldStdPwd", CacheUtils.md5(currentPassword));
        req.put("oldRtxPwd", CacheUtils.hashPadded(currentPassword));
        req.put("newStdPwd", CacheUtils.md5(newPassword));

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", req);
        Integer returnCode = CipherHttpClient.post(YDURL.Organization.AuthUpdate, jsonObject.toJSONString(), new DownloadCallback<Integer>() {

            @Override
            public Integer onSuccess(YDHttpResponse response) {
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorText())) {
                    return response.getJsonStatusCode();
                } else if (response.getStatusCode() == 404) {
                    return 404;
                } else {
                    return -1;
                }
            }
        });
        return returnCode;
    }

    /**
     * Returns null on failure or when there is no body; a body without lst gives an empty list.
     */
    public List<EntInfo> getRcaList() {
        List<EntInfo> result = CipherHttpClient.postJson(YDURL.RCA.List, new DownloadCallback<List<EntInfo>>() {
            @Override
            public List<EntInfo> onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() == null) {
                    return null;
                }
                JSONArray array = response.getJsonBody().getJSONArray("lst");
                return parseRcaList(array);
            }

            @Override
            public List<EntInfo> onFailure(YDHttpResponse response) {
                return null;
            }
        });
        return result;
    }

    private List<EntInfo> parseRcaList(JSONArray array) {
        List<EntInfo> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.size(); ++i) {
            JSONObject entInfo = array.getJSONObject(i);
            // Null entries are skipped. A missing name becomes an empty string, and a missing show
            // flag means shown.
            if (entInfo != null) {
                String name = entInfo.getString("name");
                if (name == null) {
                    name = "";
                }
                Boolean show = entInfo.getBoolean("show");
                if (show == null) {
                    show = true;
                }
                EntInfo info = new EntInfo(entInfo.getIntValue("entId"), name, show);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Returns null, not an empty list, for null or empty input and on failure.
     */
    public List<ExtraField> getSignatures(List<Long> gids) {
        if (gids == null || gids.isEmpty()) {
            return null;
        }
        JSONArray gidList = new JSONArray();
        for (long gid : gids) {
            JSONObject gidAndVersion = new JSONObject();
            gidAndVersion.put("gid", gid);
            // Each id is sent with version 0, so the server returns every signature in full rather
            // than changes since a version.
            gidAndVersion.put("version", 0L);
            gidList.add(gidAndVersion);
        }
        JSONObject object = new JSONObject();
        object.put("gidList", gidList);
        List<ExtraField> resultList = CipherHttpClient.post(YDURL.Organization.SignatureList, object.toJSONString(), new DownloadCallback<List<ExtraField>>() {
            @Override
            public List<ExtraField> onSuccess(YDHttpResponse response) {
                if (response.getJsonBody() != null) {
                    JSONArray array = response.getJsonBody().getJSONArray("itemList");
                    return parseSignatures("signature", array);
                }
                return null;
            }

            @Override
            public List<ExtraField> onFailure(YDHttpResponse response) {
                return null;
            }
        });
        return resultList;
    }

    /**
     * name becomes the type of each field; the key is the gid as a decimal string, such as "1024".
     */
    private List<ExtraField> parseSignatures(String name, JSONArray array) {
        if (array == null) {
            return null;
        }
        List<ExtraField> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); ++i) {
            JSONObject object = array.getJSONObject(i);
            long gid = object.getLongValue("gid");
            // Entries whose gid is missing or 0 are dropped, so the list can be shorter than the
            // array.
            if (gid == 0) {
                continue;
            }
            long version = object.getLongValue("version");
            String value = object.getString("value");
            ExtraField field = new ExtraField();
            field.setType(name);
            field.setKey(gid + "");
            field.setValue(value);
            field.setVersion(version);
            list.add(field);
        }
        return list;
    }

    /**
     * Sends the signature text to the set endpoint. Returns (0, new version), with version 0 when
     * there is no body, or (error code, 0) with codes chosen as in updateUser.
     */
    public Pair<Integer, Long> getSignatureVersion(String value) {
        JSONObject object = new JSONObject();
        object.put("sign", value);
        Pair<Integer, Long> result = CipherHttpClient.post(YDURL.Organization.SignatureSet, object.toJSONString(), new DownloadCallback<Pair<Integer, Long>>() {
            @Override
            public Pair<Integer, Long> onSuccess(YDHttpResponse response) {
                long version = 0;
                if (response.getJsonBody() != null) {
                    version = response.getJsonBody().getLongValue("version");
                }
                return new Pair<>(0, version);
            }

            @Override
            public Pair<Integer, Long> onFailure(YDHttpResponse response) {
                int result;
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorText())) {
                    result = response.getJsonStatusCode();
                } else if (response.getStatusCode() == 404) {
                    result = 404;
                } else {
                    result = -1;
                }
                return new Pair<>(result, 0L);
            }
        });
        return result;
    }
}
