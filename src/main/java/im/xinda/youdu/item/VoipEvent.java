package im.xinda.youdu.item;

import im.xinda.youdu.model.AgoraModel;

/**
 * One change of a call room pushed by the server: who did what (invite, join, leave, …) and the
 * room as it is after the change. Events sort by their id, the server's order.
 */
public class VoipEvent extends CallSession implements Comparable<VoipEvent> {
    private final long id;
    private final long userId;
    private final AgoraModel.Action action;
    public CallSession inviteInfo;

    public VoipEvent(long id, long userId, AgoraModel.Action action) {
        super(true);
        this.id = id;
        this.userId = userId;
        this.action = action;
    }

    /**
     * Takes over the room's state.
     */
    public void setCallSession(CallSession info) {
        this.inviteInfo = info;
        setSessionId(info.getSessionId());
        setChannelId(info.getChannelId());
        setDevId(info.getDeviceId());
        setMembers(info.getMembers());
        setJoined(info.joined);
        setVoipType(info.getVoipType());
        setOngoing(!info.isClosed());
    }

    public long getUserId() {
        return userId;
    }

    public AgoraModel.Action getAction() {
        return action;
    }

    public boolean isInvited(long gid) {
        return action == AgoraModel.Action.Invite && containsMember(gid);
    }

    @Override
    public int compareTo(VoipEvent other) {
        return Long.compare(id, other.id);
    }
}
