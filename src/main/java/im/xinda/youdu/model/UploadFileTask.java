/*
 * Uploads one message file in the background. It works out the file's id, name and size, then
 * hands the upload to the message model together with a throttled progress callback. On success it
 * marks the stored attachment ready at the local path, and in every case it sends a closing
 * 100/100 report carrying the result state.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.async.BackgroundTask;

/**
 * 上传文件的后台任务
 */
class UploadFileTask implements BackgroundTask<Void>
{
    final MessageModel2 messageModel;
    final String filePath;
    final String targetId;
    final MsgSegmentBase.ContentType contentType;
    final String messageId;
    final Callback callback;
    
    UploadFileTask(MessageModel2 messageModel, String filePath, String targetId, MsgSegmentBase.ContentType contentType, String messageId, Callback callback) {
        this.messageModel = messageModel;
        this.filePath = filePath;
        this.targetId = targetId;
        this.contentType = contentType;
        this.messageId = messageId;
        this.callback = callback;
    }
    
    @Override
    public Void call() throws Exception
    {
        String fileId = CipherHttp.FileId(filePath);
        String fileName = FileUtils.getFileName(filePath);
        long fileSize = FileUtils.fileLength(filePath);
        Pair<String, Integer> resp = messageModel.uploadFile(targetId, filePath, contentType, new UploadProgressCallback(this, fileId, fileName, fileSize));
        
        // resp.first is the file id the upload returns and resp.second its state; only
        // STATE_SUCCESS updates the attachment looked up by that id.
        if (resp.second == messageModel.STATE_SUCCESS)
        {
            Attachment attachment = messageModel.context.getDataManager().getOrgFileStore().getAttachmentByFileId(resp.first);
            attachment.setFileId(resp.first);
            attachment.setState(Attachment.AttachmentState.READY.getValue());
            attachment.setPath(filePath);
            messageModel.context.getDataManager().getOrgFileStore().saveAttachment(attachment);
        }
        
        // This runs on success and failure alike, so the callback gets a closing report whenever
        // uploadFile returns.
        messageModel.notifyProgressState(resp.first, messageId, filePath, fileId, fileName, fileSize, 100, 100, resp.second, callback);
        return null;
    }
}
