/*
 * Sends chat actions for a session either to the assistant model, for help-desk sessions, or to
 * the general message model, and supplies each session's menu bar. For the file-assistant session
 * it builds and saves a one-time welcome message and records a preference flag, so the welcome is
 * added at most once across all sessions. Menus come from built-in JSON for the help-desk session
 * or from cached server config. Button clicks run on the global executor, and their result
 * callbacks run on the main executor. Static helpers build the JSON bodies for text, image, file
 * and message-id messages.
 */
package im.xinda.youdu.model;

import android.graphics.Point;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.PreferenceStore;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

public class AssistantHelper extends CacheModel {
	private AppModelManager2 app;
	/**
	 * Key-value store taken from the data manager's file cache; it holds the welcome-added flag.
	 */
	private PreferenceStore settings;
	
	@Override
	protected void onEvent(String observable, ArrayList<Long> eventIDs, String additional) {
		
	}
	protected AssistantHelper(AppModelManager2 app) {
		this.app = app;
		if (this.settings == null) {
			this.settings = app.getDataManager().getFileCache();
		}
	}
	
	@Override
	public MessageInfo getFirstMessage(String sessionId)  {
		SessionInfo sessionInfo = app.getSessionModel().findSession(sessionId);
		// A welcome is built only when the stored message at the session's first id is missing and
		// the flag is unset. The flag is set only after saveMessageSync succeeds, so a failed save
		// is retried on the next call.
		if (sessionInfo.isFileAssistant()) {
			if (app.getDataManager().getMemberStore().getMessage(sessionId, sessionInfo.getFirstMsgId()) == null && !isFirstMessageAdded()) {
				MessageInfo msg = buildMessageInfo(sessionInfo);
				if (msg != null && app.getDataManager().saveMessageSync(msg)) {
					markFirstMessageAdded();
					return msg;
				}
			}
		}
		return null;
	}
	
	private void markFirstMessageAdded() {
		// The key is fixed, so one flag covers every file-assistant session.
		settings.putString("kAddFileAppFirstMessageInfo", "1");
	}
	
	private  boolean  isFirstMessageAdded() {
		String v = settings.getString("kAddFileAppFirstMessageInfo"); 
		return "1".equals(v);
	}
	
	private MessageInfo buildMessageInfo(SessionInfo session) {
		// With no app info for the display session id, no welcome is built and the caller returns
		// null.
		AppInfo app = this.app.getFileModel().getApp(session.getDisplaySessionId(), false);
		if (app == null)
			return null;
		
		MessageInfo msg = new MessageInfo();
		msg.setSessionId(session.getSessionId());
		msg.setMsgId(session.getFirstMsgId());
		// When the first id equals the max id, the welcome takes the later of now and the
		// session's active time. Otherwise the first id is scaled by 1000, so id 1700000000 gives
		// 1700000000000, and negative ids clamp to 0.
		if (session.getFirstMsgId() == session.getMaxMsgId())
			msg.setSendTime(Math.max(System.currentTimeMillis(), session.getActiveTime()));
		else 
			msg.setSendTime(Math.max(0L, session.getFirstMsgId() * 1000L));
		msg.setSender(0L);
		msg.setContent(buildTextJson(AssistantModel.buildWelcomeContent()));
		msg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
		return msg;
	}
	
	/**
	 * Wraps plain text as a msgType 0 body whose "text" array holds one object with a "txt" field.
	 */
	public static String buildTextJson(String txt) {
		JSONObject msgJson = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject txtJson = new JSONObject();
		txtJson.put("txt", txt);
		array.add(txtJson);
		msgJson.put("text", array);
		msgJson.put("msgType", 0);
		return JSON.toJSONString(msgJson);
	}
	
	@Override
	public JSONObject getMenu(String sessionId) {
		String menuInfo = null;
		if ("assistant-10000".equals(sessionId)) {
			if (ApiManager.getInstance().getAuthManager().IsAuthed()) {
				menuInfo = "{\n"
						+ "     \"button\":[\n"
						+ "     {  \n"
						+ "          \"type\":\"view\",\n"
						+ "          \"name\":\"" + ResourceUtils.getString(R.string.usage_guide) +"\",\n"
						+ "          \"url\":\"" + YDURL.Html.FaqIndex.getUrl() +"\"\n"
						+ "      }]\n"
						+ " }";
			} else {
				menuInfo = "{\n"
						+ "    \"button\": [\n" 
						+ "        {\n" 
						+ "            \"type\": \"click\",\n" 
						+ "            \"name\": \"" +  ResourceUtils.getString(R.string.faq) +"\",\n" 
						+ "            \"key\": \"youdu://acquire_problem_list\"\n"  
						+ "        },\n" 
						+ "        {\n" 
						+ "            \"type\": \"click\",\n" 
						+ "            \"name\": \"" +  ResourceUtils.getString(R.string.contact_me) +"\",\n" 
						+ "            \"key\": \"youdu://open_mobile\"\n"  
						+ "        }\n"  
						+"    ]\n"
						+ "}";
			}
		} else {
			// Other sessions use only a cached config whose status is NATIVE_OK, and no request is
			// made here.
			CommonConfigResult ret = app.getDataManager().getConfigStore().getCachedConfig(sessionId);
			if (ret.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
				menuInfo = ret.content;
			}
		}
		
		if (menuInfo == null) {
			return null;
		}
		// If the JSON fails to parse, the error is logged and null is returned, the same as having
		// no menu.
		try {
			return JSON.parseObject(menuInfo);
		} catch (Exception e) {
			LogUtils.error(e.toString());
		}
		
		return null;
	}
	
	@Override
	public  void refreshButtonBar(final String sessionId) {
		TaskExecutors.getGlobalExecutor().post(new Task() {
			
			@Override
			public void run() throws Exception {
				try {
					boolean needRequest = true;
					long vs = 0;
					CommonConfigResult cached = app.getDataManager().getConfigStore().getCachedConfig(sessionId);
					if (cached.keyResult == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
						long lastCacheTime = cached.cacheTime;
						long current = System.currentTimeMillis();
						// a menu cached within the last 10 seconds is not requested again
						needRequest = ((current - lastCacheTime > 10 * 1000) || current < lastCacheTime);
						// The cached version is passed to requestConfig. It stays 0 when nothing
						// valid is cached.
						vs = cached.version;
					}
					
					if (needRequest) {
						CommonConfigResult ret = app.getDataManager().getConfigStore().requestConfig(sessionId, vs);
						// Only an HTTP_OK reply is parsed and posted to listeners. Other results
						// leave the current menu unchanged.
						if (ret.keyResult == CommonConfigResult.KeyCommonResult.HTTP_OK) {
							try {
								JSONObject menuInfo = JSON.parseObject(ret.content);
								NotificationDispatcher.post("kAppCustomButtonBarUpdated", menuInfo);
							} catch (Exception e) {
								LogUtils.error(e.toString());
							}
						}
					}
				} catch (Exception e) {
					// Any failure is logged rather than thrown out of the task.
					LogUtils.error(e.toString());
				}
			}
		});
	}
	
	
	@Override
	public void handleButtonClick(String sessionId, String buttonKey, Callback<Boolean> callback) {
		TaskExecutors.getGlobalExecutor().post(new Task() {
			@Override
			public void run() throws Exception {
				long startTime = System.currentTimeMillis();
				boolean success = true;
				//检查本地菜单
				switch (buttonKey) {
					// Replies with the assistant model's latest message. The result is false when
					// there is none.
					case "youdu://acquire_problem_list": {
						MessageInfo msg = app.getAssistantModel().getLastMessage(true);
						success = (msg != null);
						if (msg != null) {
							NotificationDispatcher.post("kAssistantHelperMessage", msg);
						}
						break;
					}
					case "youdu://open_mobile": {
						// Only posts a notification for the UI to open the mobile view. Success
						// stays true.
						NotificationDispatcher.post("kAssistantHelperOpenMobileView");
						break;
					}
					default: {
						// Other keys go to the server with the session id's own-gid suffix
						// trimmed, and the server's answer becomes the result.
						success = app.getDataManager().getConfigStore().sendClickEvent(SessionInfo.trimOwnGidSuffix(sessionId), buttonKey);
						break;
					}
				}

				// Delay example: if handling took 120 ms, the callback waits 380 ms more. If it
				// took 600 ms, the delay clamps to 0.
				final boolean handledResult = success;
				// the result is delivered no earlier than 500 ms after the click
				TaskExecutors.getMainExecutor().postDelayed(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(handledResult);
                        }
                    }, Math.max(0L, 500L - System.currentTimeMillis() + startTime));
			}
		});
	}
	
	@Override
	public void sendImage(String sessionId, String path, boolean original) {
		// Every send, resend and query method below uses the same test to pick the assistant model
		// or the message model.
		if (SessionInfo.isAssistantSession(sessionId)) {
			app.getAssistantModel().sendImage(path, original);
		} else {
			app.getMessageModel().sendImageOrOriginal(sessionId, path, original);
		}
	}
	
	@Override
	public void sendFile(String sessionId, String path) {
		if (SessionInfo.isAssistantSession(sessionId)) {
			app.getAssistantModel().sendFile(path);
		} else {
			app.getMessageModel().sendFile(sessionId, path);
		}
	}

	@Override
	public void sendText(String sessionId, String text) {
		if (SessionInfo.isAssistantSession(sessionId)) {
			// the text goes to the help desk as a text message (AssistantModel.sendText builds and sends it)
			app.getAssistantModel().sendText(text);
		} else {
			app.getMessageModel().sendText(sessionId, text);
		}
	}

	@Override
	public void resendMessage(String sessionId, long msgId) {
		if (SessionInfo.isAssistantSession(sessionId)) {
			app.getAssistantModel().resendMessage(msgId);
		} else {
			app.getMessageModel().retryMessageAsync(sessionId, msgId);
		}
	}

	@Override
	public void queryMessages(String sessionId, long startMsgId, long endMsgId, Callback<Pair<Boolean, MessageInfo[]>> callback) {
		if (SessionInfo.isAssistantSession(sessionId)) {
			app.getAssistantModel().loadMessagesAround(startMsgId, endMsgId, callback);
		} else {
			app.getMessageModel().queryMessagesBetween(sessionId, startMsgId, endMsgId, callback);
		}
	}

	@Override
	public  void queryRecentMessages(String sessionId, long endMsgId, int count, Callback<MessageInfo[]> callback) {
		if (SessionInfo.isAssistantSession(sessionId)) {
			app.getAssistantModel().loadMessages(endMsgId, count, callback);
		} else {
			// Lower bound 0 means no start limit: up to count messages ending at endMsgId.
			app.getMessageModel().queryMessagesWithLimit(sessionId,0L, endMsgId, count, callback);
		}
	}
	
	/**
	 * Body for a msgType 15 message whose text content is the given message id, tagged with
	 * clientType 3.
	 */
	public static JSONObject buildContentJson(String messageId) {
		JSONObject contentJson = new JSONObject();
		contentJson.put("msgType", 15);
		JSONObject text = new JSONObject();
		text.put("content", messageId);
		contentJson.put("text", text);
		contentJson.put("clientType", 3);
		return contentJson;
	}
	
	/**
	 * Returns the message body and the image info as a pair. It returns null when the file is
	 * missing or its decoded size is not positive.
	 */
	public static Pair<JSONObject, JSONObject> buildImageMessage(String imageFile, boolean forceOrigin) {
		File img = new File(imageFile);
		if (!img.exists()) {
			LogUtils.error("send a file is not exist " + imageFile);
			return null;
		}

		// 处理加密文件
		String tmpDecryptDir = FileUtils.decryptToTemp(imageFile, img.getName());
		// An encrypted source is decrypted to a temp copy. Later reads use that copy, and it is
		// always marked as original.
		if (tmpDecryptDir != null) {
			imageFile = tmpDecryptDir + "/" + img.getName();
			forceOrigin = true;
		}

		Point size = ImageUtils.getImageSize(imageFile);
		if (size.x <= 0 || size.y <= 0) {
			LogUtils.error("wrong image size" + JSON.toJSONString(size));
			return null;
		}
		
		JSONObject imageInfo = new JSONObject();
		imageInfo.put("id", CipherHttp.FileId(imageFile));
		imageInfo.put("name", img.getName());
		imageInfo.put("width", size.x);
		imageInfo.put("height", size.y);
		// Size is read from the file actually used, which may be the decrypted copy, while the
		// name comes from the path passed in.
		imageInfo.put("size", new File(imageFile).length());
		// GIFs are always flagged as original, whatever forceOrigin is.
		imageInfo.put("isOrig", forceOrigin || FileUtils.isGifFile(imageFile));
		
		JSONObject msgContent = new JSONObject();
		msgContent.put("msgType", 16);
		msgContent.put("img", imageInfo);
		msgContent.put("clientType", 3);
		
		if (LogUtils.isDebugBuild) {
			LogUtils.debug("content is" + msgContent.toJSONString());
		}
		
		return new Pair<JSONObject, JSONObject>(msgContent, imageInfo);
	}
	
	/**
	 * Body for a msgType 18 message with the file's id, name and byte size. It returns null for a
	 * missing file.
	 */
	public static JSONObject buildFileMessage(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			LogUtils.error("send a file is not exist " + filePath);
			return null;
		}
		JSONObject fileJson = new JSONObject();
		JSONObject fileInfo = new JSONObject();
		fileInfo.put("id", CipherHttp.FileId(filePath));
		fileInfo.put("name", file.getName());
		fileInfo.put("size", file.length());
		fileJson.put("msgType", 18);
		fileJson.put("file", fileInfo);
		if (LogUtils.isDebugBuild) {
			LogUtils.debug("content is" + fileJson.toJSONString());
		}
		
		// clientType is added after the debug log, so the logged content does not show it.
		fileJson.put("clientType", 3);
		return  fileJson;
	}
}
