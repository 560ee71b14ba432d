package im.xinda.youdu.lib.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.lib.xutils.common.IOUtil;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.db.table.DbRow;
import im.xinda.youdu.lib.xutils.db.table.TableInfo;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.storage.UserAccountInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One database file and the entities stored in it. Tables are made from the entity classes'
 * annotations when first written; every value goes to SQLite as a bound parameter. create() hands
 * out one instance per file, so stores that share a file share the instance.
 */
public class DbManager {
    private static final String TAG = "DbManager";
    private static final Map<String, DbManager> OPEN = new HashMap<>();

    public interface DbUpgradeListener {
        /**
         * Called when an existing file has an older version than the one asked for; the new
         * version is stored afterwards.
         */
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    public interface TableCallback {
        void onTableCreated(DbManager db, Class<?> table);
    }

    public interface DbTransaction {
        void run() throws DbException;
    }

    public static class DaoConfig {
        private final String path;
        private final int version;
        private final DbOptions options;
        private final DbUpgradeListener upgradeListener;
        private volatile TableCallback tableCallback;
        private volatile boolean allowTransaction;

        DaoConfig(String path, int version, DbOptions options, DbUpgradeListener upgradeListener) {
            this.path = path;
            this.version = version;
            this.options = options;
            this.upgradeListener = upgradeListener;
        }

        public DaoConfig setTableCallback(TableCallback tableCallback) {
            this.tableCallback = tableCallback;
            return this;
        }
    }

    /**
     * How a database file is opened: its encryption key, derived from the account.
     */
    public static class DbOptions {
        private final String key;

        private DbOptions(String key) {
            this.key = key;
        }

        public static DbOptions fromConfig(UserAccountInfo config) {
            return new DbOptions(getEncryptKey(config));
        }

        public static String getEncryptKey(UserAccountInfo config) {
            return config == null ? "" : buildKey(config.getBuin(), config.getGid());
        }

        /**
         * Hex SHA-256 of "buin:gid", so every account has its own stable key.
         */
        public static String buildKey(int buin, long gid) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((buin + ":" + gid).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String getKey() {
            return key;
        }
    }

    private final DaoConfig daoConfig;
    private final SQLiteDatabase database;
    private final Set<String> knownTables = new HashSet<>();

    private DbManager(DaoConfig config) {
        this.daoConfig = config;
        this.database = openDatabase(config.path, config.options);
        upgrade();
    }

    /**
     * Opens (creating when missing) dir/name, upgrading it to version. A null or empty dir keeps
     * the file in the app's database directory.
     */
    public static DbManager create(Context context, String dir, String name, int version,
                                   UserAccountInfo config, DbUpgradeListener upgradeListener) {
        File file = (dir == null || dir.isEmpty()) ? context.getDatabasePath(name) : new File(dir, name);
        String path = file.getAbsolutePath();
        synchronized (OPEN) {
            DbManager db = OPEN.get(path);
            if (db == null || !db.database.isOpen()) {
                db = new DbManager(new DaoConfig(path, version, DbOptions.fromConfig(config), upgradeListener));
                OPEN.put(path, db);
            }
            return db;
        }
    }

    public static SQLiteDatabase openDatabase(String path, DbOptions options) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String key = options == null ? null : options.getKey();
        return SQLiteDatabase.openOrCreateDatabase(path, key == null ? null : key.getBytes(StandardCharsets.UTF_8));
    }

    public static SQLiteDatabase openDatabase(String dir, String name, String key) {
        return openDatabase(new File(dir, name).getAbsolutePath(), new DbOptions(key));
    }

    /**
     * Closes and forgets every open database whose file lies under dir.
     */
    static void closeUnder(File dir) {
        String prefix = dir.getAbsolutePath() + File.separator;
        synchronized (OPEN) {
            for (Iterator<Map.Entry<String, DbManager>> it = OPEN.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DbManager> entry = it.next();
                if (entry.getKey().startsWith(prefix)) {
                    entry.getValue().database.close();
                    it.remove();
                }
            }
        }
    }

    private void upgrade() {
        int oldVersion = database.getVersion();
        int newVersion = daoConfig.version;
        if (oldVersion == newVersion) {
            return;
        }
        // A new file (version 0) gets its tables in their current form when first written, so
        // only existing files are migrated.
        if (oldVersion != 0 && oldVersion < newVersion && daoConfig.upgradeListener != null) {
            daoConfig.upgradeListener.onUpgrade(this, oldVersion, newVersion);
        }
        database.setVersion(newVersion);
    }

    public DbManager setAllowTransaction(boolean allow) {
        daoConfig.allowTransaction = allow;
        return this;
    }

    public DaoConfig getDaoConfig() {
        return daoConfig;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Runs the work in one transaction when transactions are allowed: it is committed when run
     * returns and rolled back when it throws. Runtime errors come back as DbException.
     */
    public void runInTransaction(DbTransaction transaction) throws DbException {
        boolean useTransaction = daoConfig.allowTransaction;
        try {
            if (useTransaction) {
                database.beginTransaction();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        try {
            transaction.run();
            if (useTransaction) {
                database.setTransactionSuccessful();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (useTransaction) {
                database.endTransaction();
            }
        }
    }

    // ---- tables

    public boolean tableExists(Class<?> entityType) throws DbException {
        return tableExists(TableInfo.get(entityType).getName());
    }

    public boolean tableExists(String tableName) throws DbException {
        synchronized (knownTables) {
            if (knownTables.contains(tableName)) {
                return true;
            }
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new Object[]{tableName});
            boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
            if (exists) {
                synchronized (knownTables) {
                    knownTables.add(tableName);
                }
            }
            return exists;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtil.closeQuietly(cursor);
        }
    }

    /**
     * Creates the entity's table when it is missing, then tells the table callback.
     */
    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (tableExists(table.getName())) {
            return;
        }
        execNonQuery(table.buildCreateSql());
        synchronized (knownTables) {
            knownTables.add(table.getName());
        }
        TableCallback callback = daoConfig.tableCallback;
        if (callback != null) {
            callback.onTableCreated(this, entityType);
        }
    }

    /**
     * Runs a schema change on an existing table. A missing table is left alone, since it will be
     * created with the current columns; a failure is logged.
     */
    public void alterTable(Class<?> entityType, String sql) {
        try {
            if (tableExists(entityType)) {
                execNonQuery(sql);
            }
        } catch (DbException e) {
            Log.e(TAG, "alterTable: " + e);
        }
    }

    // ---- statements

    public void execNonQuery(String sql) throws DbException {
        execNonQuery(new SqlInfo(sql));
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        try {
            database.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        try {
            return database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public List<DbRow> findDbRows(SqlInfo sqlInfo) throws DbException {
        return readDbRows(execQuery(sqlInfo));
    }

    /**
     * The first row, or null when there is none.
     */
    public DbRow findDbModelFirst(SqlInfo sqlInfo) throws DbException {
        List<DbRow> rows = findDbRows(sqlInfo);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Reads every row and closes the cursor.
     */
    public List<DbRow> readDbRows(Cursor cursor) throws DbException {
        List<DbRow> rows = new ArrayList<>();
        if (cursor == null) {
            return rows;
        }
        try {
            while (cursor.moveToNext()) {
                rows.add(DbRow.fromCursor(cursor));
            }
            return rows;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtil.closeQuietly(cursor);
        }
    }

    // ---- entities

    /**
     * Inserts the entity; a generated id is set on it.
     */
    public void save(Object entity) throws DbException {
        if (entity instanceof Collection) {
            for (Object item : (Collection<?>) entity) {
                save(item);
            }
            return;
        }
        TableInfo table = TableInfo.get(entity.getClass());
        createTableIfNotExist(entity.getClass());
        try {
            long rowId = database.insertOrThrow(table.getName(), null, table.toContentValues(entity));
            if (table.getId().isAutoId()) {
                table.getId().setId(entity, rowId);
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Inserts or overwrites the row with the same key (or unique index); an auto id still 0 is
     * assigned by the database and set on the entity.
     */
    public void replace(Object entity) throws DbException {
        if (entity instanceof Collection) {
            for (Object item : (Collection<?>) entity) {
                replace(item);
            }
            return;
        }
        TableInfo table = TableInfo.get(entity.getClass());
        createTableIfNotExist(entity.getClass());
        try {
            boolean unsetId = table.getId().isAutoId() && table.getId().isUnsetId(entity);
            long rowId = database.replace(table.getName(), null, table.toContentValues(entity));
            if (unsetId) {
                table.getId().setId(entity, rowId);
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Inserts an entity whose auto id is still 0, otherwise writes it over the row with its id.
     * Accepts a collection of entities as well.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        replace(entity);
    }

    /**
     * Rewrites every column of the row with the entity's id; does nothing when the table is
     * missing.
     */
    public void update(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (!tableExists(table.getName())) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.getName())).append(" SET ");
        List<Object> args = new ArrayList<>();
        boolean first = true;
        for (TableInfo.ColumnInfo c : table.getColumns()) {
            if (c.isId()) {
                continue;
            }
            sql.append(first ? "" : ", ").append(quote(c.getName())).append(" = ?");
            args.add(c.getDbValue(entity));
            first = false;
        }
        if (first) {
            return;
        }
        sql.append(" WHERE ").append(quote(table.getId().getName())).append(" = ?");
        args.add(table.getId().getDbValue(entity));
        execNonQuery(new SqlInfo(sql.toString(), args.toArray()));
    }

    /**
     * Deletes the entity's row by id, or each entity's row for a collection.
     */
    public void delete(Object entity) throws DbException {
        if (entity instanceof Collection) {
            for (Object item : (Collection<?>) entity) {
                delete(item);
            }
            return;
        }
        TableInfo table = TableInfo.get(entity.getClass());
        deleteById(entity.getClass(), table.getId().getDbValue(entity));
    }

    public void deleteById(Class<?> entityType, Object id) throws DbException {
        delete(entityType, WhereBuilder.create(TableInfo.get(entityType).getId().getName(), "=", id));
    }

    /**
     * Deletes the rows matching where (every row when where is null); a missing table is left
     * alone.
     */
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableExists(table.getName())) {
            return;
        }
        String sql = "DELETE FROM " + quote(table.getName());
        if (where != null && !where.isEmpty()) {
            execNonQuery(new SqlInfo(sql + " WHERE " + where.getSql(), where.getArgs()));
        } else {
            execNonQuery(sql);
        }
    }

    /**
     * The matching entities, or null when the table does not exist.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(SqlSelector selector) throws DbException {
        TableInfo table = TableInfo.get(selector.getEntityType());
        if (!tableExists(table.getName())) {
            return null;
        }
        return findAllByCursor((Class<T>) selector.getEntityType(), execQuery(selector.toSqlInfo()));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(SqlSelector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public <T> T findById(Class<T> entityType, Object id) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        return findFirst(SqlSelector.from(entityType).where(table.getId().getName(), "=", id));
    }

    /**
     * Reads every row of the cursor as an entity of the given type and closes the cursor.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAllByCursor(Class<T> entityType, Cursor cursor) throws DbException {
        List<T> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        TableInfo table = TableInfo.get(entityType);
        try {
            while (cursor.moveToNext()) {
                result.add((T) table.readEntity(cursor));
            }
            return result;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtil.closeQuietly(cursor);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
