/*
 * Shows one chat file attachment (name, size and icon) with a button that downloads it or, once it
 * is on disk, opens it. A download goes through a storage permission request and then
 * ResourceDownloader. Progress and completion come back as notifications that move the progress
 * bar and then call initButton. initButton picks how to open the local file: the system app, the
 * in-app image viewer, the TBS video player, or the QbSdk file reader once X5 is set up. Encrypted
 * user files are decrypted on a background task first. Static QB_STATUS and installQb are shared
 * by every instance, so X5 setup and the browser check carry over to later screens.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsVideo;
import com.tencent.smtt.sdk.ValueCallback;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.Attachment.AttachmentState;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.chatview.PermissionHelper;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.RoundedImageView;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatFileActivity extends BaseActivity implements View.OnClickListener{
  /**
   * Message id from the intent, 0 when absent; the options menu and the recall handler treat a
   * value of 0 or less as having no message to act on.
   */
  private long msgId;
  private TextView fileNameView;
  private TextView fileSizeView;
  private RoundedImageView fileIconView;
  private TextView actionButton;
  private TextView downloadPercentView;
  private String sessionId;
  private LinearLayout downloadLayout;
  private LinearLayout buttonLayout;
  private BarChart progressChart;
  private UIFileInfo fileInfo;
  /**
   * File id saved when the permission request starts, so markRequestCode can report a failed
   * attachment for it from inside the callback.
   */
  private String pendingFileId;
  /**
   * Set to true whenever updateUI(true) runs, and cleared on cancel, on a successful download and
   * when the file is not on the server; onNetWorkChange restarts a download only while it is true.
   */
  private boolean downloading = false;
  private TextView cancelButton;
  /**
   * Kept as a field so anonymous tasks and callbacks can reach the activity; startDownload casts
   * it to BaseActivity for the permission helper.
   */
  private Context activityContext = this;
  private TextView tipView;
  private LinearLayout loadingLayout;
  private TextView loadingTextView;
  private boolean isVideo = false;
  /**
   * Return value of QbSdk.openFileReader, -1 until the reader is tried. A value of 3 stops
   * openWithTbs from trying again, and a value equal to QB_OPEN (1) makes onPause finish the
   * activity.
   */
  private int tbsOpenResult = -1;
  /**
   * Set when the reader reports it opened; a close report that arrives without an earlier open
   * finishes this activity.
   */
  private boolean fileReaderOpened = false;
  /**
   * Decrypted copy made by openFile for encrypted user files; repostFile hands this path to
   * refreshChangedFile. It stays unchanged when a file opens without decryption.
   */
  private String openedFilePath;
  /**
   * Set by the cancel button and cleared by the action button; when a download ends without a
   * usable file, it decides whether the hint says canceled or failed.
   */
  private boolean downloadCanceled = false;
  /** The user allowed a large download over mobile data; cleared when leaving mobile data. */
  private boolean confirmedMobileDownload = false;
  /** ThemeUtils.getNetworkType at the last network change (1: mobile data). */
  private int networkType;
  /**
   * Open types passed to openFile and openFileReader; any value other than QB_OPEN, TB_VIDEO_OPEN
   * and YD_IMAGE_OPEN falls to the default system open.
   */
  public static final int SYSTEM_OPEN = 0;
  public static final int QB_OPEN = 1;
  public static final int TB_VIDEO_OPEN = 2;
  public static final int YD_IMAGE_OPEN = 3;
  /**
   * X5 progress shared by all instances: 0 before setup, 1 once the core is ready, 2 once the view
   * reports an X5 core. Only 2 lets initButton open the reader directly.
   */
  public static int QB_STATUS;
  /**
   * -1 while unknown, then 1 or 0 for whether the com.tencent.mtt package is installed.
   * openTbsReader adds the forward menu item only when this is 0.
   */
  public static int installQb = -1;
  /**
   * Id given to the forward item in the reader menu and matched again in handleIntent.
   */
  public static int MENU_FORWARD_ID = 3;
  public static final int FILEID_TYPE = 0;
  /**
   * Notification name posted with the file id and fileInfo when a download ends without a usable
   * file.
   */
  public static final String FILE_STATUS = "FILE_STATUS";

  @Override
  public int getContentViewId() {
    return R.layout.activity_chat_file;
  }

  @Override
  public boolean handleIntent(Intent intent) {
    // A menu click from the file reader comes back as an intent with this action. Only the forward
    // item is handled, and the screen's existing extras are left alone.
    if ("ReaderSdkMenuClicked".equals(intent.getAction())) {
      int menuId = intent.getIntExtra("menuId", -1);
      if (menuId == MENU_FORWARD_ID) {
        repostFile();
      }
      return false;
    }
    sessionId = intent.getStringExtra("sessionId");
    msgId = intent.getLongExtra("msgId", 0);
    fileInfo = intent.getParcelableExtra("file");
    // The result is true only when the "file" parcelable is missing; every other path returns
    // false.
    if (fileInfo == null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void initSetting(ToolbarConfig config) {
    config.title = "";
    config.navigationIcon = NavigationIcon.BACK;
  }

  @Override
  public void findViewsId() {
    fileNameView = (TextView) findViewById(R.id.chat_file_name_text_view);
    fileSizeView = (TextView) findViewById(R.id.chat_file_size_text_view);
    fileIconView = (RoundedImageView) findViewById(R.id.chat_file_icon_image_view);
    actionButton = (TextView) findViewById(R.id.chat_file_button_text_view);
    cancelButton = (TextView) findViewById(R.id.chat_cancel_file_button_text_view);
    downloadLayout = (LinearLayout) findViewById(R.id.chat_file_download_ll);
    progressChart = findViewById(R.id.chat_file_barchart);
    downloadPercentView = (TextView) findViewById(R.id.chat_file_download_percent_textview);
    buttonLayout = findViewById(R.id.chat_file_button_ll);
    tipView = findViewById(R.id.chat_file_tip_text_view);
    loadingLayout = findViewById(R.id.chat_file_loading_ll);
    loadingTextView = findViewById(R.id.chat_file_loading_text_view);
  }

  @Override
  public void loadDataAndBindListeners() {

    // Two-slice chart, data colour then background, starting at weights 1 and 0; later updates go
    // through setPercent.
    List<Pair<Integer, Long>> pairs = new ArrayList<>();
    pairs.add(new Pair<Integer, Long>(colorOf(R.color.data_progress), 1L));
    pairs.add(new Pair<Integer, Long>(colorOf(R.color.bg_progress), 0L));
    progressChart.setData(pairs);
    fileNameView.setText(fileInfo.getFileName());
    fileSizeView.setText(AppUtils.formatByteSizeShort(fileInfo.getFileSize()));
    Drawable drawable =
        drawableOf(FileIconHelper.getIconResId(FileUtils.getFileExtension(fileInfo.getFileName())));
    fileIconView.setCornerRadius(10);
    fileIconView.setImageDrawable(drawable);
    actionButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    // Checked at most once per process while the value is still -1. A reader opened before this
    // task finishes sees -1 rather than 0, so it shows no forward item.
    if (installQb == -1) {
      TaskExecutors.getGlobalExecutor().post(new Task() {
        @Override
        protected void run() throws Exception {
          installQb = AppUtils.isPackageInstalled(activityContext, "com.tencent.mtt") ? 1 : 0;
        }
      });
    }
    loadingLayout.setOnClickListener(this);
    // Sets the button text and may open a local file right away.
    initButton();
  }

  /**
   * Swaps the progress row and the button row. It only ever sets downloading to true; callers
   * clear it themselves.
   */
  public void updateUI(boolean isDownload) {
    if (isDownload) downloading = true;
    if (isDownload) {
      downloadLayout.setVisibility(View.VISIBLE);
      buttonLayout.setVisibility(View.GONE);
      ViewAnimator.fadeIn(downloadLayout, 100);
    } else {
      downloadLayout.setVisibility(View.GONE);
      buttonLayout.setVisibility(View.VISIBLE);
      ViewAnimator.fadeIn(buttonLayout, 100);
    }
  }

  public void updateForDownload(int percentage) {
    // The first progress value switches the screen into download mode if it is not already there.
    if (downloadLayout.getVisibility() == View.GONE) {
      updateUI(true);
    }
    progressChart.setPercent(percentage);
    // Downloaded bytes are estimated from the percentage; for example, a 2,000,000-byte file at 25
    // yields 500,000 bytes before formatting.
    String downloadSize = AppUtils.formatByteSizeShort(fileInfo.getFileSize() * percentage / 100);
    String totalSize = AppUtils.formatByteSizeShort(fileInfo.getFileSize());
    downloadPercentView.setText(getString(R.string.downloading_percent)
        + "(" + downloadSize + "/" + totalSize + ")");
  }

  @Override
  public void initSecondaryIfOvermuch() {
    updateToolbarStyle();
    // Auto-download runs only when the file is not on disk and AppUtils.canAutoDownload allows it;
    // it is posted to the main executor 100 ms later.
    if (!fileInfo.isLocalFileExists() && AppUtils.canAutoDownload(activityContext)) {
      TaskExecutors.getMainExecutor().postDelayed(new Task() {
        @Override
        public void run() {
          downloadFile();
        }
      }, 100);
    }
  }

  public void updateToolbarStyle() {
    getSupportActionBar();
    Window window = getWindow();
    int color = Color.parseColor("#ffffff");
    toolbar.setBackgroundColor(color);
    View decorView = window.getDecorView();
    // Dark status bar icons on a white toolbar are set only above API 23; older versions keep the
    // default status bar.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    toolbar.setNavigationIcon(R.drawable.a200b_003);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.chat_file_button_text_view:
        LogUtils.info("下载点击");
        // A local file opens in the TBS player when canGotoTbsPlayer allows it, otherwise in the
        // system app. Clearing downloadCanceled after downloadFile is fine, because the flag is
        // read only when a download ends.
        if (fileInfo.isLocalFileExists()) {
          openFile(fileInfo.getLocalPath(), canGotoTbsPlayer() ? TB_VIDEO_OPEN : SYSTEM_OPEN);
        } else {
          downloadFile();
        }
        downloadCanceled = false;
        break;
      case R.id.chat_cancel_file_button_text_view:
        // Stops the HTTP request for this file. If a completion notification follows,
        // updateForDownloadFile shows it as canceled and resets the state to PENDING.
        downloading = false;
        downloadCanceled = true;
        CipherHttpClient.cancel(fileInfo.getFileId());
        break;
    }
  }

  private void startDownload(String fileId, String name, boolean bigGroup, MsgSegmentBase.ContentType idType) {
    // Ignores a second start while one is running. A file already known to be missing from the
    // server gets a hint and no request.
    if (fileInfo.isDownloading()) return;
    if (fileInfo.getState() == UIFileInfo.State.NOT_IN_SERVER) {
      showHint(activityContext.getString(R.string.file_not_exist),false);
      return;
    }
    // State and UI switch before the permission prompt, so the bar shows 0% while the user
    // decides.
    fileInfo.setState(UIFileInfo.State.DOWNLOADING);
    updateUI(true);
    updateForDownload(0);
    pendingFileId = fileId;
    PermissionHelper.requestPermissionsInternal(new PermissionHelper.PermissionResultHandler() {
      @Override
      public BaseActivity getActivity() {
        return (BaseActivity)activityContext;
      }

      @Override
      public void onPermissionResult(int requestCode, boolean granted) {
        // The granted flag is not read here. If the attachment is already on disk, it finishes as
        // a completed download and returns the result to the caller; otherwise the downloader
        // fetches it.
        Attachment attachment = AppRuntime.instance.getModelManager().getFileDataModel().findAttachment(fileId);
        if (FileUtils.fileExists(attachment.getPath())) {
          updateForDownloadFile(fileId, attachment);
          setFileResult();
        }else{
          ResourceDownloader.downloadAttachment(fileId, name, bigGroup,
              fileInfo.getIdType(), sessionId, msgId);
        }
      }

      @Override
      public void showPermissionRationale(BaseActivity activity,
          int requestCode, String[] permissions) {
        super.showPermissionRationale(activity, requestCode, permissions);
        markRequestCode(requestCode);
      }

      @Override
      public void markRequestCode(int requestCode) {
        super.markRequestCode(requestCode);
        // Request code 1 is the code passed to the request below. It feeds a FAILED attachment for
        // pendingFileId into updateForDownloadFile, which resets the screen to the failed or
        // canceled state.
        if (requestCode == 1) {
          Attachment attachment = new Attachment();
          attachment.setFileId(pendingFileId);
          attachment.setState(AttachmentState.FAILED.getValue());
          updateForDownloadFile(pendingFileId, attachment);
        }
      }
    }, PermissionHelper.storagePermissions, 1, true);
  }
  /**
   * Returns the file id and name to the caller with RESULT_OK. It is called every time the file is
   * found on disk.
   */
  private void setFileResult() {
    Intent intent = new Intent();
    intent.putExtra("fileId", fileInfo.getFileId());
    intent.putExtra("fileName", fileInfo.getFileName());
    setResult(RESULT_OK,intent);
  }

  @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
  public void updateForDownload(String fileId, int value) {
    // Ignores other files' progress and the value 0, which updateForDownload(0) in startDownload
    // already drew.
    if (!fileId.equals(fileInfo.getFileId())) return;
    if (value == 0) return;
    // Limit progress refreshes to one per 20 ms, but always show completion.
    if (System.currentTimeMillis() - lastProgressTime < 20 && value != 100) return;
    lastProgressTime = System.currentTimeMillis();
    updateForDownload(value);
  }

  @NotificationHandler(name = "ON_FILE_DOWNLOADED")
  private void onFileDownload(String fileId, Attachment attachment) {
    updateForDownloadFile(fileId, attachment);
  }

  /**
   * Ends a download for all three callers (the notification, the permission path and the denial
   * path), with one of three outcomes: missing on the server, ready on disk, or failed or
   * canceled.
   */
  public void updateForDownloadFile(String fileId,Attachment attachment) {
    if (fileId.equals(fileInfo.getFileId())) {
      updateUI(false);
      fileInfo.setProgress(0);
      if (attachment.getState() == AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
        downloading = false;
        fileInfo.setState(UIFileInfo.State.NOT_IN_SERVER);
        showHint(activityContext.getString(R.string.file_not_exist),false);
      } else if (attachment.getState() == AttachmentState.READY.getValue()
          && FileUtils.fileExists(attachment.getPath())){
        // Storing the path makes isLocalFileExists true for initButton below, so the button reads
        // open, play or install and the file may open automatically.
        fileInfo.setState(UIFileInfo.State.EXITS);
        fileInfo.setLocalPath(attachment.getPath());
        downloading = false;
        setFileResult();
      } else {
        // Any other state, including READY with no file at that path, ends here; downloadCanceled
        // picks whether the hint says canceled or failed.
        if (!downloadCanceled){
          fileInfo.setState(UIFileInfo.State.FAILED);
          showHint(getString(R.string.file_download_failed),false);
        }else{
          fileInfo.setState(UIFileInfo.State.PENDING);
          showHintNoIcon(getString(R.string.file_download_canceled));
        }
        NotificationDispatcher.post(FILE_STATUS,new Object[]{fileId,fileInfo});
        downloadPercentView.setText("");
      }
      // Rebuilds the button from the new state; after a successful download this can also open the
      // file.
      initButton();
    }
  }

  /**
   * Title rule: no local file gives "download". For a local file, an .apk gives install, a video
   * MIME type gives play, and anything else gives "open with other app". The tip shows only in
   * that last case.
   */
  public void initButton() {
    boolean local = fileInfo.isLocalFileExists();
    boolean apkFile = fileInfo.getFileName().endsWith(".apk");
    String mineType = FileUtils.getMimeType(fileInfo.getLocalPath());
    isVideo = mineType.contains("video");
    String title = local ? getString(apkFile ? R.string.install :
        isVideo ? R.string.play : R.string.open_with_other_app) : getString(R.string.download_file);
    actionButton.setText(title);
    tipView.setVisibility(local && !apkFile && !isVideo ? View.VISIBLE : View.GONE);
    loadingLayout.setVisibility(View.GONE);
    // Local files open automatically: an apk in the system installer, an image in the in-app
    // viewer (which closes this screen), and anything else in the TBS reader if it supports the
    // type.
    if (local) {
      setFileResult();
      if (apkFile) {
        openFile(fileInfo.getLocalPath(), SYSTEM_OPEN);
      } else if (mineType.contains("image")) {
        openFile(fileInfo.getLocalPath(), YD_IMAGE_OPEN);
      } else {
        String fileSuffix = FileUtils.getFileExtension(fileInfo.getLocalPath());
        // The extension is treated as starting with a dot, so ".pdf" becomes "pdf" before QbSdk is
        // asked about modes 1 and 2. With no extension, nothing opens automatically.
        if (fileSuffix.isEmpty()) return;
         boolean isSuport =
            QbSdk.isSuportOpenFile(fileSuffix.substring(1, fileSuffix.length()), 1)
                || QbSdk.isSuportOpenFile(fileSuffix.substring(1, fileSuffix.length()), 2);
         if (!isSuport) return;
         // A video the TBS player can handle is left for the play button rather than opened
         // automatically.
         if (canGotoTbsPlayer()) return;
            loadingLayout.setVisibility(View.VISIBLE);
        // With status 0, X5 is set up if needed, and the reader opens from the callback only when
        // the view reports an X5 core. With status 1 the loading row stays visible and only a log
        // is written.
        if (QB_STATUS == 0) {
          loadingTextView.setText(getString(R.string.loading_file));
          if (!QbSdk.isTbsCoreInited()) {
            LogUtils.info("failed init X5 in youduApp");
            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
              @Override
              public void onCoreInitFinished() {
                QB_STATUS = 1;
                LogUtils.info("X5 core init finished");
              }

              @Override
              public void onViewInitFinished(boolean isX5) {
                if (isX5) {
                  QB_STATUS = 2;
                  openWithTbs();
                }
                LogUtils.info("QB is X5 core:" + isX5);
              }
            });
          } else {
            // The core is already set up, so status goes straight to 2 (the two assignments leave
            // 2) and the reader opens now.
            QB_STATUS = 1;
            QB_STATUS = 2;
            openWithTbs();
          }
        } else if (QB_STATUS == 2) {
          openWithTbs();
        }else {
          LogUtils.info("QB status:"+QB_STATUS);
        }
      }
    }
  }

  /**
   * Called directly or from the X5 callback. A video the TBS player can handle only hides the
   * loading row, and a result of 3 from an earlier try stops the reader from being opened again.
   */
  public void openWithTbs() {
    if (canGotoTbsPlayer()) {
      loadingLayout.setVisibility(View.GONE);
      return;
    }

    if (tbsOpenResult != 3)
      openFile(fileInfo.getLocalPath(), QB_OPEN);
  }

  public boolean canGotoTbsPlayer() {
    return isVideo
        && TbsVideo.canUseTbsPlayer(this);
  }

  /**
   * Empty paths are ignored. User files are decrypted to the Decryption directory plus "/file" on
   * the global executor, and the result is handled back on the main executor; a null result shows
   * the corrupted-file hint.
   */
  public void openFile(String path, int openType) {
    if (StringUtils.isEmpty(path)) return;
    // Encrypted files are decrypted in the background before being opened.
    if (FileUtils.isUserFile(path)) {
      TaskExecutors.getGlobalExecutor().post(new Task() {
        @Override
        public void run() {
          String fileName = FileUtils.getFileName(path);
          String decodeFilePath =
              FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/file";
          openedFilePath = FileUtils.decryptFile(path, decodeFilePath, fileName);
          TaskExecutors.getMainExecutor().post(new Task() {
            @Override
            public void run() {
              if (openedFilePath != null) {
                openFileReader(openedFilePath, openType);
              } else {
                showHint(getString(R.string.file_corrupted),false);
              }
            }
          });
        }
      });
    } else {
      openFileReader(path, openType);
    }
  }

  public void openTbsReader(String path) {
    // The forward item is added only when installQb is 0; its menuId comes back through the
    // ReaderSdkMenuClicked branch in handleIntent.
    JSONArray menuItems = new JSONArray();
    if (installQb == 0) {
      JSONObject menu = new JSONObject();
      menu.put("id", MENU_FORWARD_ID);
      menu.put("iconResId", R.drawable.a200b_011);
      menu.put("text", getString(R.string.repost_to_workmate));
      menuItems.add(menu);
    }
    JSONObject menuData = new JSONObject();
    menuData.put("pkgName", AppPackageInfo.getPackageName(this));
    menuData.put("className", "im.xinda.youdu.ui.activities.ChatFileActivity");
    menuData.put("menuItems", menuItems);

    HashMap<String, String> bundle = new HashMap<>();
    bundle.put("style", "0");
    bundle.put("local", "true");
    bundle.put("menuData", menuData.toJSONString());
    bundle.put("topBarBgColor", "#ffffff");
    LogUtils.info("x5 is init ? " + QbSdk.isTbsCoreInited());
    LogUtils.info("start open file");
    // "fileReaderClosed" with no earlier "fileReaderOpened" finishes the activity; the flag is
    // reset after each close.
    tbsOpenResult = QbSdk.openFileReader(this, path, bundle, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(final String value) {
        LogUtils.info("qb open filereader result value is " + value);
        if ("fileReaderOpened".equals(value)) {
          fileReaderOpened = true;
        } else if ("fileReaderClosed".equals(value)) {
          if (!fileReaderOpened) {
            finish();
          }
          fileReaderOpened = false;
        }
      }
    });
    LogUtils.info("qb openFileReader callback result is " + tbsOpenResult);
    // Result 2 clears the title and the loading row. Result 3 drops the first child of the loading
    // row when there is more than one and asks the user to try another app. Any other result shows
    // "launch QQ browser" for 1 and "loading file" otherwise.
    if (tbsOpenResult == 2) {
      toolbar.setTitle("");
      loadingLayout.removeAllViews();
    }else if (tbsOpenResult == 3){
      if (loadingLayout.getChildCount() > 1)
        loadingLayout.removeViewAt(0);
      loadingTextView.setText(getString(R.string.unable_to_view_file_please_try_other_app));
    }else {
      loadingTextView.setText(getString(
          tbsOpenResult == 1 ? R.string.launch_qq_browser:R.string.loading_file));
    }
  }

  public void openFileReader(String path, int openType) {
    // Skipped when the activity is closing, since decryption may finish after the user has left.
    if (isFinishing()) return;
    switch (openType) {
      default:
        ActivityNavigator.openApkOrFile(this, path);
        break;
      case QB_OPEN:
        openTbsReader(path);
        break;
      case TB_VIDEO_OPEN:
        TbsVideo.openVideo(this, path);
        break;
      case YD_IMAGE_OPEN:
        ActivityNavigator.openSinglePhotoWithSession(this, path, "",
            1, null, 0);
        // The image viewer replaces this screen.
        finish();
        break;
    }
  }

  public void downloadFile() {
    // Files over 1 MiB (1,048,576 bytes) on mobile data ask first, unless the user already
    // confirmed. For example, a 3 MB file on mobile data shows the dialog, and "continue" sets
    // confirmedMobileDownload, so a later restart skips it.
    if (fileInfo.getFileSize() > 1024 * 1024
        && AppUtils.isMobileNetworkConnected() && !confirmedMobileDownload) {
      new TextDialog(YouduApp.currentActivity())
          .setText(getString(R.string.fs_download_file_tip_in_3g,
              FileUtils.formatFileSize(fileInfo.getFileSize())))
          .setPositiveText(getString(R.string.continue_download))
          .setNegativeText(getString(R.string.cancel))
          .setClickListener((action) -> {
            if (action.equals(getString(R.string.continue_download))) {
              confirmedMobileDownload = true;
              startDownload(fileInfo.getFileId(), fileInfo.getFileName(), fileInfo.isBigGroup(), fileInfo.getIdType());
            }
          }).show();
    } else {
      startDownload(fileInfo.getFileId(), fileInfo.getFileName(), fileInfo.isBigGroup(), fileInfo.getIdType());
    }
  }

  private void repostFile() {
    // Only a file that is on disk can be forwarded. refreshChangedFile gets openedFilePath before
    // the share screen opens with request code 7.
    if (fileInfo == null || !fileInfo.isLocalFileExists()) {
      showHint(getString(R.string.unable_to_repost_undownloaded_file), false);
    } else {
      AppRuntime.instance.getModelManager().getFileDataModel()
          .refreshChangedFile(openedFilePath, (value) -> ActivityNavigator.shareMessageForResult(activityContext,
              sessionId, msgId, 7));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The more menu appears only when both a session id and a positive message id are known.
    if (!StringUtils.isEmpty(sessionId) && msgId > 0) {
      getMenuInflater().inflate(R.menu.menu_more, menu);
      MenuItem systemItem = menu.getItem(0);
      systemItem.setIcon(R.drawable.a200b_002);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      case R.id.system_more:
        List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.repost_to_workmate));
        // "Open with other app" is offered only for a file that is on disk.
        if (fileInfo.isLocalFileExists()) {
          actions.add(getString(R.string.open_with_other_app));
        }
        ListDialog listDialog = new ListDialog(this, actions);
        listDialog.setItemClickListener((action) -> {
          // The "/out_side" action returns without doing anything.
          if (action.equals("/out_side")) {
            return;
          }
          if (getString(R.string.repost_to_workmate).equals(action)) {
            repostFile();
          } else if (getString(R.string.open_with_other_app).equals(action)) {
            if (fileInfo.isLocalFileExists()) {
              openFile(fileInfo.getLocalPath(), SYSTEM_OPEN);
            }
          }
        });
        listDialog.show();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
  void onRepostFinish() {
    showHint(getString(R.string.sent),true);
  }

  long lastProgressTime = 0;

  @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
  private void onAddFavMsgResult(int code) {
    // Codes 0 to 4 each map to a hint; any other code shows nothing.
    switch (code) {
      case 0:
        showHint(getString(R.string.add_to_favourites_failed), false);
        break;
      case 1:
        showHint(getString(R.string.add_to_favourites_success), true);
        break;
      case 2:
        showHint(getString(R.string.add_favourite_failed_session_not_exists), false);
        break;
      case 3:
        showHint(getString(R.string.add_favourite_failed_msg_not_exists), false);
        break;
      case 4:
        showHint(getString(R.string.already_in_favorites), true);
        break;
    }
  }

  @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
  private void onRevocationMessage(Integer code, MessageInfo message) {
    // Reacts only to code 0 for this exact session and message id; confirming the dialog closes
    // the screen.
    if (code == 0) {
      if (message == null) return;
      if (StringUtils.isEmpty(sessionId) || msgId <= 0) return;
      if (!message.getSessionId().equals(sessionId)) return;
      if (message.getMsgId() != msgId) return;
      showConfirmDialog(getString(R.string.msg_recalled), (action) -> {
        if (action.equals(getString(R.string.determine))) {
          finish();
        }
      }, getString(R.string.determine));
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    // When the reader result equals QB_OPEN (1), leaving the screen finishes it.
    if (tbsOpenResult == QB_OPEN) {
      finish();
    }
  }

  @NotificationHandler(name = "kNetworkChangedNotification")
  private void onNetWorkChange(boolean isAvailable) {
    networkType = ThemeUtils.getNetworkType(this);
    // Type 1 is mobile data; on any other network the large-file confirmation is cleared, so a
    // later switch back to mobile data asks again.
    if (networkType != 1) confirmedMobileDownload = false;
    // An active download is marked PENDING and its downloader task finished, then restarted
    // through downloadFile, so the mobile-data check applies again.
    if (downloading && isAvailable) {
      fileInfo.setState(UIFileInfo.State.PENDING);
      ResourceDownloader.getInstance().finishTask(fileInfo.getFileId());
      downloadFile();
    }
  }}
