/*
 * Stand-in for the Agora RTC SDK's RtcEngine (the served SDK's native core can't load on this
 * host). A plain engine with no media, whose local switches take effect on nothing: the engines
 * of this process that join the same channel name see each other join, mute their video and
 * leave, and a speakerphone switch reports the new audio route, through the handlers as the SDK
 * does.
 */
package io.agora.rtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {

    public static final int USER_OFFLINE_QUIT = 0;
    public static final int AUDIO_ROUTE_EARPIECE = 1;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
    public static final int ERR_INVALID_APP_ID = 101;

    /** Engines present in each channel, by channel name. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static int nextUid = 1;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static String getErrorDescription(int error) {
        return error == ERR_INVALID_APP_ID ? "invalid app id" : "error " + error;
    }

    /** Joins channelName as uid (0 picks one); the other members and this handler hear of it. */
    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel != null) {
                return -1;
            }
            this.uid = uid != 0 ? uid : nextUid++;
            this.channel = channelName;
            List<RtcEngine> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelName, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        handler.onJoinChannelSuccess(channelName, this.uid, 0);
        for (RtcEngine other : others) {
            handler.onUserJoined(other.uid, 0);
            other.handler.onUserJoined(this.uid, 0);
        }
        return 0;
    }

    public int leaveChannel() {
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel == null) {
                return -1;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            others = new ArrayList<>(members);
            channel = null;
        }
        for (RtcEngine other : others) {
            other.handler.onUserOffline(uid, USER_OFFLINE_QUIT);
        }
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    /** The other members of the channel hear that this user's video was muted or unmuted. */
    public int muteLocalVideoStream(boolean muted) {
        for (RtcEngine other : channelMates()) {
            other.handler.onUserMuteVideo(uid, muted);
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        handler.onAudioRouteChanged(enabled ? AUDIO_ROUTE_SPEAKERPHONE : AUDIO_ROUTE_EARPIECE);
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    private List<RtcEngine> channelMates() {
        synchronized (CHANNELS) {
            List<RtcEngine> mates = new ArrayList<>();
            List<RtcEngine> members = channel == null ? null : CHANNELS.get(channel);
            if (members != null) {
                for (RtcEngine member : members) {
                    if (member != this) {
                        mates.add(member);
                    }
                }
            }
            return mates;
        }
    }
}
