/*
 * Records video with MediaRecorder from the camera held by a CameraPreview2. startRecording
 * unlocks that camera, configures the recorder and starts it. It uses the low-quality camcorder
 * profile, a 90 degree orientation hint, a 10 s and 20 MiB cap and, when there is one, the preview
 * surface. Ending by stopRecording, by a cap, by a recorder error or by a failed start always goes
 * through finish. finish clears the recording flag, releases the recorder and locks the camera
 * back. path holds the file of the latest recording and is what the listener receives.
 */
package im.xinda.youdu.ui.widget;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.File;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;

/**
 * Records a short video from the camera of a CameraPreview2 into FileUtils.videoDir. The listener
 * learns how each recording ended and gets the file's path.
 */
public class VideoRecordController {

    public interface RecordListener {
        void onComplete(String path);

        void onCancel(String path);

        void onReachMaxDuration(String path);

        void onMaxFileSizeReached(String path);

        /**
         * Carries no path, since the recording may not have made a usable file.
         */
        void onEncounterError();
    }

    private static final int MAX_DURATION_MS = 10 * 1000;
    /**
     * 20 MiB, that is 20,971,520 bytes.
     */
    private static final long MAX_FILE_SIZE = 20L * 1024 * 1024;

    private final CameraPreview2 cameraController;
    private RecordListener recordListener;
    private MediaRecorder recorder;
    private String path;
    private boolean recording;

    public VideoRecordController(CameraPreview2 cameraController) {
        this.cameraController = cameraController;
    }

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording() {
        // A second start while recording is ignored, so the recorder and path are not replaced.
        if (recording) {
            return;
        }
        Camera camera = cameraController.getCamera();
        if (camera == null) {
            // Without a camera nothing is set up and no path is chosen for this attempt.
            notifyError();
            return;
        }
        File dir = new File(FileUtils.videoDir);
        if (!dir.exists()) {
            // Creates any missing parent folders too.
            dir.mkdirs();
        }
        // Named after the current time in milliseconds, so each start gets a new file.
        path = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        try {
            // The camera must be unlocked before MediaRecorder can take it; finish locks it again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // Sources come before setProfile, and output and limits before prepare, as the
            // MediaRecorder state order requires.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            // Stored as metadata in the file for players to rotate by; frames are not turned.
            recorder.setOrientationHint(90);
            recorder.setOutputFile(path);
            recorder.setMaxDuration(MAX_DURATION_MS);
            recorder.setMaxFileSize(MAX_FILE_SIZE);
            if (cameraController.getSurfaceHolder() != null) {
                recorder.setPreviewDisplay(cameraController.getSurfaceHolder().getSurface());
            }
            // finish runs before the listener, so recording is already false and a stopRecording
            // call from the listener returns at once.
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    finish();
                    if (recordListener != null) {
                        recordListener.onReachMaxDuration(path);
                    }
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    finish();
                    if (recordListener != null) {
                        recordListener.onMaxFileSizeReached(path);
                    }
                }
            });
            // Errors reported during recording also release everything before the listener hears
            // of it.
            recorder.setOnErrorListener((mr, what, extra) -> {
                finish();
                notifyError();
            });
            recorder.prepare();
            recorder.start();
            // Set only after start succeeded; any exception before leaves it false.
            recording = true;
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            // Releases a partly set up recorder and locks the camera back; finish's own result is
            // ignored because an error is reported anyway.
            finish();
            notifyError();
        }
    }

    /**
     * keep true ends the clip for use (onComplete); false discards it (onCancel).
     */
    public void stopRecording(boolean keep) {
        if (!recording) {
            return;
        }
        // Finishing before the callback means the file is closed and recording is false when the
        // listener runs.
        boolean stopped = finish();
        if (recordListener == null) {
            return;
        }
        // MediaRecorder.stop throws when no valid data was recorded, for example when stopped
        // right after start.
        if (!stopped) {
            recordListener.onEncounterError();
        } else if (keep) {
            recordListener.onComplete(path);
        } else {
            recordListener.onCancel(path);
        }
    }

    /**
     * Stops and releases the recorder and gives the camera back to the preview. Returns false when
     * the recorder failed to stop, which leaves no usable file.
     */
    private boolean finish() {
        boolean ok = true;
        // Cleared first, so the flag is false even if a later step throws.
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                ok = false;
            }
            // Reset and release run even after stop threw, so the recorder is always freed.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        Camera camera = cameraController.getCamera();
        if (camera != null) {
            try {
                // A lock failure is only logged; it does not change the result.
                camera.lock();
            } catch (Exception e) {
                LogUtils.logThrowable(e);
            }
        }
        return ok;
    }

    private void notifyError() {
        if (recordListener != null) {
            recordListener.onEncounterError();
        }
    }
}
