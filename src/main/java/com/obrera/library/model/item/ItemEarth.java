/*
 * Ground item drawn by one DrawableEarth. It holds a material whose name stays "__earth__"
 * whatever material is assigned.
 */
package com.obrera.library.model.item;

import com.obrera.library.widget.editor.editor2d.drawable.DrawableEarth;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemEarth extends ItemGrid {

    private ItemMaterial material = new ItemMaterial("__earth__", -1);

    public ItemEarth(float w, float h) {
        super(w, h);
    }

    @Override
    protected DrawablesEditor createDrawables() {
        return DrawablesEditor.create(new DrawableEditor[] {
                new DrawableEarth(material, getSize())
        });
    }

    /**
     * A null material is ignored. The replacement keeps the current name, so "__earth__" survives.
     * If drawables already exist, the single DrawableEarth at index 0 is updated; otherwise the
     * new material is used when they are created.
     */
    public void setMaterial(ItemMaterial material) {
        if (material != null) {
            this.material = new ItemMaterial(material, this.material.name);
            DrawablesEditor drawables = getDrawables();
            if (drawables != null) {
                DrawableEarth drawable = (DrawableEarth) drawables.list[0];
                drawable.setMaterial(this.material);
            }
        }
    }

    @Override
    public ItemMaterial getMaterial() {
        return new ItemMaterial(material);
    }

    /**
     * Forces the drawables to be created before it sets the floor, and returns this so calls can
     * be chained.
     */
    public ItemEarth setFloorBefore(ItemFloor floor) {
        DrawablesEditor drawables = getDrawableInstances();
        if (drawables != null) {
            DrawableEarth drawable = (DrawableEarth) drawables.list[0];
            drawable.setFloorBefore(floor);
        }
        return this;
    }

}
