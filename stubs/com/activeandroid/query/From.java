// Stand-in for ActiveAndroid (not served): only the members this app calls; the SQLite work is
// not written yet.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query on one table; where, orderBy and limit change this query in place and return it.
 */
public final class From {

    private final Class<? extends Model> table;
    private final Delete delete;
    private String where = null;
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy = null;
    private String limit = null;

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

    public <T extends Model> List<T> execute() {
        throw new UnsupportedOperationException("not written yet");
    }

    public <T extends Model> T executeSingle() {
        throw new UnsupportedOperationException("not written yet");
    }
}
