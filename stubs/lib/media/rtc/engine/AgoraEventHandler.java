/*
 * Stand-in for the vendor's call-engine wrapper (not published anywhere): the listener that the
 * call screens and the RTC event dispatcher share. The first commit names it under three packages
 * (media.rtc.engine, rtc.call.model, agora.voip.engine); this is the one type, and its callers
 * point here.
 */
package media.rtc.engine;

public interface AgoraEventHandler {

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onUserJoined(int uid, int elapsed);

    /**
     * Other engine events by code, with their values: 3 stream message (uid, data), 6 remote
     * video muted (uid, muted), 8 speaker volumes (AudioVolumeInfo[]), 9 error (code, text),
     * 10 remote video stats, 13 connection lost or interrupted (3), 18 audio route (route).
     */
    void onExtraCallback(int type, Object... data);
}
