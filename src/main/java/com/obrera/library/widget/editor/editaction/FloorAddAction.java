/*
 * Inserts a stored floor clone at a given index in the project's floor list, then raises a
 * floors-modified event. execute rebuilds the ordered list and writes every floor back by index.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.builder.ItemCloner;

import java.util.ArrayList;
import java.util.List;

public class FloorAddAction extends EditAction {

    private final Integer number;
    private final ItemFloor itemFloor;

    public FloorAddAction(ItemFloor itemFloor, int number) {
        super(itemFloor.getUid());
        this.number = number;
        // Cloned at construction, so later edits to the passed floor do not change what is
        // inserted.
        this.itemFloor = ItemCloner.clone(itemFloor, null, null);
    }

    @Override
    public void execute(EditActionProvider provider) {
        List<ItemFloor> itemsFloor = new ArrayList<>();

        ItemFloor[] itemFloors = provider.itemProject.getFloorArray();

        for (int ii = 0; ii < itemFloors.length; ii++) {
            ItemFloor itemFloor = itemFloors[ii];

            // The new floor goes before the floor currently at that index. For example, floors [A,
            // B, C] with number 1 give [A, new, B, C]. A number of 3 or more never matches, so
            // nothing is inserted.
            if (ii == this.number) {
                itemsFloor.add(this.itemFloor);
            }

            itemsFloor.add(itemFloor);
        }

        // Each floor is rewritten at its new index, including one index past the old count.
        for (int ii = 0; ii < itemsFloor.size(); ii++) {
            provider.itemProject.setFloor(itemsFloor.get(ii), ii);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        provider.helper.postFloorsModifiedEvent();
    }
}
