// Stand-in for ActiveAndroid (not served): only the members this app calls, working over Android's
// SQLite.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UPDATE table SET set [WHERE where], the set values bound before the where values.
 */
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
        final List<Object> arguments = new ArrayList<>(setArguments);
        arguments.addAll(whereArguments);
        ActiveAndroid.getDatabase().execSQL("UPDATE " + TableInfo.of(table).getName() + " SET " + set + From.getWhereSql(where),
                From.toArguments(arguments));
    }
}
