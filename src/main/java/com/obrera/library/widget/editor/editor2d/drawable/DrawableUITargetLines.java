/*
 * Draws two crosshair lines across the whole scene while an item is being modified: a translucent
 * red horizontal line and a translucent blue vertical line. Both lines meet at a point taken from
 * the item. setup must run first, since it stores the modify flag, the scene size and the
 * crosshair center that draw later reads. The overlay takes no part in layout or hit testing.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.painter.Data;

public class DrawableUITargetLines implements DrawableEditorUI {

    private final Paint paintX = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintY;
    private final PointF size = new PointF();
    private final Vector2 center = new Vector2();
    private final ItemLayout itemLayout = new ItemLayout();

    /**
     * Set by setup; while false, draw does nothing and the stored size and center are left as they
     * were.
     */
    private boolean modifyInProgress = false;

    public DrawableUITargetLines() {
        paintX.setStrokeWidth(3f);
        // The copy keeps the anti-alias flag and the 3px stroke width; only the color is then set
        // apart for each axis.
        paintY = new Paint(paintX);

        paintX.setColor(0x77FF0000);
        paintY.setColor(0x770000FF);
    }

    @Override
    public void draw(DrawableEditorCanvas canvasDrawable, boolean selected, Item item) {
        // Drawing also needs the targetLines view option, so the lines can be hidden even while a
        // modification is running.
        if (!modifyInProgress || !canvasDrawable.viewOptions.targetLines) {
            return;
        }

        // The lines run from 0 to the scene width and height taken in setup, so they span the full
        // scene at the center's y and x.
        canvasDrawable.canvas.drawLine(0, center.y, size.x, center.y, paintX);
        canvasDrawable.canvas.drawLine(center.x, 0, center.x, size.y, paintY);
    }

    @Override
    public void layout(ItemLayout itemLayout) {

    }

    @Override
    public boolean contains(PointF point) {
        // Never reports a hit, so this overlay never catches touches meant for the items below it.
        return false;
    }

    @Override
    public RectF getBounds(RectF result) {
        return null;
    }

    @Override
    public int getLevel() {
        // A fixed level far above the wall, room and measurement levels (-6 to -2) in this
        // package.
        return 666;
    }

    @Override
    public void setup(Data data, Scene2D scene2D, Item item, boolean modifyInProgress) {
        this.modifyInProgress = modifyInProgress;

        // Returns before reading the scene or the item, so when no modification is running the old
        // size and center stay stored but are not drawn.
        if(!modifyInProgress){
            return;
        }

        RectF bounds = scene2D.getBounds();
        size.set(bounds.width(), bounds.height());

        // Points and walls fill center through their own getPoint with flags set. Ground items use
        // their first wall child. Any other non-null item uses its layout position. A null item
        // leaves center unchanged.
        if(item instanceof ItemPoint){
            ((ItemPoint)item).getPoint(center, true);
        }else if(item instanceof ItemWall){
            ((ItemWall)item).getPoint(center, true, true);
        }else if(item instanceof ItemGround){
            ItemWall[] walls = ((ItemGround)item).getChildren();
            if(walls != null) {
                walls[0].getPoint(center, true, true);
            }
        }else if(item != null){
            item.getLayout(itemLayout).getPosition(center);
        }
    }
}
