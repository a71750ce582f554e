/*
 * Picks the Model3DBuilder subclass for an editor item by its runtime type. It returns null when
 * the item has too few materials or walls, is a wall outside a visible room, or matches none of
 * the checked types. The checks run in a fixed order, so an item matching several types takes the
 * first branch. The elevation, visibility and part arguments are passed only to the builders that
 * take them.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.math.Vector3;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

public class Model3DBuilderFactory {
    /**
     * Scratch objects shared by every factory call; each ItemPr call overwrites them.
     */
    private final Vector3 scale = new Vector3();
    private final ItemLayout layout = new ItemLayout();

    public Model3DBuilder factory(Item item, float objectElevationOnActiveFloor, boolean currentAndAboveFloorsAreHidden, boolean isOnActiveFloor, int part) {
        if (item instanceof ItemGrid) {
            return new Model3DBuilderGrid((ItemGrid)item);

        } else if (item instanceof ItemPr) {
            ItemPr pr = (ItemPr)item;
            ItemMaterial[] materials = pr.getMaterials();

            // An ItemPr needs at least seven materials, otherwise no builder is made.
            return
                    materials == null || materials.length < 7 ? null :
                    new Model3DBuilderPr(pr, materials, item.getLayout(layout).getScale(scale));

        } else if (item instanceof ItemNs) {
            return new Model3DBuilderModel((ItemNs)item);

        } else if (item instanceof ItemWall) {
            ItemWall itemWall = (ItemWall)item;
            Item parent = itemWall.getParentItem();

            // A wall is modeled only when its parent is a room, and not when it is hidden or zero.
            if (! (parent instanceof ItemRoom) || itemWall.hidden || itemWall.isZero()) {
                return null;
            }

            ItemRoom room = (ItemRoom)parent;
            WallsInfo info = room.getWallsInfo();
            WallsInfoWall infoWall = info.get(itemWall);

            return
                infoWall == null ? null :
                new Model3DBuilderWall(info, infoWall, currentAndAboveFloorsAreHidden || room.getCeilingHidden(), part);

        } else if (item instanceof ItemGround) {
            // The children are cast to ItemWall[]; a ground needs at least two walls.
            ItemWall[] walls = (ItemWall[])item.getChildren();

            return
                walls == null || walls.length < 2 ? null :
                new Model3DBuilderGround((ItemGround)item, objectElevationOnActiveFloor, currentAndAboveFloorsAreHidden, isOnActiveFloor);
        } else {
            return null;
        }
    }
}
