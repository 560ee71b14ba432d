/*
 * Stand-in for WCDB (com.tencent.wcdb): WCDB's native core only loads on Android devices, so this
 * file holds just the members the app calls and hands the work on to android.database.
 */
package com.tencent.wcdb;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteException;

public class DatabaseUtils {

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * First column of the first row as text; throws when the query yields no row.
     */
    public static String stringForQuery(SQLiteDatabase db, String query, Object[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("query returned no rows: " + query);
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public static long longForQuery(SQLiteDatabase db, String query, Object[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("query returned no rows: " + query);
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
