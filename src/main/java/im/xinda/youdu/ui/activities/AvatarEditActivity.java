/*
 * Displays the image file named by the intent's "path" extra in a zoomable view under a crop
 * overlay, and sends the cropped bitmap to the avatar preview. The file is decoded on a background
 * task, then shown and scaled on the main thread. When the preview reports a successful upload
 * this screen closes. When the preview is cancelled, the layout is rebuilt and the already decoded
 * image is shown again.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.TextView;

import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;

/**
 * 显示并裁剪指定路径的图片
 */
public class AvatarEditActivity
        extends BaseActivity {

    private PhotoView photoView;
    private CropOverlayView cropOverlay;
    private TextView cropButton;
    private TextView cancelButton;
    /**
     * Set from the "path" extra in handleIntent, before loadDataAndBindListeners reads it on the
     * background task.
     */
    private String imagePath;
    /**
     * Written on the background task and read on the main thread, both in the posted task and
     * later in onActivityResult to restore the image.
     */
    private BitmapDrawable bitmapDrawable;

    @Override
    public boolean handleIntent(Intent intent) {
        imagePath = intent.getStringExtra("path");

        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_edit;
    }

    @Override
    public void findViewsId() {
        photoView   = (PhotoView)findViewById(R.id.ivPicture);
        cropOverlay = (CropOverlayView)findViewById(R.id.overLay);

        photoView.setImageBoundsListener(() -> cropOverlay.getImageBounds());

        cropButton = (TextView)findViewById(R.id.cropImage);
        cancelButton = (TextView)findViewById(R.id.tvCancle);

        // 裁剪图片
        cropButton.setOnClickListener(v -> {
            // The crop reflects the picture's current zoom and pan under the overlay.
            Bitmap bitmap = photoView.getCroppedImage() ;
// 跳转至预览页面
            ActivityNavigator.openAvatarPreview(this, bitmap);
        });

        cancelButton.setOnClickListener(v-> finish());
    }


    @Override
    public void loadDataAndBindListeners() {
        // Decoding a possibly large file is kept off the main thread.
        TaskExecutors.getGlobalExecutor().submit(new Task() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                ImageUtils.getImageSize(imagePath);
                try {
                    bitmap = ImageUtils.loadBitmapFromUri(AvatarEditActivity.this, Uri.fromFile(new File(imagePath)));
                    bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                    } catch (Exception e) {
                    // After a decode failure the error is only logged, and whatever bitmapDrawable
                    // holds is still posted to the view below.
                    LogUtils.logThrowable(e);
                }

                TaskExecutors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        photoView.setImageDrawable(bitmapDrawable);
                        final float initial
                                = photoView.getScaleToCover(bitmapDrawable);
                        // The same scale rule as the camera screen: medium is twice the cover
                        // scale and maximum is three times it.
                        photoView.setMediumScale(initial * 2f);
                        photoView.setMaximumScale(initial * 3f);
                        photoView.setScale(initial);
                    }
                });
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void initSetting(ToolbarConfig setting) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AvatarPreviewActivity.REQUEST_CODE_AVATAR_PREVIEW && resultCode == RESULT_OK) {
            finish();
        } else if (resultCode == RESULT_CANCELED && null != bitmapDrawable && null != photoView) {
            setContentView(getContentViewId());
            findViewsId();

            photoView.setImageDrawable(bitmapDrawable);
            final float initial
                    = photoView.getScaleToCover(bitmapDrawable);
            photoView.setMediumScale(initial * 2f);
            photoView.setMaximumScale(initial * 3f);
            photoView.setScale(initial);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
