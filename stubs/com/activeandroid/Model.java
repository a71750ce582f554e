// Stand-in for ActiveAndroid (not served): only the members this app calls, working over Android's
// SQLite.
package com.activeandroid;

/**
 * A row of the table of its class (see TableInfo); the id is null until the first save.
 */
public abstract class Model {

    Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row on the first save and updates it after; returns the id.
     */
    public final Long save() {
        final TableInfo table = TableInfo.of(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow(table.getName(), null, table.getValues(this));
        } else {
            ActiveAndroid.getDatabase().update(table.getName(), table.getValues(this), TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    /**
     * Removes the row; the model keeps its id.
     */
    public final void delete() {
        ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).getName(), TableInfo.ID + " = ?", new String[]{String.valueOf(mId)});
    }
}
