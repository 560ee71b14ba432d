/*
 * Stand-in for WCDB (com.tencent.wcdb): WCDB's native core only loads on Android devices, so this
 * class holds just the members the app calls and hands each call on to
 * android.database.sqlite.SQLiteDatabase (which runs under Robolectric).
 * Encryption: the password given when opening is accepted and ignored, so files are plain SQLite.
 * For the same reason "ATTACH ... KEY '...'" drops its KEY clause, and "SELECT
 * sqlcipher_export('main', 'x')" is done here by copying the attached schema and rows into main.
 */
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import com.tencent.wcdb.Cursor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase implements Closeable {

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^(\\s*ATTACH\\s+.*?)\\s+KEY\\s+('(?:[^']|'')*'|\\S+)\\s*;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*,\\s*'([^']+)'\\s*\\)\\s*;?\\s*$");

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The password is ignored (see the note at the top of this file).
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    private static SQLiteException wrap(RuntimeException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        if (attach.matches()) {
            sql = attach.group(1);
        }
        try {
            db.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public Cursor rawQuery(String sql, Object[] selectionArgs) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportSchema(export.group(1), export.group(2));
            sql = "SELECT NULL";
            selectionArgs = null;
        }
        try {
            return new WcdbCursor(db.rawQuery(sql, toStrings(selectionArgs)));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.replaceOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    @Override
    public void close() {
        db.close();
    }

    private static String[] toStrings(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) {
                result[i] = ((Boolean) arg) ? "1" : "0";
            } else {
                result[i] = arg == null ? null : arg.toString();
            }
        }
        return result;
    }

    /**
     * Copies every table (with its rows), index, view and trigger of schema "from" into "to",
     * except objects "to" already has. Like sqlcipher_export, user_version is not copied.
     */
    private void exportSchema(String to, String from) {
        if (!"main".equalsIgnoreCase(to)) {
            throw new SQLiteException("sqlcipher_export stand-in only exports into main");
        }
        List<String[]> objects = new ArrayList<>();
        android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM \"" + from.replace("\"", "\"\"")
                + "\".sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        try {
            for (String[] object : objects) {
                if (existsInMain(object[1])) {
                    // e.g. android_metadata, which Android already made in the new file
                    continue;
                }
                db.execSQL(object[2]);
                if ("table".equals(object[0])) {
                    String name = "\"" + object[1].replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO main." + name + " SELECT * FROM \"" + from.replace("\"", "\"\"") + "\"." + name);
                }
            }
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    private boolean existsInMain(String name) {
        android.database.Cursor c = db.rawQuery("SELECT 1 FROM main.sqlite_master WHERE name = ?", new String[]{name});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static class WcdbCursor extends CursorWrapper implements Cursor {
        WcdbCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
