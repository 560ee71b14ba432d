/*
 * Maps one row of the sessions table and adds state kept only in memory for the session list.
 * createByDbModel fills an instance from a DbRow, while toStringArray and buildReplaceSql write
 * the same sixteen columns in the same order, so those two must change together. The @Transient
 * fields (pin time, top order, local active time, unread count and draft) feed getSortTime and
 * compareTo, which order the list. Static helpers classify session id strings by prefix and parse
 * ids made of two gids against the logged-in account's gid, read from AppRuntime.
 */
package im.xinda.youdu.datastructure.tables;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.lib.xutils.db.table.DbRow;
import im.xinda.youdu.utils.AppUtils;

import java.util.List;

@Table(name = "sessions")
public class SessionInfo implements Comparable {

	@Id(column = "sessionId")
    private String sessionId;

	@Column(column = "type")
    private int type;

	@Column(column = "isGroup")
    private boolean group;

	@Column(column = "maxMsgId")
    private long maxMsgId;

	@Column(column = "activeTime")
    private long activeTime;

	@Column(column = "version")
    private int version;

	@Column(column = "title")
    private String title;

	@Column(column = "initiator")
    private long initiator;

	@Column(column = "cellId")
    private long cellId;

	@Column(column = "lastReadMsgId")
    private long lastReadMsgId;

	@Column(column = "firstMsgId")
    private long firstMsgId;

	@Column(column = "sessionRight")
    private int sessionRight;

	/**
	 * Added to lastReadMsgId in isAllRead and getUnreadMsgCount, so it moves the read mark forward
	 * by that many ids.
	 */
	@Column(column = "visibility")
    private int visibility;

	@Column(column = "deleted")
    private boolean deleted;

	/**
	 * 0 means unset, and getEffectiveMaxMsgId then falls back to maxMsgId.
	 */
	@Column(column = "maxShowId")
    private long maxShowId;

	/**
	 * Bit flags whose layout encodeRightFlags defines and hasRightBit1, hasRightBit2 and
	 * hasRightBit4 test.
	 */
	@Column(column = "right")
    private int right;

	/**
	 * Stays -1 until set; getPendingCount treats any negative value as 0.
	 */
	@Transient
    private int topOrder = -1;

	@Transient
    private long localActiveTime = 0;

	/**
	 * Stays -1 until set; getUnreadMsgCount works its number out from message ids and never reads
	 * this field.
	 */
	@Transient
    private int unreadCount = -1;

	/**
	 * Any positive value marks the session as pinned, and the same value also competes in
	 * getSortTime.
	 */
	@Transient
	private long pinTime = 0;

	/**
	 * Null until setMembers is called. getMemberCount reads null as 0 and getPeerGid returns 0 for
	 * it, but getPendingCount needs the list to be set.
	 */
	private List<Long> members;

	@Transient
	private JSONObject draftInfo;

	public boolean isPinned() {
		return this.pinTime > 0;
	}

	public long getPinTime() {
		return this.pinTime;
	}

	public void setPinTime(long pinTime) {
		this.pinTime = pinTime;
	}

	public int getTopOrder() {
        return topOrder;
    }

    public void setTopOrder(final int topOrder) {
        this.topOrder = topOrder;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(final int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * The values line up one to one with the column list and placeholders of buildReplaceSql.
     * Booleans become "true" or "false", and a null title stays a null element rather than
     * becoming the text "null".
     */
    public String[] toStringArray() {
        return new String[]{sessionId, "" + type, "" + group, "" + maxMsgId, "" + activeTime,
                "" + version, title, "" + initiator, "" + cellId, "" + lastReadMsgId, "" + firstMsgId, "" + sessionRight,
                "" + visibility, "" + deleted, "" + maxShowId, "" + right};
    }

    /**
     * Example: maxMsgId 50, lastReadMsgId 40 and visibility 5 give 50 <= 45, which is false; with
     * visibility 10 the result is true.
     */
    public boolean isAllRead() {
        return maxMsgId <= lastReadMsgId + visibility;
    }

    /**
     * With the same numbers as isAllRead, 50 - 40 - 5 gives 5, and a negative difference is
     * clamped to 0. The long difference is narrowed to int before the clamp.
     */
    public int getUnreadMsgCount() {
        return Math.max(0, (int) (maxMsgId - lastReadMsgId - visibility));
    }

    /**
     * True for types 0 to 4, 6, 10, 11, 100 and 101; type 5 and every other value give false.
     */
    public boolean isMessageSession() {
        if (type >= 0 && type <= 6) {
            return type != 5;
        }
        if (type > 9 && type < 12) {
            return true;
        }
        if (type == 100) {
            return true;
        }
        if (type == 101) {
            return true;
        }
        return false;
    }

    /**
     * Only type 6 sessions have the own gid part removed; every other type returns sessionId
     * unchanged.
     */
    public String getDisplaySessionId() {
        if (isAssistantType()) {
            return trimOwnGidSuffix(sessionId);
        } else {
            return sessionId;
        }
    }

    /**
     * Cuts at the first occurrence of "-" followed by the account's own gid, so with own gid 7,
     * "abc-7" gives "abc". The match is a plain substring search, and account info must be
     * available from AppRuntime.
     */
    public static String trimOwnGidSuffix(String sessionId) {
        int index = sessionId.indexOf("-" + AppRuntime.getModelManager().getAccountInfo().getGid());
        if (index != -1) {
            return sessionId.substring(0, index);
        } else {
            return sessionId;
        }
    }

    public void setDraftInfo(JSONObject draftInfo) {
        this.draftInfo = draftInfo;
    }

    public List<Long> getMembers() {
        return members;
    }

    public void setMembers(final List<Long> members) {
        this.members = members;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(final boolean group) {
        this.group = group;
    }

    public long getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(final long maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(final long activeTime) {
        this.activeTime = activeTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public long getInitiator() {
        return initiator;
    }

    public void setInitiator(final long initiator) {
        this.initiator = initiator;
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(final long cellId) {
        this.cellId = cellId;
    }

    public long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public void setLastReadMsgId(final long lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    public long getFirstMsgId() {
        return firstMsgId;
    }

    public void setFirstMsgId(final long firstMsgId) {
        this.firstMsgId = firstMsgId;
    }

    public int getSessionRight() {
        return sessionRight;
    }

    public void setSessionRight(final int sessionRight) {
        this.sessionRight = sessionRight;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(final int visibility) {
        this.visibility = visibility;
    }

    /**
     * Prefers maxShowId whenever it is nonzero: maxShowId 40 with maxMsgId 50 gives 40.
     */
    public long getEffectiveMaxMsgId() {
        if (maxShowId == 0) {
            return maxMsgId;
        }
        return maxShowId;
    }

    public void setMaxShowId(final long maxShowId) {
        this.maxShowId = maxShowId;
    }

    public long getLocalActiveTime() {
        return localActiveTime;
    }

    public void setLocalActiveTime(final long localActiveTime) {
        this.localActiveTime = localActiveTime;
    }

	/**
	 * Returns the largest of local active time, pin time and server active time; for example 100,
	 * 0 and 250 give 250.
	 */
	public long getSortTime() {
		return Math.max(this.localActiveTime, Math.max(this.pinTime, this.activeTime));
	}

	/**
	 * When exactly one of the two sessions is pinned, the pinned one comes first. Otherwise the
	 * larger sort time comes first and equal times compare as 0, which gives a newest-first list.
	 * The argument is cast, so any object that is not a SessionInfo throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		SessionInfo other = (SessionInfo) o;
		if (this.isPinned() ^ other.isPinned()) {
			return this.isPinned() ? -1 : 1;
		}
		long tt = other.getSortTime();
		long et = this.getSortTime();
		if (et > tt) {
			return -1;
		} else if (et >= tt) {
			return 0;
		} else {
			return 1;
		}
	}

    /**
     * Compares the whole id exactly, so null gives false; the prefix checks below call startsWith
     * and need a non-null id.
     */
    public static boolean isAssistantSession(String sessionId) {
        return "assistant-10000".equals(sessionId);
    }

    public static boolean isSmsSession(String sessionId) {
        return sessionId.startsWith("sms-");
    }

    public static boolean isSystemSession(String sessionId) {
        return sessionId.startsWith("system");
    }

    public static boolean isBroadcastSession(String sessionId) {
        return sessionId.startsWith("broadcast");
    }

    public static boolean isClockAssistantSession(String sessionId) {
        return sessionId.startsWith("sysClockAssistant");
    }

    /**
     * This field is public and not final, and isFileAssistantId reads it on every call, so
     * assigning it changes which ids count as file assistant ids. DEFAULT_APP_ID holds the same
     * text but is a separate constant.
     */
    public static String fileAssistantPrefix = "sysFileAssistant";
    /**
     * The app whose session is prepared by default: the file assistant.
     */
    public static final String DEFAULT_APP_ID = "sysFileAssistant";

    /**
     * A null member list counts as 0.
     */
    public int getMemberCount() {
        return members == null ? 0 : members.size();
    }

    /**
     * True when no peer gid can be parsed and the id has none of the special prefixes. Examples:
     * "7-12" gives false, "system1" gives false, and "abc" gives true after getOtherGid logs an
     * error for it.
     */
    public static boolean isGroupSessionId(String sessionId) {
        return getOtherGid(sessionId).longValue() == 0 && !isBroadcastSession(sessionId) && !isSystemSession
                (sessionId) && !isSmsSession(sessionId) && !isAssistantSession(sessionId);
    }

    /**
     * Special ids give 0 straight away. Otherwise the id must be exactly two all-digit parts
     * joined by "-". With own gid 7, "7-12" gives 12, "3-7" gives 3 and "7-7" gives 7.
     */
    public static Long getOtherGid(String sessionId) {
        if (isBroadcastSession(sessionId) || isSystemSession(sessionId) || isAssistantSession(sessionId)
                || isSmsSession(sessionId)) {
            return 0L;
        }
        String[] parts = sessionId.split("-");
        if (parts.length != 2) {
            // Only an id with a single part is logged; ids with three or more parts, such as
            // "1-2-3", return 0 without a log.
            if (parts.length == 1) {
                LogUtils.error("getOtherGid sessionId : " + sessionId);
            }
            return 0L;
        }
        if (!AppUtils.isDigits(parts[0]) || !AppUtils.isDigits(parts[1])) {
            return 0L;
        }
        // The own gid is compared as text with the first part, and the other part is returned. If
        // the first part does not match, the first part is returned even when the second part does
        // not match either.
        if (("" + AppRuntime.getModelManager().getAccountInfo().getGid()).equals(parts[0])) {
            return Long.parseLong(parts[1]);
        } else {
            return Long.parseLong(parts[0]);
        }

    }

    /**
     * Only types 0 and 10 with a member list qualify. The second member wins if it is not the own
     * gid, then the first member. If both are the own gid, the self-chat id "g-g" returns the own
     * gid; anything else gives 0.
     */
    public long getPeerGid() {
        if (!isP2PSession() || members == null) {
            return 0;
        }
        long self = AppRuntime.getModelManager().getAccountInfo().getGid();
        if (members.size() > 1 && members.get(1) != self) {
            return members.get(1);
        } else if (members.size() > 0 && members.get(0) != self) {
            return members.get(0);
        } else if (sessionId.equals((self + "-" + self))) {
            return self;
        }
        return 0;
    }

    public static boolean isTenOrEleven(int type) {
        return (type == 10 || type == 11);
    }

    public static boolean isTypeSix(int type) {
        return (type == 6);
    }

    public boolean isChannelSession() {
        return type == 100;
    }

    public boolean isAssistantType() {
        return type == 6;
    }

    public boolean isTypeFourSession() {
        return type == 4;
    }

    /**
     * Types 0 and 10; getPeerGid depends on this check.
     */
    public boolean isP2PSession() {
        return type == 0 || type == 10;
    }

    public boolean isTypeThreeSession() {
        return type == 3;
    }

    public boolean isTypeTwoSession() {
        return type == 2;
    }

    public boolean isGroupChat() {
        return (type == 1) || type == 11;
    }

	public boolean isTypeTen() {
		return type == 10;
	}

    public boolean isTypeEleven() {
        return type == 11;
    }

    public boolean isTenOrElevenType() {
        return isTenOrEleven(type);
    }

    public boolean isFileAssistant() {
        return isFileAssistantId(sessionId);
    }

    public static boolean isFileAssistantId(String id) {
        return id.startsWith(fileAssistantPrefix);
    }

    public static boolean isDailyReportSession(String id) {
        return id.startsWith("sysDailyReportAssistant");
    }

    public boolean isSingleOrAssistant() {
        return type == 0 || type == 6;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * A null column leaves its field at the Java default of 0, false or null. Transient fields
     * keep their initial values, and members is not read here.
     */
    public static SessionInfo createByDbModel(DbRow row) {

        SessionInfo sessionInfo = new SessionInfo();

        if (!row.isNull("sessionId")) {
            sessionInfo.setSessionId(row.getString("sessionId"));
        }

        if (!row.isNull("type")) {
            sessionInfo.setType(row.getInt("type"));
        }

        if (!row.isNull("isGroup")) {
            sessionInfo.setGroup(row.getBoolean("isGroup"));
        }

        if (!row.isNull("maxMsgId")) {
            sessionInfo.setMaxMsgId(row.getLong("maxMsgId"));
        }

        if (!row.isNull("activeTime")) {
            sessionInfo.setActiveTime(row.getLong("activeTime"));
        }

        if (!row.isNull("version")) {
            sessionInfo.setVersion(row.getInt("version"));
        }

        if (!row.isNull("title")) {
            sessionInfo.setTitle(row.getString("title"));
        }

        if (!row.isNull("initiator")) {
            sessionInfo.setInitiator(row.getLong("initiator"));
        }

        if (!row.isNull("cellId")) {
            sessionInfo.setCellId(row.getLong("cellId"));
        }

        if (!row.isNull("lastReadMsgId")) {
            sessionInfo.setLastReadMsgId(row.getLong("lastReadMsgId"));
        }

        if (!row.isNull("firstMsgId")) {
            sessionInfo.setFirstMsgId(row.getLong("firstMsgId"));
        }

        if (!row.isNull("sessionRight")) {
            sessionInfo.setSessionRight(row.getInt("sessionRight"));
        }

        if (!row.isNull("visibility")) {
            sessionInfo.setVisibility(row.getInt("visibility"));
        }

        if (!row.isNull("deleted")) {
            sessionInfo.setDeleted(row.getBoolean("deleted"));
        }

        if (!row.isNull("maxShowId")) {
            sessionInfo.setMaxShowId(row.getLong("maxShowId"));
        }

        if (!row.isNull("right")) {
            sessionInfo.setRight(row.getInt("right"));
        }

        return sessionInfo;
    }

    /**
     * Bit 2, which encodeRightFlags sets from hasGlobalRead; hasRightBit1 and hasRightBit2 below
     * test bits 0 and 1.
     */
    public boolean hasRightBit4() {
        return (this.right & 0x4) != 0;
    }

    public boolean hasRightBit1() {
        return (this.right & 0x1) != 0;
    }

    public boolean hasRightBit2() {
        return (this.right & 0x2) != 0;
    }

    public void setRight(final int right) {
        this.right = right;
    }

    public int getRight() {
        return right;
    }

    /**
     * Puts the smaller gid first so that both peers derive the same id: build(12, 7) and build(7,
     * 12) both give "7-12". Equal gids give the self-chat form that getPeerGid checks for.
     */
    public static String build(long l1, long l2) {
        if (l1 < l2) {
            return l1 + "-" + l2;
        } else {
            return l2 + "-" + l1;
        }
    }

    /**
     * Takes the member count minus the clamped top order: 5 members with topOrder 3 give 2, and
     * with topOrder -1 give 5. A zero result is raised to 1 for a group. Members must be set,
     * because getMembers() is dereferenced.
     */
    public int getPendingCount() {
        int pendingCount = getMembers().size() - Math.max(0, getTopOrder());
        if (pendingCount == 0 && isGroup()) {
            pendingCount = 1;
        }
        return pendingCount;
    }

    /**
     * Builds the layout that the hasRightBit checks read: chat is bit 0, at is bit 1 and global
     * read is bit 2. For example, true, false, true gives 5.
     */
    public static int encodeRightFlags(boolean hasChatRight, boolean hasAtRight, boolean hasGlobalRead) {
        int result = 0;
        if (hasChatRight) {
            result |= 1; // Bit 0.
        }
        if (hasAtRight) {
            result |= (1 << 1); // Bit 1.
        }

        if (hasGlobalRead) {
            result |= (1 << 2); // Bit 2.
        }
        return result;
    }

    /**
     * REPLACE removes any existing row with the same sessionId key and inserts the new one. Its
     * sixteen placeholders take the values of toStringArray in order.
     */
    public static String buildReplaceSql() {
        return "REPLACE INTO sessions" + "(sessionId, type, isGroup, maxMsgId, activeTime, version, title, " +
                "initiator, cellId, lastReadMsgId, firstMsgId,  sessionRight, visibility, deleted, " +
                "maxShowId, right)" + "  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }
}
