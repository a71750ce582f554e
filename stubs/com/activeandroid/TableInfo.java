// Stand-in for ActiveAndroid (not served): only the members this app calls, working over Android's
// SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of a model class: named by its Table annotation, else after the class; an "Id" key and
 * one column for each Column field of the class and of its superclasses, superclasses first.
 * Strings are TEXT, byte arrays BLOB; longs, ints, booleans (1 or 0) and dates (milliseconds) are
 * INTEGER, so values bound as text still compare as numbers.
 */
public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        final Table table = type.getAnnotation(Table.class);
        this.name = table == null ? type.getSimpleName() : table.name();
        for (Class<?> cls = type; cls != Model.class; cls = cls.getSuperclass()) {
            final List<Field> declared = new ArrayList<>();
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    getSqlType(field);
                    field.setAccessible(true);
                    declared.add(field);
                }
            }
            fields.addAll(0, declared);
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        return tables.computeIfAbsent(type, cls -> new TableInfo(type));
    }

    public String getName() {
        return name;
    }

    String getCreateSql() {
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(getColumnName(field)).append(' ').append(getSqlType(field));
        }
        return sql.append(')').toString();
    }

    ContentValues getValues(Model model) {
        final ContentValues values = new ContentValues();
        for (Field field : fields) {
            final String column = getColumnName(field);
            final Object value;
            try {
                value = field.get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(column, ((Date) value).getTime());
            } else {
                values.put(column, ((Number) value).longValue());
            }
        }
        return values;
    }

    /**
     * One model for each row left in the cursor; a NULL leaves a primitive field at its default.
     */
    public <T extends Model> List<T> load(Cursor cursor) {
        final List<T> models = new ArrayList<>();
        final int idIndex = cursor.getColumnIndexOrThrow(ID);
        while (cursor.moveToNext()) {
            final T model = newModel();
            model.mId = cursor.getLong(idIndex);
            for (Field field : fields) {
                final int index = cursor.getColumnIndexOrThrow(getColumnName(field));
                final Class<?> fieldType = field.getType();
                final Object value;
                if (cursor.isNull(index)) {
                    if (fieldType.isPrimitive()) {
                        continue;
                    }
                    value = null;
                } else if (fieldType == String.class) {
                    value = cursor.getString(index);
                } else if (fieldType == byte[].class) {
                    value = cursor.getBlob(index);
                } else if (fieldType == boolean.class) {
                    value = cursor.getLong(index) != 0;
                } else if (fieldType == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else if (fieldType == int.class) {
                    value = cursor.getInt(index);
                } else {
                    value = cursor.getLong(index);
                }
                try {
                    field.set(model, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            models.add(model);
        }
        return models;
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> T newModel() {
        try {
            final Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No constructor without arguments in " + type.getName(), e);
        }
    }

    /**
     * An empty name stays empty here, whereas ActiveAndroid falls back to the field's name when a
     * Column gives none.
     */
    private static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * Only String, byte[], long, int, boolean and Date are accepted, and anything else throws.
     * ActiveAndroid itself also stores float and double as REAL, boxed numbers, fields of other
     * models as references, and types that have a serializer.
     */
    private static String getSqlType(Field field) {
        final Class<?> fieldType = field.getType();
        if (fieldType == String.class) {
            return "TEXT";
        } else if (fieldType == byte[].class) {
            return "BLOB";
        } else if (fieldType == long.class || fieldType == int.class || fieldType == boolean.class || fieldType == Date.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Column type " + fieldType.getName() + " of " + field + " is not stored");
    }
}
