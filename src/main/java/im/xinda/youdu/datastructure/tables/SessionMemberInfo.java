/*
 * Holds a fixed pair of session and member. The only constructor takes both values and no setters
 * exist, so sessionId and gid cannot change after creation. The class declares no no-argument
 * constructor, and the primary key id has no accessor.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

/**
 * One member (gid) of one session: a row of "members".
 */
@Table(name = "members")
public class SessionMemberInfo {
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "gid")
    private long gid;

    public SessionMemberInfo(String sessionId, long gid) {
        this.sessionId = sessionId;
        this.gid = gid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getGid() {
        return gid;
    }
}
