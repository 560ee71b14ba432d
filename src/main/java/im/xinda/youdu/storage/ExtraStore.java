package im.xinda.youdu.storage;

import im.xinda.youdu.datastructure.tables.ExtraField;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlSelector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;

import java.util.List;

/**
 * ExtraField records (signatures, user custom fields, pending receipt requests), kept in
 * attachment.db next to the attachments.
 */
public class ExtraStore {
    private final DataManager context;

    protected ExtraStore(DataManager context) {
        this.context = context;
    }

    private DbManager getDb() {
        return context.getOrgFileStore().getDb();
    }

    /**
     * The record of that type and key, or null when there is none or reading fails.
     */
    public ExtraField get(String type, String key) {
        try {
            return getDb().findFirst(SqlSelector.from(ExtraField.class).where("type", "=", type).and("key", "=", key));
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }

    /**
     * Stores the record, replacing the one with the same type and key.
     */
    public boolean save(ExtraField field) {
        if (field == null) {
            return false;
        }
        try {
            getDb().replace(field);
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Stores every record in one transaction; a null list saves nothing.
     */
    public boolean saveAll(final List<ExtraField> fields) {
        if (fields == null) {
            return false;
        }
        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    getDb().replace(fields);
                }
            });
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    public boolean deleteRecord(String type, String key) {
        try {
            getDb().delete(ExtraField.class, WhereBuilder.create("type", "=", type).and("key", "=", key));
            return true;
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return false;
        }
    }

    /**
     * Every record of the type, or null when none was ever stored or reading fails.
     */
    public List<ExtraField> queryRecords(String type) {
        try {
            return getDb().findAll(SqlSelector.from(ExtraField.class).where("type", "=", type));
        } catch (DbException e) {
            LogUtils.logThrowable(e);
            return null;
        }
    }
}
