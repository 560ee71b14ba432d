/*
 * Records microphone audio into an encoder file and plays back stored voice attachments, reporting
 * to the caller through Handler messages. Recording runs on its own lower-priority thread and
 * loops until stopRecording clears the flag and joins that thread. For playback, each playAudio
 * call first cancels the task of the current path, then queues a task keyed by file id that
 * resolves, decrypts and decodes the file into an AudioTrack. The playing and paused flags and the
 * audioTrack field are shared between that task and the pause, resume and stop calls. Message
 * codes: 3 is the level, 1 means recording done, 4 playback started, 5 progress percent, 2
 * playback done.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.io.File;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.AppEventListener;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.jgapi.AudioDecoder;
import im.xinda.youdu.jgapi.AudioEncoder;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskThread;

public class AudioPlayer implements AudioTrack.OnPlaybackPositionUpdateListener  {
    TaskThread taskRunner;

    private boolean recording = false;
    private boolean playing = false;
    private boolean paused = false;
    private AudioTrack audioTrack;
    /**
     * Holds the recording thread started by startThread, which stopRecording joins.
     */
    private Thread playThread;
    /**
     * Acquired and released in pairs on the worker thread around each recording and each playback.
     */
    private PowerManager.WakeLock wakeLock;

    private long positionMillis;
    private long periodicMillis = 0;
    private long markerTime = 0;
    private int frameCount = 0;
    private int markerIntervalMillis = 200;

    private String currentPath;
    private Object lock;

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        try {
            this.periodicMillis += 25;
            long millis = System.currentTimeMillis();
            long position = this.positionMillis;
            long headPosition = (long) (track.getPlaybackHeadPosition() / 8);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        this.markerTime = System.currentTimeMillis();
        this.markerTime -= (long) this.markerIntervalMillis;
    }


    public AudioPlayer(PowerManager.WakeLock wakelock) {
        this.wakeLock = wakelock;
        lock = new Object();
        // Worker for playback tasks, which are queued and cancelled by file id.
        taskRunner = TaskThread.create("AudioPlayerThread");
        taskRunner.setLogEnabled(false);
    }

    public void startRecording(final String path, final int source, final Handler handler) {
        startThread(new Runnable() {

            public void run() {
                // Captures at 16 kHz; each 640-byte read holds 320 16-bit samples, the unit handed
                // to the encoder.
                int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                AudioRecord audioRecord = new AudioRecord(source, 16000, 16, 2, minBufferSize);
                if (audioRecord == null) {
                    return;
                }
                byte[] buffer = new byte[640];
                // The wake lock is taken before the loop and released after the recorder is
                // released, so it covers the whole capture.
                AudioPlayer.this.wakeLock.acquire();
                AudioEncoder encoder = ApiManager.getInstance().createAudioEncoder(path);
                AudioPlayer.this.recording = true;
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                }
                long timeLog = 0;
                while (AudioPlayer.this.recording) {
                    try {
                        int i = 0;
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        // Negative error codes end the capture; a short read is dropped, so only
                        // full 640-byte buffers reach the encoder.
                        if (read == -3 || read == -2) {
                            break;
                        } else if (read == buffer.length) {
                            // sum of squares of the 16-bit little-endian samples
                            long sum = 0;
                            while (i < buffer.length) {
                                if (i % 2 == 1) {
                                    sum += (long) (((short) (buffer[i - 1] & 0xff)
                                            | ((short) ((buffer[i] & 0xff) << 8)))
                                            * ((short) (buffer[i - 1] & 0xff)
                                            | ((short) ((buffer[i] & 0xff) << 8))));
                                }
                                i++;
                            }
                            // The level goes out as message 3 at most once every 120 ms, as mean
                            // square per byte in dB. If every sample is 100, sum is 320 × 10000 =
                            // 3,200,000. Divided by 640 that gives 5000, and 10 × log10(5000) =
                            // 36.99 casts to 36. An all-zero buffer gives negative infinity, which
                            // the int cast turns into Integer.MIN_VALUE.
                            if (System.currentTimeMillis() - timeLog > 120) {
                                Message message = Message.obtain();
                                message.what = 3;
                                message.obj = (int) (10.0d * Math.log10(((double) sum) / ((double) read)));
                                handler.sendMessage(message);
                                timeLog = System.currentTimeMillis();
                            }
                            encoder.Encode(buffer, buffer.length);
                        }
                    } catch (Exception e) {
                        // A failure on one buffer is logged and the loop goes on with the next
                        // read.
                        LogUtils.logThrowable(e);
                    }
                }
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {

                }
                audioRecord.release();
                AudioPlayer.this.wakeLock.release();
                // Message 1 tells the caller the capture has stopped and no more frames will be
                // encoded.
                handler.sendEmptyMessage(1);
            }
        });
    }

    public void stopRecording() {
        // Clearing the flag lets the loop finish its current read; join then waits until the
        // thread has released the recorder and the wake lock.
        this.recording = false;
        if (this.playThread != null) {
            try {
                this.playThread.join();
            } catch (InterruptedException e) {
            }
        }
        this.playThread = null;
    }

    private void startThread(Runnable runnable) {
        this.playThread = new Thread(runnable);
        int priority = this.playThread.getPriority();
        // A new thread inherits the caller's priority, so this one runs a step below it.
        this.playThread.setPriority(priority - 1);
        this.playThread.getPriority();
        this.playThread.start();
    }

    public String resolveFilePath(String fileID) {
        return AppSessionManager.getUserSession().getFileDataModel().getAudioPath(fileID);
    }

    public void playAudio(final Context context, final int streamType, final String fileId,
                          final Handler handler) {
        AsyncTaskRunner voicePlayTask = new AsyncTaskRunner<>(new BackgroundTask() {
            @Override
            public Void call() throws Exception {

                LogUtils.info("play fileID"+ fileId);
                // currentPath is set only when the task starts on the worker, so a later playAudio
                // cancels by the id of the task that last started.
                setCurrentPath(fileId);
                final String audioFilePath = resolveFilePath(fileId);
                // When there is no usable local file, the hint depends on the attachment state
                // (not on server, or download failed) and is shown on the main thread; no handler
                // message is sent for this case.
                if (audioFilePath == null || audioFilePath.length() == 0 || !new File(audioFilePath).exists()) {
                    int id;
                    if (AppSessionManager.getUserSession().getFileDataModel().findAttachment(fileId).getState()
                            == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                        id = AppResources.StringRes.voice_file_not_exist;
                    } else {

                        id = AppResources.StringRes.video_download_failed;
                    }
                    final String warningMsg = ResourceUtils.getString(id);
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        public void run() throws Exception {

                            AppEventListener navigationBridge = AppRuntime.instance.getNavigationBridge();
                            if(navigationBridge != null){
                                navigationBridge.onHint(warningMsg);
                            }
                        }
                    });

                    return null;
                }

                // The decoder reads the decrypted copy under the decryption folder's audio
                // subfolder, not the stored file.
                String decryptFile = FileUtils.decryptFile(audioFilePath, FileUtils.getPathFor(FileUtils.PathType.Decryption)+"/audio", fileId);
                if (decryptFile == null) {
                    // notify error;
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        public void run() throws Exception {

                            AppEventListener navigationBridge = AppRuntime.instance.getNavigationBridge();
                            if(navigationBridge != null){
                                navigationBridge.onHint(ResourceUtils.getString(AppResources.StringRes.file_corrupted));
                            }
                        }
                    });

                    return null;

                }
                AudioDecoder decoder = ApiManager.getInstance().createAudioDecoder(decryptFile);
                // Mono 16 kHz 16-bit streaming track, the same sample format the recorder
                // captures.
                int res = 4;
                int minBufferSize = AudioTrack.getMinBufferSize(16000, res, 2);
                wakeLock.acquire();
                try {
                    audioTrack = new AudioTrack(streamType, 16000, res, 2, minBufferSize, 1);
                    if (audioTrack == null)
                        return null;
                    int total = 0;
                    playing = true;
                    LogUtils.info("playing" + fileId);

                    // Denominator of the progress percentage: the decrypted file size less 9,
                    // treated as the total duration in milliseconds.
                    long millis = (FileUtils.fileLength(decryptFile)-9);
                    handler.sendEmptyMessage(4);

                    while (playing) {
                        // While paused, the task polls every 300 ms; stopPlaying clears both
                        // flags, so a paused task leaves this wait and then the outer loop.
                        while (paused) {
                            try {

                                Thread.sleep(300L);
                            } catch (Exception e) {

                            }
                        }
                        if (!playing) {
                            break;
                        }
                        // Asks the decoder for 640 bytes of PCM per step; a null or empty result
                        // ends playback.
                        byte[] byteArray = decoder.Decode(640);
                        if (byteArray == null || byteArray.length <= 0) {
                            break;
                        }
                        // The track is started only before the first write; a failure there ends
                        // playback.
                        if (total == 0) {
                            try {
                                audioTrack.play();
                            } catch (IllegalStateException e) {
                                LogUtils.logThrowable(e);
                                break;
                            }
                        }
                        audioTrack.write(byteArray, 0, byteArray.length);
                        total += byteArray.length;
                        // 640 decoded bytes take 41 ms
                        int elapsedMillis = (int) (((double) total) * 0.0640625D);
                        // At 0.0640625 ms per byte, elapsedMillis / 41 counts the 640-byte chunks
                        // written, so progress goes out as message 5 on every fourth chunk.
                        // Example: after 4 chunks total is 2560 and elapsed is 164, and 164 / 41 =
                        // 4. With millis 8200 the percent is 164 × 100 / 8200 = 2.
                        if ((elapsedMillis / 41) % 4 == 0) {
                            Message message = Message.obtain();
                            message.what = 5;
                            message.arg1 = (int) (((elapsedMillis * 100) ) / millis);
                            handler.sendMessage(message);
                        }
                    }
                    // On Lollipop and later the track is paused and flushed, which drops queued
                    // data; older versions stop it instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        audioTrack.pause();
                        audioTrack.flush();
                    } else {
                        audioTrack.stop();
                    }
                } finally {
                    // Runs on every exit from the playback block, including early breaks and
                    // exceptions, so the track and the wake lock are released.
                    if (audioTrack != null) {
                        audioTrack.release();
                    }
                    wakeLock.release();
                }
                // Message 2 is sent only when the loop ends without an exception; the missing-file
                // and decryption-failure paths return before it.
                handler.sendEmptyMessage(2);

                return null;
            }
        });

        // Stops the task of the last started id before queueing the new one under its own id.
        if (getCurrentPath() != null) {
            this.playing = false;
            this.paused = false;
            this.taskRunner.cancel(getCurrentPath(), true);
        }
        this.taskRunner.execute(fileId, voicePlayTask);
    }


    public void stopPlaying() {
        if (getCurrentPath() != null) {
            this.playing = false;
            this.paused = false;
            this.taskRunner.cancel(getCurrentPath(), true);
        }
    }

    public void pausePlaying() {
        // Setting paused first stops the loop from writing more data; the track itself is paused
        // only while in the playing state (3).
        this.paused = true;
        if (this.audioTrack != null) {
            int playstate = this.audioTrack.getPlayState();
            AudioTrack audioTrack = this.audioTrack;
            if (playstate == 3) {
                this.audioTrack.pause();
            }
        }
    }

    public void resumePlaying() {
        this.paused = false;
        // The track is restarted only from the paused state (2); clearing the flag alone lets the
        // loop resume writing.
        if (this.audioTrack != null && this.audioTrack.getPlayState() == 2) {
            this.audioTrack.play();
        }
    }

    /**
     * Reports the AudioTrack's own state, unlike isPlaying, which returns the loop flag.
     */
    public boolean isTrackPlaying() {
        if (this.audioTrack == null) {
            return false;
        }
        AudioTrack audioTrack = this.audioTrack;
        return audioTrack.getPlayState() == 3;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public String getCurrentPath() {
        return this.currentPath;
    }

    public void setCurrentPath(String str) {
        this.currentPath = str;
    }

}
