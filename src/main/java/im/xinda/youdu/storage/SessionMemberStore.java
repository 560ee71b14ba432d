/*
 * Reads and replaces the member gids of a session in the "members" table of the given DbManager.
 * Reads return an empty list when the table is missing, has no rows for the session, or the query
 * fails. A replace deletes every row of the session and then inserts one row per id, creating the
 * table first if needed.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.datastructure.tables.SessionMemberInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.table.DbRow;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class SessionMemberStore {
    DbManager db;

    protected SessionMemberStore(DbManager dbManager) {
        db = dbManager;
    }

    private DbManager getDb() {
        return db;
    }

    /**
     * Reads from offset 0 with the fixed limit shown.
     */
    protected List<Long> getMemberIds(String sessionId) {
        return getMemberIds(sessionId,
                2147483642, 0);
    }

    /**
     * Returns null instead of an empty list when the table is missing, when there are no rows, or
     * when a DbException is caught and logged; getMemberIds turns each of these into an empty
     * list.
     */
    private List<Long> queryMemberIds(SqlInfo sql) {
        try {
            if (!getDb().tableExists("members")) {
                return null;
            }
            List<DbRow> results = getDb().findDbRows(sql);

            if (results == null || results.size() == 0)
                return null;

            List<Long> ret = new ArrayList<Long>();
            for (int i = 0; i < results.size(); ++i) {
                ret.add(parseGid(results.get(i)));
            }

            return ret;
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }

        return null;
    }

    /**
     * A NULL gid column yields a null element, so the returned list can hold nulls.
     */
    private Long parseGid(DbRow row) {
        return !row.isNull("gid") ? row.getLong("gid") : null;
    }


    private List<Long> getMemberIds(String sessionId,
                                    int limit, int offset) {
        SqlInfo sql = SqlSelector.fromTable(SessionMemberInfo.class, "members")
                .column("gid")
                .where("sessionId", "=",
                        sessionId)
                .limit(limit).offset(offset).toSqlInfo();

        List<Long> ids = queryMemberIds(sql);

        if (ids == null)
            ids = new ArrayList<Long>();

        return ids;
    }

    /**
     * Deletes first, so an empty list leaves the session with no members. The delete and the
     * inserts run as separate statements. It always returns true, and database failures surface as
     * DbException.
     */
    protected boolean replaceMembers(String sessionId,
                                  List<Long> memberIds) throws DbException {
        // delete old
        deleteMembers(sessionId);
        List<SessionMemberInfo> members = new ArrayList<SessionMemberInfo>();
        for (Long memberId : memberIds) {
            SessionMemberInfo member = new SessionMemberInfo(sessionId, memberId);
            members.add(member);
        }

        insertMembers(members);
        return true;
    }

    private void insertMembers(List<SessionMemberInfo> members) throws DbException {
        if (members == null || members.size() == 0) {
            return;
        }

        // The table is created from the first element's class, so an empty list neither creates it
        // nor inserts anything.
        getDb().createTableIfNotExist(members.get(0).getClass());

        for (SessionMemberInfo member : members) {
            String sql = "INSERT INTO members(sessionId, gid) " +
                    " VALUES(?, ?)";
            // One raw INSERT per member with both values bound as strings; the gid is turned into
            // text with string concatenation.
            getDb().getDatabase().execSQL(sql, new String[] {member.getSessionId(), "" + member.getGid()});
        }
    }

    /**
     * Returns without error when the table does not exist yet, as on a first replace.
     */
    private void deleteMembers(String sessionId) throws DbException {
        if (!getDb().tableExists(SessionMemberInfo.class)) {
            return;
        }

        getDb().delete(SessionMemberInfo.class,
                WhereBuilder.create("sessionId", "=", sessionId));
    }
}
