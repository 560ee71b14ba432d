/*
 * Base class for storages that open a local database only when it is first needed. Subclasses
 * supply the database name, version, upgrade listener and table callback through overridable
 * hooks. getDb builds a DbManager from these hooks once and caches it, and every later call reuses
 * the cached manager.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.lib.xutils.DbManager;

/**
 * 一些本地数据库访问的基本操作
 */
public abstract class LazyDbStorage {

    /**
     * Stays null until the first getDb call, so isDbOpen only reports whether that call has
     * happened.
     */
    private DbManager db;

    private String dbName;

    private DataManager context;

    protected LazyDbStorage(DataManager dataStorage, String dbName) {

        this.dbName = dbName;
        this.context = dataStorage;
    }

    protected DataManager getContext() {
        return context;
    }

    public boolean isDbOpen() {
        return db != null;
    }

    /**
     * Opens the database now, so later work finds it ready.
     */
    public void initialize() {
        getDb();
    }

    // opens the database on first access
    protected final DbManager getDb() {

        // The table callback is attached after creation, so it applies to tables the manager
        // creates afterwards.
        if (db == null) {
            db = DbManager.create(AppRuntime.instance.getContext(), dbName, getDbName(),
                    getVersion(), context.getConfig(), getUpgradeCallback()).setAllowTransaction(true);
            db.getDaoConfig().setTableCallback(getTableCallback());
        }

        return db;
    }

    protected abstract String getDbName();

    protected int getVersion() {
        return 1;
    }

    protected DbManager.DbUpgradeListener getUpgradeCallback() {
        return null;
    }

    protected DbManager.TableCallback getTableCallback() {
        return null;
    }
}
