/*
 * Shows the single image at the "path" extra full screen, under a black status bar and a
 * translucent toolbar. The "type" extra decides the toolbar. TYPE_VIEW gets a "more" menu that can
 * open the file with another app. Other types get a text button when "text" is non-empty. For
 * TYPE_BACKGROUND that button saves the image as the session's background; otherwise it returns
 * the path to the caller with RESULT_OK. Bitmaps are decoded on the global executor and set on the
 * image view through the main executor.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.UiStyleHelper;

import java.util.ArrayList;
import java.util.List;

public class SinglePhotoActivity extends BaseActivity {
    /**
     * A missing "type" extra gives -1, which matches neither constant and takes the button path
     * that returns the image path.
     */
    public static final int TYPE_BACKGROUND = 0;
    public static final int TYPE_VIEW=1;

    private AdjustSelfImageView imageView;
    private ColorGradButton sendButton;
    private String buttonText;
    private String path;
    private int type;
    private String sessionId;
    @Override
    public boolean handleIntent(Intent intent) {
        buttonText = intent.getStringExtra("text");
        path = intent.getStringExtra("path");
        type = intent.getIntExtra("type",-1);
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public void initSetting(ToolbarConfig config) {
        config.title = "";
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        // Forces an opaque black status bar to match the photo viewer.
        UiStyleHelper.INSTANCE.setStatusBarStyle(getWindow(),(int) 0xff000000,true);
        imageView = (AdjustSelfImageView) findViewById(R.id.single_imageview);
    }

    @Override
    public void loadDataAndBindListeners() {
        // Alpha 180 of 255 leaves the toolbar partly see-through over the image.
        toolbar.setBackgroundColor(Color.argb(180, 0, 0, 0));
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() {
                // For types other than TYPE_VIEW, a chat thumbnail is shown first so something
                // appears before the slower preview decode. The same flag is passed on to
                // loadPreviewBitmap.
                boolean needCache = type != TYPE_VIEW;
                if(needCache) {
                    final Bitmap thumb = ImageUtils.loadChatBitmap(path);
                    if (thumb != null) {
                        TaskExecutors.getMainExecutor().execute(new Task() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(thumb);
                            }
                        });
                    }
                }
                final Bitmap bitmap = ImageUtils.loadPreviewBitmap(path,needCache);
                // A null preview leaves whatever is already shown, either the thumbnail or
                // nothing.
                if(bitmap == null) return;
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Closes the screen, then still falls through to the superclass handler below.
            case android.R.id.home:
                finish();
            break;
            case R.id.system_more:
                List<String> options = new ArrayList<>();
                options.add(getString(R.string.open_with_other_app));
                ListDialog listDialog = new ListDialog(this, options);
                listDialog.setItemClickListener((ListDialog.ItemClickListener) item1 -> {
                    // Matches the tapped option by its text and opens the file only if it still
                    // exists at path.
                    if(getString(R.string.open_with_other_app).equals(item1) && FileUtils.fileExists(path)) {
                        ActivityNavigator.openApkOrFile( SinglePhotoActivity.this, path);
                    }
                });
                listDialog.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // TYPE_VIEW always gets the "more" menu. Any other type gets a button only when button
        // text was supplied.
        if(type == TYPE_VIEW)
            getMenuInflater().inflate(R.menu.menu_more, menu);
        else if(buttonText != null && buttonText.length() > 0) {
            getMenuInflater().inflate(R.menu.menu_album, menu);
            sendButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
            sendButton.setEnabled(true);
            sendButton.setText(buttonText);
            sendButton.setOnClickListener(v -> {
                if(type == TYPE_BACKGROUND) {
                    AppRuntime.instance.getModelManager().getSessionModel().setSessionBackgroundUri(sessionId, path,
                        r -> {
                            // Result code 1 tells the caller the background could not be set; on
                            // success the activity finishes without setting a result here.
                            if (!r) setResult(1, new Intent());
                            finish();
                        });
                }
                else {
                    // Hands the chosen image path back to the caller.
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_single_photo;
    }


}
