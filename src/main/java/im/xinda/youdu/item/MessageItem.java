/*
 * Carries the display state of one chat message: identifiers, timing, upload and download
 * progress, up to three text parts, and optional image, file, audio, video and other attachment
 * records. Most attachment getters create an empty record on first access, so callers get a
 * non-null object, but merely reading can fill fields that getFiles later inspects. The capability
 * checks (preview, download, play, copy, resend, recall) combine the integer type, msgState, the
 * deleted and uploaded flags, file size and time measured against the clock. Resend and recall
 * also need a session found through AppRuntime's session model.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess", "RedundantIfStatement"})
public class MessageItem {
    private String senderId;
    // These start as empty lists, so the getters return non-null unless a setter stored null. The
    // getters hand out the lists directly, so a caller's edits change this item.
    private List<Long> atUserIds = new ArrayList<>();
    private List<String> atNames = new ArrayList<>();
    private List<ContactDetail> recipients = new ArrayList<>();
    private String sourceUrl;
    private long localId;
    private long sendTime;
    private long time;
    private boolean recalled;
    private String thumbUrl;
    private int uploadStatus;
    private boolean read;
    private long ackTime;
    private boolean selected;
    private int type;
    private boolean uploaded;
    private int msgState;
    private String msgId;
    private long fileSize;
    private boolean deleted;
    private LinkInfo linkInfo;
    private CardInfo cardInfo;
    private UIImageInfo firstImage;
    private UIImageInfo secondImage;
    private UIFileInfo fileInfo;
    private UIAudioInfo audioInfo;
    private UIVideoInfo videoInfo;
    private MapInfo meetingInfo;
    private SourceInfo sourceInfo;
    private VoteInfo voteInfo;
    private MapInfo2 mapInfo;
    private MessagePart primaryPart;
    private MessagePart secondaryPart;
    private MessagePart tertiaryPart;
    private AttachmentInfo shareInfo;
    private LocationInfo2 locationInfo;
    private boolean downloading;
    private boolean pending;
    // Sentinel values: the default -2 means no total is known (hasTotal and isFailed both false),
    // -1 marks failure, and 0 or more is a real total for getRemaining.
    private int totalCount = -2;
    private int doneCount;

    // Static lists shared by every instance and read by the capability checks below. Membership
    // goes by the integer type; for example, type 3 is downloadable and resendable but not
    // previewable.
    private static List<Integer> previewTypes = new ArrayList<>(Arrays.asList(0, 1, 2, 5, 7, 8, 9, 24));
    private static List<Integer> downloadTypes = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 5, 7, 8, 9));
    private static List<Integer> playTypes = new ArrayList<>(Arrays.asList(0, 1, 5));
    private static List<Integer> resendTypes = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 5, 7, 8, 9));

    public void setRead(boolean read) {
        this.read = read;
    }

    // Reads the fields directly instead of using the lazy getters, so it never creates records.
    // Each non-null record with a file id is added in a fixed order: first image, second image,
    // file, audio, video.
    public List<UIFileInfo> getFiles() {
        List<UIFileInfo> fileInfos = new ArrayList<>();
        if (firstImage != null && firstImage.hasFileId()) {
            fileInfos.add(firstImage);
        }
        if (secondImage != null && secondImage.hasFileId()) {
            fileInfos.add(secondImage);
        }
        if (fileInfo != null && fileInfo.hasFileId()) {
            fileInfos.add(fileInfo);
        }
        if (audioInfo != null && audioInfo.hasFileId()) {
            fileInfos.add(audioInfo);
        }
        if (videoInfo != null && videoInfo.hasFileId()) {
            fileInfos.add(videoInfo);
        }
        return fileInfos;
    }

    // Lazy getter pattern shared by the attachment getters below: the first call stores a new
    // empty record, and later calls return that same instance.
    public CardInfo getCardInfo() {
        if (cardInfo==null){
            cardInfo = new CardInfo();
        }
        return cardInfo;
    }

    public LocationInfo2 getLocationInfo() {
        if (locationInfo==null){
            locationInfo = new LocationInfo2();
        }
        return locationInfo;
    }

    public LinkInfo getLinkInfo() {
        if (linkInfo==null) {
            linkInfo = new LinkInfo();
        }
        return linkInfo;
    }

    public UIFileInfo getFileInfo() {
        if (fileInfo==null) {
            fileInfo = new UIFileInfo();
        }
        return fileInfo;
    }

    public UIImageInfo getFirstImage() {
        return getImageInfo(0);
    }

    // Only 0 selects the first image; any other index, such as 1, 5 or -1, selects the second.
    public UIImageInfo getImageInfo(int index) {
        if (index==0){
            if (firstImage==null) {
                firstImage = new UIImageInfo();
            }
            return firstImage;
        }
        else {
            if (secondImage==null) {
                secondImage = new UIImageInfo();
            }
            return secondImage;
        }
    }

    public String getText() {
        return buildText(true);
    }

    // Type 1 skips the primary part; for other types its text comes first. For parts 1 and 2, the
    // loop inserts the picture marker before the part's text when picText is set and image i-1 has
    // a file id. Example: type 0 with primary text hi, a first image that has a file id, and parts
    // 1 and 2 with text "" gives hi followed by the marker. Each call creates any missing parts
    // and images.
    public String buildText(boolean picText) {
        StringBuilder sb = new StringBuilder();
        int msgType = getType();

        if (msgType==1) {
            //pass
        }
        else {
            sb.append(getPrimaryPart().getText());
        }

        for (int i=1; i<3; ++i) {
            if (picText && getImageInfo(i-1).hasFileId()) {
                sb.append(ResourceUtils.getString(AppResources.StringRes.pic_with_bracket));
            }

            sb.append(getPart(i).getText());
        }

        return sb.toString();
    }

    public MessagePart getPrimaryPart() {
        return getPart(0);
    }

    // 0 is the primary part, 1 the secondary, and any other index, negatives included, the
    // tertiary part; each is created on first request.
    public MessagePart getPart(int index) {
        if (index==0) {
            if (primaryPart==null) {
                primaryPart = new MessagePart();
            }
            return primaryPart;
        }
        else if (index==1) {
            if (secondaryPart==null) {
                secondaryPart = new MessagePart();
            }
            return secondaryPart;
        }
        else {
            if (tertiaryPart==null) {
                tertiaryPart = new MessagePart();
            }
            return tertiaryPart;
        }
    }

    public UIVideoInfo getVideoInfo() {
        if (videoInfo==null) {
            videoInfo = new UIVideoInfo();
        }
        return videoInfo;
    }

    public UIAudioInfo getAudioInfo() {
        if (audioInfo==null) {
            audioInfo = new UIAudioInfo();
        }
        return audioInfo;
    }

    public SourceInfo getSourceInfo() {
        if (sourceInfo==null) {
            sourceInfo = new SourceInfo();
        }
        return sourceInfo;
    }

    public VoteInfo getVoteInfo() {
        if (voteInfo==null) {
            voteInfo = new VoteInfo();
        }
        return voteInfo;
    }

    public MapInfo2 getMapInfo() {
        if (mapInfo==null) {
            mapInfo = new MapInfo2();
        }
        return mapInfo;
    }

    public AttachmentInfo getShareInfo() {
        if (shareInfo==null) {
            shareInfo = new AttachmentInfo();
        }
        return shareInfo;
    }

    public MapInfo getMeetingInfo() {
        if (meetingInfo==null) {
            meetingInfo = new MapInfo();
        }
        return meetingInfo;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    // Checks the file record, then images 0 and 1, then the video, and gives only the first match
    // the progress and the DOWNLOADING state; the audio record is not searched. The search creates
    // empty records along the way, and a null fileId throws NullPointerException.
    public boolean setDownloadingById(String fileId, int progress) {
        if (fileId.equals(getFileInfo().getFileId())) {
            getFileInfo().setProgress(progress);
            getFileInfo().setState(UIFileInfo.State.DOWNLOADING);
            return true;
        }
        else {
            for (int i=0; i<2; ++i) {
                UIImageInfo imageInfo = getImageInfo(i);
                if (fileId.equals(imageInfo.getFileId())) {
                    imageInfo.setProgress(progress);
                    imageInfo.setState(UIFileInfo.State.DOWNLOADING);
                    return true;
                }
            }

            if (fileId.equals(getVideoInfo().getFileId())) {
                getVideoInfo().setProgress(progress);
                getVideoInfo().setState(UIFileInfo.State.DOWNLOADING);
                return true;
            }
        }

        return false;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    // Types 1, 2 and 9 need the local file of the first image, the file record or the video
    // respectively; any other type counts as ready.
    public boolean isReadyToOpen() {
        switch (type) {
            case 1: return getFirstImage().isLocalFileExists();
            case 2: return getFileInfo().isLocalFileExists();
            case 9: return getVideoInfo().isLocalFileExists();
            default: return true;
        }
    }

    public boolean isResendable() {
        // The session is looked up by msgId; if none is found the result is false before any other
        // check runs.
        SessionInfo session = AppRuntime.instance.getModelManager().getSessionModel().findSession(msgId);
        if (session == null) {
            return false;
        }

        // time is compared with System.currentTimeMillis, so it must be epoch milliseconds;
        // 15*60*1000 is 900,000 ms. Example: a message 20 minutes old fails the window unless it
        // is type 2 in a group session, which skips the time limit. The type must also be in
        // resendTypes.
        long current = System.currentTimeMillis();
        return getMsgState() == MessageInfo.MsgState.MSG_SUCC.getValue() && uploaded && getFileSize() > 0 &&
                (time + 15*60*1000 >= current || (type==2 && session.isGroup())) && resendTypes.contains(type);
    }

    public boolean isRecallable() {
        SessionInfo session = AppRuntime.instance.getModelManager().getSessionModel().findSession(msgId);
        if (session == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // Uses the same success, upload and size checks as isResendable, but with a 300,000 ms
        // window and only types 0 and 4.
        return getMsgState() == MessageInfo.MsgState.MSG_SUCC.getValue() && uploaded && getFileSize() > 0 &&
                time + 5*60*1000 >= currentTime && (type==4 || type==0);
    }

    // An own message recalled within the last 5 minutes (300,000 ms) may be edited again.
    public boolean canReEdit() {
        return uploaded && time + 5*60*1000 >= System.currentTimeMillis();
    }

    public boolean isPreviewable() {
        return !deleted && previewTypes.contains(type);
    }

    public boolean canPreview() {
        // Adds isReadyToOpen to isPreviewable, so a type 1 message whose first image has no local
        // file returns false.
        return !deleted && previewTypes.contains(type) && isReadyToOpen();
    }

    public boolean isDownloadable() {
        // fileSize must be strictly positive; a size of 0 blocks download even for a listed type.
        return !deleted && fileSize>0 && downloadTypes.contains(type);
    }

    public boolean canUpload() {
        // True only while not uploaded and when msgId passes SessionInfo.isGroupSessionId.
        return !isUploaded() && SessionInfo.isGroupSessionId(msgId);
    }

    public boolean isPlayable() {
        // Checks types 5 and 1 and the first image's local file, without using playTypes or
        // msgState; canPlay below uses the list instead.
        return (type==5 || type==1) && getImageInfo(0).isLocalFileExists();
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public boolean isCopyable() {
        // Requires the success state and canPreview, then excludes types 8 and 24 even though both
        // are in previewTypes.
        return msgState == MessageInfo.MsgState.MSG_SUCC.getValue() && canPreview() && type!=8 && type!=24;
    }

    public boolean canPlay() {
        return msgState == MessageInfo.MsgState.MSG_SUCC.getValue() && playTypes.contains(type) && isReadyToOpen();
    }

    public boolean isUploading() {
        // Inclusive range: statuses 1, 2, 3 and 4 count as uploading; 0 and 5 do not.
        return uploadStatus>=1 && uploadStatus<=4;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isRecalled() {
        return recalled;
    }

    public void setRecalled(boolean recalled) {
        this.recalled = recalled;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * A message still shown, i.e. not deleted.
     */
    public boolean isValid() {
        return !deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getAckTime() {
        return ackTime;
    }

    public void setAckTime(long ackTime) {
        this.ackTime = ackTime;
    }

    public List<Long> getAtUserIds() {
        return atUserIds;
    }

    public void setAtUserIds(List<Long> atUserIds) {
        this.atUserIds = atUserIds;
    }

    public List<String> getAtNames() {
        return atNames;
    }

    public void setAtNames(List<String> atNames) {
        this.atNames = atNames;
    }

    public List<ContactDetail> getRecipients() {
        return recipients;
    }

    public boolean isSourceStateOk() {
        // Every type except 4 passes; type 4 fails when its source status is 0 or 1. The check
        // creates the source record if it is absent.
        return type!=4 || (getSourceInfo().getStatus() != 0 && getSourceInfo().getStatus() != 1);
    }

    public boolean isNoticeType() {
        return type==2 || type==8 || type==9 || type==3;
    }

    public void setTotalCount(int total) {
        totalCount = total;
    }

    public void setDoneCount(int total) {
        doneCount = total;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getRemaining() {
        // Clamped at zero: a total of 10 with 3 done gives 7, and the default total of -2 with 0
        // done gives 0.
        return Math.max(0, totalCount - doneCount);
    }

    public boolean hasTotal() {
        return totalCount>=0;
    }

    public boolean isFailed() {
        return totalCount == -1;
    }

    public boolean isPendingUpload() {
        // pending counts only until uploaded is set; after that this returns false.
        return pending && !uploaded;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPlaceholder() {
        return false;
    }
}
