package im.xinda.youdu.testing;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.SessionPage;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.utils.Callback;

/**
 * Acts as a user of the stand-in server (stubs/host/im/xinda/youdu/stubs/org.json: alice 10001, bob 10002,
 * carol 10003, password "<name>-pass", enterprise 707070) through the app's own model calls.
 * Login goes as the login screen makes it: the models are dropped (AppSessionManager.clearSessions), then
 * CurrentUser.loginWithUserName runs through ApiManager to the stand-in; the outcome is the app's
 * kLoginSuccNotification or kLoginFailNotification. The server keeps its state for the whole run.
 */
public final class StandInLogin {
	public static final int BUIN = 707070;

	/** The outcome: gid on success; code and message on failure. */
	public long gid;
	public Integer failCode;
	public String failMessage;
	private boolean done;

	private StandInLogin() {
	}

	/** Logs in with the right password and returns the account's models. */
	public static AppModelManager2 as(String account) {
		StandInLogin r = attempt(account, BUIN, account + "-pass");
		if (r.failCode != null)
			throw new AssertionError("login of " + account + " failed: " + r.failCode + " " + r.failMessage);
		Screen.waitFor(() -> AppRuntime.getModelManager().getAccountInfo().getGid() == r.gid);
		return AppRuntime.getModelManager();
	}

	public static StandInLogin attempt(String account, int buin, String password) {
		StandInLogin r = new StandInLogin();
		NotificationDispatcher.register(r);
		AppSessionManager.clearSessions();
		CurrentUser.getInstance().loginWithUserName(account, buin, password);
		Screen.waitFor(() -> r.done);
		NotificationDispatcher.unregister(r);
		return r;
	}

	/** Opens the single session with peerGid and sends text; returns the session id once the server numbered the message. */
	public static String sendText(AppModelManager2 models, long peerGid, String text) {
		String sid = SessionInfo.build(models.getAccountInfo().getGid(), peerGid);
		models.getSessionModel().createSingleSession(peerGid);
		Screen.waitFor(() -> models.getSessionModel().findSession(sid) != null);
		long before = models.getSessionModel().findSession(sid).getMaxMsgId();
		models.getMessageModel().sendText(sid, text);
		Screen.waitFor(() -> models.getSessionModel().findSession(sid).getMaxMsgId() > before);
		return sid;
	}

	/** The session's row as the session list loads it (SessionManager.loadSessionPage): session and shown message, or null. */
	public static Pair<SessionInfo, MessageInfo> listed(AppModelManager2 models, String sessionId) {
		AtomicReference<SessionPage> page = new AtomicReference<>();
		Callback<SessionPage> cb = p -> page.compareAndSet(null, p.getState() == 1 ? p : null);
		// a call made while a pass runs only asks for one more pass, with the earlier caller's callback
		Screen.waitFor(() -> {
			models.getSessionModel().loadSessionPage(cb);
			return page.get() != null;
		});
		List<SessionInfo> sessions = page.get().getSessions();
		for (int i = 0; i < sessions.size(); i++)
			if (sessions.get(i).getSessionId().equals(sessionId))
				return Pair.create(sessions.get(i), page.get().getMessages().get(i));
		return null;
	}

	@NotificationHandler(name = "kLoginSuccNotification")
	private void onLoginSucc(long gid) {
		this.gid = gid;
		done = true;
	}

	@NotificationHandler(name = "kLoginFailNotification")
	private void onLoginFail(int code, String message) {
		failCode = code;
		failMessage = message;
		done = true;
	}
}
