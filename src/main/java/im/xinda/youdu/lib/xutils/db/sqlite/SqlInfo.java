/*
 * Holds one SQL text and the arguments for its '?' placeholders; a null varargs array is replaced
 * with an empty one, so getBindArgs never returns null.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

/**
 * One SQL statement with the values bound to its '?' placeholders.
 */
public class SqlInfo {
    private final String sql;
    private final Object[] bindArgs;

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs == null ? new Object[0] : bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getBindArgs() {
        return bindArgs;
    }

    @Override
    public String toString() {
        return sql;
    }
}
