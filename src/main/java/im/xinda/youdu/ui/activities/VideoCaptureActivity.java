/*
 * Records a short video and returns its file path to the caller as the activity result under
 * "videoPath". CameraPreview2 is attached as the SurfaceView's callback and drives the camera, and
 * VideoRecordController is built on it and reports back through the RecordListener methods. The
 * recorded flag separates two states: live preview, where the record button is shown, and review
 * of a finished clip, where the camera is stopped and the thumbnail, play icon and confirm text
 * are shown. While recording, a countdown starting at 60 seconds refreshes in the title about
 * every 100 ms.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.widget.CameraPreview2;
import im.xinda.youdu.ui.widget.VideoRecordController;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.UiStyleHelper;

public class VideoCaptureActivity extends BaseActivity implements View.OnClickListener, VideoRecordController.RecordListener {
    private TextView retryOrBackText;
    private TextView confirmText;
    private SurfaceView previewView;

    private SurfaceHolder previewHolder;

    private ImageView switchCameraButton;
    private ImageView flashModeButton;
    private ImageView recordButton;
    private TextView titleView;
    private ImageView videoImageView;
    private ImageView videoIconView;

    private CameraPreview2 cameraController;
    private VideoRecordController recordController;
    private String videoPath;
    /**
     * Countdown shown in the title. It is reset to 60000 each time recording starts, lowered by
     * every timer tick and never goes below 0.
     */
    private long remainingMillis = 60 * 1000;

    /**
     * Set by initTag when a clip finishes. It is cleared by retry or by a recording error. While
     * true, onResume leaves the preview detached and updateRecordingUi does not bring the camera
     * buttons back.
     */
    private boolean recorded;

    @Override
    public int getContentViewId() {
        // Keeps the display awake while this window is shown, so the screen does not time out
        // during preview or recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.video_capture;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void findViewsId() {
        UiStyleHelper.INSTANCE.setStatusBarStyle(getWindow(), Color.BLACK, true);
        previewView = (SurfaceView) findViewById(R.id.video_preview);

        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        flashModeButton = (ImageView) findViewById(R.id.flashMode);
        recordButton = (ImageView) findViewById(R.id.ivRecord);
        retryOrBackText = (TextView) findViewById(R.id.tvRetryOrBack);
        confirmText = (TextView) findViewById(R.id.tvConfirm);
        retryOrBackText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvTitle);

        videoIconView = (ImageView) findViewById(R.id.video_icon);
        videoImageView = (ImageView) findViewById(R.id.video_img);
        videoIconView.setVisibility(View.GONE);

        // The icon is visible only in review state, after a listener callback has stored
        // videoPath.
        videoIconView.setOnClickListener(v -> ActivityNavigator.openVideoFile(VideoCaptureActivity.this, videoPath));
        videoImageView.setVisibility(View.GONE);
    }

    @Override
    public void initSetting(ToolbarConfig config) {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void loadDataAndBindListeners() {
        previewHolder = previewView.getHolder();
        initToolbarViews();


        recordButton.setOnClickListener(this);
        flashModeButton.setOnClickListener(this);
    }

    private void initToolbarViews() {
        cameraController = new CameraPreview2();
        // Registering the controller as the surface callback lets it react to the surface being
        // created and destroyed.
        previewHolder.addCallback(cameraController);
        // The record controller is given the same camera controller, so it records from the camera
        // the preview uses.
        recordController = new VideoRecordController(cameraController);
        recordController.setRecordListener(this);
    }

    /**
     * Stops the preview and detaches it from the surface. The callback is re-added in onResume
     * while no clip is under review, and by the retry branch below.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cameraController.stop();
        previewHolder.removeCallback(cameraController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!recorded) {
            previewHolder.addCallback(cameraController);
            // onPause released the camera. If the surface outlived the pause (a dialog or a
            // permission prompt on top) surfaceCreated will not come again, so the camera is
            // reopened here; before the surface exists openCamera returns at once and
            // surfaceCreated opens it, as in the retry branch below.
            cameraController.openCamera();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flashMode:
                cameraController.toggleFlash();
                updateFlashIcon(cameraController.getFlashMode());
                break;
            case R.id.switchCamera:
                cameraController.toggleCamera();
                break;
            case R.id.ivRecord:
                // The tap toggles according to the current state. Starting relabels the back text
                // as cancel. Stopping passes true here, while the retry branch stops with false
                // when cancelling.
                if (!recordController.isRecording()) { // recording stopped
                    retryOrBackText.setText(getString(R.string.cancel));
                    recordController.startRecording();
                    recordButton.setImageResource(R.drawable.a1000_013_002);
                } else { // recording
                    recordController.stopRecording(true);
                    recordButton.setImageResource(R.drawable.a1000_013_001);
                }
                // Reads isRecording after the call. A started recording hides the camera buttons
                // and starts the countdown, and a stopped one brings them back unless a clip is
                // under review.
                updateRecordingUi();
                break;
            case R.id.tvConfirm:
                // Disabled first so that further taps are ignored while the result is being
                // returned.
                confirmText.setEnabled(false);
                returnResult(videoPath);
                break;

            case R.id.tvRetryOrBack:
                retryOrBackText.setText(getString(R.string.goback));
                // The file at videoPath is deleted before branching. In the first branch this
                // discards the reviewed clip. That branch restores live preview and must re-add
                // the callback and reopen the camera, because initTag stopped the camera and
                // onResume skipped reattaching it. The second branch cancels an active recording,
                // and with neither case the screen closes.
                FileUtils.deleteFile(videoPath);
                if (recorded) {
                    recorded = false;
                    recordButton.setImageResource(R.drawable.a1000_013_001);

                    recordButton.setVisibility(View.VISIBLE);
                    confirmText.setVisibility(View.GONE);
                    previewHolder.addCallback(cameraController);
                    cameraController.openCamera();
                    videoIconView.setVisibility(View.GONE);
                    videoImageView.setVisibility(View.GONE);
                } else if (recordController.isRecording()) {
                    recordController.stopRecording(false);
                } else {
                    finish();
                }
                // After a retry, recorded is false and nothing is recording, so the camera buttons
                // fade back in and the title is hidden.
                updateRecordingUi();
                break;
            default:
                break;
        }
    }

    private void returnResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("videoPath", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateFlashIcon(String mode) {
        // Calling equals on the constant makes a null mode fall through to the non-torch icon.
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
            flashModeButton.setImageResource(R.drawable.a1000_005);
        } else {
            flashModeButton.setImageResource(R.drawable.a1000_007);
        }
    }

    private void updateRecordingUi() {
        // Each new recording restarts the countdown at 60000 and starts the first tick from the
        // current time.
        if (recordController.isRecording()) {
            ViewAnimator.fadeOut(switchCameraButton, 200);
            ViewAnimator.fadeOut(flashModeButton, 200);
            titleView.setVisibility(View.VISIBLE);
            remainingMillis = 60 * 1000;
            updateTimer(System.currentTimeMillis());
        } else {
            // When a clip is under review, the camera buttons stay hidden because there is no live
            // camera to switch or light.
            if (!recorded) {
                ViewAnimator.fadeIn(switchCameraButton, 200, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        switchCameraButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                ViewAnimator.fadeIn(flashModeButton, 200, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flashModeButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            // The title is hidden whether or not a clip was kept, so the countdown shows only
            // during recording.
            titleView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onReachMaxDuration(String path) {
        // Reaching the maximum duration, a normal completion and reaching the maximum file size
        // are all handled the same way: store the path, reset the icon and enter review through
        // initTag.
        videoPath = path;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        initTag();
    }

    @Override
    public void onEncounterError() {
        // An error clears both the path and the review flag, then returns the controls to live
        // preview.
        videoPath = null;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        recorded = false;
        updateRecordingUi();
    }

    @Override
    public void onComplete(String path) {
        videoPath = path;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        initTag();
    }

    @Override
    public void onMaxFileSizeReached(String path) {
        videoPath = path;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        initTag();
    }

    @Override
    public void onCancel(String path) {
        // A cancelled clip is deleted and no review state is entered; recorded stays unchanged.
        videoPath = path;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        FileUtils.deleteFile(videoPath);
    }

    /**
     * Switches to review. Stopping the camera freezes the preview, and setting recorded keeps
     * onResume from reattaching it until retry clears the flag.
     */
    void initTag() {
        retryOrBackText.setText(getString(R.string.take_again));
        confirmText.setVisibility(View.VISIBLE);
        cameraController.stop();
        recorded = true;

        recordButton.setVisibility(View.GONE);
        videoIconView.setVisibility(View.VISIBLE);
        videoImageView.setVisibility(View.VISIBLE);
        loadThumbnail();
    }

    private void loadThumbnail() {
        // The thumbnail is decoded on the global executor and then set on the main executor, so
        // the slow file read stays off the thread that touches the view.
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageUtils.loadVideoThumbnail(videoPath);
                TaskExecutors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        videoImageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private void updateTimer(final long timeMillis) {
        // The recording check runs only when a tick is scheduled, so a tick already posted still
        // runs once after recording stops, and its follow-up call then returns.
        if (!recordController.isRecording()) return;
        TaskExecutors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                // The value is shown before the elapsed time is subtracted. For example, a tick
                // scheduled at t=0 that runs at t=105 shows 60000 and leaves 59895. The next tick
                // measures from its own scheduling time, so the delays add up without counting any
                // interval twice.
                titleView.setText(TimeFormatter.formatDuration(remainingMillis));
                remainingMillis -= (System.currentTimeMillis() - timeMillis);
                if (remainingMillis < 0) {
                    remainingMillis = 0;
                }
                updateTimer(System.currentTimeMillis());
            }
        }, 100);
    }
}
