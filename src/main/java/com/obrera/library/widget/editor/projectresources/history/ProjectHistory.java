package com.obrera.library.widget.editor.projectresources.history;

import android.util.Pair;

import com.obrera.library.widget.editor.editaction.EditAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo stack of (new, old) action pairs: undo runs the old action of the entry before the
 * cursor, redo runs the new action of the entry at the cursor. Adding drops anything redoable.
 */
public class ProjectHistory {

    private final List<Pair<EditAction, EditAction>> list = new ArrayList<>();
    /**
     * Number of entries currently applied, always from 0 to list.size(); entries from position on
     * can be redone.
     */
    private int position = 0;

    public boolean getHasBack() {
        return position > 0;
    }

    public boolean getHasForward() {
        return position < list.size();
    }

    public void add(EditAction actionNew, EditAction actionOld) {
        // Drops the redo tail first, e.g. 5 entries at position 3 shrink to 3 before the new entry
        // goes in.
        while (list.size() > position) {
            list.remove(list.size() - 1);
        }
        list.add(new Pair<>(actionNew, actionOld));
        position = list.size();
    }

    /**
     * Replaces the new action of the last entry, keeping its old action; used to fold consecutive
     * changes of one value into a single step. Adds an entry when there is none to replace.
     */
    public void replaceLast(EditAction actionNew, EditAction actionOld) {
        // Folds only when nothing is redoable; after an undo the change becomes a new entry
        // instead.
        if (position > 0 && position == list.size()) {
            list.set(position - 1, new Pair<>(actionNew, list.get(position - 1).second));
        } else {
            add(actionNew, actionOld);
        }
    }

    /**
     * Returns the action that reverts the last step, or null when there is none.
     */
    public EditAction back() {
        if (!getHasBack()) return null;
        position--;
        return list.get(position).second;
    }

    /**
     * Returns the action that repeats the next step, or null when there is none.
     */
    public EditAction forward() {
        if (!getHasForward()) return null;
        position++;
        return list.get(position - 1).first;
    }

    public void clear() {
        list.clear();
        position = 0;
    }
}
