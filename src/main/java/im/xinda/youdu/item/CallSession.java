package im.xinda.youdu.item;

import java.util.ArrayList;
import java.util.List;

/**
 * A voice or video call room of a session: its channel, the members in it and whether the call
 * is still going on.
 */
public class CallSession {
    private String sessionId;
    private String channelId;
    private String deviceId;
    private List<Long> members = new ArrayList<>();
    List<Long> joined = new ArrayList<>();
    private int voipType;
    private boolean ongoing;

    public CallSession(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * The device the own account joined from, when it did.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDevId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<Long> getMembers() {
        return members;
    }

    public void setMembers(List<Long> members) {
        this.members = members == null ? new ArrayList<Long>() : members;
    }

    public boolean containsMember(long gid) {
        return members.contains(gid);
    }

    /**
     * The members who are in the call, not only invited to it.
     */
    public void setJoined(List<Long> joined) {
        this.joined = joined;
    }

    public boolean hasJoined(long gid) {
        return joined.contains(gid);
    }

    /**
     * 0 for a voice call, 1 for a video call.
     */
    public int getVoipType() {
        return voipType;
    }

    public void setVoipType(int voipType) {
        this.voipType = voipType;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public boolean isClosed() {
        return !ongoing;
    }

    /**
     * Fewer than two members are left in the room (invited or in it): the other side of a
     * one-to-one call has gone, whether or not the server closed the call with it.
     */
    public boolean isConnecting() {
        return members.size() < 2;
    }

    /**
     * Someone is still in the room, waiting for others to join.
     */
    public boolean isWaiting() {
        return !members.isEmpty();
    }
}
