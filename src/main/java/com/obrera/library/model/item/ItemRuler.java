/*
 * Models a measuring line as a wall between two new points with no uid, parented to a floor and
 * drawn with the room-wall and measurement drawables. Unlike ItemWall, it gets its wall info by
 * running WallsBuilder on itself rather than from a parent ground. reset rebuilds that info and
 * pushes it into each existing drawable.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.walls.WallsBuilder;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoomMeasurements;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemRuler extends ItemWall {

    public ItemRuler(Vector2 a, Vector2 b, ItemFloor floor) {
        super(null, new ItemPoint(null, a), new ItemPoint(null, b));
        setParentItem(floor);
        // Also sets getMinimumWidth to 10.
        thickness = 20;
    }

    public ItemRuler(ItemRuler ruler, ProviderUid provider) {
        super(ruler, provider);
        setParentItem(ruler.getParentItem());
    }

    @Override
    protected DrawablesEditor createDrawables() {
        WallsInfoWall item = WallsBuilder.INSTANCE.build(this).get(this);
        // When the builder yields no entry for this ruler, nothing is drawn.
        if (item == null) return null;
        return DrawablesEditor.create(new DrawableEditor[]{
                new DrawableWallRoom(item),
                new DrawableWallRoomMeasurements(item)
        });
    }

    public void reset() {
        DrawablesEditor drawables = getDrawableInstances();
        if (drawables != null) {
            for (DrawableEditor drawable : drawables.list) {
                // Wall info is rebuilt from the ruler's current points on each pass.
                WallsInfoWall item = WallsBuilder.INSTANCE.build(this).get(this);
                ((DrawableWallRoom) drawable).reset(item);
            }
        }
    }

    @Override
    public int getMinimumWidth() {
        // The cast applies before the division: a thickness of 20 gives 10, and 25.5 gives 25 / 2
        // = 12.
        return (int) thickness / 2;
    }
}
