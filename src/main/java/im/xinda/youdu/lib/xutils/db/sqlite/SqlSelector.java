/*
 * Collects the parts of a SELECT in fields set by chained calls that each return this, and
 * assembles them in clause order in toString: the columns or *, FROM, WHERE, ORDER BY, then LIMIT
 * and OFFSET. Table and column names are double-quoted with WhereBuilder.quote. Condition values
 * stay in the WhereBuilder's argument list and are paired with the text in toSqlInfo.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

import im.xinda.youdu.lib.xutils.db.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SELECT on an entity's table. toSqlInfo() gives the statement with its values bound as
 * parameters; toString() shows the statement with '?' placeholders.
 */
public class SqlSelector {
    private final Class<?> entityType;
    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private WhereBuilder where;
    private final List<String> orderBy = new ArrayList<>();
    /**
     * -1 means no limit; toString writes a LIMIT clause only when limit is 0 or more or offset is
     * positive.
     */
    private int limit = -1;
    private int offset = 0;

    private SqlSelector(Class<?> entityType, String tableName) {
        this.entityType = entityType;
        this.tableName = tableName;
    }

    public static SqlSelector from(Class<?> entityType) {
        // Reads the name from the class's Table annotation through the cached TableInfo, so a
        // class lacking Table or Id fails here with IllegalArgumentException.
        return new SqlSelector(entityType, TableInfo.get(entityType).getName());
    }

    public static SqlSelector fromTable(Class<?> entityType, String tableName) {
        return new SqlSelector(entityType, tableName);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public SqlSelector column(String... names) {
        for (String name : names) {
            columns.add(name);
        }
        return this;
    }

    /**
     * Replaces any conditions set before; use and() to add to them.
     */
    public SqlSelector where(String column, String op, Object value) {
        where = WhereBuilder.create(column, op, value);
        return this;
    }

    /**
     * With no clause yet this starts one, so and() can also be the first condition.
     */
    public SqlSelector and(String column, String op, Object value) {
        if (where == null) {
            return where(column, op, value);
        }
        where.and(column, op, value);
        return this;
    }

    public SqlSelector orderBy(String column) {
        return orderBy(column, false);
    }

    /**
     * desc true sorts the column descending.
     */
    public SqlSelector orderBy(String column, boolean desc) {
        orderBy.add(WhereBuilder.quote(column) + (desc ? " DESC" : " ASC"));
        return this;
    }

    public SqlSelector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public SqlSelector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public SqlInfo toSqlInfo() {
        // Arguments come out in the order the terms were added, which is the order of the '?'
        // marks in the text.
        return new SqlInfo(toString(), where == null ? new Object[0] : where.getArgs());
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns.isEmpty()) {
            sql.append('*');
        } else {
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ",").append(WhereBuilder.quote(columns.get(i)));
            }
        }
        sql.append(" FROM ").append(WhereBuilder.quote(tableName));
        if (where != null && !where.isEmpty()) {
            sql.append(" WHERE ").append(where.getSql());
        }
        for (int i = 0; i < orderBy.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ",").append(orderBy.get(i));
        }
        // Offset alone leaves limit at -1, giving e.g. LIMIT -1 OFFSET 20, which SQLite reads as
        // no upper bound.
        if (limit >= 0 || offset > 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }
}
