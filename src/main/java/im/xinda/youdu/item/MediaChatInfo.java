package im.xinda.youdu.item;

/**
 * Per-call state: Idle, then Connecting, then Conversational. reset() returns to Idle.
 */
public class MediaChatInfo {
    private Type type;

	private String sessionId;
	private String remoteName;
	private boolean floatWindow;
	private State state;
	private boolean called;
	private boolean mutedVideo;
	private boolean mutedAudio;
	private int retryCount;
	
	private long startTime;
	private int ringSeconds;
    private int callMode;

    private boolean sharing;
    private boolean speakerOn;
    private String channelKey;
    private long videoUserId;
    private CallSession inviteInfo;
    private boolean cameraSwitched;
	
	public boolean isCalled() {
		return called;
	}
	public int getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

    public MediaChatInfo.Type getType() {
        return type;
    }

    public void setType(MediaChatInfo.Type type) {
        this.type = type;
    }

    public int getCallMode() {
        return callMode;
    }
    public void setCallMode(int val) {
        callMode = val;
    }

	public boolean isMutedVideo() {
		return mutedVideo;
	}
	public void setMutedVideo(boolean mutedVideo) {
		this.mutedVideo = mutedVideo;
	}
	public boolean isMutedAudio() {
		return mutedAudio;
	}
	public void setMutedAudio(boolean mutedAudio) {
		this.mutedAudio = mutedAudio;
	}
	public boolean isConversational() {
		// Also requires startTime, which is only set by startConversation.
		return State.Conversational == state && startTime > 0;  
	}
	public boolean isConnecting() {
		return State.Connecting == state;  
	}
	public boolean isIdle() {
		return State.Idle == state;
	}

	/**
	 * A call is being set up or going on.
	 */
	public boolean isActive() {
		return State.Idle != state;
	}

	/**
	 * This side answers the call: startCalling (the call screen opened for an invitation) set called.
	 */
	public boolean isIncoming() {
		return called;
	}

	/**
	 * Whether this side's video is off (callers ask it as the own user's video-muted state, the one
	 * the engine reports for the other users).
	 */
	public boolean isLocalEnabled() {
		return mutedVideo;
	}

	/**
	 * The token to join the call's channel with.
	 */
	public String getChannelKey() {
		return channelKey;
	}

	public void setChannelKey(String channelKey) {
		this.channelKey = channelKey;
	}

	/**
	 * The user whose video the call shows.
	 */
	public long getVideoUserId() {
		return videoUserId;
	}

	public void setVideoUserId(long videoUserId) {
		this.videoUserId = videoUserId;
	}

	/**
	 * The room of the invitation being answered.
	 */
	public CallSession getInviteInfo() {
		return inviteInfo;
	}

	public void setInviteInfo(CallSession inviteInfo) {
		this.inviteInfo = inviteInfo;
	}

	public int getRingSeconds() {
		return ringSeconds;
	}
	public void setRingSeconds(int ringSeconds) {
		this.ringSeconds = ringSeconds;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Whole seconds since startConversation. For example, 90500 ms elapsed gives 90. The result is
	 * 0 when not in a call or if the clock is now earlier than startTime.
	 */
	public int getElapsedSeconds() {
		if(!isConversational())
			return 0;
		long now = System.currentTimeMillis();
		if(startTime == 0 || startTime > now)
			return 0;
		else
			return (int)(now - startTime)/1000;
		
	}
	
	public String getRemoteName() {
		return remoteName;
	}
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
	
	public State getState() {
		return state;
	}

	public boolean isSharing() {
		return sharing;
	}

	public void setSharing(boolean sharing) {
		this.sharing = sharing;
	}

	public boolean isFloatWindow() {
		return floatWindow;
	}
	public void setFloatWindow(boolean floatWindow) {
		this.floatWindow = floatWindow;
	}

	public MediaChatInfo() {
		state = State.Idle;
		type = Type.None;
	}

	/**
	 * called, retryCount, ringSeconds, callMode and speakerOn are kept across reset. sessionId
	 * becomes "" rather than null.
	 */
	public void reset() {
		remoteName = null;
		state = State.Idle;
		type = Type.None;
		floatWindow = false;
		sessionId = "";
		startTime = 0;
		mutedVideo = false;
		mutedAudio = false;
		sharing = false;
		cameraSwitched = false;
	}
	
	/**
	 * The answering side's setup sets called to true, the calling side's (startCalled) to false. Neither sets
	 * startTime.
	 */
	public void startCalling(String sessionId, boolean video) {
		state = State.Connecting;
		this.sessionId = sessionId;
		called = true;
		mutedVideo = video;
	}
	
	public void startCalled(String sessionId, boolean video) {
		state = State.Connecting;
		this.sessionId = sessionId;
		called = false;
		mutedVideo = video;
	}
	
	public void startConversation() {
		startTime = System.currentTimeMillis();
		state = State.Conversational;
	}

	/**
	 * The front/back camera was switched during this call.
	 */
	public boolean isCameraSwitched() {
		return cameraSwitched;
	}

	public void setCameraSwitched(boolean cameraSwitched) {
		this.cameraSwitched = cameraSwitched;
	}

	public boolean isSpeakerOn() {
		return speakerOn;
	}

	public void toggleSpeakerOn() {
	    speakerOn = !speakerOn;
	}

	@Override
	public String toString() {
		return "state:" + state + ",called:" + called + ",sessionId:" + sessionId + ",floatWindow:" + floatWindow + ",mutedVideo:" + mutedVideo + ",mutedAudio:" + mutedAudio + ",time:" + startTime;  
	}
	
	public enum State {
		Idle,
		Connecting,
		Conversational
	}

    public enum Type {
        None,
        DoubleMeeting,
        VideoConference
    }
}
