/*
 * Sends device and session requests to the server: QR-code login scan and confirm, invitations,
 * the device list, remote wipe and the wipe list. Each network method posts JSON through
 * CipherHttpClient and turns the reply into a boolean, list, pair or JSONObject in a
 * DownloadCallback. A few methods instead read local settings: the config store, and a Common
 * SharedPreferences flag recording whether the device list was opened.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.ContactEntry;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

//QRCode
//设备安全等
public class SecurityService {
	/**
	 * Source of the file cache and the config store.
	 */
	private DataManager helper;
	private PreferenceStore session;
	
	protected SecurityService(DataManager dataManager) {
		this.helper = dataManager;
		session = this.helper.getFileCache();
	}
	// 扫码登录
	public boolean scanQRCode(String uuid) {
		JSONObject req = new JSONObject();
		req.put("uuid", uuid);
		boolean result = CipherHttpClient.post(YDURL.QRCode.Scan, req.toJSONString(), new DownloadCallback<Boolean>() {
			public Boolean onSuccess(YDHttpResponse response) {
				return true;
			}
			
			@Override
			public Boolean onFailure(YDHttpResponse response) {
				return false;
			}
		});
		return result;
	}
	
	//手机确认登录
	public boolean confirmQRLogin(int action, String uuid, int type) {
		JSONObject req = new JSONObject();
		req.put("uuid", uuid);
		// The action field takes the type argument; the action argument only decides whether type
		// is set to login_monitor, which happens when it is 3.
		req.put("action", type);
		if(action == 3)
		{
			req.put("type", "login_monitor");
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("req", req);
		boolean result = CipherHttpClient.post(YDURL.QRCode.Confirm, jsonObject.toJSONString(), new DownloadCallback<Boolean>() {
			public Boolean onSuccess(YDHttpResponse response) {
				return true;
			}
			
			@Override
			public Boolean onFailure(YDHttpResponse response) {
				return false;
			}
		});
		return result;
	}
	
	public JSONObject  getInvitation(){
		JSONObject result = CipherHttpClient.postJson(YDURL.Invitation.INVITATION_GET, new DownloadCallback<JSONObject>() {
			public JSONObject onSuccess(YDHttpResponse response) {
				// Copies only these four fields from the reply; missing booleans read as false and
				// missing strings as null.
				boolean enable = response.getJsonBody().getBooleanValue("enable");
				String template = response.getJsonBody().getString("template");
				String url = response.getJsonBody().getString("url");
				boolean enableSms = response.getJsonBody().getBooleanValue("enableSms");
				JSONObject response2 = new JSONObject();
				response2.put("enable", enable);
				response2.put("template", template);
				response2.put("url", url);
				response2.put("enableSms", enableSms);
				return response2;
			}
			
			public JSONObject onFailure(YDHttpResponse response) {
				return null;
			}
		});
		return result;
	}
	/**
	 * Fire and forget: both outcomes return null and nothing is reported back.
	 */
	public void sendInviteSms(List<Long> gids, String content){
		JSONObject req = new JSONObject();
		req.put("gids", gids);
		req.put("content", content);
		CipherHttpClient.post(YDURL.Invitation.INVITE_SMSSEND, req.toJSONString(), new DownloadCallback<Object>() {
			public Object onSuccess(YDHttpResponse response) {
				return null;
			}
			
			@Override
			public Object onFailure(YDHttpResponse response) {
				return null;
			}
		});
	}
	// 获取设备列表
	public List<ContactEntry> getDeviceList() {
		// Posts an empty JSON object; returns null on failure or when items is missing.
		List<ContactEntry> resultList = CipherHttpClient.post(YDURL.Security.DeviceList, "{}", new DownloadCallback<List<ContactEntry>>() {
			public List<ContactEntry> onSuccess(YDHttpResponse response) {
				JSONArray devices = response.getJsonBody().getJSONArray("items");
				return parseDevices(devices);
			}
			
			@Override
			public List<ContactEntry> onFailure(YDHttpResponse response) {
				return null;
			}
		});
		return resultList;
	}
	
	public Pair<Boolean, List<WipeInfo>> getWipeList() {
		JSONObject object = new JSONObject();
		object.put("deviceId", DeviceInfo.getDeviceId(AppRuntime.instance.getContext()));
		// The first value of the pair is true when the cURL code is nonzero or the error code is
		// 5, whatever the outcome. The second is the parsed items, or null on failure, without a
		// body, or without items.
		Pair<Boolean, List<WipeInfo>> result = CipherHttpClient.postWithLog(YDURL.Security.WIPELIST, object.toJSONString(), new DownloadCallback<Pair<Boolean, List<WipeInfo>>>() {
			public Pair<Boolean, List<WipeInfo>> onSuccess(YDHttpResponse response) {
				JSONObject jsonBody = response.getJsonBody();
				if(jsonBody == null)
				{
					return new Pair<>(response.getCUrlCode() != 0 || response.getErrorCode() == 5, null);
				}
				JSONArray items = response.getJsonBody().getJSONArray("items");
				return new Pair<>(response.getCUrlCode() != 0 || response.getErrorCode() == 5, parseWipeInfos(items));
			}
			
			@Override
			public Pair<Boolean, List<WipeInfo>> onFailure(YDHttpResponse response) {
				return new Pair<>(response.getCUrlCode() != 0 || response.getErrorCode() == 5,  null);
			}
		});
		return result;
	}
	
	// 远程删除设备
	public boolean wipeDevice(String deviceId) {
		JSONObject req = new JSONObject();
		req.put("deviceId", deviceId);
		boolean result = CipherHttpClient.post(YDURL.Security.DeviceWipe, req.toJSONString(), new DownloadCallback<Boolean>() {
			@Override
			public Boolean onSuccess(YDHttpResponse response) {
				return true;
			}

			@Override
			public Boolean onFailure(YDHttpResponse response) {
				return false;
			}
		});
		return result;
	}
	
	public boolean reportDeviceWiped(long gid, String deviceId) {
		JSONObject req = new JSONObject();
		req.put("deviceId", deviceId);
		req.put("gid", gid);
		boolean result =  CipherHttpClient.postWithLog(YDURL.Security.DeviceWiped, req.toJSONString(), new DownloadCallback<Boolean>() {
			@Override
			public Boolean onSuccess(YDHttpResponse response) {
				return true;
			}
			
			@Override
			public Boolean onFailure(YDHttpResponse response) {
				return false;
			}
		});
		return result;
	}
	
	/**
	 * Maps each device onto ContactEntry fields: id to userId, name to displayName, label to
	 * avatar, login time to timeSeconds and flag to type.
	 */
	private List<ContactEntry> parseDevices(JSONArray items)
	{
		if(items == null)
		{
			return null;
		}
		List<ContactEntry> list = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			ContactEntry deviceInfo = new ContactEntry();
			JSONObject jsonObject = items.getJSONObject(i);
			deviceInfo.setUserId(jsonObject.getString("deviceId"));
			deviceInfo.setDisplayName(jsonObject.getString("deviceName"));
			deviceInfo.setAvatar(jsonObject.getString("deviceLabel"));
			deviceInfo.setTimeSeconds(jsonObject.getLongValue("loginTime"));
			deviceInfo.setType(jsonObject.getIntValue("flag"));
			list.add(deviceInfo);
		}
		return list;
	}
	
	/**
	 * Returns null for a missing array, otherwise one WipeInfo per element, read from its buin and
	 * gid values.
	 */
	private List<WipeInfo> parseWipeInfos(JSONArray jsonArray)
	{
		if(jsonArray == null)
		{
			return null;
		}
		List<WipeInfo> list = new ArrayList<>();
		for(int i = 0; i < jsonArray.size(); i++)
		{
			WipeInfo wipeInfo = new WipeInfo();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			wipeInfo.setStartTime(jsonObject.getLongValue("buin"));
			wipeInfo.setEndTime(jsonObject.getLongValue("gid"));
			list.add(wipeInfo);
		}
		return list;
	}
	
	/**
	 * Case-insensitive, so only a stored TRUE, True or true enables it; any other content reads as
	 * false.
	 */
	public boolean isOfflinePswEnabled(){
		return "true".equalsIgnoreCase(
				helper.getConfigStore().get("offlinePswEnable",true).content);
	}
	
	/**
	 * Flag kept in the Common SharedPreferences file (mode 0), false until it is first set.
	 */
	public boolean hasEnteredDeviceList()
	{
		return AppRuntime.instance.getContext().getSharedPreferences("Common",0).getBoolean("hasEnterDeviceList",false);
	}
	
	public void setHasEnteredDeviceList(boolean has)
	{
		AppRuntime.instance.getContext().getSharedPreferences("Common",0).edit().putBoolean("hasEnterDeviceList",has).apply();
	}

}
