/*
 * Plays a video attachment full screen, either from a path passed in the intent or after starting
 * a download and waiting for the ON_VIDEO_DOWNLOADED notification. While downloading it shows the
 * cached cover image and a sector progress chart. User files are decrypted to a temporary copy on
 * a background thread before being handed to the VideoView. Once VideoView reports it is prepared,
 * the captured MediaPlayer feeds a 50 ms polling loop that updates the seek bar and time labels
 * until the static isStop flag is raised. A headset receiver, a long-press menu (repost, favorite,
 * save to gallery) and notification handlers for recalls and favorite results react around that
 * playback.
 */
package im.xinda.youdu.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.ResourceDownloader;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.ui.chatview.ActivityNavigator;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.ui.widget.SectorProgressView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.UiStyleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoViewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set only when the background is tapped to close; once true, pending polling ticks stop
     * reading the player but still reschedule.
     */
    private boolean exitedByUser;
    private String fileId;
    private String fileName;
    private long msgId;
    private String sessionId;

    private String videoPath;
    /**
     * Written on a background thread and read later on the main thread; saveToGallery prefers it
     * over the original path.
     */
    private String decryptedPath;
    /**
     * Defaults to true when the extra is absent; together with sessionId it decides whether repost
     * and favorite appear in the menu.
     */
    private boolean fromMessage;

    private HeadsetReceiver headsetReceiver;

    private VideoView videoView;
    private TextView curPosText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView playButton;
    /**
     * Null until onPrepared runs, so the polling loop and user seeks do nothing before the video
     * is prepared.
     */
    private MediaPlayer mediaPlayer;
    private LinearLayout bottomLayout;
    private FrameLayout rootLayout;
    private RelativeLayout progressLayout;
    private ImageView coverImage;
    private SectorProgressView progressChart;

    private boolean seeking;
    /**
     * Prevents a second decryption from starting, for example when a download notification arrives
     * while a decryption is already running.
     */
    private boolean decrypting;

    /**
     * Static, so it is shared by every instance; true means no polling loop should be running, and
     * resumeVideo only starts a new loop when it is true, which keeps loops from doubling.
     */
    public static boolean isStop = true;

    long durationMs = 0;

    @Override
    public boolean handleIntent(Intent intent) {
        // A missing msgId becomes 0, which hides the favorite item and disables recall matching.
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0);
        this.fileId = intent.getStringExtra("fileId");
        this.fileName = intent.getStringExtra("fileName");

        this.videoPath = intent.getStringExtra("videoPath");
        fromMessage = intent.getBooleanExtra("message", true);
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // Fades the screen in; finish mirrors this with a fade out.
        overridePendingTransition(R.anim.alpha_in, R.anim.none_animation);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_video_view;
    }

    @Override
    public void initSetting(ToolbarConfig setting) {
    }

    @Override
    public void findViewsId() {
        UiStyleHelper.INSTANCE.setStatusBarStyle(getWindow(), Color.BLACK, true);
        videoView = (VideoView) findViewById(R.id.videoView);
        curPosText = (TextView) findViewById(R.id.tvCurPos);
        durationText = (TextView) findViewById(R.id.tvDuration);
        seekBar = (SeekBar) findViewById(R.id.sbPlayCtrl);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        rootLayout = (FrameLayout) findViewById(R.id.flMain);
        progressLayout = (RelativeLayout) findViewById(R.id.rlProgress);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        coverImage = (ImageView) findViewById(R.id.video_img);

        progressChart = (SectorProgressView) progressLayout.findViewById(R.id.progressChart);
        progressChart.setBorderColor(Color.rgb(230, 255, 255));
        progressChart.setProgressBarColor(Color.argb(230, 255, 255, 255));
        progressChart.setBorder(AppUtils.dp2px(this, 1.5f));
        progressChart.setProgressBarWidth(AppUtils.dp2px(this, 3.0f));
        progressChart.setTextColor(0xffffffff);
    }

    @Override
    public void loadDataAndBindListeners() {

        // Registered here and unregistered in onDestroy, so each registration is balanced by one
        // unregister.
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);

        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);

        // Acts as a toggle: it pauses while playing and resumes otherwise.
        playButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                initToolbarViews();
            } else {
                resumeVideo();
            }
        });

        // Any tap on the background closes the player; exitedByUser makes later polling ticks skip
        // the player.
        rootLayout.setOnClickListener((View v) -> {
            exitedByUser = true;
            finish();
        });

        rootLayout.setOnLongClickListener(v -> {
            showMoreMenu(videoPath);
            return true;
        });

        // With no path, the video must be downloaded first, and playback starts from
        // updateForDownloadVideo; otherwise playback starts right away.
        if (StringUtils.isEmpty(videoPath)) {
            initTag();
        } else {
            decryptAndPlay(videoPath);
        }
    }

    /**
     * Requests the download, then looks up the attachment and the cover cache path off the main
     * thread, posting each UI change back to the main executor. The progress chart starts at 0
     * only when the file is not on disk yet.
     */
    private void initTag() {
        ResourceDownloader.downloadVideo(fileId, fileName);
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() {
                Attachment attachment = AppRuntime.instance.getModelManager().getFileDataModel().findAttachment(fileId);
                String path = attachment.getPath();
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() {
                        if (!FileUtils.isPathExisting(path)) {
                            progressLayout.setVisibility(View.VISIBLE);
                            progressChart.setVisibility(View.VISIBLE);
                            progressChart.setPercent(0);
                        }
                    }
                });
                String bitmapPath = AppRuntime.instance.getModelManager().getFileDataModel().resolveCachePath(fileId, true);
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    public void run() {
                        Bitmap bitmap = ImageUtils.loadDecodedBitmap(bitmapPath);
                        coverImage.setImageBitmap(bitmap);
                        coverImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @NotificationHandler(name = "ON_VIDEO_DOWNLOADED")
    public void updateForDownloadVideo(String msgUuid, Attachment attachment) {
        if (!attachment.getFileId().equals(fileId)) {
            return;
        }
        progressChart.setVisibility(View.GONE);
        if (attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            showHint(getString(R.string.server_not_exists), false);
        } else if (attachment.getState() == Attachment.AttachmentState.FAILED.getValue()) {
            showHint(getString(R.string.video_download_failed), false);
        } else {
            videoPath = attachment.getPath();
            decryptAndPlay(videoPath);
        }
    }

    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    public void updateForDownload(String fileId, int percent) {
        // Passes the percent straight to the chart, and only for this activity's file.
        if (fileId.equals(this.fileId)) {
            progressLayout.setVisibility(View.VISIBLE);
            progressChart.setVisibility(View.VISIBLE);
            progressChart.setPercent(percent);
        }
    }

    /**
     * Pauses on unplug (state 0) or noisy audio and resumes on plug (state 1); a missing state
     * (-1) or any other value is ignored. An unplug that triggers both paths only pauses once,
     * because initToolbarViews checks isPlaying.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
                switch (intent.getIntExtra("state", -1)){
                    case 0:
                        initToolbarViews();
                        break;
                    case 1:
                        resumeVideo();
                        break;
                    default:
                        break;
                }
            }
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Pause the playback
                initToolbarViews();
            }
        }
    }

    private void initToolbarViews() {
        // Pauses and switches to the same button image that onCompletion uses; does nothing when
        // already paused.
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(R.drawable.a12000_009);
        }
    }

    private void resumeVideo() {
        // Starts only when not playing, and restarts the polling loop only if it was stopped, for
        // example after completion.
        if (!videoView.isPlaying()) {
            videoView.start();
            playButton.setImageResource(R.drawable.a12000_010);
            if (isStop) {
                isStop = false;
                scheduleProgressUpdate();
            }
        }
    }


    /**
     * Attaching the prepared listener here is what eventually calls startPlayback; the listeners
     * must be set for every new source.
     */
    private void setVideoSource(String path) {
        videoView.setVideoURI(Uri.parse(path));
        videoView.requestFocus();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        // Fades the overlay layout in but hides the chart inside it, then slides the bottom
        // control bar in and keeps it visible after the animation ends.
        ViewAnimator.fadeIn(progressLayout, 300);
        progressChart.setVisibility(View.GONE);
        ViewAnimator.slideIn(bottomLayout, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
    }

    private void decryptAndPlay(final String path) {
        // Nothing is started once the activity is finishing, which covers a download that
        // completes after the user has closed the screen.
        if (isFinishing()) {
            return;
        }
        // User files are decrypted to the fixed name video_view.mp4, so each decryption overwrites
        // the previous copy. A missing file returns silently, without a hint.
        if (FileUtils.isUserFile(path)) {
            if (decrypting) {
                return;
            }
            if (!new File(path).exists()) {
                return;
            }

            decrypting = true;
            showLoadingDialog(getString(R.string.decrypting_video));
            TaskExecutors.getGlobalExecutor().execute(new Task() {
                @Override
                public void run() {
                    String decryptionDir = FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/video";
                    decryptedPath =
                            FileUtils.decryptFile(path, decryptionDir, "video_view.mp4");
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() {
                            // Clears the guard and dismisses the dialog on the main thread before
                            // setting the decrypted copy as the source.
                            decrypting = false;
                            dismissLoadingDialog();
                            setVideoSource(decryptedPath);
                        }
                    });
                }
            });
        } else {
            setVideoSource(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the decrypted copies, and raising isStop makes the next polling tick end the
        // loop.
        FileUtils.deleteRecursivelyAsync(new File(FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/video"));
        unregisterReceiver(headsetReceiver);
        isStop = true;
    }

    /**
     * Unlike resumeVideo, this always lowers isStop and schedules a loop. It is reached from
     * onPrepared.
     */
    private void startPlayback() {
        videoView.start();
        isStop = false;
        playButton.setImageResource(R.drawable.a12000_010);
        scheduleProgressUpdate();
    }

    /**
     * Reschedules itself every 50 ms on the main executor, so one second of playback gives about
     * 20 updates. An IllegalStateException from a player in a bad state is swallowed, and the loop
     * continues until isStop is true.
     */
    private void scheduleProgressUpdate() {
        if (isStop) {
            return;
        }
        TaskExecutors.getMainExecutor().executeDelayed(new Task() {
            @Override
            public void run() {
                if(!exitedByUser && mediaPlayer != null){
                    try {
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        seekBar.setMax(mediaPlayer.getDuration());
                        curPosText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition()));
                        durationText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration()));
                    } catch (IllegalStateException e) {
                    }
                }
                scheduleProgressUpdate();
            }
        }, 50);
    }

    private void resetProgress() {
        // Rewinds after completion so the next resume starts from the beginning.
        if (videoView != null) {
            videoView.seekTo(0);
            seekBar.setProgress(0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek bar max is the duration in milliseconds, so a progress value is a playback
        // position in milliseconds, for example 30000 for 0:30.
        mediaPlayer = mp;
        durationMs = mp.getDuration();
        seekBar.setMax(mp.getDuration());
        seekBar.setProgress(0);
        curPosText.setText(TimeFormatter.formatDuration(mp.getCurrentPosition()));
        durationText.setText(TimeFormatter.formatDuration(mp.getDuration()));
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Raising isStop ends the polling loop; pressing play later goes through resumeVideo,
        // which restarts it.
        mediaPlayer = mp;
        playButton.setImageResource(R.drawable.a12000_009);
        resetProgress();
        isStop = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek. The polling loop's own setProgress calls arrive with
        // fromUser false, so they never cause a seek back. The current-position label may still
        // lag the seek.
        if (fromUser && videoView != null && mediaPlayer != null) {
            videoView.seekTo(progress);
            curPosText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition()));
            durationText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
    }


    private void showMoreMenu(final String path) {
        // Repost needs a message with a session, favorite also needs a positive msgId, and save is
        // always offered. Clicks are matched by label text, and repost uses request code 7.
        List<String> items = new ArrayList<>();
        if (fromMessage && sessionId != null) {
            items.add(getString(R.string.repost));

            if (msgId > 0) {
                items.add(getString(R.string.favorit));
            }
        }
        items.add(getString(R.string.save_to_gallery));

        ListDialog dialog = new ListDialog(this, items);
        dialog.setItemClickListener(item -> {
            if (item.equals(getString(R.string.save_to_gallery))) {
                saveToGallery(path);
            } else if (item.equals(getString(R.string.favorit))) {
                AppRuntime.instance.getModelManager().getFileModel().addFavoriteMessage(sessionId, msgId);
            } else if (item.equals(getString(R.string.repost))) {
                ActivityNavigator.shareMessageForResult(this, sessionId, msgId, 7);
            }
        });
        dialog.show();
    }

    private void saveToGallery(String path) {
        // The path is null when the menu is used before a download has finished. The decrypted
        // copy is preferred because the original may be an encrypted user file.
        if (path == null) {
            return;
        }
        AppRuntime.instance.getModelManager().getFileDataModel().exportSingleMedia(decryptedPath != null ? decryptedPath : path, saved -> {
            showHint(getString(saved ? R.string.save_successful : R.string.save_failed), saved);
        });
    }

    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer errCode, MessageInfo msgInfo) {
        if (errCode == 0) {
            if (msgInfo == null) {
                return;
            }
            if (StringUtils.isEmpty(sessionId) || msgId <= 0) {
                return;
            }
            if (msgInfo.getSessionId().equals(sessionId) && msgInfo.getMsgId() == msgId) {
                showConfirmDialog(getString(R.string.msg_recalled), item -> {
                    if (item.equals(getString(R.string.determine))) { finish(); }
                }, getString(R.string.determine));
                videoView.pause();
            }
        }
    }

    @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
    private void onAddFavMsgResult(int errCode) {
        // Codes 1 and 4 show positive hints and 0, 2 and 3 show failures; any other code shows
        // nothing.
        switch (errCode) {
            case 1:
                showHint(getString(R.string.add_to_favourites_success), true);
                break;
            case 0:
                showHint(getString(R.string.add_to_favourites_failed), false);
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

    @Override
    public void finish() {
        // Fades out, mirroring the fade in from initSecondaryIfOvermuch.
        super.finish();
        overridePendingTransition(R.anim.none_animation, R.anim.alpha_out);
    }

}
