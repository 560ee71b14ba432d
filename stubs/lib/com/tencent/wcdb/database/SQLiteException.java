/*
 * Stand-in for WCDB (com.tencent.wcdb): WCDB's native core only loads on Android devices, so this
 * file holds just the members the app calls; SQLiteDatabase turns android.database.sqlite errors
 * into this type.
 */
package com.tencent.wcdb.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
