/*
 * Door variant of the window item. Its drawables are shifted along the rotated horizontal axis, by
 * half the model width minus a fixed half wall thickness of 6, so the drawing sits off the layout
 * position. The shift is applied when the drawables are created and when they are initialized.
 * After initialization it is applied again on every layout change.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemDoor extends ItemWindow{

    /**
     * Stays false until the first initializeDrawable call; before that, onLayoutChanged does only
     * the base update.
     */
    private boolean initialized = false;

    public ItemDoor(ItemDoor src, ProviderUid puid) {
        super(src, puid);
    }

    public ItemDoor(String id, String name, Model2D model2d) {
        super(id, name, model2d);
    }

    @Override
    protected DrawablesEditor createDrawables() {
        return resetDrawableLayout(super.createDrawables());
    }

    @Override
    protected void initializeDrawable(DrawablesEditor drawables) {
        super.initializeDrawable(drawables);
        resetDrawableLayout(drawables);
        initialized = true;
    }

    @Override
    protected void onLayoutChanged(ItemLayout layout) {
        super.onLayoutChanged(layout);
        if (initialized) {
            resetDrawableLayout(getDrawables());
        }
    }

    /**
     * Every drawable receives the item's layout with the offset applied. A single scratch layout
     * is refilled for each drawable.
     */
    private DrawablesEditor resetDrawableLayout(DrawablesEditor drawables) {
        if (drawables != null) {
            ItemLayout layout = new ItemLayout();
            for (DrawableEditor drawable : drawables.list) {
                drawable.layout(getLayoutWithOffset(layout, false));
            }
        }
        return drawables;
    }

    public ItemLayout getLayoutWithOffset(ItemLayout layout, boolean movingItem) {
        Vector2 offset = getLayoutOffset(layout, new Vector2(), movingItem);
        getLayout(layout).setPosition(layout.getPosition(new Vector2()).sub(offset));
        return layout;
    }

    /**
     * A unit vector along -x (+x when flipped) is rotated by rotationY and scaled by size2DHalf[0]
     * - 6. For example, a half width of 40, no flip and rotation 0 give (-34, 0), which
     * getLayoutWithOffset subtracts to move the position 34 along +x. While the item is being
     * moved, and when there is no model, the offset is zero.
     */
    private Vector2 getLayoutOffset(ItemLayout layout, Vector2 out, boolean movingItem) {
        if (model == null) return out.setZero();

        out.set(getLayout(layout).isFlippedHorizontally() ? 1 : -1, 0).rotate(layout.getRotationY());
        return movingItem? out.scl(doorWallThicknessHalf() * 0f) : out.scl(model.size2DHalf[0] * 1f - doorWallThicknessHalf() );
    }

    /**
     * The rectangle is centred on x and spans y from 6 - 2*sizeY up to 6. For example, sizeY 10
     * gives y from -14 to 6.
     */
    @Override
    protected float[] createPolygonVertexes(float sizeX, float sizeY) {
        float offsetY = doorWallThicknessHalf() * 1f - sizeY;
        return new float[]{
                -sizeX, offsetY - sizeY,
                -sizeX, offsetY + sizeY,
                sizeX, offsetY + sizeY,
                sizeX, offsetY - sizeY
        };
    }

    private static float doorWallThicknessHalf() {
        return 6f;
    }

}
