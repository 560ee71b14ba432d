/*
 * Maps attachment file ids to local files, downloads missing copies on demand, and manages the
 * local file cache by listing, exporting, sharing, sizing and cleaning it. Every lookup starts
 * from the attachment record in the org file store. When checking is requested and the record's
 * path is not a valid file, a segment is built and passed to the attachment downloader, and the
 * path is read from the record it returns. Several resolvers return the marker string
 * "FILE_NOT_IN_SERVER" in place of a path when a record says the server lacks the file. Most slow
 * work runs on the global executor with results posted to the main executor, while record writes
 * go through the store's other-DB update executor.
 */
package im.xinda.youdu.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Pair;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.ChatMessage;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.MediaLoader;
import im.xinda.youdu.segment.AudioSegment;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.VideoSegment;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Every store, downloader and executor used here is reached through dataManager, so the class
 * keeps no cache state of its own.
 */
public final class AttachmentManager extends FileDataModel {

    /**
     * Source of the org file store, attachment downloader, upload model, path lookups and the DB
     * update executor; it is set once in the constructor.
     */
    private AppModelManager2 dataManager;

    protected AttachmentManager(AppModelManager2 storageManager) {
        this.dataManager = storageManager;
    }

    /**
     * Resolves the path at image type 0, the lowest level, so any stored copy whose type is at
     * least 0 counts as good enough.
     */
    @Override
    public Pair<String, Integer> resolveFilePath(String fileId, boolean checkExist) {
        return resolveFilePath(fileId, 0, checkExist);
    }

    /**
     * Asks for image type 1 and keeps only the path half of the pair, so a stored copy of type 0
     * triggers a download when checkExist is true.
     */
    @Override
    public String resolveFileName(String fileId, boolean checkExist) {
        return resolveFilePath(fileId, 1, checkExist).first;
    }

    /**
     * Returns (path, image type actually held); the path is null when no valid file exists, and
     * the pair is ("FILE_NOT_IN_SERVER", -1) when the server lacks the file.
     */
    public Pair<String, Integer> resolveFilePath(String fileId, int imgType, boolean checkExist) {
        Attachment fileAttachment = findAttachment(fileId);
        // Without checkExist, a record already marked absent on the server ends the lookup early,
        // with no download attempt.
        if (!checkExist && fileAttachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            return new Pair<>("FILE_NOT_IN_SERVER", -1);
        }

        // imgSize starts as the stored type and is only raised to imgType after a successful
        // fetch, so the returned type matches the file on disk.
        int imgSize = fileAttachment.getImageType();
        String localPath = fileAttachment.getPath();
        // A download is needed when the file is missing or is a smaller type than requested; for
        // example, stored type 0 with imgType 1 fetches even though the file exists.
        if (checkExist && (!FileUtils.isValidFile(localPath) || (fileAttachment.getImageType() < imgType))) {
            ImageSegment imageContent = new ImageSegment();
            imageContent.setId(fileId);
            imageContent.setName(fileId);
            Attachment downAttachment = fetchImageAttachment(imageContent, imgType);
            // A null result from the downloader leaves the old path and type in place, so the
            // final validity check decides whether null is returned.
            if (downAttachment != null) {
                if (downAttachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    return new Pair<>("FILE_NOT_IN_SERVER", -1);
                } else {
                    localPath = downAttachment.getPath();
                    imgSize = imgType;
                }
            }
        }

        // The stored path or the downloaded one may still point at nothing, so callers get null
        // rather than a dead path.
        if (!FileUtils.isValidFile(localPath)) {
            localPath = null;
        }

        return new Pair<>(localPath, imgSize);
    }

    /**
     * Returns the local path of the record, the "FILE_NOT_IN_SERVER" marker, or null when the id
     * is empty or the fallback fetch fails.
     */
    @Override
    public String resolveThumbPath(String fileId, boolean checkExist) {
        if (StringUtils.isEmpty(fileId)) {
            return null;
        }
        Attachment fileAttachment = findAttachment(fileId);
        // Without checkExist, an absent-on-server record short-circuits before the path is read.
        if (!checkExist && fileAttachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            return "FILE_NOT_IN_SERVER";
        }

        String localPath = fileAttachment.getPath();
        // Fallback goes through getCachedAttachment, which calls the downloader's downloadLogo for
        // this id.
        if (checkExist && !FileUtils.isValidFile(localPath)) {
            fileAttachment = getCachedAttachment(fileId);
            // A null record and a FAILED state are treated alike: logged and reported as null.
            if (fileAttachment == null || fileAttachment.getState() ==
                    Attachment.AttachmentState.FAILED.getValue()) {
                LogUtils.error("file down fail");
                return null;
            }
            if ( fileAttachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                return "FILE_NOT_IN_SERVER";
            }
            localPath = fileAttachment.getPath();
        }
        return localPath;
    }

    /**
     * Returns the stored record, or the one produced by a download when checkExist is set and the
     * stored path is not a valid file.
     */
    @Override
    public Attachment getFileAttachment(String fileId, @NonNull String fileName,
                                        boolean isCurrSession, MsgSegmentBase.ContentType contentType, boolean checkExist
                                        ) {
        String localPath = null;
        Attachment fileAttachment = findAttachment(fileId);
        localPath = fileAttachment.getPath();
        // The FileSegment carries the caller's content type and display name so the downloader can
        // name and classify the file.
        if (checkExist && !FileUtils.isValidFile(localPath)) {
            FileSegment fileContent = new FileSegment();
            fileContent.setContentType(contentType);
            fileContent.setId(fileId);
            fileContent.setName(fileName);
            fileAttachment = fetchAttachment(fileContent, isCurrSession);
            // On a failed download, the record is read again, so the caller gets whatever state
            // the downloader left in the store rather than null.
            if (fileAttachment == null) {
                fileAttachment = findAttachment(fileId);
            }
        }
        return fileAttachment;
    }

    /**
     * Reads the record under the preview name derived from fileId, but the download fallback takes
     * the plain fileId.
     */
    @Override
    public String resolveCachePath(String fileId, boolean checkExist) {
        // previewFileName maps the file id to the id under which the preview record is stored.
        String previewId = AttachmentDownloader.previewFileName(fileId);
        Attachment fileAttachment = findAttachment(previewId);
        String localPath = fileAttachment.getPath();
        if (!checkExist && fileAttachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            return "FILE_NOT_IN_SERVER";
        }

        // The fallback delegates to the downloader's downloadVideoPreview through
        // getDownloadedAttachment.
        if (checkExist && !FileUtils.isValidFile(localPath)) {
            fileAttachment = getDownloadedAttachment(fileId);
            // If nothing came back, the original stored path is returned as is, even though it
            // failed the validity check.
            if (fileAttachment == null) {
                return localPath;
            }
            if (fileAttachment.getState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                return "FILE_NOT_IN_SERVER";
            }
            localPath = fileAttachment.getPath();
        }
        return localPath;
    }

    /**
     * Queries image messages for the session relative to messageId and calls the callback on the
     * global executor thread, not the main thread.
     */
    @Override
    public void loadImageMessages(@NonNull final String sessionId, final long messageId, final Callback<List<ChatMessage>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {

            @Override
            public void run() throws Exception {
                // The store query is filtered by ContentType.IMAGE.
                List<ChatMessage> result = dataManager.getDataManager().getOrgFileStore().findFileInfosByType(sessionId, messageId, MsgSegmentBase.ContentType.IMAGE);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Returns the local audio path, downloading it first when needed, or null when the download
     * yields no record.
     */
    public String getAudioPath(String fileId) {
        Attachment localAttach = findAttachment(fileId);
        String localPath = localAttach.getPath();
        if (!FileUtils.isValidFile(localPath)) {
            Attachment fileAttachment;
            AudioSegment audioContent = new AudioSegment();
            audioContent.setId(fileId);
            // The downloaded audio is named after the id with an ".amr" extension, and it is
            // fetched outside the current-session path.
            audioContent.setName(fileId + ".amr");
            fileAttachment = fetchAttachment(audioContent, false);
            if (fileAttachment == null) {
                return null;
            } else {
                localPath = fileAttachment.getPath();
            }
        }
        return localPath;
    }


    /**
     * Like getFileAttachment with checkExist always true, but it builds a VideoSegment and never
     * uses the current-session download route.
     */
    public Attachment getVideoAttachment(String fileId, String fileName) {
        Attachment fileAttachment = findAttachment(fileId);

        String localPath = fileAttachment.getPath();
        if (!FileUtils.isValidFile(localPath)) {
            VideoSegment fileContent = new VideoSegment();
            fileContent.setContentType(MsgSegmentBase.ContentType.VIDEO);
            fileContent.setId(fileId);
            fileContent.setName(fileName);
            // A null download result falls back to the stored record, so the return value is never
            // replaced by null here.
            fileAttachment = fetchAttachment(fileContent, false);
            if (fileAttachment == null) {
                fileAttachment = findAttachment(fileId);
            }
        }
        return fileAttachment;
    }

    /**
     * Puts the record into the store's cache at once, then writes it to the database on the
     * other-DB executor; the return value is true whatever that write later reports.
     */
    public boolean saveAttachment(Attachment attachment) {
        // Caching synchronously lets lookups that run right after this call see the record before
        // the background save finishes.
        dataManager.getDataManager().getOrgFileStore().cacheAttachment(attachment);
        AsyncTaskRunner saveTask = new AsyncTaskRunner<>(new BackgroundTask<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return doSave();
            }

            public Boolean doSave() {
                return dataManager.getDataManager().getOrgFileStore().saveAttachment(attachment);
            }
        });
        // executeFuture queues the save, and this method does not wait on it.
        dataManager.getDataManager().getOtherDBUpdateExecutor().executeFuture(saveTask);
        return true;
    }

    /**
     * Every resolver above calls this and reads the returned record without a null check, so they
     * depend on the store returning a record for any id.
     */
    @Override
    public Attachment findAttachment(String fileId) {
        return dataManager.getDataManager().getOrgFileStore().getAttachmentByFileId(fileId);
    }

    /**
     * Downloads the segment's file and returns the downloader's record; the current-session route
     * needs a FileSegment, because the segment is cast to one to read its id.
     */
    public Attachment fetchAttachment(MsgSegmentBase fileContent, boolean isCurrSession) {
        Attachment fileAttachment;
        if (isCurrSession) {
            fileAttachment = new Attachment();
            // The upload model supplies a pair of download data for the id, and downloadQiniuFile
            // receives it unchanged.
            Pair<String, String> result = dataManager.getUploadModel().getDownloadUrl(((FileSegment)fileContent).getId());
            // With no download data, a new record in FAILED state is returned instead of null, so
            // callers can read its state.
            if (result == null) {
                fileAttachment.setState(Attachment.AttachmentState.FAILED.getValue());
                return fileAttachment;
            }

            return dataManager.getDataManager().getAttachmentDownloader().downloadQiniuFile(fileContent, result);
        } else {
            return dataManager.getDataManager().getAttachmentDownloader().downloadSegment(fileContent);
        }
    }

    /**
     * Passes the requested image type through to downloadImageThumb, which returns the record for
     * that type.
     */
    public Attachment fetchImageAttachment(ImageSegment imageContent, int imgSize) {
        return dataManager.getDataManager().getAttachmentDownloader().downloadImageThumb(imageContent, imgSize);
    }

    /**
     * Delegates to the downloader's downloadLogo with the given id.
     */
    public Attachment getCachedAttachment(String attachmentId)  {
        return dataManager.getDataManager().getAttachmentDownloader().downloadLogo(attachmentId);
    }

    /**
     * Delegates to the downloader's downloadVideoPreview with the given id.
     */
    public Attachment getDownloadedAttachment(String attachmentId) {
        return dataManager.getDataManager().getAttachmentDownloader().downloadVideoPreview(attachmentId);
    }

    /**
     * Builds gallery items from the store's media file records, keeping only those whose
     * attachment file exists on disk, and posts the list to the main executor.
     */
    @Override
    public void loadChatImages(final Callback<List<ChatImageInfo>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<ChatMessage> cachedMessages = dataManager.getDataManager().getOrgFileStore().findMediaFileInfos();
                if (cachedMessages != null) {
                    final List<ChatImageInfo> localGroupChatImages = new ArrayList<>();
                    Set<String> attachmentIdsSet = new HashSet<>();
                    for (ChatMessage message : cachedMessages) {

                        String attachmentId = message.getFileId();
                        // Messages without a file id, attachments without a record, and paths that
                        // are empty or missing are all skipped.
                        if (StringUtils.isEmpty(attachmentId)) {
                            continue;
                        }

                        Attachment attachment = dataManager.getDataManager().getOrgFileStore().getAttachmentByFileId(attachmentId);
                        if (attachment == null) {
                            continue;
                        }

                        String attachmentPath = attachment.getPath();
                        if (StringUtils.isEmpty(attachmentPath) || !FileUtils.fileExists(attachmentPath)) {
                            continue;
                        }

                        // Duplicates are detected by local path, not by file id, so two messages
                        // sharing one stored file produce a single item.
                        if (attachmentIdsSet.contains(attachmentPath)) {
                            continue;
                        }
                        attachmentIdsSet.add(attachmentPath);

                        // The session id goes into the item's file key, and the message time sets
                        // both the send time and the time grouping from MessageHelper.
                        ChatImageInfo imageItem = new ChatImageInfo();
                        imageItem.setFileKey(message.getSessionId());
                        imageItem.setMsgId(message.getMsgId());
                        imageItem.setSendTime(message.getMsgTime());
                        imageItem.setImageInfo(new UIImageInfo());
                        imageItem.getImageInfo().setFileId(attachment.getFileId());
                        imageItem.getImageInfo().setLocalPath(attachment.getPath());
                        imageItem.getImageInfo().setFileSize((int) attachment.getSize());
                        long messageTime = message.getMsgTime();
                        imageItem.setSendTime(messageTime);
                        imageItem.setTimeType(MessageHelper.getTimeType(messageTime));
                        localGroupChatImages.add(imageItem);
                    }

                    // The main-executor post sits inside the null check, so when the store returns
                    // null the callback is never called.
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(localGroupChatImages);
                        }
                    });
                }
            }
        });
    }

    /**
     * Lists stored files for the file browser in the same way as loadChatImages, deduplicated by
     * path, and posts the list to the main executor.
     */
    @Override
    public void loadFiles(final Callback<List<File>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<ChatMessage> results = dataManager.getDataManager().getOrgFileStore().findAllFileInfos();
                if (results != null) {

                    List<File> fileList = new ArrayList<>();
                    Set<String> fileIdSet = new HashSet<>();
                    int index = 0;
                    for (ChatMessage message : results) {
                        String attachmentId = message.getFileId();
                        // Records from the session "assistant-10000" are left out of the list.
                        if (StringUtils.isEmpty(attachmentId) || "assistant-10000".equals(message.getSessionId())) {
                            continue;
                        }

                        Attachment attachment = dataManager.getDataManager().getOrgFileStore().getAttachmentByFileId(attachmentId);
                        if (attachment == null) {
                            continue;
                        }

                        String attachmentPath = attachment.getPath();
                        if (StringUtils.isEmpty(attachmentPath) || !FileUtils.fileExists(attachmentPath)) {
                            continue;
                        }

                        // As in loadChatImages, deduplication is by path, so the first message
                        // found for a shared file supplies its name and message id.
                        if (fileIdSet.contains(attachmentPath)) {
                            continue;
                        }
                        fileIdSet.add(attachmentPath);

                        // index is raised only for kept entries, so the File items are numbered 1,
                        // 2, 3 with no gaps left by skipped messages.
                        ++index;
                        long fileSize = message.getFileSize();
                        File file = new File(index, attachmentPath, fileSize, 0L);
                        file.isFile = true;

                        file.setName(message.getFileName());
                        file.setMessageAttachmentId(message.getId());
                        file.setSessionId(message.getSessionId());
                        file.setMsgId(message.getMsgId());
                        file.setFileId(message.getFileId());
                        long timeMillis = message.getMsgTime();
                        file.time = timeMillis;
                        file.setTimeType(MessageHelper.getTimeType(timeMillis));
                        fileList.add(file);
                    }

                    // As with loadChatImages, a null result from the store means no callback at
                    // all.
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(fileList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs sumSizes on the session's file records up to time, so the returned bytes are those
     * freed by deleting each record's attachment.
     */
    public long getSessionCacheSize(String sessionId, long time) {
        List<ChatMessage> messages = dataManager.getDataManager().getOrgFileStore().findFileInfosUpToMessage(sessionId, time);
        return sumSizes(messages, null);
    }

    /**
     * Uses the same query and summing as getSessionCacheSize.
     */
    public long getCacheSizeBefore(String sessionId, long time) {
        List<ChatMessage> messages = dataManager.getDataManager().getOrgFileStore().findFileInfosUpToMessage(sessionId, time);
        return sumSizes(messages, null);
    }

    /**
     * Measures everything under the cache directory off the main thread, then hands the byte count
     * to the main executor.
     */
    @Override
    public void calculateCacheSize(final Callback<Long> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                final long cacheSize = getCacheSize();
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(cacheSize);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds up the bytes freed by deleteMessageAttachment for each message, reporting the running
     * total after each one.
     */
    private long sumSizes(List<ChatMessage> messages, ProgressCallback callback) {
        long size = 0;
        if (messages != null && !messages.isEmpty()) {
            for (int i = 0; i < messages.size(); i++) {
                ChatMessage msg = messages.get(i);
                size += deleteMessageAttachment(msg);
                // finished is true only on the last index; for three messages it is false, false,
                // true.
                if (callback != null) callback.onProgress(size, i == messages.size() - 1);
            }
        } else {
            // An empty or null list still gives one progress call with 0 bytes and finished true.
            if (callback != null) callback.onProgress(0, true);
        }
        return size;
    }

    /**
     * Deletes the message's local file only when no other file record in another session or
     * message refers to the same id, then queues removal of the records.
     */
    private long deleteMessageAttachment(ChatMessage message) {
        Attachment attachment = null;
        long size = 0;
        String attachmentId = message.getFileId();
        // hasOtherFileInfo is checked first, so a file shared by several messages stays on disk
        // and its attachment record is kept.
        if (!dataManager.getDataManager().getOrgFileStore().hasOtherFileInfo(
                attachmentId, message.getSessionId(), message.getMsgId())) {
            attachment = dataManager.getDataManager().getOrgFileStore().getAttachmentByFileId(attachmentId);
            if (attachment != null && !StringUtils.isEmpty(attachment.getPath())) {
                String attachPath = attachment.getPath();
                if (FileUtils.fileExists(attachPath)) {
                    if (FileUtils.deleteFile(attachPath)) {
                        // Bytes are counted from the message's recorded file size, and only when
                        // the delete succeeds.
                        size += message.getFileSize();
                    }
                }
            }
        }

        // The message record is removed in every case; the attachment record only when this
        // message was its sole user and the record was found.
        final Attachment toDelete = attachment;
        dataManager.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (toDelete != null) {
                    dataManager.getDataManager().getOrgFileStore().deleteAttachment(toDelete);
                }
                dataManager.getDataManager().getOrgFileStore().deleteMessage(message);
            }
        });
        return size;
    }

    /**
     * Exports each id's stored file to the camera directory as an image, and reports true on the
     * main thread only if every attempted export succeeded.
     */
    @Override
    public void exportMediaList(@NonNull final List<String> fileIdList, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean allSuccess = true;
                for (String fileId : fileIdList) {
                    // A record with a null path is skipped and does not count as a failure.
                    String path = findAttachment(fileId).getPath();
                    if (path != null) {
                        boolean success = exportMedia(path, false);
                        // &= records a failure but keeps the loop going, so later files are still
                        // exported.
                        allSuccess &= success;
                        if (LogUtils.isDebugBuild) {
                            LogUtils.debug("path:" + path + "," + success);
                        }
                    }
                }
                final boolean result = allSuccess;
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike exportMediaList, the argument is used directly as a file path and is exported as a
     * video.
     */
    @Override
    public void exportSingleMedia(final String fileId, final Callback<Boolean> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // No attachment lookup happens here, so fileId must already be a local path for
                // exportMedia to find the file.
                String path = fileId;
                final boolean success = exportMedia(path, true);
                if (LogUtils.isDebugBuild) {
                    LogUtils.debug("path:" + path + "," + success);
                }
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(success);
                        }
                    });
                }
            }
        });
    }

    /**
     * Collects shareable local paths for the given image ids and posts them to the main executor;
     * ids whose file is missing are left out.
     */
    @Override
    public void prepareShareImages(final HashSet<String> imageIds, final Callback<ArrayList<String>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {

                final ArrayList<String> imagePaths=new ArrayList<>();

                // imageIds is a HashSet, so the order of the returned paths does not follow the
                // order in which ids were added.
                for (String imageId : imageIds) {
                    String imagePath = findAttachment(imageId).getPath();
                    if (imagePath != null
                            && new java.io.File(imagePath).exists()){
                        // Files flagged by isUserFile are decrypted into the share folder under
                        // the file's own name plus ".jpg".
                        if (FileUtils.isUserFile(imagePath)) {
                            java.io.File imageFile=new java.io.File(imagePath);
                            String newPath= FileUtils.decryptFile(imagePath
                                    , dataManager.getDataManager().getPath(FileUtils.PathType.Decryption) + "/share"
                                    , imageFile.getName() + ".jpg");
                            // If decryption returns null, the original path is shared instead.
                            if(newPath!=null) {
                                imagePath=newPath;
                            }
                        }
                        imagePaths.add(imagePath);

                    }

                }

                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(imagePaths);
                        }
                    });
                }
            }
        });
    }

    /**
     * 更改新文件id
     */
    @Override
    public void refreshChangedFile(final String path, final Callback<Boolean> callback) {
        // Callers get false for a null path or one outside the decryption file folder, and true in
        // every other case, including when nothing was changed.
        if(path == null) {
            if(callback != null) {
                callback.onResult(false);
            }
            return;
        }
        /**文件不是file目录下的不管*/
        final String fileDirPath =  FileUtils.getPathFor(FileUtils.PathType.Decryption) + "/file";
        // Only copies under the decryption directory's "file" folder are compared against the
        // stored attachments.
        if(!path.startsWith(fileDirPath)){
            if(callback != null) {
                callback.onResult(false);
            }
            return;
        }
        dataManager.getDataManager().getOtherDBUpdateExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The stored copy lives in the File path type's folder under the same file name as
                // the decrypted copy.
                String fileDirectory = FileUtils.getPathFor(FileUtils.PathType.File);
                String fileName = FileUtils.getFileName(path);

                // A null result means no stored record has this name, which is treated as nothing
                // to update.
                List<Attachment> existList = dataManager.getDataManager().getOrgFileStore().findAttachmentsByPath(fileDirectory+"/"+fileName);
                if(existList == null) {
                    if(callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }
                // The id is computed from the decrypted file's contents, and a match with any
                // existing record's id means the file is unchanged.
                String md5Id = CipherHttp.FileId(path);
                boolean isChanged = true;
                for(Attachment old : existList) {
                    if(old.getFileId().equals(md5Id)) {
                        isChanged = false;
                        break;
                    }
                }

                // Nothing is written when the content matches an existing record or when no id
                // could be computed.
                if(!isChanged || md5Id == null) {
                    if(callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }

                LogUtils.info(fileName+" file is changed");

                // The edited copy is encrypted into the Tmp folder first, so the stored file is
                // only replaced once a complete encrypted copy exists.
                String newPath = FileUtils.encryptFile(path, FileUtils.getPathFor(FileUtils.PathType.Tmp) + "/file", fileName);
                if(newPath == null) {
                    if(callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }
                java.io.File fileToReplace = new java.io.File(fileDirectory, fileName);
                java.io.File srcFile = new java.io.File(newPath);
                // A new record is written only when the rename over the stored copy succeeds, keyed
                // by the new id.
                if(srcFile.renameTo(fileToReplace)) {
                    Attachment attachment = new Attachment();
                    attachment.setPath(fileToReplace.getPath());
                    attachment.setFileId(md5Id);
                    attachment.setCipherType(2);
                    attachment.setContentType(MsgSegmentBase.ContentType.FILE.getValue());
                    attachment.setState(Attachment.AttachmentState.READY.getValue());
                    dataManager.getDataManager().getOrgFileStore().saveAttachment(attachment);
                }

                if(callback != null) {
                    callback.onResult(true);
                }
                return;
            }
        });
    }

    /**
     * Copies or decrypts a local file into the camera directory and registers it with the gallery;
     * it returns false when the source is not an existing regular file or the copy fails.
     */
    public static boolean exportMedia(String path, boolean isVideo) {
        java.io.File attachSrc = new java.io.File(path);
        if (attachSrc == null || !attachSrc.exists() || !attachSrc.isFile()) {
            return false;
        }

        // The camera directory is created before names are tested, so the existence checks below
        // run against a real folder.
        FileUtils.ensureDirectory(FileUtils.cameraDir);
        boolean success = false;
        java.io.File mediaFile;
        int suffix = 0;
        // Picks the first free name; with lastModified 5000 and an image, it tries
        // "youdu5000.jpg", then "youdu5000-1.jpg", then "youdu5000-2.jpg".
        do {
            mediaFile = new java.io.File(FileUtils.cameraDir
                    + "/youdu" + attachSrc.lastModified() + (suffix == 0 ? "" : ("-" + suffix))
                    + (isVideo ? ".mp4" : ".jpg"));
            suffix += 1;
        } while (mediaFile.exists());
        try {
            // Files flagged by isUserFile are decrypted with the app cipher key, and other files
            // are copied byte for byte.
            if(FileUtils.isUserFile(path)) { //加密文件
                success = CipherHttp.DecryptFile(path, mediaFile.getPath(), FileUtils.getCipherKey());
            } else { //未加密文件
                FileUtils.copyFile(attachSrc.getPath(), mediaFile.getPath());
                success = true;
            }
        } catch (Exception e) {
            LogUtils.logThrowable(e);
        }

        // Only a successful export is registered, so a failed or partial write never reaches the
        // gallery.
        if (success) {
            if (!isVideo) {
                new MediaLoader(AppRuntime.instance.getContext()).saveImageToGallery(mediaFile.getPath());
            } else {
                java.io.File file = new java.io.File(mediaFile.getPath());
                ContentResolver cr = AppRuntime.instance.getContext().getContentResolver();
                ContentValues values = buildVideoValues(file, System.currentTimeMillis());
                // The insert returns a content Uri, and the media scanner broadcast is sent for
                // that Uri.
                Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                AppRuntime.instance.getContext().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
        }
        return success;
    }

    /**
     * Fills a MediaStore video row from the file's name, absolute path and length, giving one
     * timestamp to date taken, modified and added; the MIME type is fixed at "video/3gp".
     */
    public static ContentValues buildVideoValues(java.io.File file, long timeNow) {
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");
        values.put(MediaStore.Video.Media.DATE_TAKEN, timeNow);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timeNow);
        values.put(MediaStore.Video.Media.DATE_ADDED, timeNow);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }

    /**
     * For each (id, name) pair, builds a fresh record holding the given name plus the stored
     * content type, path and state, and posts the list to the main executor.
     */
    @Override
    public void loadAttachments(@NotNull final ArrayList<Pair<String, String>> fileIds, @NotNull final Callback<List<Attachment>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // A null list still yields a callback on the main thread, with an empty list.
                if (fileIds == null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(new ArrayList<Attachment>());
                        }
                    });
                    return;
                }
                final List<Attachment> attachments = new ArrayList<>();
                Attachment attachmentSource;
                Attachment sub;
                // The returned records are new objects, so changing them does not alter the
                // store's own records.
                for (Pair<String, String> fileId : fileIds) {
                    attachmentSource = findAttachment(fileId.first);
                    sub = new Attachment();
                    sub.setFileId(fileId.first);
                    sub.setName(fileId.second);
                    sub.setContentType(attachmentSource.getContentType());
                    sub.setPath(attachmentSource.getPath());
                    sub.setState(attachmentSource.getState());
                    attachments.add(sub);
                }
                TaskExecutors.getMainExecutor().execute(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onResult(attachments);
                    }
                });
            }
        });
    }

    /**
     * Deletes expired files from four cache folders, reporting (percent, bytes deleted) as it
     * goes, and finally (file count, bytes measured); these calls run on the global executor
     * thread.
     */
    @Override
    public void cleanupCache(final Callback<Pair<Integer, Long>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                // temporary files expire after two hours, the other directories after three days
                long week = System.currentTimeMillis() - 3 * 24 * 3600 * 1000;
                long cutTime = System.currentTimeMillis() - 2 * 3600 * 1000;
                // dirs and expireTimes are paired by index, so the second entry, the Tmp folder,
                // gets the shorter cutoff.
                String[] dirs = new String[]{
                        dataManager.getPath(FileUtils.PathType.Thumbnail),
                        dataManager.getPath(FileUtils.PathType.Tmp),
                        FileUtils.imageCacheDir,
                        FileUtils.mediaCacheDir,
                };

                // Any folder whose entries are all newer than its cutoff adds nothing to the
                // total.
                Long[] expireTimes = new Long[]{
                        week, cutTime, week, week
                };

                Long overallBytesToDelete = 0L;
                Long bytesDeletedOverall = 0L;

                for (int i = 0; i < dirs.length; i++) {
                    String dirPath = dirs[i];
                    long expireTime = expireTimes[i];
                    java.io.File dir = new java.io.File(dirPath);
                    if (dir != null
                            && dir.exists()
                            && dir.isDirectory()
                            ) {
                        // The first pass only measures, so the total can serve as the denominator
                        // for the progress percentage.
                        long bytes2Delete = getDirectorySizeBefore(dir, expireTime);
                        overallBytesToDelete += bytes2Delete;
                    } else {
                        // Missing folders are created, and nothing is counted for them.
                        dir.mkdirs();
                    }
                }

                // With nothing to delete, a single (100, 0) result is reported and the deletion
                // pass is skipped.
                if (overallBytesToDelete == 0) {
                    if (callback != null) {
                        callback.onResult(new Pair<Integer, Long>(100, 0L));
                    }
                    return;
                }
                final long overall = overallBytesToDelete;

                int fileCount = 0;
                for (int i = 0; i < dirs.length; i++) {
                    String dirPath = dirs[i];
                    long expireTime = expireTimes[i];
                    java.io.File dir = new java.io.File(dirPath);

                    final long deletedBefore = bytesDeletedOverall;
                    // deletedBefore holds the bytes from earlier folders, so progress keeps rising
                    // across folders instead of restarting at zero.
                    Pair<Integer, Long> result = cleanDirectory(dir, expireTime, new Callback<Long>() {
                        @Override
                        public void onResult(Long bytesDeleted) {
                            Long currentTotal = deletedBefore + bytesDeleted;
                            // For example, with 1000 bytes measured, 400 deleted in earlier
                            // folders and 100 so far in this one, progress is 100 * 500 / 1000 =
                            // 50.
                            int progress = (int) (100 * currentTotal / overall);
                            if (callback != null) {
                                callback.onResult(new Pair<>(progress, currentTotal));
                            }
                        }
                    });

                    fileCount += result.first;
                    bytesDeletedOverall += result.second;
                }

                if (callback != null) {
                    // The final pair holds the deleted file count and the total measured in the
                    // first pass, not the running deleted total.
                    callback.onResult(new Pair<>(fileCount, overallBytesToDelete));
                }
            }
        });
    }

    /**
     * Recursively deletes entries older than expireTime, or every entry when it is -1, and returns
     * (files deleted, bytes counted); the callback gets this folder's running byte total after
     * each deletion.
     */
    private Pair<Integer, Long> cleanDirectory(java.io.File dir, long expireTime, Callback<Long> callback) {
        int fileCount = 0;
        long deleteBytes = 0;
        java.io.File[] files = dir.listFiles();
        if (files == null) {
            return new Pair<>(fileCount, deleteBytes);
        }
        for (int j = 0; j < files.length; j++) {
            // A subfolder is cleaned first, then falls through to the age test below, so its
            // contents are handled before the folder entry itself.
            if (files[j].isDirectory()) {
                final long deletedBefore = deleteBytes;
                Pair<Integer, Long> deletedInDir = cleanDirectory(files[j], expireTime, new Callback<Long>() {
                    @Override
                    public void onResult(Long bytesDeleted) {
                        callback.onResult(deletedBefore + bytesDeleted);
                    }
                });
                fileCount += deletedInDir.first;
                deleteBytes += deletedInDir.second;
            }
            // The -1 sentinel matches every entry, while any other value keeps entries modified at
            // or after the cutoff.
            if (expireTime == -1 || files[j].lastModified() < expireTime) {
                long len = files[j].length();
                files[j].delete();
                deleteBytes += len;
                fileCount += 1;
                callback.onResult(deleteBytes);
            }
        }
        return new Pair<>(fileCount, deleteBytes);
    }

    /**
     * This covers everything under cacheDir, with no age limit.
     */
    public long getCacheSize() {
        java.io.File dir = new java.io.File(FileUtils.cacheDir);
        return getDirectorySize(dir);
    }

    private long getDirectorySize(java.io.File dir) {
        return getDirectorySizeBefore(dir, -1L);
    }

    /**
     * Sums the lengths of entries older than limit, or of every entry when limit is -1, recursing
     * into subfolders, and returns 0 for an unreadable folder.
     */
    private long getDirectorySizeBefore(java.io.File dir, long limit) {
        long size = 0;
        java.io.File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (int j = 0; j < files.length; j++) {
            if (files[j].isDirectory()) {
                size += getDirectorySizeBefore(files[j], limit);
            }
            // This applies the same age test as cleanDirectory, so the measured total lines up
            // with what the delete pass removes.
            if (limit == -1 || files[j].lastModified() < limit) {
                size += files[j].length();
            }
        }
        return size;
    }

    /**
     * Looks up the single file record for the id through the store's findUniqueFileInfoByFileId.
     */
    @Override
    public ChatMessage findSessionRecord(String sessionRecordId) {
        return  dataManager.getDataManager().getOrgFileStore().findUniqueFileInfoByFileId(sessionRecordId);
    }

    /**
     * Receives the running byte total and whether the last message has been processed.
     */
    private interface ProgressCallback {
        void onProgress(long deleteBytes, boolean finished);
    }

    /**
     * Deletes local files the user chose in the file browser, with the attachment records that
     * point at them. The callback (main thread) gets true when every file is gone.
     */
    public void deleteFiles(final List<String> paths, final Callback<Boolean> callback) {
        // Records are removed first for each path, so a file that fails to delete no longer has
        // records pointing at it.
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean allDeleted = true;
                for (String path : paths) {
                    // All records that share the path are deleted, not only one.
                    List<Attachment> attachments = dataManager.getDataManager().getOrgFileStore().findAttachmentsByPath(path);
                    if (attachments != null) {
                        for (Attachment attachment : attachments) {
                            dataManager.getDataManager().getOrgFileStore().deleteAttachment(attachment);
                        }
                    }
                    // A path that no longer exists does not count as a failure; only a failed
                    // delete of an existing file makes the result false.
                    if (FileUtils.fileExists(path) && !FileUtils.deleteFile(path)) {
                        allDeleted = false;
                    }
                }
                final boolean result = allDeleted;
                if (callback != null) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }
}
