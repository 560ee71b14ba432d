/*
 * Runs a camera screen for taking an avatar photo, then lets the user crop it before handing it to
 * the avatar preview. The live preview starts in loadDataAndBindListeners. applyFlashMode keeps
 * the flash setting and its button icon in step, retrying until the camera is open. A capture
 * writes the JPEG bytes to the temp directory on a background task, then calls showCapturedImage
 * on the main thread. The showingCapture flag, applied through initToolbarViews, switches the
 * screen between live-camera and cropping modes and pauses or resumes the preview to match. Back
 * and cancel leave cropping mode before they close the activity.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraAccess;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.utils.UiStyleHelper;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍摄用户头像
 *  1 拍摄照片
 *  2 拷贝到相应文件夹
 *  3 显示拍摄的图片，裁剪后进入头像预览页面
 */
public class AvatarCameraCaptureActivity
        extends BaseActivity implements View.OnClickListener {
    static final public String TAG = "im.xinda.youdu.ui.activities.AvatarCameraCaptureActivity";

    private TextView titleText;
    private ImageView takePictureButton;
    private CameraPreview cameraPreview;
    private PhotoView pictureView;
    private RelativeLayout cameraContainer;
    private CropOverlayView cropOverlay;
    private TextView cropButton ;
    private TextView cancelText ;
    /**
     * Drawable built from the rotated capture; it is used to compute the initial zoom scale of the
     * photo view.
     */
    private Drawable capturedDrawable;
    private ImageView flashModeButton;
    private ImageView switchCameraButton;
    /**
     * Current flash mode, starting at auto; after applyFlashMode it is only ever on, off or auto,
     * and the button icon reflects it.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
    /**
     * Fetched again on every applyFlashMode call, so it holds whatever the camera reported at the
     * last flash change.
     */
    private Camera.Parameters cameraParameters;
    private RelativeLayout pictureContainer;

    /**
     * Either the back or the front facing constant; it picks the camera to open, whether the flash
     * button shows, and the rotation applied to a capture.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    @Override
    public int getContentViewId() {
        return R.layout.avatar_camera_capture;
    }

    @Override
    public void findViewsId() {
        UiStyleHelper.INSTANCE.setStatusBarStyle(getWindow(), Color.BLACK, true);
        titleText = (TextView)findViewById(R.id.tvTitle);
        takePictureButton = (ImageView)findViewById(R.id.ivTakePicture);
        cameraPreview =  (CameraPreview) findViewById(R.id.cameraView);
        pictureView = (PhotoView)findViewById(R.id.ivPicture);
        cameraContainer = (RelativeLayout)findViewById(R.id.cameraContainer);
        cropButton = (TextView)findViewById(R.id.cropImage);
        cropOverlay = (CropOverlayView)findViewById(R.id.overLay);
        cancelText = (TextView)findViewById(R.id.tvCancle);
        flashModeButton = (ImageView) findViewById(R.id.flashMode);
        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        pictureContainer = (RelativeLayout)findViewById(R.id.ivPictureLL) ;


        takePictureButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        flashModeButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

        // Lets the photo view ask the crop overlay for its image bounds whenever it needs them,
        // tying the zoomable picture to the overlay's frame.
        pictureView.setImageBoundsListener(() -> cropOverlay.getImageBounds());
    }

    @Override
    public void loadDataAndBindListeners() {
        // The camera is usually not open yet at this point, so the flash call below may go through
        // applyFlashMode's delayed retry.
        cameraPreview.resume();
        applyFlashMode("auto");

        // The switch button is made visible only when the device reports more than one camera;
        // otherwise it keeps the visibility set by the layout.
        if (Camera.getNumberOfCameras() > 1) {
            switchCameraButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the flash from the first argument, or from the camera's own current mode when no
     * argument is given. Any value other than on or off is normalised to auto. The resulting mode
     * is then written to both the button icon and the camera.
     */
    private void applyFlashMode(final String... modes) {
        // Ends the retry chain below once the activity is closing.
        if (isFinishing()) {
            return;
        }

        // No camera instance at all means there is nothing to configure, and no retry is scheduled
        // in that case.
        if (cameraPreview.getCameraInstance() == null) {
            return;
        }

        // The instance exists but its camera is not open yet, so the same call is retried every
        // 500 ms with the same modes until the camera opens or the activity finishes.
        if (CameraAccess.getCamera(cameraPreview.getCameraInstance()) == null) {
            TaskExecutors.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    applyFlashMode(modes);
                }
            }, 500L);
            return;
        }


        // Reads the live parameters so that writing them back below changes only the flash mode.
        cameraParameters = CameraAccess.getCamera(cameraPreview.getCameraInstance()) .getParameters();

        if (null != modes && modes.length > 0) {
            flashMode = modes[0];
        } else {
            flashMode = cameraParameters.getFlashMode();
        }

        switch (flashMode) {
            case Camera.Parameters.FLASH_MODE_ON:
                flashModeButton.setImageResource(R.drawable.a1000_005);
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                flashModeButton.setImageResource(R.drawable.a1000_007);
                break;
            default:
                // Also rewrites the field, so a mode such as "red-eye" becomes auto in both the
                // state and the camera.
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                flashModeButton.setImageResource(R.drawable.a1000_006);
                break;
        }

        cameraParameters.setFlashMode(flashMode);
        CameraAccess.getCamera(cameraPreview.getCameraInstance()).setParameters(cameraParameters) ;
    }


    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void initSetting(ToolbarConfig setting) {

    }


    @Override
    protected void onResume() {
        super.onResume();

        // While a captured picture is on screen, the preview stays paused when the activity
        // returns to the foreground.
        if (!showingCapture) {
            cameraPreview.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera whenever the activity is not visible; onResume reopens it only in
        // live mode.
        cameraPreview.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In cropping mode, back returns to the live camera and the key is consumed; only in live
        // mode does the default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && leaveCaptureMode()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AvatarPreviewActivity sets RESULT_OK only after a successful upload, so this screen
        // closes along with it; any other result leaves the user here.
        if (requestCode == AvatarPreviewActivity.REQUEST_CODE_AVATAR_PREVIEW && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancle :
                // Cancel first returns from cropping to the camera, and closes the activity only
                // when already in live mode.
                if (!leaveCaptureMode()) {
                    finish();
                }

                break;
            case R.id.flashMode:
                // Cycles the mode: auto goes to off, off goes to on, and on goes back to auto. For
                // example, two taps starting from auto end on on.
                switch (flashMode) {
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        flashMode = Camera.Parameters.FLASH_MODE_ON;
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        break;
                }
                applyFlashMode(flashMode);
                break;
            case R.id.switchCamera :
                // The preview has to be paused before the requested camera id changes, and resumed
                // afterwards to reopen the other camera.
                cameraPreview.pause();
                CameraSettings settings = cameraPreview.getCameraSettings() ;
                cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT: Camera.CameraInfo.CAMERA_FACING_BACK;

                settings.setRequestedCameraId(cameraId);
                cameraPreview.setCameraSettings(settings);
                cameraPreview.resume();

                // The flash button is hidden for the front camera. Switching back re-applies the
                // stored mode to the newly opened camera, possibly through the delayed retry.
                if ( cameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
                    flashModeButton.setVisibility(View.GONE);
                } else {
                    flashModeButton.setVisibility(View.VISIBLE);
                    applyFlashMode(flashMode);
                }
                break;
                //拍摄图片
            case R.id.ivTakePicture:
                // Blocks a second capture while one is being saved. It is re-enabled on a write
                // failure, or when leaving cropping mode through initToolbarViews.
                takePictureButton.setEnabled(false);

                //拍摄
                CameraAccess.getCamera(cameraPreview.getCameraInstance())
                         .takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {

                        // The file write runs off the main thread; the UI changes that follow are
                        // posted back to the main executor.
                        TaskExecutors.getGlobalExecutor().submit(new Task() {
                            @Override
                            public void run() {
                                // The temp file is named from the image bytes via
                                // CipherHttp.FileIdFromBinary.
                                final String nonce0 = CipherHttp.FileIdFromBinary(data);
                                String tmpDir = AppRuntime.Companion.getModelManager().getPath(FileUtils.PathType.Tmp);

                                FileUtils.ensureDirectory(tmpDir);

                                final String filePath   = FileUtils.joinPath(tmpDir, nonce0);

                                FileOutputStream stream = null;
                                try {
                                    stream = new FileOutputStream(filePath);
                                    stream.write(data);
                                } catch (IOException ee) {
                                    ee.printStackTrace();
                                    // On a write failure no image is shown; the preview is
                                    // restarted and the shutter button re-enabled so the user can
                                    // try again.
                                    TaskExecutors.getMainExecutor().post(new Task() {
                                        @Override
                                        public void run() {
                                            cameraPreview.pause();
                                            cameraPreview.resume();
                                            takePictureButton.setEnabled(true);
                                        }
                                    });
                                    return;
                                } finally {
                                    // The stream is closed on both the success and failure paths;
                                    // a close error is only printed.
                                    if (null != stream) {
                                        try {
                                            stream.close();
                                        } catch (IOException ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }

                                TaskExecutors.getMainExecutor().post(new Task() {
                                    @Override
                                    public void run() {
                                        showCapturedImage(filePath);
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            case R.id.cropImage:
                    // Takes the region currently framed by the overlay; the result comes back to
                    // onActivityResult under the preview request code.
                    Bitmap bitmap = pictureView.getCroppedImage() ;
                    pictureView.destroyDrawingCache();

                    ActivityNavigator.openAvatarPreview(this, bitmap);
                    break;
        }
    }

    /**
     * Applies showingCapture to the whole screen: cropping mode shows the picture, crop button and
     * title, and hides the camera controls, and live mode does the reverse. It also pauses or
     * resumes the camera preview to match.
     */
    private void initToolbarViews() {
        takePictureButton.setEnabled(!showingCapture);

        pictureContainer.setVisibility(showingCapture ? View.VISIBLE : View.GONE);
        cropButton.setVisibility(showingCapture ? View.VISIBLE : View.GONE);
        titleText.setVisibility(showingCapture ? View.VISIBLE : View.GONE);

        cameraContainer.setVisibility(showingCapture ? View.GONE: View.VISIBLE);
        takePictureButton.setVisibility(showingCapture ? View.GONE: View.VISIBLE);
        // The flash button appears only in live mode with the back camera, matching the rule in
        // the switch-camera handler.
        flashModeButton.setVisibility(showingCapture || cameraId != Camera.CameraInfo.CAMERA_FACING_BACK ? View.GONE: View.VISIBLE);
        switchCameraButton.setVisibility(showingCapture ? View.GONE: View.VISIBLE);

        cancelText.setText(getString(showingCapture ? R.string.goback: R.string.cancel));

        if (showingCapture) {
            cameraPreview.pause();
        } else {
            cameraPreview.resume();
        }
    }

    /**
     * True while a captured picture is being cropped, false while the live camera is shown.
     */
    private boolean showingCapture = false;

    /**
     * Returns whether it actually left cropping mode, which tells back and cancel whether their
     * event has been handled.
     */
    private boolean leaveCaptureMode() {
        if (showingCapture) {
            showingCapture = false;

            initToolbarViews();

            return true;
        }

        return false;
    }

    /**
     * 显示拍摄的图片
     */
    private void showCapturedImage(final String filePath) {
        // The mode is switched first so the preview is paused before the bitmap is decoded.
        showingCapture = true;

        initToolbarViews();

        final Bitmap sourceBitmap =  ImageUtils.loadBitmapFromUri(AvatarCameraCaptureActivity.this, Uri.fromFile(new File(filePath)));
        // The back camera's picture is turned by 90 and the front camera's by 270 before display.
        final Bitmap bitmap = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? ImageUtils.rotateBitmap(sourceBitmap, 90) : ImageUtils.rotateBitmap(sourceBitmap, 270);
        capturedDrawable    = new BitmapDrawable(getResources(), bitmap);
        // Zoom limits are derived from the cover scale. For example, an initial scale of 0.5 gives
        // a medium scale of 1.0 and a maximum of 1.5, and the view starts at 0.5.
        final float initial
                = pictureView.getScaleToCover(capturedDrawable);
        pictureView.setMediumScale(initial * 2f);
        pictureView.setMaximumScale(initial * 3f);
        pictureView.setScale(initial);

        pictureView.setImageBitmap(bitmap);
    }
}
