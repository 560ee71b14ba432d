/*
 * Chooses between earpiece, speaker and headset audio routes and reports each switch to an
 * AudioRouteListener. While registered, the proximity sensor and a headset broadcast receiver
 * drive the switches. onResume applies the cached earpiece preference and registers both; onPause
 * unregisters them and falls back to speaker. Every change passes the old and new mode to the
 * listener before the mode field is assigned, so getMode still returns the old mode during the
 * callback.
 */
package im.xinda.youdu.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.log.LogUtils;

public class AudioSpeaker implements SensorEventListener {
    private AudioRouteListener listener;
    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Starts as Earpiece, but onResume replaces it from the cached preference before the sensor or
     * receiver can report.
     */
    private Mode mode = Mode.Earpiece;
    private HeadsetReceiver receiver;

    public enum Mode {
        Earpiece, Speaker, Headset
    }

    public AudioSpeaker(Context context) {
        this.context = context;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void setListener(AudioRouteListener listener) {
        this.listener = listener;
    }

    /**
     * The null check means repeated onResume calls register only one receiver; onPause clears the
     * field so the next onResume registers again.
     */
    private void registerHeadsetReceiver() {
        if (receiver == null) {
            receiver = new HeadsetReceiver();
            IntentFilter ift = new IntentFilter();
            ift.addAction(Intent.ACTION_HEADSET_PLUG);
            ift.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(receiver, ift);
        }
    }

    public void onResume() {
        updateAudioRoute();
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        registerHeadsetReceiver();
        LogUtils.info("audio speaker onresume");
    }

    public void onPause() {
        // Speaker mode is forced before unregistering, so a paused speaker does not stay on the
        // earpiece route.
        setSpeakerMode(true);

        sensorManager.unregisterListener(this);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While a headset is plugged in, proximity readings are ignored, so covering the sensor
        // does not pull audio away from the headset.
        if (getMode() == Mode.Headset) {
            return;
        }

        float di = event.values[0];
        // A reading at the sensor's maximum range counts as nothing near and restores the
        // preferred route; anything closer, such as a value of 0 with the phone at the ear,
        // switches to the earpiece.
        if (di >= sensor.getMaximumRange()) {
            setSpeakerMode(!AppRuntime.instance.getModelManager().getCacheModel().isUseEarpiece());
        } else {
            changeToEarpieceMode();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public Mode getMode() {
        return mode;
    }

    /**
     * The listener is notified even when the mode is already Earpiece, so it can receive Earpiece
     * to Earpiece.
     */
    public void changeToEarpieceMode() {
        if (listener != null) {
            listener.onRouteChanged(mode, Mode.Earpiece);
        }
        mode = Mode.Earpiece;

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("changeToEarpieceMode:" + mode);
        }
    }

    public void changeToHeadsetMode() {
        if (listener != null) {
            listener.onRouteChanged(mode, Mode.Headset);
        }
        mode = Mode.Headset;

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("changeToHeadsetMode:" + mode);
        }
    }

    public void changeToSpeakerMode() {
        if (listener != null) {
            listener.onRouteChanged(mode, Mode.Speaker);
        }
        mode = Mode.Speaker;

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("changeToSpeakerMode:" + mode);
        }
    }

    /**
     * Chooses speaker when the cached model says not to use the earpiece, and the earpiece
     * otherwise.
     */
    public void updateAudioRoute() {
        setSpeakerMode(!AppRuntime.instance.getModelManager().getCacheModel().isUseEarpiece());
    }

    public void setSpeakerMode(boolean on) {
        if (on) {
            changeToSpeakerMode();
        } else {
            changeToEarpieceMode();
        }
    }

    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra defaults to 0 and is treated as unplugged; values other
                // than 0 and 1 change nothing.
                int state = intent.getIntExtra("state", 0);
                if (state == 1) { // plug in
                    changeToHeadsetMode();

                } else if (state == 0) { // plug out
                    updateAudioRoute();
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Becoming noisy is handled like an unplug and returns to the preferred route.
                updateAudioRoute();
            }
        }
    }

}
