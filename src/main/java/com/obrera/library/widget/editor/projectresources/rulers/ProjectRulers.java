package com.obrera.library.widget.editor.projectresources.rulers;

import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRuler;

import java.util.ArrayList;
import java.util.List;

/**
 * Rulers of an open project. They are not part of the project data: each ruler belongs to the
 * floor it was placed on.
 */
public class ProjectRulers {

    private final List<ItemRuler> list = new ArrayList<>();

    public synchronized ItemRuler[] getForActiveFloor(ItemProject itemProject) {
        // With no project the floor is null, so only rulers whose parent item is null match.
        final ItemFloor floor = itemProject == null ? null : itemProject.getActiveFloor();
        final List<ItemRuler> rulers = new ArrayList<>();
        for (ItemRuler ruler : list) {
            // Compared by identity, not by equals.
            if (ruler.getParentItem() == floor) {
                rulers.add(ruler);
            }
        }
        return rulers.toArray(new ItemRuler[0]);
    }

    public synchronized ItemRuler[] get() {
        // Returns a copy, so callers can iterate it while other threads add or remove rulers.
        return list.toArray(new ItemRuler[0]);
    }

    public synchronized void add(ItemRuler ruler) {
        // Duplicates are skipped, so one remove takes a ruler out completely.
        if (!list.contains(ruler)) {
            list.add(ruler);
        }
    }

    public synchronized void remove(ItemRuler ruler) {
        list.remove(ruler);
    }
}
