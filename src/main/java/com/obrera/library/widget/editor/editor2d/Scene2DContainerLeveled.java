/*
 * Stores objects in lists keyed by integer draw level, using a SparseArray, with levels tracking
 * the lowest and highest level touched. The range starts at 0..0, so level 0 is always included;
 * adding only at level 3 gives 0..3. get() flattens from the lowest level to the highest, while
 * getGroupedByLevels lists the highest first.
 */
package com.obrera.library.widget.editor.editor2d;

import android.graphics.Point;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class Scene2DContainerLeveled<T> {
    private final SparseArray<List<T>> map = new SparseArray<>();
    final Point levels = new Point();//x=start y=end

    public void add(T object, int level) {
        if (object != null) {
            get(level).add(object);
        }
    }

    public List<T> get() {
        final List<T> list = new ArrayList<>();

        for (int level = levels.x; level <= levels.y; level++) {
            list.addAll(get(level));
        }
        return list;
    }

    List<List<T>> getGroupedByLevels() {
        final List<List<T>> low = new ArrayList<>();
        for (int level = levels.y; level >= levels.x; level--) {
            low.add(get(level));
        }
        return low;
    }

    void remove(List<T> list) {
        for (int key = levels.x; key <= levels.y; key++) {
            get(key).removeAll(list);
        }
    }

    /**
     * Even a read creates an empty list and widens the range, so range loops fill any gaps with
     * empty lists.
     */
    List<T> get(int level) {
        if (map.get(level) == null) {
            levels.set(Math.min(level, levels.x), Math.max(level, levels.y));
            map.put(level, new ArrayList<>());
        }
        return map.get(level);
    }
}
