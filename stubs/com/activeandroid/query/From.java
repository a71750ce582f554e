// Stand-in for ActiveAndroid (not served): only the members this app calls, working over Android's
// SQLite.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query on one table; where, orderBy, limit and offset change this query in place and return it. The
 * where values are bound as parameters, as text (integer columns convert them back to numbers).
 */
public final class From {

    private final Class<? extends Model> table;
    private final Delete delete;
    private String where = null;
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy = null;
    private String limit = null;
    private String offset = null;

    From(Class<? extends Model> table, Delete delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments.clear();
        Collections.addAll(arguments, args);
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        this.offset = String.valueOf(offset);
        return this;
    }

    /**
     * The models found; a Delete removes the rows and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        final TableInfo info = TableInfo.of(table);
        if (delete != null) {
            ActiveAndroid.getDatabase().execSQL("DELETE FROM " + info.getName() + getWhereSql(where), toArguments(arguments));
            // ActiveAndroid's execute returns null after a delete; this stub returns an empty
            // list.
            return new ArrayList<>();
        }
        final StringBuilder sql = new StringBuilder("SELECT * FROM ").append(info.getName()).append(getWhereSql(where));
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), toArguments(arguments))) {
            return info.load(cursor);
        }
    }

    /**
     * The first model found, or null; for a Select only.
     */
    public <T extends Model> T executeSingle() {
        if (delete != null) {
            throw new IllegalStateException("executeSingle is for a Select");
        }
        limit(1);
        final List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    static String getWhereSql(String where) {
        return where == null ? "" : " WHERE " + where;
    }

    static String[] toArguments(List<Object> values) {
        final String[] arguments = new String[values.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = String.valueOf(values.get(i));
        }
        return arguments;
    }
}
