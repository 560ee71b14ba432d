/*
 * Builds one assistant entry for display. The constructor looks up the session and the menu
 * through AppRuntime's model manager, so AppRuntime.instance must be ready first. It also chooses
 * the type and hint from the session id. isUsable then combines the enabled flag with whether a
 * menu was found.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.utils.ResourceUtils;

@SuppressWarnings("unused")
public class AssistantItem {
    private String sessionId;
    private String title;
    private String hint;
    private JSONObject extraInfo;
    private boolean enabled;
    private int type;
    private SessionInfo session;

    public AssistantItem(String sessionId, String title, boolean enabled) {
        session = AppRuntime.instance.getModelManager().getSessionModel().findSession(sessionId);
        this.sessionId = sessionId;
        this.title = title;
        this.enabled = enabled;

        // Only the exact id assistant-10000 gets type 1 and the fixed suggestions string; any
        // other id gets type 0 and a title built from the looked-up session. A null sessionId
        // throws here.
        if (sessionId.equals("assistant-10000")) {
            this.type = 1;
            this.hint = ResourceUtils.getString(AppResources.StringRes.suggestions);
        } else {
            this.type = 0;
            this.hint = MessageHelper.buildSessionTitle(session);
        }

        this.extraInfo = AppRuntime.instance.getModelManager().getAssistantHelper().getMenu(sessionId);
    }

    /**
     * Returns false when getMenu gave null, even if enabled is true; setExtraInfo can change the
     * outcome later.
     */
    public boolean isUsable() {
        return enabled && extraInfo != null;
    }

    public JSONObject getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
