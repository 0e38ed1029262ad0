/*
 * Replacement for ActiveAndroid (com.activeandroid), which is not served: a row of the table that
 * the subclass's @Table names, with its @Column fields. A field typed as a Model stores that row's
 * id. Tables are created when missing; values always go in as SQL parameters.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model {
    private static final String ID = "Id";
    private static final Set<String> knownTables = new HashSet<>();

    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row the first time, and updates it once it has an id.
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = tableOf(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                put(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null) {
            // insertOrThrow throws when an insert fails, while ActiveAndroid's save uses insert,
            // which leaves -1 as the id.
            id = db.insertOrThrow(table, null, values);
        } else {
            db.update(table, values, ID + " = ?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /**
     * The rows of type whose foreign key column holds this row's id.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return query(type, foreignKey + " = ?", new String[]{String.valueOf(id)});
    }

    static void clearKnownTables() {
        synchronized (knownTables) {
            knownTables.clear();
        }
    }

    /**
     * The rows of type that match the selection; also the reading behind Select.
     */
    public static <T extends Model> List<T> query(Class<T> type, String selection, String[] args) {
        String table = tableOf(type);
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, selection, args, null, null, ID);
        try {
            while (cursor.moveToNext()) {
                rows.add(read(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static <T extends Model> T read(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (!cursor.isNull(index)) {
                    field.set(model, value(field.getType(), cursor, index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object value(Class<?> type, Cursor cursor, int index) {
        if (type == String.class) return cursor.getString(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (Model.class.isAssignableFrom(type)) {
            List<? extends Model> rows = query((Class<? extends Model>) type, ID + " = ?", new String[]{cursor.getString(index)});
            return rows.isEmpty() ? null : rows.get(0);
        }
        // Any other field type throws here; ActiveAndroid also reads enums, byte arrays and types
        // that have a type serializer, such as dates.
        throw new IllegalArgumentException("Unsupported column type " + type);
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Model) values.put(column, ((Model) value).id);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Integer) values.put(column, (Integer) value);
        else if (value instanceof Long) values.put(column, (Long) value);
        else if (value instanceof Float) values.put(column, (Float) value);
        else if (value instanceof Double) values.put(column, (Double) value);
        else values.put(column, value.toString());
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }

    /**
     * The table's name, after creating the table if this database does not have it yet.
     */
    static String tableOf(Class<?> type) {
        String table = type.getAnnotation(Table.class).name();
        synchronized (knownTables) {
            // Each table is created here the first time its model type is saved or queried;
            // ActiveAndroid creates the tables of all its registered models when the database is
            // first created.
            if (knownTables.add(table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                        .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns(type)) {
                    sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType(field.getType()));
                }
                ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
            }
        }
        return table;
    }
}
