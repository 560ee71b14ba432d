package im.xinda.youdu.storage;

import android.util.Log;

import im.xinda.youdu.lib.xutils.DbManager;

/**
 * Completes a freshly created t_extra_field table: one record per (type, key).
 */
public class ExtraFieldTableListener {
    public static final ExtraFieldTableListener instance = new ExtraFieldTableListener();

    public void onTableCreated(DbManager db) {
        try {
            db.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS t_extra_field_index ON t_extra_field (type, key);");
        } catch (Exception e) {
            Log.e("ExtraField", e.toString());
        }
    }
}
