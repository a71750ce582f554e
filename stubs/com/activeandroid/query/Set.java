// Stand-in for ActiveAndroid (not served): only the members this app calls; the SQLite work is
// not written yet.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Set {

    private final Class<? extends Model> table;
    private final String set;
    private final List<Object> setArguments = new ArrayList<>();
    private String where = null;
    private final List<Object> whereArguments = new ArrayList<>();

    Set(Class<? extends Model> table, String set, Object[] args) {
        this.table = table;
        this.set = set;
        Collections.addAll(setArguments, args);
    }

    public Set where(String where, Object... args) {
        this.where = where;
        whereArguments.clear();
        Collections.addAll(whereArguments, args);
        return this;
    }

    public void execute() {
        throw new UnsupportedOperationException("not written yet");
    }
}
