/*
 * Plays chat voice clips through an AudioPlayer and animates an icon in an ImageView while they
 * play, keeping output route, audio focus and animation in step. play hands the path, a stream
 * type chosen from the AudioSpeaker mode, and frameHandler to the player. frameHandler reacts to
 * messages on the main looper: one starts the animation and requests focus, one ends playback, and
 * one forwards progress. AudioSpeaker route changes reach the AudioManager through the listener
 * set in the constructor, and a permanent focus loss stops the player. setPlayer must be called
 * before any method that touches audioPlayer.
 */
package im.xinda.youdu.loader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.utils.AudioPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class ChatMediaPlayer {
    private Context context;

    private ImageView imageView;

    private boolean playing;

    private AudioManager audioManager;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    private AudioSpeaker audioSpeaker;

    /**
     * Five frames per icon style; updateFrameImage draws from this set when showAlternateFrames is
     * false and from frameResIdsB when it is true.
     */
    private int[] frameResIdsA = new int[]{
            AppResources.DrawableRes2.a12300_061_01,
            AppResources.DrawableRes2.a12300_061_02,
            AppResources.DrawableRes2.a12300_061_03,
            AppResources.DrawableRes2.a12300_061_04,
            AppResources.DrawableRes2.a12300_061_05
    };

    private int[] frameResIdsB = new int[]{
            AppResources.DrawableRes2.a12300_060_01,
            AppResources.DrawableRes2.a12300_060_02,
            AppResources.DrawableRes2.a12300_060_03,
            AppResources.DrawableRes2.a12300_060_04,
            AppResources.DrawableRes2.a12300_060_05
    };

    private boolean showAlternateFrames;

    /**
     * Grows by one per animation step and is reduced modulo 5 when drawn; it is set back to 1 on
     * each start or reset.
     */
    private int frameIndex;

    /**
     * The current frame loop. A loop whose number is no longer current stops at its next step, so
     * a restart never leaves an older loop running beside the new one.
     */
    private int frameLoop;

    private String sourcePath;

    private StopListener stopListener;

    private PlayerListener playerListener;

    private AudioPlayer audioPlayer;

    /**
     * Bound to the main looper, so listener calls and ImageView updates run on the UI thread
     * whichever thread sends the message. Returning false lets the Handler's own handleMessage run
     * too, which does nothing for a plain Handler.
     */
    private Handler frameHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Marks playback as started, tells the listener, takes transient focus and starts
                // a fresh frame loop. Pre-incrementing frameLoop retires any loop still scheduled
                // from an earlier start.
                case 4:
                    playing = true;
                    if (playerListener != null) {
                        playerListener.onPrepared();
                    }
                    requestAudioFocus();

                    advanceFrame(++frameLoop);
                    break;
                case 2:
                    // Ends playback with the stop callback, unlike release and switchSource, which
                    // suppress it.
                    stopPlayback(false);
                    break;
                case 5:
                    if (playerListener != null) {
                        // arg1 is passed on unchanged as the progress value.
                        int progress = msg.arg1;
                        playerListener.onProgress(progress);
                    }
                    break;
            }
            return false;
        }
    });

    public ChatMediaPlayer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioSpeaker = new AudioSpeaker(context);
        audioSpeaker.setListener(new AudioRouteListener() {
            @Override
            public boolean onRouteChanged(@NotNull AudioSpeaker.Mode oldMode, @NotNull AudioSpeaker.Mode newMode) {
                // Moving from speaker to earpiece during playback stops the clip, changes the
                // route, then starts it again through play. Moving from headset or earpiece to
                // earpiece only reroutes.
                if (newMode == AudioSpeaker.Mode.Earpiece) {
                    boolean playing = isAudioPlaying() && oldMode == AudioSpeaker.Mode.Speaker;
                    if (playing) {
                        audioPlayer.stopPlaying();
                    }

                    routeToEarpiece();

                    if (playing) {
                        restartPlayback();
                    }

                } else if (newMode == AudioSpeaker.Mode.Speaker) {
                    // A switch to Headset matches neither branch and leaves the AudioManager as it
                    // is.
                    routeToSpeaker();
                }
                return true;
            }
        });

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // A permanent loss stops the player and pauses AudioSpeaker, which unregisters its
                // sensor and receiver and sets speaker mode; transient losses fall through both
                // branches untouched.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (playing && isAudioPlaying()) {
                        audioPlayer.stopPlaying();
                        audioSpeaker.onPause();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    audioSpeaker.onResume();
                }
            }
        };

        // Creates a SubtitleController with its own handler through reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class listenerClass = Class.forName("android.media.SubtitleController$Listener");

                Constructor constructor =
                        subtitleControllerClass.getConstructor(Context.class, mediaTimeProviderClass, listenerClass);

                // Null is passed for the time provider and the listener. Any exception from
                // lookup, construction or invocation is caught by the outer catch and skipped, so
                // the player stays usable either way.
                Object subtitleInstance = constructor.newInstance(context, null, null);

                // The private mHandler field is replaced with a Handler on the current thread's
                // looper, and accessibility is reset in the finally block.
                Field f = subtitleControllerClass.getDeclaredField("mHandler");
                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                } finally {
                    f.setAccessible(false);
                }
                // getMethod finds only public methods of this class or its superclasses; when none
                // matches, the NoSuchMethodException lands in the outer catch.
                Method setSubtitleAnchorMethod =
                        getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass);

                setSubtitleAnchorMethod.invoke(this, subtitleInstance, null);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Pauses rather than stops the player so resume can continue the clip; the route is forced to
     * speaker and focus is released.
     */
    public void stop() {
        resetFrame();
        if (audioSpeaker != null) {
            audioSpeaker.changeToSpeakerMode();
        }
        abandonAudioFocus();
        if (audioPlayer != null) {
            audioPlayer.pausePlaying();
        }
    }

    /**
     * Puts the animation index back at 1 but neither sets playing nor starts a frame loop.
     */
    public void resume() {
        frameIndex = 1;
        if (audioSpeaker != null) {
            LogUtils.info("audio speaker onresume");
            audioSpeaker.changeToSpeakerMode();
        }
        requestAudioFocus();
        if (audioPlayer != null) {
            audioPlayer.resumePlaying();
        }
    }

    /**
     * Exceptions from stopPlayback, such as a NullPointerException when no player was set, are
     * swallowed so that AudioSpeaker is still paused.
     */
    public void release() {
        try {
            stopPlayback(true);
        } catch (Exception e) {
        }
        audioSpeaker.onPause();
    }

    /**
     * When withoutCallback is true, StopListener is skipped; audioPlayer must be non-null.
     */
    public void stopPlayback(boolean withoutCallback) {
        audioPlayer.stopPlaying();
        resetFrame();
        abandonAudioFocus();
        if (!withoutCallback && stopListener != null) {
            stopListener.onStop();
        }
    }

    private void requestAudioFocus() {
        if (audioManager != null) {
            LogUtils.info("ChatMediaPlayerRequest audio focus");
            // Requests transient focus on the music stream; a refusal is only logged, and playback
            // goes on.
            int result =
                    audioManager.requestAudioFocus(
                            audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LogUtils.info("ChatMediaPlayerrequest audio focus fail. " + result);
            }
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            LogUtils.info("ChatMediaPlayerAbandon audio focus");
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void pause() {
        audioPlayer.stopPlaying();
    }

    /**
     * The previous view is reset before it is replaced so it isn't left showing a mid-animation
     * frame; setting playing to false also ends any running frame loop at its next step.
     */
    public void setTarget(String sourcePath, ImageView imageView, boolean showAlternateFrames) {
        playing = false;
        if (this.imageView != null) {
            resetFrame();
        }
        this.sourcePath = sourcePath;
        this.imageView = imageView;
        this.showAlternateFrames = showAlternateFrames;
    }

    public void play(String sourcePath, ImageView imageView, boolean showAlternateFrames) {
        setTarget(sourcePath, imageView, showAlternateFrames);
        startPlaybackOnRoute();
    }

    /**
     * Resuming AudioSpeaker first applies the cached route and registers the sensor and receiver,
     * and only then does play read the mode.
     */
    public void startPlaybackOnRoute() {
        if (audioSpeaker != null) {
            audioSpeaker.onResume();
        }
        play();
    }

    public void restartPlayback() {
        play();
    }

    /**
     * Earpiece mode selects the voice-call stream; any other mode, or a null speaker, selects the
     * music stream.
     */
    public void play() {
        frameIndex = 1;
        int streamType = audioSpeaker != null && audioSpeaker.getMode() == AudioSpeaker.Mode.Earpiece ?
                AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        audioPlayer.playAudio(context, streamType, sourcePath, frameHandler);
    }


    public void setPlayer(AudioPlayer player) {
        audioPlayer = player;
    }

    public void resetFrame() {
        playing = false;
        frameIndex = 1;
        updateFrameImage();
    }

    /**
     * Steps every 150 ms on the main executor until playing turns false or a newer loop number
     * takes over.
     */
    private void advanceFrame(final int loop) {
        if (!playing || loop != frameLoop) {
            return;
        }
        ++frameIndex;
        updateFrameImage();
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() throws Exception {
                advanceFrame(loop);
            }
        }, 150L);
    }

    public void updateFrameImage() {
        // The index wraps every five steps. Starting from 1, the loop shows indices 2, 3, 4, 0, 1,
        // 2 and so on, while a reset shows index 1.
        int index = frameIndex % 5;
        if (imageView != null) {
            if (showAlternateFrames) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, frameResIdsB[index]));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, frameResIdsA[index]));
            }
        }
    }

    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * A different path stops the current clip without a callback; the same path does not. In both
     * cases playback is started again on the current route, and source must not be null.
     */
    public void switchSource(String source) {
        if (audioPlayer != null) {
            if (!source.equals(audioPlayer.getCurrentPath())) {
                stopPlayback(true);
            }
            startPlaybackOnRoute();
        }
    }

    public boolean isAudioPlaying() {
        return audioPlayer.isPlaying();
    }

    public boolean isPlayerReady() {
        return audioPlayer.isTrackPlaying();
    }

    /**
     * Acts only when the speakerphone is off: it sets normal mode, then turns the speakerphone on
     * unless a wired headset is plugged in.
     */
    private void routeToSpeaker() {
        try {
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (!audioManager.isWiredHeadsetOn()) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }

    /**
     * Acts only when the speakerphone is on: it switches it off and enters communication mode.
     */
    private void routeToEarpiece() {
        try {
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }

    public interface PlayerListener {
        void onProgress(int progress);

        void onPrepared();
    }

    public interface StopListener {
        void onStop();
    }
}
