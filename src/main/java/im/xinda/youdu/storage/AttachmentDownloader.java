/*
 * Downloads chat attachments, image thumbnails, avatars, app logos and video previews into local
 * files and records the outcome of each in the org file store. Each public download builds an
 * Attachment, picks an endpoint, often by asking isFileDownloaded which variant applies, and calls
 * CipherHttpClient.downloadFile with the app cipher key; its success or failure callback sets the
 * attachment's path and state. The state checks that follow each call read what those callbacks
 * set, and a READY or NOT_EXIST_IN_SVR result replaces the stored record. Progress reaches
 * listeners through updateProgress, which posts DOWNLOAD_ATTACHMENT_PROGRESS only on change, and
 * notifyFinished clears that per-file tracking and may post DOWNLOAD_ATTACHMENT_FINISHED.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.ChatMessage;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.ApiManager;
import im.xinda.youdu.model.CipherHttpClient;
import im.xinda.youdu.model.DownloadCallback;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.segment.AudioSegment;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.VideoSegment;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentDownloader {

    /**
     * Last progress percent posted for each file id, used to skip repeat notifications;
     * notifyFinished removes the entry so a later download of the same id posts from the start.
     */
    private HashMap<String, Integer> downloadProgress = new HashMap<>();

    /**
     * Source of local directory paths, the session store and the org file store that every
     * download reads or writes.
     */
    private DataManager manager;

    protected AttachmentDownloader(DataManager manager){
        this.manager = manager;
    }

    /**
     * True only when the org file store has a file record for this id and that record's session
     * exists and reports isTenOrElevenType; an unknown id or a missing session gives false.
     * Callers use the result only to choose between two endpoint variants.
     */
    public boolean isFileDownloaded(String id){
        boolean isRCC = false;
        ChatMessage msg = this.manager.getOrgFileStore().findFileInfoByFileId(id);
        if (null == msg){
            return isRCC;
        }
        SessionInfo session = this.manager.getSessionStore().getSession(msg.getSessionId(), true);
        isRCC = (session!=null && session.isTenOrElevenType());
        return isRCC;
    }

    /**
     * Downloads the file behind a message segment to its segment-derived local path, stores the
     * resulting attachment record and returns the attachment; returns null before any request when
     * no file id or local path can be derived.
     */
    public Attachment downloadSegment(MsgSegmentBase segment) {

        final Attachment attachment = new Attachment();
        final String localPath = AppUtils.getSegmentLocalPath(manager.getPaths(), segment);
        attachment.setContentType(segment.getContentType().getValue());
        String downloadUrl = null;
        // Only image, the three file kinds, audio and video set a file id; any other content type
        // leaves it null, so the method returns null below.
        switch (segment.getContentType()){
            case IMAGE:
                ImageSegment imgSeg = (ImageSegment)segment;
                attachment.setFileId(imgSeg.getId());
                attachment.setName(imgSeg.getName());
                break;
            case FILE:
            case SESSION_SPACE_FILE:
            case NET_DISK_FILE:
                FileSegment fileSegment = (FileSegment)segment;
                attachment.setFileId(fileSegment.getId());
                attachment.setName(fileSegment.getName());
                break;
            case AUDIO:
                AudioSegment audioSegment = (AudioSegment)segment;
                attachment.setFileId(audioSegment.getId());
                attachment.setName(audioSegment.getName());
                break;
            case VIDEO:
                VideoSegment videoSegment = (VideoSegment)segment;
                attachment.setFileId(videoSegment.getId());
                attachment.setName(videoSegment.getName());
                break;
            default:
        }

        if (attachment.getFileId() == null ||  localPath == null){
            return null;
        }

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("download file: " + attachment.getFileId());
        }
        // The variable name aside, this is the isFileDownloaded result, which selects the endpoint
        // variant for this content type.
        boolean isRCC=isFileDownloaded(attachment.getFileId());
        downloadUrl = AppUtils.getDownloadUrl(isRCC,segment.getContentType());
        final String finalDownloadUrl = downloadUrl;
        // The state checks after this call rely on one of these callbacks having set the
        // attachment state by the time downloadFile returns.
        CipherHttpClient.downloadFile(new YDURL.EndpointUrl() {
                                          @Override
                                          public String getUrl() {
                                              return finalDownloadUrl;
                                          }
                                      },
                attachment.getFileId(), FileUtils.getCipherKey(), localPath,
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        attachment.setPath(localPath);
                        attachment.setState(Attachment.AttachmentState.READY.getValue());
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {

                        // Server status 1000 or 1 marks the file as gone from the server and
                        // clears the path; every other code is treated as a plain failure and
                        // logged.
                        int statusCode = response.getResponseJsonStatusCode();
                        if (statusCode == 1000
                                || statusCode == 1){
                            attachment.setPath(null);
                            attachment.setState(Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue());
                        }
                        else {
                            attachment.setState(Attachment.AttachmentState.FAILED.getValue());
                            LogUtils.error("unkonw code" + statusCode);
                        }
                        return false;
                    }
                },
                segment.getContentType()==MsgSegmentBase.ContentType.AUDIO?null:new CipherHttpCallback() {
                    @Override
                    public void OnProgress(double total, double now, double netAvgSpeedInMb, double speedInMb) {
                        updateProgress(attachment.getFileId(), total, now);
                    }
                });

        // Deleting before saving replaces any existing record for this attachment instead of
        // adding a second one.
        if (attachment.getState() == Attachment.AttachmentState.READY.getValue()
                || attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            manager.getOrgFileStore().deleteAttachment(attachment);
            manager.getOrgFileStore().saveAttachment(attachment);

            // Passes the file id as saveVideoPreview's first argument, so the preview record is
            // keyed by that id plus the preview suffix.
            if (segment.getContentType().equals(MsgSegmentBase.ContentType.VIDEO)) {
                saveVideoPreview(attachment.getFileId(), localPath);
            }
            // Session-space and net-disk files also get a file info record of type FILE, sized
            // from the downloaded local file and stamped with the current time.
            if (segment.getContentType().equals(MsgSegmentBase.ContentType.SESSION_SPACE_FILE)
                    || segment.getContentType().equals(MsgSegmentBase.ContentType.NET_DISK_FILE)) {
                ChatMessage msg = new ChatMessage();
                msg.setMsgTime(System.currentTimeMillis());
                msg.setFileName(attachment.getName());
                msg.setFileId(attachment.getFileId());
                msg.setFileSize(FileUtils.fileLength(localPath));
                msg.setFileType(MsgSegmentBase.ContentType.FILE.getValue());

                List<ChatMessage> msgs = new ArrayList<>();
                msgs.add(msg);
                manager.getOrgFileStore().saveFileInfos(msgs);
            }
        } else if (attachment.getState() == Attachment.AttachmentState.FAILED.getValue()) {
            // On failure only the state of the already stored attachment with this file id is
            // changed; the new attachment is not saved.
            manager.getOrgFileStore().getAttachmentByFileId(attachment.getFileId()).setState(attachment.getState());
        }

        // With downloadThumb false this only drops the progress entry; no finished notification is
        // posted.
        notifyFinished(attachment, false);
        return attachment;
    }

    /**
     * Converts bytes into a whole percent clamped to 0..100, e.g. now 512 of total 2048 gives 25.
     * With total 0, NaN casts to 0 and positive infinity casts to Integer.MAX_VALUE, which the
     * clamp turns into 100.
     */
    private void updateProgress(String id, double total, double now) {
        int progress = (int)(now * 100 / total);
        progress = Math.min(100, Math.max(0, progress));

        if (this.downloadProgress == null) {
            this.downloadProgress = new HashMap<>();
        }
        Integer oldValue = this.downloadProgress.get(id);
        // Posting only on change limits notifications to at most one per distinct percent value
        // per file.
        if (oldValue == null || progress != oldValue){
            this.downloadProgress.put(id, progress);
            NotificationDispatcher.post("DOWNLOAD_ATTACHMENT_PROGRESS",
                    new Object[]{id, progress});
        }

    }

    /**
     * Always forgets the file's progress entry; only when downloadThumb is true does it also post
     * the finished notification with the file id and an extra value.
     */
    public void notifyFinished(Attachment attachment, boolean downloadThumb) {
        if (this.downloadProgress != null) {
            this.downloadProgress.remove(attachment.getFileId());
        }
        if (downloadThumb) {
            // The extra is the local path when READY, the marker FILE_NOT_IN_SERVER when the
            // server lacks the file, and stays empty for any other state.
            String extra = "";
            if (attachment.getState() == Attachment.AttachmentState.READY.getValue()) {
                extra = attachment.getPath();
            } else if (attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                extra = "FILE_NOT_IN_SERVER";
            }
            NotificationDispatcher.post("DOWNLOAD_ATTACHMENT_FINISHED",
                    new Object[]{attachment.getFileId(), extra});
        }
    }

    /**
     * Builds an image attachment whose endpoint depends on isFileDownloaded and the thumb mode,
     * then hands it to downloadUrl with the same mode, so progress and a finished notification
     * occur only for mode 2.
     */
    public Attachment downloadImageThumb (final ImageSegment imageSegment, int thumbMode) {

        String picUrl = AppUtils.getImageDownloadPath(isFileDownloaded(imageSegment.getId()), thumbMode);
        String localPath = AppUtils.getSegmentLocalPath(manager.getPaths(), imageSegment);
        Attachment attachment = new Attachment();
        attachment.setThumbMode(thumbMode);
        attachment.setFileId(imageSegment.getId());
        attachment.setContentType(MsgSegmentBase.ContentType.IMAGE.getValue());
        attachment.setName(imageSegment.getName());
        return downloadUrl(picUrl, attachment, thumbMode, localPath);
    }

    /**
     * Large avatars use mode 1 and small ones mode 0, so neither posts progress or a finished
     * notification; the file is stored under the avatar directory by image id.
     */
    public Attachment downloadAvatar(ImageSegment imageSegment, boolean isLarge) {
        String url = isLarge ? YDURL.Avatar.DownloadLarge.getUrl() : YDURL.Avatar.DownloadSmall.getUrl();
        String localPath = manager.getPath(FileUtils.PathType.Avatar) + "/" + imageSegment.getId();
        Attachment attachment = new Attachment();
        attachment.setThumbMode(isLarge ? 1 : 0);
        attachment.setFileId(imageSegment.getId());
        attachment.setContentType(MsgSegmentBase.ContentType.HEAD.getValue());
        attachment.setName(imageSegment.getName());
        return downloadUrl(url, attachment, isLarge ? 1 : 0, localPath);
    }

    /**
     * Shared download path for thumbnails, avatars, logos and video previews: returns null without
     * a request if the file id is missing or no cipher HTTP object can be created for the url,
     * otherwise downloads and returns the attachment with its state set.
     */
    public Attachment downloadUrl(final String url, final Attachment attachment, final int thumbMode, final String localPath) {
        if (attachment.getFileId() == null) {
            return null;
        }

        FileUtils.ensureParentDirectory(localPath);

        // The created object is not used here; a null result only serves to abort before
        // downloading.
        if (ApiManager.getInstance().createCipherHttp(url) == null) {
            return null;
        }

        CipherHttpCallback callback = null;
        // Mode 2 alone gets progress tracking, matching the finished notification at the end.
        if (thumbMode == 2){
            callback = new CipherHttpCallback() {
                @Override
                public void OnProgress(double i, double i1, double v, double v1) {
                    updateProgress(attachment.getFileId(), i, i1);
                }
            };
        }

        // the server knows the file without the local preview suffix
        String contentPath = attachment.getFileId();
        // For example a file id of abc_preview is requested from the server as abc, while the
        // stored record keeps abc_preview.
        if (contentPath.endsWith(previewSuffix())){
            contentPath = contentPath.substring(
                    0, contentPath.length() - previewSuffix().length());
        }

        final String finalContentPath = contentPath;
        CipherHttpClient.downloadFile(new YDURL.EndpointUrl() {
                                          @Override
                                          public String getUrl() {
                                              return url;
                                          }
                                      },
                finalContentPath, FileUtils.getCipherKey(), localPath,
                new DownloadCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        attachment.setPath(localPath);
                        attachment.setState(Attachment.AttachmentState.READY.getValue());
                        ImageUtils.deleteCachedImage(localPath, thumbMode);
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        int statusCode = response.getResponseJsonStatusCode();
                        // Same mapping as in downloadSegment: status 1000 or 1 means not on the
                        // server, anything else is a logged failure.
                        if (statusCode == 1000 || statusCode == 1){
                            attachment.setPath(null);
                            attachment.setState(Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue());
                        } else {
                            attachment.setState(Attachment.AttachmentState.FAILED.getValue());
                            LogUtils.error("unkonw code " + statusCode);
                        }
                        return null;
                    }
                }, callback);

        // Unlike downloadSegment, a FAILED result here leaves the stored record untouched.
        if (attachment.getState() == Attachment.AttachmentState.READY.getValue()
                || attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            manager.getOrgFileStore().deleteAttachment(attachment);
            manager.getOrgFileStore().saveAttachment(attachment);
        }

        // Modes other than 2 never call notifyFinished, so their progress entries are not cleared
        // here.
        if (thumbMode == 2){
            notifyFinished(attachment, true);
        }

        return attachment;
    }

    /**
     * Downloads a file segment through AppUtils.downloadFile using pair.first as the domain,
     * unpacks it with pair.second, re-encrypts it with the app cipher key into the segment's local
     * path and stores the result like downloadSegment does.
     */
    public Attachment downloadQiniuFile(MsgSegmentBase segment, Pair<String, String> pair) {
        String domian = pair.first;
        String passwd = pair.second;

        final Attachment attachment = new Attachment();
        final String localPath = AppUtils.getSegmentLocalPath(manager.getPaths(), segment);

        // The segment must be a FileSegment; any other type throws ClassCastException here.
        FileSegment fileSegment = (FileSegment)segment;
        attachment.setFileId(fileSegment.getId());
        attachment.setContentType(MsgSegmentBase.ContentType.QINIUFILE.getValue());
        attachment.setName(fileSegment.getName());

        if (attachment.getFileId() == null || localPath == null) {
            return null;
        }

        if (LogUtils.isDebugBuild) {
            LogUtils.debug("download file: " + attachment.getFileId());
        }

        final CipherHttpCallback callback = new CipherHttpCallback() {
            @Override
            public void OnProgress(double total, double now, double netAvgSpeedInMb, double speedInMb) {
                updateProgress(attachment.getFileId(), total, now);
            }
        };

        // The reported percent is passed as now with a total of 100, so updateProgress posts it
        // unchanged, e.g. 37 stays 37.
        String fileLocalPath = AppUtils.downloadFile(domian, manager.getPath(FileUtils.PathType.Tmp), fileSegment.getId(), new Callback<Integer>() {
            @Override
            public void onResult(Integer percent) {
                callback.OnProgress(100,percent,100,100);
            }
        });
        if (StringUtils.isEmpty(fileLocalPath)){
            attachment.setState(Attachment.AttachmentState.FAILED.getValue());
        } else {
            String unzipPath = manager.getPath(FileUtils.PathType.Tmp) + "/" + fileSegment.getId() + "_qiniu";
            // The && means re-encryption is attempted only after decrypting and unzipping
            // succeeds; either step failing marks the attachment FAILED.
            if (CipherHttp.DecryptAndUnzipFile(fileLocalPath, unzipPath, passwd) &&
                    CipherHttp.EncryptFile(unzipPath, localPath, FileUtils.getCipherKey())){
                attachment.setPath(localPath);
                attachment.setState(Attachment.AttachmentState.READY.getValue());
            } else {
                attachment.setState(Attachment.AttachmentState.FAILED.getValue());
            }

            // Both temporary files are deleted whether the unpacking succeeded or not.
            FileUtils.deleteFile(fileLocalPath);
            FileUtils.deleteFile(unzipPath);
        }


        if (attachment.getState() == Attachment.AttachmentState.READY.getValue()
                || attachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            manager.getOrgFileStore().deleteAttachment(attachment);
            manager.getOrgFileStore().saveAttachment(attachment);
        } else if (attachment.getState() == Attachment.AttachmentState.FAILED.getValue()) {
            manager.getOrgFileStore().getAttachmentByFileId(attachment.getFileId()).setState(attachment.getState());
        }

        notifyFinished(attachment, false);
        return attachment;
    }

    /**
     * Fetches an app logo from a fixed endpoint into the app logo directory by id, with mode 1 and
     * no name, so no progress or finished notification is posted.
     */
    public Attachment downloadLogo(String id){
        final String localPath = manager.getPath(FileUtils.PathType.AppLogo) + "/" + id;

        Attachment attachment = new Attachment();
        attachment.setThumbMode(1);
        attachment.setFileId(id);
        attachment.setContentType(MsgSegmentBase.ContentType.LOGO.getValue());

        return downloadUrl("/v3/api/jgapp/get.logo", attachment, 1, localPath);
    }

    /**
     * Records a video preview as READY without downloading anything: the first argument becomes
     * the name, the suffixed file id and the file name under the video preview directory.
     */
    public void saveVideoPreview(String videoLocalPath, String localPath){
        ImageUtils.getVideoPreviewPath(localPath);


        Attachment attachment = new Attachment();
        attachment.setThumbMode(2);
        attachment.setName(videoLocalPath);
        attachment.setFileId(previewFileName(videoLocalPath));
        attachment.setContentType(MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue());
        attachment.setPath(manager.getPath(FileUtils.PathType.VideoPreview) + "/" + videoLocalPath);
        attachment.setState(Attachment.AttachmentState.READY.getValue());

        manager.getOrgFileStore().deleteAttachment(attachment);
        manager.getOrgFileStore().saveAttachment(attachment);
    }

    /**
     * The endpoint depends on isFileDownloaded; the file id carries the preview suffix, which
     * downloadUrl strips before requesting id from the server.
     */
    public Attachment downloadVideoPreview(String id){
        String url = isFileDownloaded(id)?
                "/v3/api/jgfile/rca.download.video.pre":"/v3/api/jgfile/download.video.preview";
        String localPath = manager.getPath(FileUtils.PathType.VideoPreview) + "/" + id;

        Attachment attachment = new Attachment();
        attachment.setThumbMode(2);
        attachment.setName(id);
        attachment.setFileId(previewFileName(id));
        attachment.setContentType(MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue());
        // Mode 1 is passed although the record's thumb mode is 2, so downloadUrl posts no progress
        // or finished notification for previews.
        return downloadUrl(url, attachment, 1, localPath);
    }

    /**
     * Appends the preview suffix to an id, e.g. v1 becomes v1_preview; downloadUrl removes the
     * same suffix before contacting the server.
     */
    public static String previewFileName(String id){
        return id + previewSuffix();
    }
    public static String previewSuffix(){
        return "_preview";
    }
}
