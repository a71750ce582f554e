/*
 * Inserts one or more items into a floor and then refreshes whichever editor view the provider
 * holds. The constructors store clones of the given items, the target floor's uid and one
 * insertion index per item. execute resolves the floor, adds a fresh clone of each stored item at
 * its index, and attaches ItemNs items, using HelperAttachWindow for windows. update must follow
 * execute, because it finds the added items by uid in the project tree, pushes them into the 2D
 * scene or queues their 3D models, and can select the last one.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;
import com.obrera.library.widget.editor.helper.HelperAttach;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class AddAction extends EditAction {

    /**
     * Parallel to positions: items[i] is inserted at positions[i], so both arrays must have the
     * same length.
     */
    private final Item[] items;
    private final String floorUid;
    private final int[] positions;
    /**
     * True only for the single-item constructors; it gates both selection and the onItemChanged
     * view switch in update.
     */
    private final boolean select;
    /**
     * Set only by the room-based constructor, and then stamped onto each ItemNs in execute.
     */
    private final String attachRoomId;

    /**
     * Indices continue after the parent floor's current children. For example, with 5 children and
     * 3 items the positions are 5, 6 and 7, so the items are appended in order.
     */
    public AddAction(Item[] items, ItemRoom itemRoom) {
        this(items, createPositions(itemRoom.getParentItem().getChildren().length, items.length), null, itemRoom);
    }

    public AddAction(Item[] items, int[] positions, ItemFloor itemFloor) {
        this(items, positions, itemFloor, null);
    }

    /**
     * Passes a null uid because several items are added, so no single target uid applies. When
     * itemFloor is null, the room's parent supplies the floor uid, so one of the two must be
     * non-null.
     */
    private AddAction(Item[] items, int[] positions, ItemFloor itemFloor, ItemRoom itemRoom) {
        super(null);

        this.select = false;
        this.floorUid = (itemFloor == null ? itemRoom.getParentItem() : itemFloor).getUid();
        this.positions = positions;
        this.items = new Item[items.length];

        for (int i = 0; i < items.length; i++) {
            this.items[i] = ItemCloner.clone(items[i], null, null);
        }

        this.attachRoomId = itemRoom != null ? itemRoom.getUid() : null;
    }

    /**
     * Appends at the end by using the floor's current child count as the index.
     */
    public AddAction(Item item, ItemFloor itemFloor) {
        this(item, itemFloor, itemFloor.getChildren().length);
    }

    /**
     * Keeps the item's uid as the action uid; select=true makes update select the new item.
     */
    public AddAction(Item item, ItemFloor itemFloor, int position) {
        super(item.getUid());

        this.items = new Item[]{ItemCloner.clone(item, null, null)};
        this.positions = new int[]{position};
        this.floorUid = itemFloor.getUid();
        this.select = true;
        this.attachRoomId = null;
    }

    @Override
    public void execute(EditActionProvider provider) {
        ItemFloor itemFloor = provider.getItem(floorUid);

        // Falls back when the stored floor uid no longer resolves, so the items still land on a
        // floor.
        if (itemFloor == null) {
            itemFloor = provider.itemProject.getActiveFloor();
        }

        HelperAttachWindow helperAttachWindow = new HelperAttachWindow();
        HelperAttach helperAttach = new HelperAttach();

        for (int ii = 0; ii < items.length; ii++) {
            // Each run inserts another clone, so the snapshots held in items are never placed into
            // the project tree themselves.
            Item item = ItemCloner.clone(items[ii], null, null);

            itemFloor.addItem(item, positions[ii]);

            // Ground items get their parent set explicitly. ItemNs items are instead attached to
            // the floor by a helper.
            if (item instanceof ItemGround) {
                item.setParentItem(itemFloor);
            } else if (item instanceof ItemNs) {
                // The room id is set before the helper runs, so attach sees it.
                if (attachRoomId != null) {
                    ((ItemNs) item).setAttachedTo(attachRoomId);
                }
                if (item instanceof ItemWindow) {
                    helperAttachWindow.attach(itemFloor, (ItemWindow) item, null);
                } else {
                    helperAttach.attach(itemFloor, (ItemNs) item);
                }
            }
        }
    }

    @Override
    public void update(final EditActionProvider provider) {
        Item createdItemSelect = null;

        // Clears any current selection first; like every select call here, this is a no-op unless
        // select is true.
        select(provider, null);

        final List<Item> list = new ArrayList<>();

        for (final Item addedItem : items) {
            final Item item = provider.getItem(addedItem.getUid());

            if (select) {
                onItemChanged(provider, item);
            }
            list.add(item);

            // Overwritten on each pass, so only the last added item ends up selected.
            createdItemSelect = item;
        }

        if (provider.scene2D != null) {
            for (final Item item : list) {
                provider.scene2D.add(item);
            }

            // In 2D the selection happens immediately. In 3D it waits until the models have loaded
            // in onNext.
            select(provider, createdItemSelect);
        }

        if (provider.scene3D != null) {
            final Item itemSelect = createdItemSelect;

            Model3DLoaderTask
                    .create(list.toArray(new Item[0]), provider.manager, provider.scene3D, select)
                    .subscribe(new Subscriber<Model3DInstance[]>() {
                        @Override
                        public void onNext(Model3DInstance[] model3DInstances) {
                            for (Item item : list) {
                                // A single wall rebuild covers all items, so the loop stops at the
                                // first window or ground item.
                                if (item instanceof ItemWindow || item instanceof ItemGround) {
                                    provider.scene3D.rebuildWalls(false);
                                    break;
                                }
                            }

                            provider.scene3D.invalidateShadowMap();
                            select(provider, itemSelect);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        // Load errors are swallowed, so neither the wall rebuild nor the selection
                        // happens.
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
    }

    /**
     * Only acts for single-item adds and when a helper exists; a null item clears the selection.
     */
    private void select(EditActionProvider provider, Item createdItemSelect) {
        if (select && provider.helper != null) {
            provider.helper.select(createdItemSelect);
        }
    }

    /**
     * Builds consecutive indices starting at offset, for example offset 2 and count 3 give {2, 3,
     * 4}.
     */
    private static int[] createPositions(int offset, int count) {
        final int[] positions = new int[count];

        for (int i = 0; i < count; i++) {
            positions[i] = offset + i;
        }

        return positions;
    }
}
