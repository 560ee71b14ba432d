/*
 * Stand-in for the vendor's call-engine wrapper (not published anywhere). Owns the RTC engine of
 * the call screens: start() creates it with the app's RtcEventDispatcher as its handler, and
 * joins, leaves, previews and the video views go through here. The views are plain SurfaceViews,
 * as the stand-in engine renders no media.
 */
package media.rtc.engine;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceView;

import im.xinda.youdu.item.MediaChatInfo;
import im.xinda.youdu.map.RtcEventDispatcher;

import io.agora.rtc.RtcEngine;

public class AgoraVideoManager {

    private final Context context;
    private final MediaChatInfo chatInfo;
    private final Object readyLock = new Object();
    private RtcEventDispatcher eventHandler;
    private RtcEngine rtcEngine;
    private String appId;
    private String token;
    private SurfaceView localSurfaceView;
    private final SparseArray<SurfaceView> remoteSurfaceViews = new SparseArray<>();

    public AgoraVideoManager(Context context, MediaChatInfo chatInfo) {
        this.context = context;
        this.chatInfo = chatInfo;
    }

    public void start() {
        synchronized (readyLock) {
            if (rtcEngine == null) {
                eventHandler = new RtcEventDispatcher(context);
                rtcEngine = RtcEngine.create(context, appId, eventHandler.getHandler());
            }
            readyLock.notifyAll();
        }
    }

    /** Returns once start() has made the engine. */
    public void waitForReady() {
        synchronized (readyLock) {
            while (rtcEngine == null) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public RtcEventDispatcher getEventHandler() {
        return eventHandler;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /** The channel profile applies to the engine; the app id and token serve the next joins. */
    public void configEngine(int channelProfile, String appId, String token) {
        this.appId = appId;
        this.token = token;
        rtcEngine.setChannelProfile(channelProfile);
    }

    /**
     * Joins as the chat's user (MediaChatInfo keeps the user id as its call mode) and records the
     * channel as the chat's remote name, which leaving reads back.
     */
    public void joinChannel(String channel, String channelKey) {
        chatInfo.setRemoteName(channel);
        rtcEngine.joinChannel(channelKey != null ? channelKey : token, channel, null, chatInfo.getCallMode());
    }

    public void leaveChannel(String channel) {
        rtcEngine.leaveChannel();
    }

    public void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            if (view != null) {
                localSurfaceView = view;
            }
            rtcEngine.startPreview();
        } else {
            rtcEngine.stopPreview();
        }
    }

    public SurfaceView getLocalSurfaceView() {
        if (localSurfaceView == null) {
            localSurfaceView = new SurfaceView(context);
        }
        return localSurfaceView;
    }

    /** One view per remote user, made on first use. */
    public SurfaceView getRemoteSurfaceView(int uid) {
        SurfaceView view = remoteSurfaceViews.get(uid);
        if (view == null) {
            view = new SurfaceView(context);
            remoteSurfaceViews.put(uid, view);
        }
        return view;
    }
}
