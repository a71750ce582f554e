/*
 * Sorts renderables before drawing in the mode chosen by setSortType: keep the given order, group
 * them by shader hash code, or order them back to front by squared distance from the camera.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.DefaultRenderableSorter;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Comparator;

class Scene3DRenderableSorter extends DefaultRenderableSorter {

    static final int SORT_NONE = 0;
    static final int SORT_BY_SHADER = 1;
    static final int SORT_BLENDED = 2;

    private final Vector3 position = new Vector3();
    private final Comparator<Renderable> comparatorBlended;
    private int sort = SORT_NONE;
    private Camera camera;

    Scene3DRenderableSorter() {
        comparatorBlended = new Comparator<Renderable>() {

            // Uses a Vector3 stored in userData as the position, otherwise the world translation.
            // The shared vector is consumed by dst2 before the next call overwrites it.
            private Vector3 getPosition(Renderable obj, Vector3 tmp) {
                if (obj.userData != null)
                    tmp.set((Vector3) obj.userData);
                else
                    obj.worldTransform.getTranslation(tmp);
                return tmp;
            }

            @Override
            public int compare(Renderable renderable0, Renderable renderable1) {
                double dist0 = camera.position.dst2(getPosition(renderable0, position));
                double dist1 = camera.position.dst2(getPosition(renderable1, position));
                // Farther renderables come first: squared distances 9 and 4 give -1, so the one at
                // 9 is drawn before the one at 4.
                return (dist0 < dist1 ? +1 : dist0 > dist1 ? -1 : 0);
            }
        };
    }

    void setSortType(@RenderablesSortType int sortType) {
        this.sort = sortType;
    }

    @Override
    public void sort(Camera camera, Array<Renderable> renderables) {
        if (sort == SORT_NONE) return;
        // Stored for the blended comparator, which reads it while the sort runs.
        this.camera = camera;
        renderables.sort(sort == SORT_BLENDED ? comparatorBlended : this);
    }

    @Override
    public int compare(Renderable o1, Renderable o2) {
        return o1.shader.hashCode() - o2.shader.hashCode();
    }

    /**
     * Marker for the SORT_ constants that is kept in source only.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RenderablesSortType { }
}
