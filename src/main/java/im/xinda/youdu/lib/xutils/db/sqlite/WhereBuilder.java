/*
 * Builds a WHERE clause's text and its argument list side by side: each and() writes " AND "
 * between terms, appends one term and pushes that term's values onto args, so placeholder order
 * and argument order match. The operator is trimmed and lowercased, then checked against a fixed
 * list. quote is also used by SqlSelector for table and column names.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A WHERE clause of "column op value" terms joined by AND. Values are always bound as parameters;
 * "in" takes a collection or an array, and "=" / "!=" with null become IS NULL / IS NOT NULL.
 */
public class WhereBuilder {
    /**
     * Operators are compared in lowercase after trimming, so " LIKE " is accepted as like.
     */
    private static final List<String> OPERATORS = Arrays.asList(
            "=", "==", "!=", "<>", "<", "<=", ">", ">=", "in", "not in", "like", "not like");

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public static WhereBuilder create(String column, String op, Object value) {
        return new WhereBuilder().and(column, op, value);
    }

    public WhereBuilder and(String column, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        appendTerm(column, op, value);
        return this;
    }

    private void appendTerm(String column, String op, Object value) {
        // Locale.ROOT keeps the case mapping independent of the device locale, so "IN" always
        // lowercases to "in".
        String operator = op.trim().toLowerCase(Locale.ROOT);
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        sql.append(quote(column)).append(' ');
        // Picks in and not in; each element gets its own placeholder, e.g. in with [3, 5] writes
        // "col" IN (?,?) and binds 3 then 5.
        if (operator.endsWith("in") && !operator.endsWith("like")) {
            List<Object> values = toList(value);
            sql.append(operator.toUpperCase(Locale.ROOT)).append(" (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(toArg(values.get(i)));
            }
            sql.append(')');
        } else if (value == null && (operator.equals("=") || operator.equals("=="))) {
            sql.append("IS NULL");
        } else if (value == null && (operator.equals("!=") || operator.equals("<>"))) {
            sql.append("IS NOT NULL");
        } else {
            sql.append(operator.toUpperCase(Locale.ROOT)).append(" ?");
            args.add(toArg(value));
        }
    }

    /**
     * A collection or array is spread into its elements; any other value, null included, becomes a
     * one-element list.
     */
    private static List<Object> toList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /**
     * Booleans become 1 or 0, dates their milliseconds and enums their name(); other values pass
     * unchanged.
     */
    static Object toArg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /**
     * Wraps in double quotes and doubles inner quotes, e.g. a"b becomes "a""b".
     */
    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getArgs() {
        return args.toArray();
    }

    @Override
    public String toString() {
        return getSql();
    }
}
