/*
 * Grid item of a fixed size, drawn by a single DrawableGrid and reporting one material that all
 * grids share. ItemEarth builds on it.
 */
package com.obrera.library.model.item;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGrid;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemGrid extends Item {

    /**
     * One static instance shared by every grid. getMaterials wraps it in a new one-element array
     * on each call.
     */
    private static final ItemMaterial MATERIAL = new ItemMaterial("__grid__", TextureManager.TEXTURE_GRID_3D);

    private final Vector2 size;

    /**
     * Copies only the size. The copy gets a null uid and a fresh default layout.
     */
    public ItemGrid(ItemGrid src) {
        this(src.getSize());
    }

    private ItemGrid(PointF size) {
        this(size.x, size.y);
    }

    ItemGrid(float w, float h) {
        // Grids start with a null uid; fixDuplicateUids assigns one if it walks over them.
        super(null);
        size = new Vector2(w, h);
    }

    @Override
    protected DrawablesEditor createDrawables() {
        return DrawablesEditor.create(new DrawableEditor[] {
                new DrawableGrid()
        });
    }

    /**
     * Writes the size into out rather than exposing the internal vector.
     */
    public Vector2 getSize(Vector2 out) {
        return out.set(size);
    }

    public PointF getSize() {
        return new PointF(size.x, size.y);
    }

    public ItemMaterial getMaterial() {
        return MATERIAL;
    }

    @Override
    public ItemMaterial[] getMaterials() {
        return new ItemMaterial[]{getMaterial()};
    }

}
