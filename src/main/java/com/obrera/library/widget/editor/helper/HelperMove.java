/*
 * Captures the positions and rotations of an item and everything that must move with it when a
 * move starts. When the move ends, it turns the change into a pair of MoveActions. start must run
 * before end, because the collected list and the position and rotation snapshots are kept in
 * fields between the two calls and are matched by index. Points and walls pull in related points,
 * windows and grounds through PointsHelper, rulers pull in their children, and rooms pull in the
 * items they move with. Other items move alone.
 */
package com.obrera.library.widget.editor.helper;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.PointsHelper;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.MoveAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HelperMove {

    /**
     * Scratch objects reused by every getLayout and getPoint call, so the reads allocate nothing.
     */
    private final ItemLayout layout = new ItemLayout();
    private final List<Item> list = new ArrayList<>();
    private final PointsHelper helper = new PointsHelper();
    private final Vector2 vector = new Vector2();

    /**
     * Snapshot taken by start. Index i belongs to list.get(i).
     */
    private Vector3[] positions = null;
    private float[] rotations = null;


    public void start(Item item) {

        // The list is cleared even for a null item, so a following end returns null.
        list.clear();

        if (item == null) return;

        if (item instanceof ItemPoint || item instanceof ItemWall) {

            List<ItemPoint> itemsPoints = new ArrayList<>();
            List<ItemWindow> itemsWindowsRelated = new ArrayList<>();

            Item group = null;

            if (!(item instanceof ItemRuler || (item instanceof ItemPoint && item.getParentItem() instanceof ItemRuler))) {

                // The group is the wall itself or the point's parent. Whether the group's parent
                // is a room decides the same-floor lookup and whether attached windows join the
                // move.
                group = item instanceof ItemWall ? item : item.getParentItem();
                ItemGround ground = group == null ? null : (ItemGround) group.getParentItem();

                ItemPoint[] sameFloor = helper.getPointsOnSameFloor(item, ground instanceof ItemRoom);

                // getRelated also fills itemsPoints. The window and ground lookups below depend on
                // that list.
                list.addAll(helper.getRelated(item, sameFloor, itemsPoints));

                if (ground instanceof ItemRoom) {
                    list.addAll(helper.getWindowsRelatedToPoints(itemsPoints, itemsWindowsRelated));
                }

                // Grounds are appended to list directly rather than returned.
                helper.getGroundsRelatedToPoints(itemsPoints, list);

            } else {
                // A ruler, or a point on a ruler, moves the ruler's children and then the item
                // itself.
                ItemRuler ruler = item instanceof ItemRuler ? (ItemRuler) item : (ItemRuler) item.getParentItem();
                Item[] children = ruler.getChildren();

                if (children != null)
                    Collections.addAll(list, children);

                list.add(item);
            }

        } else if (item instanceof ItemRoom) {
            Collections.addAll(list, ((ItemRoom) item).getItemsMovedTogether());
            list.add(item);
        } else {
            list.add(item);
        }

        // If nothing was collected, the snapshots from an earlier start are left untouched.
        if (list.isEmpty()) return;

        rotations = getRotations(list);

        positions = getPositions(list);
    }

    public Pair<? extends EditAction, ? extends EditAction> end() {
        if (list.isEmpty()) return null;

        Item item = list.get(0);

        // Only the first collected item is checked. Moves that start from a ruler never produce an
        // action.
        if (item instanceof ItemRuler || item instanceof ItemPoint && item.getParentItem() instanceof ItemRuler)
            return null;

        Vector3[] worldOrFloor = getPositions(list);

        boolean positionMoved = false;
        // Any single item whose position differs from its snapshot counts as a move. Rotations
        // alone are not compared.
        for (int i = 0; i < worldOrFloor.length; i++)
            if (!worldOrFloor[i].equals(positions[i])) {
                positionMoved = true;
                break;
            }

        if (!positionMoved) return null;

        // The ids are kept in list order, so they line up with both the current and the snapshot
        // arrays.
        List<String> itemsId = new LinkedList<>();
        for (Item i : list) itemsId.add(i.getUid());

        // The first action carries the current positions and rotations. The second restores the
        // ones captured by start.
        return new Pair<>(
                new MoveAction(itemsId, worldOrFloor, getRotations(list)),
                new MoveAction(itemsId, positions, rotations)
        );
    }

    private float[] getRotations(List<Item> items) {
        float[] rotations = new float[items.size()];
        for (int i = 0; i < items.size(); i++)
            rotations[i] = items.get(i).getLayout(layout).getRotationY();
        return rotations;
    }

    private Vector3[] getPositions(List<Item> items) {
        Vector3[] positions = new Vector3[items.size()];
        for (int i = 0; i < items.size(); i++)
            positions[i] = getPosition(items.get(i), new Vector3());
        return positions;
    }

    private Vector3 getPosition(Item item, Vector3 position) {
        item.getLayout(layout).getPosition(position);

        // For points, x and y are replaced by the point's own coordinates, while z is kept from
        // the layout.
        if (item instanceof ItemPoint) {
            position.x = ((ItemPoint) item).getPoint(vector, true).x;
            position.y = vector.y;
        }

        return position;
    }

}
