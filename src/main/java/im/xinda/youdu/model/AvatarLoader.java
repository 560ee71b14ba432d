/*
 * Resolves, downloads and uploads avatar images for users and sessions, using the avatar storage
 * table, the attachment store and the avatar API reached through the host. loadBitmap turns a
 * session key into a file path through getCachedPath. getCachedPath reads the stored file id,
 * fetches one through fetchAvatarFileId when none is stored, and downloads the image synchronously
 * if the local file is missing. downloadImage does similar work on the head-check executor; once a
 * download is READY it records the id and posts a notification so the UI redraws. cacheBitmap goes
 * the other way and uploads the user's own new avatar.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LongSparseArray;

import im.xinda.youdu.app.AppEventListener;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.utils.AvatarUtil;
import im.xinda.youdu.utils.Callback;

import java.util.ArrayList;
import java.util.List;

public class AvatarLoader extends AvatarCache {

    /**
     * Supplies every store, API, executor and the account info used here; it is set once in the
     * constructor.
     */
    private final AppModelManager2 host;

    protected AvatarLoader(final AppModelManager2 host) {
        this.host = host;
    }

    @Override
    public void clearCache(final Callback<Boolean> callback) {
        // The avatar switch is queried off the main thread. The answer goes to the callback on the
        // main executor, or to the ISAVATARSERVICEAVAILABLE notification when no callback is
        // given.
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean isAvatarServiceAvailable = host.getDataManager().getAvatarApi().isAvatarSwitchOn();
                if (callback == null) {
                    NotificationDispatcher.post("ISAVATARSERVICEAVAILABLE", isAvatarServiceAvailable);
                } else {
                    TaskExecutors.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(isAvatarServiceAvailable);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void cacheBitmap(final Bitmap bitmap) {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The bitmap is first written as a plain JPEG in the Tmp directory under a
                // millisecond-timestamp name, since the upload API takes a file path.
                String tmpImageFileName = System.currentTimeMillis() + ".jpg";
                boolean isSuccess = ImageUtils.saveBitmap(bitmap, host.getDataManager().getPath(FileUtils.PathType.Tmp), tmpImageFileName);

                if (isSuccess) {
                    String tmpFilePath = FileUtils.joinPath(host.getDataManager().getPath(FileUtils.PathType.Tmp), tmpImageFileName);
                    final String avatarFileId = host.getDataManager().getAvatarApi().uploadAvatar(tmpFilePath);
                    // An empty id means the upload failed, so the temporary file is removed and
                    // failure is reported.
                    if (StringUtils.isEmpty(avatarFileId)) {
                        FileUtils.deleteFile(tmpFilePath);

                        NotificationDispatcher.post("NOTIFICATION_UPLOADAVATAR_RESULT", false);
                        return;
                    }

                    final String avatarFilePath = host.getDataManager().getPath(FileUtils.PathType.Avatar) + "/" + avatarFileId;
                    // The local copy is stored encrypted with the file cipher key under the
                    // returned file id, and the plaintext temp file is deleted right after.
                    CipherHttp.EncryptFile(tmpFilePath, avatarFilePath, FileUtils.getCipherKey());
                    FileUtils.deleteFile(tmpFilePath);

                    // Database writes run on a separate executor, so the upload result
                    // notification below can be posted before the attachment row and the user's
                    // avatar id are saved.
                    host.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            Attachment attachment = new Attachment();
                            attachment.setFileId(avatarFileId);
                            attachment.setContentType(MsgSegmentBase.ContentType.HEAD.getValue());
                            attachment.setPath(avatarFilePath);
                            attachment.setName(avatarFileId);
                            attachment.setState(Attachment.AttachmentState.READY.getValue());
                            // Quality 1 passes the thumbnail checks in getCachedPath (>= 1) and
                            // downloadImage (== 1), so the own avatar is not downloaded again.
                            attachment.setQuality(1);

                            host.getDataManager().getOrgFileStore().saveAttachment(attachment);
                            host.getDataManager().getAvatarStorage().updateAvatarByUserId(host.getAccountInfo().getGid(), avatarFileId);

                            // The navigation bridge may be null; when it is present, it is told to
                            // remove the bitmap for the own gid so the new avatar is shown.
                            AppEventListener l = AppRuntime.instance.getNavigationBridge();
                            if (l != null) {
                                l.onRemoveBitmap("" + host.getAccountInfo().getGid());
                            }

                            NotificationDispatcher.post("NEW_USER_AVATAR_DOWNLAODED", host.getAccountInfo().getGid() + "");
                        }
                    });

                    if (!StringUtils.isEmpty(avatarFileId)) {
                        NotificationDispatcher.post("NOTIFICATION_UPLOADAVATAR_RESULT", true);
                    } else {
                        NotificationDispatcher.post("NOTIFICATION_UPLOADAVATAR_RESULT", false);
                    }
                } else {
                    NotificationDispatcher.post("NOTIFICATION_UPLOADAVATAR_RESULT", false);
                }
            }
        });
    }

    /**
     * Calls getCachedPath with isEnsureExist true, so this call may block on a server query and a
     * download on the calling thread.
     */
    @Override
    public Bitmap loadBitmap(String sessionKey, boolean isThumbnail) {
        String avatarPath = null;
        SessionInfo sessionInfo = host.getSessionModel().findSession(sessionKey);
        if (sessionInfo != null) {
            // Assistant sessions use the app's logo file instead of an avatar record.
            if (sessionInfo.isAssistantType()) {
                AppInfo appInfo = host.getFileModel().getApp(SessionInfo.trimOwnGidSuffix(sessionKey), true);
                if (appInfo != null && !StringUtils.isEmpty(appInfo.getLogoId())) {
                    avatarPath = host.getFileDataModel().resolveFileName(appInfo.getLogoId(), true);
                }
            } else {
                // For a one-to-one session the other party's gid is the key: a nonzero gid 1024
                // gives the key "1024", while a zero result falls back to the session key itself.
                long id = SessionInfo.getOtherGid(sessionKey);
                avatarPath = getCachedPath(id != 0 ? id + "" : sessionKey, isThumbnail, true);
            }
        }

        Bitmap bitmap = ImageUtils.decodeFile(avatarPath, true);
        if (bitmap != null) {
            return bitmap;
        }

        // fall back to the generated default avatar
        return ((BitmapDrawable) AvatarUtil.getAvatarByUserId(sessionKey)).getBitmap();
    }

    /**
     * Returns the local avatar path for sessionKey, or null when no file id is known. With
     * isEnsureExist false it only reads stored records; with true it may ask the server for the id
     * and download the image before returning.
     */
    @Override
    public String getCachedPath(String sessionKey, boolean isThumbnail, boolean isEnsureExist) {
        String fileId;
        AvatarInfo avatarInfo = host.getDataManager().getAvatarStorage().findAvatarInfo(sessionKey);
        if (avatarInfo == null || avatarInfo.getFileId() == null) {
            fileId = isEnsureExist ? fetchAvatarFileId(sessionKey) : null;
        } else {
            fileId = avatarInfo.getFileId();
            // An empty stored id means the newer-id field holds the value to use.
            if ("".equals(fileId)) {
                fileId = avatarInfo.getTheNewFileId();
            } else if (avatarInfo.getUpdateTime() + 3000L * 60 * 100 < System.currentTimeMillis()) {
                downloadImage(sessionKey, false, false);
            }
        }

        if (fileId == null || fileId.equals("")) {
            return null;
        }

        Attachment attachment = host.getFileDataModel().findAttachment(fileId);
        String headFilePath = attachment.getPath();
        if (!isEnsureExist) {
            return headFilePath;
        }

        // When isThumbnail is true the file must have quality >= 1; otherwise any quality >= 0
        // passes.
        if (FileUtils.fileExists(headFilePath) && attachment.getQuality() >= (isThumbnail ? 1 : 0)) {
            return headFilePath;
        }

        ImageSegment imageSegment = new ImageSegment();
        imageSegment.setId(fileId);
        imageSegment.setName(fileId);
        attachment = host.getDataManager().getAttachmentDownloader().downloadAvatar(imageSegment, isThumbnail);
        // On failure the earlier path is returned rather than null, even though that file may not
        // exist.
        if (attachment == null || attachment.getState() == Attachment.AttachmentState.FAILED.getValue()) {
            LogUtils.error("file down avatar fail");
            return headFilePath;
        }

        if (attachment.getState() == Attachment.AttachmentState.READY.getValue()) {
            // Only a READY download records the id as the avatar's file id; other states still
            // return the attachment path.
            host.getDataManager().getAvatarStorage().saveAvatarFileId(sessionKey, fileId);
        }

        return attachment.getPath();
    }

    /**
     * Asks the server for the current file id and stores any non-null answer in avatar storage. A
     * key that is not a session key is parsed as a single gid (0 if it cannot be parsed). System,
     * SMS, broadcast and assistant sessions return null without a request.
     */
    private String fetchAvatarFileId(String sessionKey) {
        String fileId = null;

        if (!AvatarInfo.isSessionKey(sessionKey)) {
            List<Long> uids = new ArrayList<Long>(1) {{
                add(AvatarInfo.parseLongOrZero(sessionKey));
            }};
            LongSparseArray<String> fileIds = host.getDataManager().getAvatarApi().getFileIdsByGids(uids);
            if (fileIds != null) {
                fileId = fileIds.get(uids.get(0));
            }
        } else if (SessionInfo.isSystemSession(sessionKey)
                || SessionInfo.isSmsSession(sessionKey)
                || SessionInfo.isBroadcastSession(sessionKey)
                || SessionInfo.isAssistantSession(sessionKey)) {
            return null;
        } else {
            fileId = host.getDataManager().getAvatarApi().getSessionFileId(sessionKey);
        }

        if (fileId != null) {
            host.getDataManager().getAvatarStorage().updateAvatarFileId(sessionKey, fileId);
        }

        return fileId;
    }

    /**
     * Queued on the head-check executor, so callers never wait. Unless isForceDownload is set, a
     * record updated within the last five hours supplies its newer file id without a server call.
     */
    @Override
    public void downloadImage(final String sessionKey, final boolean isThumbnail, final boolean isForceDownload) {
        host.getDataManager().getHeadCheckExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                AvatarInfo avatarInfo = host.getDataManager().getAvatarStorage().findAvatarInfo(sessionKey);

                String fileId;
                if (!isForceDownload && avatarInfo != null && avatarInfo.getUpdateTime() + 3000L * 60 * 100 >= System.currentTimeMillis()) {
                    fileId = avatarInfo.getTheNewFileId();
                } else {
                    fileId = fetchAvatarFileId(sessionKey);
                }

                if (StringUtils.isEmpty(fileId)) {
                    LogUtils.info(String.format("head for %s ，fileId is empty", sessionKey));
                    return;
                }

                Attachment headAttachment = host.getFileDataModel().findAttachment(fileId);
                String headFilePath = headAttachment.getPath();
                // Unless the download is forced, an attachment marked NOT_EXIST_IN_SVR is not
                // requested again.
                if (isForceDownload || headAttachment.getState() != Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    // A download is needed when there is no record, the id changed, the file is
                    // missing, or a thumbnail is wanted and the stored quality is not 1.
                    if (avatarInfo == null
                            || !fileId.equals(avatarInfo.getFileId())
                            || !FileUtils.fileExists(headFilePath)
                            || isThumbnail && headAttachment.getQuality() != 1) {
                        ImageSegment imageSegment = new ImageSegment();
                        imageSegment.setId(fileId);
                        imageSegment.setName(fileId);

                        Attachment attachment = host.getDataManager().getAttachmentDownloader().downloadAvatar(imageSegment, isThumbnail);
                        if (attachment == null || attachment.getState() == Attachment.AttachmentState.FAILED.getValue()) {
                            LogUtils.error("file down avatar fail");
                            return;
                        }

                        if (attachment.getState() == Attachment.AttachmentState.READY.getValue()) {
                            host.getDataManager().getAvatarStorage().saveAvatarFileId(sessionKey, fileId);
                            // update ui

                            AppEventListener l = AppRuntime.instance.getNavigationBridge();
                            if (l != null) {
                                l.onRemoveBitmap(sessionKey);
                            }

                            // Non-session keys are user gids, so user and session listeners get
                            // separate notifications.
                            if (!AvatarInfo.isSessionKey(sessionKey)) {
                                NotificationDispatcher.post("NEW_USER_AVATAR_DOWNLAODED", sessionKey);
                            } else {
                                NotificationDispatcher.post("NEW_SESSION_AVATAR_DOWNLAODED", sessionKey);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the raw storage record without checking its age or fetching anything.
     */
    @Override
    public AvatarInfo getCachedFile(String sessionKey) {
        return host.getDataManager().getAvatarStorage().findAvatarInfo(sessionKey);
    }
}
