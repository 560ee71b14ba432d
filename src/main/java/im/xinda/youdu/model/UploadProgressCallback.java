package im.xinda.youdu.model;

import im.xinda.youdu.jgapi.CipherHttpCallback;

/**
 * Turns upload progress from the cipher HTTP layer into message-model reports for its
 * UploadFileTask, throttled and tagged STATE_WARNING, while the task's closing report carries the
 * real result state.
 */
class UploadProgressCallback extends CipherHttpCallback {

    final UploadFileTask uploadTask;
    final String fileId;
    final String fileName;
    final long fileSize;
    /**
     * It starts at 0, so the first progress callback always reports.
     */
    private long lastReportTime;
    
    UploadProgressCallback(UploadFileTask uploadTask, String fileId, String fileName, long fileSize) {
        this.uploadTask = uploadTask;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    @Override
    public void OnProgress(double n, double n1, double d, double dd) {
        // report progress at most once every 100 ms
        if (System.currentTimeMillis() - lastReportTime > 100)
        {
            this.lastReportTime = System.currentTimeMillis();
            // It passes dd and then d as the two progress values, with an empty file id, because
            // the server's id comes only from the closing report.
            uploadTask.messageModel.notifyProgressState("", uploadTask.messageId, uploadTask.filePath, fileId, fileName, fileSize, dd, d, uploadTask.messageModel.STATE_WARNING, uploadTask.callback);
        }
    }

}
