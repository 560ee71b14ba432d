package im.xinda.youdu.lib.xutils.db.table;

import android.database.Cursor;

import java.util.HashMap;

/**
 * One result row of a raw query, read by column name. Values are kept as text: getInt and getLong
 * throw NumberFormatException for a NULL or absent column, so check isNull first.
 */
public class DbRow {
    private final HashMap<String, String> values = new HashMap<>();

    public static DbRow fromCursor(Cursor cursor) {
        DbRow row = new DbRow();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String value = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i);
            row.values.put(cursor.getColumnName(i), value);
        }
        return row;
    }

    public boolean isNull(String column) {
        return values.get(column) == null;
    }

    public String getString(String column) {
        return values.get(column);
    }

    public int getInt(String column) {
        return (int) getLong(column);
    }

    public long getLong(String column) {
        String value = values.get(column);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            if (value != null && value.matches("-?[0-9.]+([eE][-+]?[0-9]+)?")) {
                return (long) Double.parseDouble(value);
            }
            throw e;
        }
    }

    /**
     * "1" and "true" (any case) are true; NULL, "0" and "false" are false.
     */
    public boolean getBoolean(String column) {
        String value = values.get(column);
        if (value == null) {
            return false;
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        try {
            return Double.parseDouble(value) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
