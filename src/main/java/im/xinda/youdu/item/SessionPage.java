package im.xinda.youdu.item;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;

import java.util.List;

/**
 * The session list as it loads: state 4 carries only the total, state 1 the sessions with the
 * last message of each (same index).
 */
public class SessionPage {
    private int state;
    private int total;
    private List<SessionInfo> sessions;
    private List<MessageInfo> messages;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<SessionInfo> getSessions() {
        return sessions;
    }

    public void setSessions(List<SessionInfo> sessions) {
        this.sessions = sessions;
    }

    public List<MessageInfo> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageInfo> messages) {
        this.messages = messages;
    }
}
