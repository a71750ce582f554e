/*
 * Switches the unit system on the given manager, then invalidates the 2D text that shows sizes.
 * execute touches only the manager; update resets the drawables of every room on every floor and
 * every ruler, so their text is re-rendered in the new unit.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.metricunit.MetricUnit;

public class MetricUnitChangeAction extends EditAction {

    private final MetricUnitManager manager;
    private final MetricUnit metricUnit;

    public MetricUnitChangeAction(String uid, MetricUnit metricUnit, MetricUnitManager manager) {
        super(uid);
        this.metricUnit = metricUnit;
        this.manager = manager;
    }

    @Override
    public void execute(EditActionProvider provider) {
        // The unit is stored on the manager rather than on a project item.
        manager.set(metricUnit);
    }

    @Override
    public void update(EditActionProvider provider) {
        // Only the 2D scene shows this text, so there is nothing to refresh in 3D.
        if (provider.scene2D == null) {
            return;
        }

        //Invalidate models size text
        for (ItemFloor floor : provider.itemProject.getFloorArray()) {
            // Null floor slots are skipped; only ItemRoom children are reset.
            if (floor != null) {
                for (Item item : floor.getChildren()) {
                    if (item instanceof ItemRoom) {
                        ((ItemRoom) item).resetDrawables();
                    }
                }
            }
        }

        //Invalidate ruler text
        for (final ItemRuler ruler : provider.helper.getRulers().get()) {
            // Rulers are read from the helper, not from the project tree, so each one is reset
            // here.
            ruler.reset();
        }
    }
}
