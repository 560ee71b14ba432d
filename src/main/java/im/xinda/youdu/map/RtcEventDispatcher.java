/*
 * Fans out RTC engine callbacks from one IRtcEngineEventHandler to every registered
 * AgoraEventHandler. Events that have no matching listener method become onExtraCallback calls
 * carrying an integer code and arguments. It also remembers each remote uid's video mute state
 * from decoded-video and mute events. Callers register listeners, hand getHandler() to the engine,
 * and can query or clear the recorded mute states.
 */
package im.xinda.youdu.map;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import media.rtc.engine.AgoraEventHandler;
import im.xinda.youdu.lib.notification.NotificationDispatcher;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.concurrent.ConcurrentHashMap;

public class RtcEventDispatcher {

    private final Context context;
    /**
     * Used as a concurrent set, so the value 0 is never read and adding the same handler twice
     * keeps one entry. Listeners can be added or removed while an event is being dispatched
     * without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<AgoraEventHandler, Integer> listeners = new ConcurrentHashMap<>();
    /**
     * Keyed by the int uid widened to long with sign extension; true means the uid's video is
     * muted.
     */
    private final LongSparseArray<Boolean> muteStates = new LongSparseArray<>();

    public RtcEventDispatcher(Context context) {
        this.context = context;
    }

    public void clearMuteStates() {
        muteStates.clear();
    }

    /**
     * Returns null for a uid with no recorded event since the last clear, so callers handle three
     * states: true, false and null.
     */
    public Boolean getMuteState(long uid) {
        return muteStates.get(uid);
    }

    public void addListener(AgoraEventHandler handler) {
        listeners.put(handler, 0);
    }

    public void removeListener(AgoraEventHandler handler) {
        listeners.remove(handler);
    }

    // Handles RtcEngine events and forwards them to each registered listener.
    private final IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
            // A decoded first frame marks the uid as not muted. The state is stored inside the
            // loop, so it is recorded only when at least one listener is registered.
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
                muteStates.put(uid, false);
            }
        }

        @Override
        public void onUserJoined(final int uid, final int elapsed) {
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(final int uid, final int reason) {
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            // Forwarded as code 6 with the uid and flag; the flag is also stored for the uid,
            // again only when a listener exists.
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onExtraCallback(6,
                        uid, muted);
                muteStates.put(uid, muted);
            }
        }

        @Override
        public void onRemoteVideoStats(final RemoteVideoStats stats) {
            for (AgoraEventHandler handler : listeners.keySet()) {
                // Forwarded as code 10 with the stats object.
                handler.onExtraCallback(10,
                        stats);
            }
        }

        @Override
        public void onRtcStats(RtcStats stats) {

        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // A null speaker array is dropped before any listener sees it.
            if (speakers == null) {
                return;
            }

            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onExtraCallback(
                        8,
                        (Object) speakers);
            }
        }

        @Override
        public void onLastmileQuality(int quality) {

        }

        @Override
        public void onError(int error) {
            // Code 9 carries the error number and the engine's text description. For error 101 the
            // notification is posted inside the loop, so it goes out once per listener and not at
            // all when none are registered.
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onExtraCallback(
                        9,
                        error, RtcEngine.getErrorDescription(error));

                if (error == 101) {
                    NotificationDispatcher.post("kAgoraAppIdErrorNotificaiton", new Object[0]);
                }
            }
        }

        @Override
        public void onStreamMessage(final int uid, final int streamId, final byte[] data) {
            for (AgoraEventHandler handler : listeners.keySet()) {
                // Forwarded as code 3 with the uid and raw bytes; streamId is not passed on.
                handler.onExtraCallback(3, uid, data);
            }
        }

        @Override
        public void onStreamMessageError(final int uid, final int streamId, final int error, final int missed,
                                         final int cached) {
            // Reuses code 9 from onError, so listeners see this as an error with a built message;
            // e.g. uid -1, missed 2 and cached 5 give "on stream msg error 4294967295 2 5".
            for (AgoraEventHandler handler : listeners.keySet()) {
                // uid is reported as an unsigned 32-bit value
                String uuid = String.valueOf(uid & 0xFFFFFFFFL);
                handler.onExtraCallback(
                        9,
                        error, "on stream msg error " + uuid + " " + missed + " " + cached);
            }
        }

        @Override
        public void onConnectionLost() {
            // Lost and interrupted connections both send code 13 with 3, so listeners cannot tell
            // them apart.
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onExtraCallback(
                        13,
                        3);
            }
        }

        @Override
        public void onConnectionInterrupted() {
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onExtraCallback(
                        13,
                        3);
            }
        }

        @Override
        public void onWarning(int warn) {

        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {

        }

        @Override
        public void onLeaveChannel(RtcStats stats) {

        }

        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed) {
            // A rejoin is reported through the listener's onJoinChannelSuccess, the same as a
            // first join.
            for (AgoraEventHandler handler : listeners.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onAudioRouteChanged(final int routing) {
            for (AgoraEventHandler handler : listeners.keySet()) {
                // Forwarded as code 18 with the new routing value.
                handler.onExtraCallback(
                        18, routing);
            }
        }

    };

    /**
     * Listeners are called only from this instance's callbacks.
     */
    public IRtcEngineEventHandler getHandler() {
        return handler;
    }

}
