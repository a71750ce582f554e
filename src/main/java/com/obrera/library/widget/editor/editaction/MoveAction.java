/*
 * Moves one or more items to new positions and Y rotations, then refreshes the walls and views
 * that depend on them. Uids, positions and rotations are kept as three parallel sequences, so
 * entry i of each belongs to the same item. execute makes two passes over the items, sharing one
 * layout buffer and the attach helpers: the first places every item except ItemNs items, rooms
 * touched by the move have their walls reset between the passes, and the second places and
 * attaches the ItemNs items. update then redraws the 3D scene or, when there is none, the 2D plan.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.helper.HelperAttach;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

import java.util.ArrayList;
import java.util.List;

public class MoveAction extends EditAction {
    /**
     * Uids of the moved items; element i is paired with positions[i] and rotations[i], so both
     * arrays must be at least as long as this list.
     */
    private final List<String> list = new ArrayList<>();
    private final Vector3[] positions;
    private final float[] rotations;

    public MoveAction(String uid, Vector3 position, float rotation) {
        super(uid);
        list.add(uid);
        positions = new Vector3[] { position };
        rotations = new float[] { rotation };
    }

    public MoveAction(List<String> list, Vector3[] positions, float[] rotations) {
        // The first uid becomes the action's uid, or null for an empty list. The uids are copied
        // into this action's own list, but both arrays are kept as given, so later writes to them
        // by the caller change what this action applies.
        super(list.isEmpty() ? null : list.get(0));
        this.list.addAll(list);
        this.positions = positions;
        this.rotations = rotations;
    }

    @Override
    public void execute(EditActionProvider provider) {
        ItemLayout layout = new ItemLayout();
        HelperAttach attach = new HelperAttach();
        HelperAttachWindow attachWindow = new HelperAttachWindow();

        // move free items first, then rebuild room walls, then attach wall-mounted items to the new walls
        execute(layout, provider, attach, attachWindow, false);
        executeResetWalls(provider);
        execute(layout, provider, attach, attachWindow, true);
    }

    @Override
    public void update(EditActionProvider provider) {
        if (provider.scene3D != null) {
            // single is true only when exactly one item moves, and it is passed to modifyLayout. A
            // window sets resetDoorsWindows and a point or ground sets resetWalls; either one
            // triggers rebuildWalls, whose argument is true only when resetWalls is set. Example:
            // moving one window alone gives single true and rebuildWalls(false).
            boolean single = list.size() == 1, resetWalls = false, resetDoorsWindows = false;

            for (String uid : list) {
                Item item = provider.getItem(uid);
                provider.scene3D.modifyLayout(item, single);

                if (!resetDoorsWindows && item instanceof ItemWindow) {
                    resetDoorsWindows = true;
                }

                if (item instanceof ItemPoint || item instanceof ItemGround) {
                    resetWalls = true;
                }
            }

            if (resetDoorsWindows || resetWalls) {
                provider.scene3D.rebuildWalls(resetWalls);
            }

            // The shadow map is invalidated on every 3D update, whether or not walls were rebuilt.
            provider.scene3D.invalidateShadowMap();
        } else if (provider.scene2D != null) {
            for (String uid : list) {
                Item item = provider.getItem(uid);
                // A point is replaced by its parent's parent, or by null if either link is
                // missing, so moving a point resets the walls of the ground two levels up.
                if (item instanceof ItemPoint) {
                    item = item.getParentItem();
                    if (item != null) {
                        item = item.getParentItem();
                    }
                }

                if (item instanceof ItemGround) {
                    // Rooms rebuild their walls from their own children, and other grounds use
                    // resetWalls.
                    if (item instanceof ItemRoom) {
                        ItemRoom room = (ItemRoom) item;
                        room.setWalls(room.getChildren());
                    } else {
                        ((ItemGround) item).resetWalls();
                    }
                }
            }

            // The whole project is pushed to the 2D scene again; subscribe() is needed to start
            // that work.
            provider.scene2D.setProject(provider.itemProject, provider.helper.getRulers(), provider.helper.isReadOnly(), false).subscribe();
        }
    }

    /**
     * Runs one pass over all items in list order, looking up each item by its uid.
     */
    private void execute(ItemLayout layout, EditActionProvider provider, HelperAttach attach, HelperAttachWindow attachWindow, boolean onwallOnly) {
        for (int i = 0; i < list.size(); i++) {
            execute(layout, provider, attach, attachWindow, onwallOnly, provider.getItem(list.get(i)), positions[i], rotations[i]);
        }
    }

    /**
     * Resets the walls of each room that owns a moved point or wall, or that was moved itself.
     * resetWallsList makes each room reset only once, even when several of its points move, and
     * grounds that are not ItemRoom are skipped.
     */
    private void executeResetWalls(EditActionProvider provider) {
        List<ItemRoom> resetWallsList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            Item item = provider.getItem(list.get(i));
            ItemGround ground;

            if (item instanceof ItemPoint) {
                ground = ((ItemPoint) item).getParentGround();
            } else if (item instanceof ItemWall) {
                ground = ((ItemWall) item).getParentGround();
            } else if (item instanceof ItemGround) {
                ground = (ItemGround) item;
            } else {
                ground = null;
            }

            if (ground instanceof ItemRoom && !resetWallsList.contains(ground)) {
                ground.resetWalls();
                resetWallsList.add((ItemRoom) ground);
            }
        }

    }

    /**
     * Null items are ignored. onwallOnly picks the pass: false handles every item except ItemNs,
     * and true handles only ItemNs.
     */
    private void execute(ItemLayout tempLayout, EditActionProvider provider, HelperAttach attach, HelperAttachWindow attachWindow, boolean onwallOnly, Item item, Vector3 position, float rotation) {
        if (item == null) return;
        if (onwallOnly && !(item instanceof ItemNs)) return;
        if (!onwallOnly && item instanceof ItemNs) return;

        // A point takes only x and y from the position; its z and the rotation are ignored, and no
        // layout is set.
        if (item instanceof ItemPoint) {
            ((ItemPoint) item).setPoint(position.x, position.y, true);
            return;
        }

        // The current layout is read into the shared tempLayout, given the new position and Y
        // rotation, and written back.
        item.setLayout(item.getLayout(tempLayout).setPosition(position.x, position.y, position.z).setRotationY(rotation));

        // ItemNs items are then attached against the floor that holds them, windows through the
        // window helper and other ItemNs items through the general one.
        if (item instanceof ItemNs) {
            ItemFloor floorItem = provider.itemProject.getItemFloor(item);

            if (item instanceof ItemWindow) {
                attachWindow.attach(floorItem, (ItemWindow) item, null);
            } else {
                attach.attach(floorItem, (ItemNs) item);
            }
        }
    }
}
