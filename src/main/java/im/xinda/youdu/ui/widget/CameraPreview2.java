/*
 * Drives a legacy android.hardware.Camera preview onto a SurfaceHolder, and also receives the
 * surface lifecycle events and preview frames. When the surface is created, the holder is stored,
 * previewing is set and openCamera runs. openCamera opens the selected camera, rotates the
 * display, binds the surface, applies parameters, installs this object as frame callback and
 * starts the preview. The cached parameters field is shared with the flash helpers, which edit it
 * and push it back to the open camera. Destroying the surface only clears the holder and flag; the
 * camera stays open until releaseCamera or stop runs, and setCameraId or toggleCamera reopen it.
 */
package im.xinda.youdu.ui.widget;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Pair;
import android.view.SurfaceHolder;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.DeviceInfo;
import im.xinda.youdu.lib.utils.StringUtils;

import java.io.IOException;
import java.util.List;

public class CameraPreview2 implements android.hardware.Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Zero opens the default camera through Camera.open(); any other value is passed to
     * Camera.open(int). setCameraId only accepts 0 and 1.
     */
    protected int cameraId = 0;

    private SurfaceHolder surfaceHolder;

    private Camera camera;

    /**
     * Read in openCamera and then reused by toggleFlash, setFlashMode and getFlashMode, so it
     * stays null until a camera has been opened once.
     */
    private Camera.Parameters parameters;

    private Pair<Integer, Integer> previewFpsRange = new Pair<>(15, 25);

    /**
     * True only between surfaceCreated and surfaceDestroyed; openCamera returns early while it is
     * false.
     */
    protected boolean previewing;

    /**
     * @param data the contents of the preview frame in the format defined by ImageFormat,
     *             which can be queried with Camera.Parameters.getPreviewFormat().
     *             If Camera.Parameters.setPreviewFormat(int) is never called, the default will be the YCbCr_420_SP (NV21) format.
     * @param camera the Camera service object.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        // The flag must be set before openCamera, which checks it together with the holder.
        this.previewing = true;

        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the holder is refreshed; a size or format change does not restart the preview.
        this.surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Later openCamera calls now return early, but the open camera is not released here; stop
        // or releaseCamera does that.
        this.surfaceHolder = null;
        this.previewing = false;
    }

    public void releaseCamera() {
        // A second call does nothing because camera is null after the first.
        if (camera != null) {
            try {
                // The preview is stopped and the frame callback detached before release; any
                // exception in these steps is swallowed so camera is still cleared below.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
                // ignore
            }
            camera = null;
        }
    }

    public void openCamera() {
        // Without a surface the preview cannot be bound, so nothing is opened; surfaceCreated
        // calls this again once one exists.
        if (surfaceHolder == null || !previewing) {
            return;
        }

        try {
            if (cameraId == 0) {
                camera = Camera.open();
            } else {
                camera = Camera.open(cameraId);
            }

            camera.setDisplayOrientation(90);

            // A failure to bind the surface is only logged, and setup continues with parameters
            // and startPreview.
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                LogUtils.logThrowable(e);
            }

            // The parameters are read, edited by configureParameters and written back, in that
            // order; configurePreviewCallback then reads size and format from this same object.
            parameters = camera.getParameters();
            configureParameters();
            camera.setParameters(parameters);

            configurePreviewCallback();

            camera.startPreview();
        } catch (Exception e) {
            // Any failure from Camera.open through startPreview, including a failed connection, is
            // only logged.
            LogUtils.logThrowable(e);
        }
    }

    /**
     * Queues one frame buffer sized from the preview size and pixel format and switches to
     * buffered callbacks; without a preview size it falls back to the unbuffered callback. For
     * example, a 640x480 preview at 12 bits per pixel needs 640*480*12/8 = 460800 bytes.
     */
    protected void configurePreviewCallback() {
        Camera.Size size = parameters.getPreviewSize();

        if (size != null) {
            PixelFormat format = new PixelFormat();
            PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), format);
            int byteCount = size.width * size.height * format.bitsPerPixel / 8;
            // If the buffer cannot be allocated, both calls are skipped and no frame callback is
            // installed.
            try {
                byte[] buffer = new byte[byteCount];
                camera.addCallbackBuffer(buffer);
                camera.setPreviewCallbackWithBuffer(this);
            } catch (OutOfMemoryError ignored) {
                // ignore
            }
        } else {
            camera.setPreviewCallback(this);
        }
    }

    private void configureParameters() {
        if (parameters == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            int width = 0;
            int height = 0;
            if (previewSizes.size() > 1) {
                for (Camera.Size s : previewSizes) {
                    if (s.width >= 0 && s.height >= 0) {
                        width = s.width;
                        height = s.height;
                        break;
                    }
                }
            }
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFrameRate(3);
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.set("jpeg-quality", 85);
            parameters.setPictureSize(width, height);

            // A focus mode is set only when chooseFocusMode finds a supported one; otherwise the
            // camera default stays.
            String focusMode = chooseFocusMode();
            if (! StringUtils.isEmpty(focusMode)) {
                this.parameters.setFocusMode(focusMode);
            }

            List<String> focusModes = this.parameters.getSupportedWhiteBalance();
            // Auto white balance is applied only when the supported list contains it; a null list
            // counts as not supported.
            if (containsValue(focusModes, Camera.Parameters.WHITE_BALANCE_AUTO)) {
                this.parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            String antiBanding = this.parameters.get("video-stabilization-supported");
            // Stabilization is switched on only when the camera reports the
            // "video-stabilization-supported" key as the string "true".
            if ("true".equals(antiBanding)) {
                this.parameters.set("video-stabilization", "true");
            }

            // The "cam_mode" key is set to 1 on every model except the three listed.
            if (!DeviceInfo.modelContains("GT-N7100", "GT-I9308", "GT-I9300")) {
                this.parameters.set("cam_mode", 1);
            }
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }

    /**
     * Treats a null list as not containing the value.
     */
    private boolean containsValue(List<String> list, String value) {
        return (list != null && list.contains(value));
    }

    /**
     * Prefers continuous-picture focus on a few listed models that support it, otherwise
     * continuous-video, then auto. Returns null when none is supported or parameters is not
     * loaded.
     */
    private String chooseFocusMode() {
        if (parameters != null) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3"))
                    && containsValue(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            }
            if (containsValue(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            if (containsValue(focusModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
                return Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
        return null;
    }

    public Camera getCamera() {
        return camera;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * Releases the camera but leaves the surface state, so a later openCamera can reopen it.
     */
    public void stop() {
        releaseCamera();
    }

    /**
     * Returns null before any camera has been opened; after release it still reports the last
     * cached mode.
     */
    public String getFlashMode() {
        if (parameters != null) {
            return parameters.getFlashMode();
        }
        return null;
    }

    /**
     * Switches between torch and off, where an empty or off mode turns the torch on. Returns false
     * when parameters is not loaded, the camera is closed or an exception escapes.
     */
    public boolean toggleFlash() {
        if (parameters != null) {
            try {
                String flashMode = parameters.getFlashMode();
                boolean changed;
                if (StringUtils.isEmpty(flashMode) || "off".equals(flashMode)) {
                    changed = setFlashMode("torch");
                } else {
                    changed = setFlashMode("off");
                }
                return changed;
            } catch (Exception e) {
                LogUtils.logThrowable(e);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Writes only "torch" or "off" to the camera; any other string changes nothing yet still
     * returns true. Both the parameters and an open camera are required.
     */
    private boolean setFlashMode(String flashMode) {
        if (parameters != null && camera != null) {
            try {
                if ("torch".equals(flashMode) || "off".equals(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    camera.setParameters(parameters);
                }
                return true;
            } catch (Exception e) {
                LogUtils.logThrowable(e);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 设置前后摄像头ID
     * @param id 0-后置,1-前置
     */
    public void setCameraId(int id){
        // Other ids are ignored; a valid id releases the current camera and reopens, which only
        // succeeds while a surface is present.
        switch (id){
            case 0:
            case 1:
                this.cameraId = id ;
                stop();
                openCamera();
                break ;
        }
    }

    /**
     * 切换摄像头
     */
    public void toggleCamera(){
        // Any id other than 0 switches back to 0.
        if (cameraId ==0){
            setCameraId(1);
        }else {
            setCameraId(0);
        }
    }
}
