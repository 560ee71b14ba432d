/*
 * Stand-in for WCDB (com.tencent.wcdb): WCDB's native core only loads on Android devices, so this
 * folder holds just the members the app calls and hands the work on to android.database.sqlite.
 */
package com.tencent.wcdb;

/**
 * Stand-in (see package note): WCDB's cursor type, an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
