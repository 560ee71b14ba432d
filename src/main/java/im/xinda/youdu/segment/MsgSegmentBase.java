/*
 * Base class for message segments that holds a ContentType together with an int msgType. The
 * constructor and setContentType both copy the type's code into msgType, so the two agree until
 * setMsgType writes a number directly. The int constants 0 to 26 give each segment kind its code,
 * and the nested enum wraps those codes plus a few extra ones.
 */
package im.xinda.youdu.segment;

public abstract class MsgSegmentBase {
	
	/**
	 * Numeric segment code, normally equal to contentType.getValue(); it is stored separately so
	 * it can hold a value that no enum constant carries.
	 */
	private int msgType;
	private ContentType contentType;
	
	public static final int SEGMENT_TYPE_PLAIN_TEXT = 0;
	public static final int SEGMENT_TYPE_IMG_TEXT = 1;
	public static final int SEGMENT_TYPE_HTML = 2;
	public static final int SEGMENT_TYPE_FILE = 3;
	public static final int SEGMENT_TYPE_AUDIO = 4;
	public static final int SEGMENT_TYPE_BROADCAST = 5;
	public static final int SEGMENT_TYPE_SYSTEM = 6;
	public static final int SEGMENT_TYPE_SMS = 7;
	public static final int SEGMENT_TYPE_NOTIFICATION = 8;
	public static final int SEGMENT_TYPE_CARD = 9;
	public static final int SEGMENT_TYPE_AT = 10;
	public static final int SEGMENT_TYPE_QINIU_FILE = 11;
	public static final int SEGMENT_TYPE_RECORD = 12;
	public static final int SEGMENT_TYPE_VIDEO = 13;
    public static final int SEGMENT_TYPE_P2P = 14;

    public static final int SEGMENT_TYPE_APP_TEXT = 15;
    public static final int SEGMENT_TYPE_APP_IMG = 16;
    public static final int SEGMENT_TYPE_APP_IMG_TEXT = 17;
    public static final int SEGMENT_TYPE_APP_FILE = 18;
    public static final int SEGMENT_TYPE_APP_LINK = 19;

    public static final int SEGMENT_TYPE_REVOCATION = 20;
    public static final int SEGMENT_TYPE_HINT = 21;
    public static final int SEGMENT_TYPE_VOTE = 22;
    public static final int SEGMENT_TYPE_VOIP = 23;
    public static final int SEGMENT_TYPE_CHAT_LINK = 24;
	public static final int SEGMENT_TYPE_EMAIL = 25;
	public static final int SEGMENT_TYPE_LOCATION = 26;
	/**
	 * A null type throws NullPointerException here, because getValue() is called on it right away.
	 */
	public MsgSegmentBase(ContentType type){
		this.contentType = type;
		msgType = contentType.getValue();
	}

	public int getMsgType(){
		return msgType;
	}
	
	/**
	 * Changes only the number; contentType is left as it was, so after this call getMsgType() and
	 * getContentType().getValue() can differ.
	 */
	public void setMsgType(int msgType){
		this.msgType = msgType;
	}
	
	public ContentType getContentType() {
		
		return contentType;
	}
	/**
	 * Puts the pair back in step: for example, setting VIDEO makes msgType 13, whatever setMsgType
	 * stored before.
	 */
	public void setContentType(ContentType type) {
		
		this.contentType = type;
		msgType = contentType.getValue();
	}
	/**
	 * Each constant stores one int code returned by getValue(); the first block reuses the
	 * SEGMENT_TYPE_ constants, so PLAIN_TEXT is 0 and Location is 26.
	 */
	public enum ContentType {
		PLAIN_TEXT(SEGMENT_TYPE_PLAIN_TEXT),
		IMG_TEXT(SEGMENT_TYPE_IMG_TEXT),
		HTML(SEGMENT_TYPE_HTML),
		FILE(SEGMENT_TYPE_FILE),
		AUDIO(SEGMENT_TYPE_AUDIO),
		BROADCAST(SEGMENT_TYPE_BROADCAST),
		SYSTEM(SEGMENT_TYPE_SYSTEM),
		SMS(SEGMENT_TYPE_SMS),
		NOTIFICATION(SEGMENT_TYPE_NOTIFICATION),
		CARD(SEGMENT_TYPE_CARD),
		AT(SEGMENT_TYPE_AT),
		QINIUFILE(SEGMENT_TYPE_QINIU_FILE),
		RECORD(SEGMENT_TYPE_RECORD),
		VIDEO(SEGMENT_TYPE_VIDEO),

        P2P(SEGMENT_TYPE_P2P),

        APP_TEXT(SEGMENT_TYPE_APP_TEXT),
        APP_IMG(SEGMENT_TYPE_APP_IMG),
		APP_IMG_TEXT(SEGMENT_TYPE_APP_IMG_TEXT),
		APP_FILE(SEGMENT_TYPE_APP_FILE),
		APP_LINK(SEGMENT_TYPE_APP_LINK),

		REVOCATION(SEGMENT_TYPE_REVOCATION),
		HINT(SEGMENT_TYPE_HINT),
		VOTE(SEGMENT_TYPE_VOTE),

		VOIP(SEGMENT_TYPE_VOIP),
		/**
		 * This constant carries SEGMENT_TYPE_CHAT_LINK (24), not SEGMENT_TYPE_APP_LINK (19), which
		 * belongs to APP_LINK.
		 */
		AppLink(SEGMENT_TYPE_CHAT_LINK),
		Email(SEGMENT_TYPE_EMAIL),
		Location(SEGMENT_TYPE_LOCATION),
		/**
		 * Codes 100 to 106 have no matching SEGMENT_TYPE_ constant and sit apart from the 0 to 26
		 * range, so they never clash with a segment code.
		 */
		EMOJI(100),
		IMAGE(101),
		HEAD(102),
		LOGO(103),
		VIDEO_PREVIEW(104),
		SESSION_SPACE_FILE(105),
		NET_DISK_FILE(106);

		private int code;
		
		ContentType(int val) {
			code = val;
		}
		
		public int getValue() {
			return code;
		}
	}
}
