/*
 * Shows a cropped avatar and uploads it on confirmation. The bitmap is taken from
 * BitmapHolder.cachedBitmap and the holder is cleared. Confirm shows an uploading dialog and
 * passes the bitmap to the attachment model's cacheBitmap. The outcome arrives through the
 * upload-result notification handler: on success it sets RESULT_OK and finishes, which also closes
 * the calling crop screens; on failure it shows a hint and stays open.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.utils.BitmapHolder;
import im.xinda.youdu.utils.UiStyleHelper;

/**
 * 预览头像
 */
public class AvatarPreviewActivity
        extends BaseActivity {
    /**
     * Request code that the cropping activities check in onActivityResult to recognise a result
     * from this screen.
     */
    public static final int REQUEST_CODE_AVATAR_PREVIEW = 0x1001;

    private ImageView previewImage;

    TextView confirmButton;
    TextView cancelButton;


    @Override
    public int getContentViewId() {
        return R.layout.avatar_preview;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void findViewsId() {
        UiStyleHelper.INSTANCE.setStatusBarStyle(getWindow(), Color.BLACK, true);

        previewImage = (ImageView)findViewById(R.id.ivPreview);

        confirmButton = (TextView) findViewById(R.id.confirm);
        cancelButton = (TextView)findViewById(R.id.tvCancle);
    }

    Bitmap previewBitmap;
    @Override
    public void loadDataAndBindListeners() {
        // Takes the bitmap and clears the shared holder, so each bitmap is shown by one preview
        // only and is not kept alive there.
        previewBitmap = BitmapHolder.cachedBitmap;
        BitmapHolder.cachedBitmap = null;

        previewImage.setImageBitmap(previewBitmap);

        confirmButton.setOnClickListener(v->{
            showLoadingDialog(getString(R.string.uploading));

            AppRuntime.Companion.getModelManager().getAttachmentModel().cacheBitmap(previewBitmap);
        });

        cancelButton.setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Called for the upload-result notification named in the annotation; result tells whether the
     * upload succeeded.
     */
    @NotificationHandler(name = "NOTIFICATION_UPLOADAVATAR_RESULT")
    void onAvatarUplodaResult(boolean result) {
        dismissLoadingDialog();

        if (result) {
            showToast(getString(R.string.upload_successfully));
            // RESULT_OK tells the calling crop activity to finish as well.
            setResult(RESULT_OK) ;
            finish();
        } else {
            showHint(getString(R.string.upload_failed), false) ;
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void initSetting(ToolbarConfig setting) {

    }

}
