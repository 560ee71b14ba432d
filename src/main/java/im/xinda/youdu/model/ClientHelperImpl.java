/*
 * Implements the device and client features on top of the account's SecurityService and the
 * encrypted HTTP client. Most methods post their work to the global background executor and return
 * at once. Results come back either through callbacks, most of which pass through deliver onto the
 * main executor, or as named notifications through NotificationDispatcher. checkServer and
 * saveServer run synchronously: the first parses a server code into a UserNameInfo, and the second
 * hands that setting to CurrentUser. The security service and the local cache are reached through
 * the host's data manager on every call.
 */
package im.xinda.youdu.model;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.ContactEntry;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.SecurityService;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's devices and clients: the other logged-in clients, the device list and remote
 * wipe, QR login confirmation, the server setting read from a server code and the invitation.
 */
public class ClientHelperImpl extends ClientHelper {

    /**
     * Every server code must start with this scheme; the rest is decoded as Base64.
     */
    private static final String SERVER_CODE_PREFIX = "youdu_server://";

    /**
     * Relative endpoint for listing the account's clients, posted with an empty JSON body.
     */
    private static final YDURL.EndpointUrl CLIENT_LIST = new YDURL.EndpointUrl() {
        @Override
        public String getUrl() {
            return "/v3/api/jgsecurity/client.list";
        }
    };

    /**
     * Relative endpoint that logs one client out, given its device id and client type.
     */
    private static final YDURL.EndpointUrl CLIENT_KICK = new YDURL.EndpointUrl() {
        @Override
        public String getUrl() {
            return "/v3/api/jgsecurity/client.kick";
        }
    };

    /**
     * Only reached through getDataManager(), which supplies the security service and the local
     * cache.
     */
    private final AppModelManager2 host;

    protected ClientHelperImpl(AppModelManager2 host) {
        this.host = host;
    }

    /**
     * Looked up on each call instead of being cached in a field.
     */
    private SecurityService security() {
        return host.getDataManager().getSecurityService();
    }

    /**
     * A null callback is skipped; otherwise the value is posted to the main executor instead of
     * being passed on the calling background thread.
     */
    private static <T> void deliver(final Callback<T> callback, final T value) {
        if (callback == null)
            return;
        TaskExecutors.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                callback.onResult(value);
            }
        });
    }

    /**
     * loginType 3 confirms a login of a monitoring client; confirm is 1 to allow and 0 to refuse.
     */
    @Override
    public void confirmQrLogin(final int loginType, final String uuid, final int confirm) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // The blocking server call runs here, off the caller's thread; the notification
                // carries success plus 0 or -1 as its code.
                boolean success = security().confirmQRLogin(loginType, uuid, confirm);
                NotificationDispatcher.post("kNotificationConfirmQrCode", success, success ? 0 : -1, "", 0);
            }
        });
    }

    /**
     * A server code is "youdu_server://" and the Base64 of {"buin", "host", "port", "org"} (an
     * optional "intranet" host). The result is 0 with the setting, or -1 when the code can't be
     * read.
     */
    @Override
    public Pair<Integer, UserNameInfo> checkServer(String content, boolean isDefault) {
        // Null, empty or wrongly prefixed content fails before any decoding.
        if (StringUtils.isEmpty(content) || !content.startsWith(SERVER_CODE_PREFIX))
            return new Pair<Integer, UserNameInfo>(-1, null);
        try {
            // Decodes with NO_WRAP, then reads the bytes as UTF-8 text; bad Base64 or bad JSON
            // throws and falls to the catch, which returns -1.
            String json = new String(Base64.decode(content.substring(SERVER_CODE_PREFIX.length()), Base64.NO_WRAP), "UTF-8");
            JSONObject object = JSONObject.parseObject(json);
            int buin = object.getIntValue("buin");
            String host = object.getString("host");
            int port = object.getIntValue("port");
            // Missing numbers read as 0 through getIntValue, so a code without buin or port fails
            // here; for example, port 0 gives (-1, null).
            if (buin <= 0 || StringUtils.isEmpty(host) || port <= 0)
                return new Pair<Integer, UserNameInfo>(-1, null);
            // UserNameInfo serves as a holder: department keeps buin, name the host, phone the
            // intranet host, account the port and pinyin the organisation, with absent strings
            // made empty. For example, buin 1, host h, port 7080 and no intranet or org give
            // department "1", name "h", account "7080", and empty phone and pinyin.
            UserNameInfo info = new UserNameInfo();
            info.department = String.valueOf(buin);
            info.name = host;
            String intranet = object.getString("intranet");
            info.phone = intranet == null ? "" : intranet;
            info.account = String.valueOf(port);
            String org = object.getString("org");
            info.pinyin = org == null ? "" : org;
            return new Pair<Integer, UserNameInfo>(0, info);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return new Pair<Integer, UserNameInfo>(-1, null);
        }
    }

    @Override
    public void saveServer(String content, UserNameInfo userNameInfo) {
        // Without a parsed setting nothing is saved; the content argument itself is not read.
        if (userNameInfo == null)
            return;
        CurrentUser.getInstance().saveServerSetting(userNameInfo, true);
    }

    @Override
    public void sendInvitationSms(final List<Long> gids, final String content) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                security().sendInviteSms(gids, content);
            }
        });
    }

    /**
     * Marks that the user opened the device list.
     */
    @Override
    public void setLoading(boolean entered) {
        // Runs on the caller's thread, unlike most other methods here; the store is written before
        // the notification, so a listener that reads the flag sees the new value.
        security().setHasEnteredDeviceList(entered);
        NotificationDispatcher.post("setHasEnterDeviceList");
    }

    /**
     * Logs another client of this account out; the screens learn the kicked device id through
     * kOnDeviceKickout (empty when the request failed).
     */
    @Override
    public void kickClient(final ClientItem clientItem) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // The request body has the shape {"req": {deviceId, clientType}}.
                JSONObject req = new JSONObject();
                req.put("deviceId", clientItem.getDeviceId());
                req.put("clientType", clientItem.getClienType());
                JSONObject root = new JSONObject();
                root.put("req", req);
                // post blocks until the answer arrives; a success maps to true, a failure to
                // false, and a null result counts as failure below.
                Boolean ok = CipherHttpClient.post(CLIENT_KICK, root.toJSONString(), new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
                NotificationDispatcher.post("kOnDeviceKickout", ok != null && ok ? clientItem.getDeviceId() : "");
            }
        });
    }

    /**
     * The account's clients other than this phone that are logged in, sorted as ClientItem
     * orders them. The list also goes out as FETCHACTIVECLIENTS.
     */
    @Override
    public void fetchActiveClients(boolean skipCache, final Callback<List<ClientItem>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                List<ClientItem> items = CipherHttpClient.post(CLIENT_LIST, "{}", new DownloadCallback<List<ClientItem>>() {
                    @Override
                    public List<ClientItem> onSuccess(YDHttpResponse response) {
                        // A success without a JSON body or an items array yields an empty list, so
                        // the callback and the notification still fire.
                        return parseClients(response.getJsonBody() == null ? null : response.getJsonBody().getJSONArray("items"));
                    }

                    @Override
                    public List<ClientItem> onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
                // On a failed request neither the callback nor the notification fires.
                if (items == null)
                    return;
                deliver(callback, items);
                NotificationDispatcher.post("FETCHACTIVECLIENTS", items);
            }
        });
    }

    /**
     * Turns the server's items into ClientItems, skipping the entry flagged current (this phone);
     * a null array gives an empty list.
     */
    private static List<ClientItem> parseClients(JSONArray array) {
        List<ClientItem> items = new ArrayList<>();
        if (array == null)
            return items;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (object.getBooleanValue("current"))
                continue;
            ClientItem item = new ClientItem();
            item.setClienType(object.getIntValue("clientType"));
            item.setLoginState(object.getIntValue("loginState"));
            item.setLoginTime(object.getLongValue("loginTime"));
            item.setDeviceId(object.getString("deviceId"));
            item.setVersion(object.getString("version"));
            items.add(item);
        }
        // Uses ClientItem's own Comparable order.
        java.util.Collections.sort(items);
        return items;
    }

    /**
     * The pair's first value is true when the check failed (no answer from the server).
     */
    @Override
    public void loadWipeInfos(final Callback<Pair<Boolean, List<WipeInfo>>>... callbacks) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Fetched once, and the same pair is handed to every callback.
                Pair<Boolean, List<WipeInfo>> result = security().getWipeList();
                // the callers log out and open screens: main thread
                for (Callback<Pair<Boolean, List<WipeInfo>>> callback : callbacks)
                    deliver(callback, result);
            }
        });
    }

    @Override
    public void wipeDevice(final String deviceId, final Callback<Pair<String, Boolean>> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // The callback is called directly on the background thread with (deviceId, ok),
                // not through deliver.
                boolean ok = security().wipeDevice(deviceId);
                if (callback != null)
                    callback.onResult(new Pair<>(deviceId, ok));
            }
        });
    }

    @Override
    public void loadDevices(final Callback<List<ContactEntry>>... callbacks) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // One fetch serves all the callbacks; deliver skips null callbacks.
                List<ContactEntry> devices = security().getDeviceList();
                for (Callback<List<ContactEntry>> callback : callbacks) {
                    deliver(callback, devices);
                }
            }
        });
    }

    @Override
    public void checkOfflinePasswordRequired(final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // The offline password flag is read in the background and reported on the main
                // thread.
                deliver(callback, security().isOfflinePswEnabled());
            }
        });
    }

    /**
     * The invitation setting last kept; the server is asked in the background and its answer is
     * kept and posted as kNotificationInvitationGet.
     */
    @Override
    public JSONObject getInvitationConfig() {
        // The refresh overwrites the cache and notifies only when the server returns a config; a
        // null answer keeps the old text.
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                JSONObject config = security().getInvitation();
                if (config != null) {
                    host.getDataManager().getLocalCache().saveInvitationText(config);
                    NotificationDispatcher.post("kNotificationInvitationGet", config);
                }
            }
        });
        // Returned before the background refresh has run, so it holds the value kept by an earlier
        // call.
        return host.getDataManager().getLocalCache().getInvitationText();
    }

    @Override
    public void hasEnteredDeviceList(final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                deliver(callback, security().hasEnteredDeviceList());
            }
        });
    }

    /**
     * The device list is tagged until the user has opened it once.
     */
    @Override
    public void loadDeviceListTag(final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // Negates hasEnteredDeviceList, so the two methods always report opposite values
                // for the same stored flag.
                deliver(callback, !security().hasEnteredDeviceList());
            }
        });
    }
}
