/*
 * Reads an entity class's mapping once by reflection, caches it per class, and uses it both ways:
 * building CREATE TABLE text and ContentValues for writes, and filling new instances from a Cursor
 * row for reads. Each ColumnInfo pairs a column name with an accessible field and does the
 * conversions between Java values and SQLite storage, with booleans as 1/0, dates as milliseconds,
 * and chars and enums as text. The column returned by getId is always first in columns, and an
 * integral id without NoAutoIncrement is treated as database-generated.
 */
package im.xinda.youdu.lib.xutils.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How an entity class maps to its table: the Table name, the Id column and every Column field,
 * read by reflection from the class and its superclasses.
 */
public final class TableInfo {
    /**
     * Guarded by get's synchronized lock; a class that fails to map throws and is not cached, so
     * it fails again on every call.
     */
    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<>();

    private final Class<?> type;
    private final String name;
    private final ColumnInfo id;
    private final List<ColumnInfo> columns;

    public static synchronized TableInfo get(Class<?> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<?> type) {
        this.type = type;
        Table table = null;
        // Walks up from the class and stops at the first Table found, so a subclass's name
        // overrides a superclass's.
        for (Class<?> c = type; c != null && table == null; c = c.getSuperclass()) {
            table = c.getAnnotation(Table.class);
        }
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.name = table.name();

        // Superclasses come first in chain, so inherited columns precede the subclass's own;
        // within one class, getDeclaredFields order is not specified by Java.
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        ColumnInfo idColumn = null;
        List<ColumnInfo> list = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                // Static and Transient fields are skipped even if they carry Id or Column.
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                Id idAnnotation = field.getAnnotation(Id.class);
                Column column = field.getAnnotation(Column.class);
                // Id is checked before Column, so a field with both is the id; inserting it at
                // index 0 puts the id first in CREATE TABLE and ContentValues.
                if (idAnnotation != null) {
                    boolean numeric = isIntegral(field.getType());
                    // Auto-increment only for int, long, Integer or Long ids without
                    // NoAutoIncrement; a String id, or a long one marked NoAutoIncrement, is a
                    // plain PRIMARY KEY the caller must fill.
                    idColumn = new ColumnInfo(idAnnotation.column(), field, true,
                            numeric && !field.isAnnotationPresent(NoAutoIncrement.class));
                    list.add(0, idColumn);
                } else if (column != null) {
                    list.add(new ColumnInfo(column.column(), field, false, false));
                }
            }
        }
        if (idColumn == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Id");
        }
        this.id = idColumn;
        // Wrapped read-only because getColumns hands this list to callers.
        this.columns = Collections.unmodifiableList(list);
    }

    private static boolean isIntegral(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    public String getName() {
        return name;
    }

    public ColumnInfo getId() {
        return id;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    /**
     * E.g. Table "msg" with a long id "id" and a String column "body" gives CREATE TABLE IF NOT
     * EXISTS "msg" ("id" INTEGER PRIMARY KEY AUTOINCREMENT, "body" TEXT); an existing table is
     * left unchanged even if fields were added.
     */
    public String buildCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo c = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(quote(c.getName())).append(' ').append(c.getSqlType());
            if (c.isId()) {
                sql.append(c.isAutoId() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        return sql.append(')').toString();
    }

    /**
     * Column values of entity; an auto id that is still 0 is left out so the database assigns it.
     */
    public ContentValues toContentValues(Object entity) {
        ContentValues values = new ContentValues();
        for (ColumnInfo c : columns) {
            // isAutoId is tested first because isUnsetId casts the value to Number, which only
            // integral id fields guarantee; e.g. id 0 is omitted, id 7 is written.
            if (c.isAutoId() && c.isUnsetId(entity)) {
                continue;
            }
            c.putValue(values, entity);
        }
        return values;
    }

    public Object newEntity() {
        try {
            // setAccessible lets a private no-argument constructor be used; any failure, including
            // an exception thrown by the constructor, surfaces as IllegalStateException.
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /**
     * Fills a new entity from the cursor's current row; columns the cursor lacks keep their
     * defaults.
     */
    public Object readEntity(Cursor cursor) {
        Object entity = newEntity();
        for (ColumnInfo c : columns) {
            // getColumnIndex returns -1 for a column not in the result, e.g. when a query selects
            // only some columns.
            int index = cursor.getColumnIndex(c.getName());
            if (index >= 0) {
                c.setFromCursor(entity, cursor, index);
            }
        }
        return entity;
    }

    /**
     * Same double-quote escaping as WhereBuilder.quote.
     */
    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * One mapped field: its column name, whether it is the id and whether that id is generated,
     * and the conversions between the field's Java value and what SQLite stores.
     */
    public static final class ColumnInfo {
        private final String name;
        private final Field field;
        private final boolean isId;
        private final boolean autoId;

        ColumnInfo(String name, Field field, boolean isId, boolean autoId) {
            this.name = name;
            this.field = field;
            this.isId = isId;
            this.autoId = autoId;
            // Done once here so every later get and set works on private fields.
            field.setAccessible(true);
        }

        public String getName() {
            return name;
        }

        public boolean isId() {
            return isId;
        }

        public boolean isAutoId() {
            return autoId;
        }

        /**
         * Floats and doubles map to REAL, byte[] to BLOB, other primitives, Number subclasses,
         * Boolean and Date to INTEGER, and everything else, such as String and enums, to TEXT.
         */
        String getSqlType() {
            Class<?> t = field.getType();
            if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
                return "REAL";
            }
            if (t == byte[].class) {
                return "BLOB";
            }
            if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Date.class) {
                return "INTEGER";
            }
            return "TEXT";
        }

        /**
         * Casts to Number, so this is only valid for numeric fields; null and 0 both count as
         * unset.
         */
        public boolean isUnsetId(Object entity) {
            Object v = getFieldValue(entity);
            return v == null || ((Number) v).longValue() == 0;
        }

        public Object getFieldValue(Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The field's value as stored: booleans as 1/0, dates as milliseconds.
         */
        public Object getDbValue(Object entity) {
            Object v = getFieldValue(entity);
            if (v instanceof Boolean) {
                return ((Boolean) v) ? 1 : 0;
            }
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            // Characters and enums are stored as toString text, the same form readEnum compares
            // against when reading back.
            if (v instanceof Character || v instanceof Enum) {
                return v.toString();
            }
            return v;
        }

        void putValue(ContentValues values, Object entity) {
            Object v = getDbValue(entity);
            // Boolean and Date have already become Integer and Long in getDbValue; a value of an
            // unlisted type, such as String, is stored as its toString.
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Long) {
                values.put(name, (Long) v);
            } else if (v instanceof Integer) {
                values.put(name, (Integer) v);
            } else if (v instanceof Short) {
                values.put(name, (Short) v);
            } else if (v instanceof Byte) {
                values.put(name, (Byte) v);
            } else if (v instanceof Double) {
                values.put(name, (Double) v);
            } else if (v instanceof Float) {
                values.put(name, (Float) v);
            } else if (v instanceof byte[]) {
                values.put(name, (byte[]) v);
            } else {
                values.put(name, v.toString());
            }
        }

        /**
         * Sets a generated row id on the entity.
         */
        public void setId(Object entity, long rowId) {
            try {
                // An int field gets the row id cast to int and any other field a boxed Long, e.g.
                // row id 42 becomes Integer 42 or Long 42.
                if (field.getType() == int.class || field.getType() == Integer.class) {
                    field.set(entity, (int) rowId);
                } else {
                    field.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setFromCursor(Object entity, Cursor cursor, int index) {
            Class<?> t = field.getType();
            // NULL gives a primitive field its zero value and a wrapper or object field null, e.g.
            // NULL into int gives 0 but into Integer gives null.
            boolean isNull = cursor.isNull(index);
            Object v;
            if (t == long.class || t == Long.class) {
                v = isNull ? (t == long.class ? 0L : null) : cursor.getLong(index);
            } else if (t == int.class || t == Integer.class) {
                v = isNull ? (t == int.class ? 0 : null) : cursor.getInt(index);
            } else if (t == short.class || t == Short.class) {
                v = isNull ? (t == short.class ? (short) 0 : null) : cursor.getShort(index);
            } else if (t == byte.class || t == Byte.class) {
                // No byte getter is used; the int is narrowed, keeping its low 8 bits, e.g. 300
                // becomes 44.
                v = isNull ? (t == byte.class ? (byte) 0 : null) : (byte) cursor.getInt(index);
            } else if (t == double.class || t == Double.class) {
                v = isNull ? (t == double.class ? 0d : null) : cursor.getDouble(index);
            } else if (t == float.class || t == Float.class) {
                v = isNull ? (t == float.class ? 0f : null) : cursor.getFloat(index);
            } else if (t == boolean.class || t == Boolean.class) {
                v = isNull ? (t == boolean.class ? false : null) : readBoolean(cursor, index);
            } else if (t == Date.class) {
                v = isNull ? null : new Date(cursor.getLong(index));
            } else if (t == byte[].class) {
                v = isNull ? null : cursor.getBlob(index);
            } else if (t == char.class || t == Character.class) {
                String s = isNull ? null : cursor.getString(index);
                // Takes the first character of the text; NULL or empty text gives '\0' for char
                // and null for Character.
                v = s == null || s.isEmpty() ? (t == char.class ? (Object) '\0' : null) : (Object) s.charAt(0);
            } else if (t.isEnum()) {
                // Text matching no constant gives null.
                v = isNull ? null : readEnum(t, cursor.getString(index));
            } else {
                // Other field types get the text as a String, so a field that cannot hold a String
                // makes field.set throw IllegalArgumentException, which is not caught here.
                v = isNull ? null : cursor.getString(index);
            }
            try {
                field.set(entity, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Linear scan comparing each constant's toString with the stored text; returns null when
         * none matches.
         */
        private static Object readEnum(Class<?> t, String s) {
            for (Object constant : t.getEnumConstants()) {
                if (constant.toString().equals(s)) {
                    return constant;
                }
            }
            return null;
        }

        private static boolean readBoolean(Cursor cursor, int index) {
            // Text counts as true only for "1" or "true" in any case, so "yes" reads false; other
            // storage goes through getLong, non-zero meaning true.
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                String s = cursor.getString(index);
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            return cursor.getLong(index) != 0;
        }
    }
}
