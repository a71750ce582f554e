/*
 * Lists the project's floors in a ListView through FloorsAdapter, which calls back into the
 * OnFloorModifyListener methods below. Each handler records a pair of actions with the helper:
 * first the change, then the action that undoes it. It then reports a statistics event and resets
 * the adapter so the list shows the changed project. Renaming is the exception: it sets the title
 * directly and saves without a history entry. Deleting and renaming open dialogs through the bus,
 * so their work runs later, in the dialog callbacks.
 */
package com.obrera.library.widget.editor.popup.floors;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor;
import com.obrera.library.widget.editor.editaction.FloorActiveAction;
import com.obrera.library.widget.editor.editaction.FloorAddAction;
import com.obrera.library.widget.editor.editaction.FloorChangePositionAction;
import com.obrera.library.widget.editor.editaction.FloorRemoveAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.floors.view.FloorView;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The floors of the project: choose the active floor, add, duplicate, rename and remove floors.
 * Every change goes into the editor history.
 */
@SuppressLint("ViewConstructor")
public class FloorsPopupView extends PopupView implements FloorView.OnFloorModifyListener {

    /**
     * Set by Application.inject in the constructor; it must be set before the adapter is built,
     * because the adapter receives it.
     */
    @Inject protected Bus bus;

    private final HelperEditor helper;
    private final ItemProject itemProject;
    private final FloorsAdapter adapter;

    public FloorsPopupView(FragmentActivity activity, HelperEditor helper, ItemProject itemProject) {
        super(activity);
        Application.inject(this);

        this.helper = helper;
        this.itemProject = itemProject;

        setTitle(activity.getString(R.string.floors), null);

        final ListView listView = new ListView(activity);
        listView.setDivider(null);
        // The adapter gets the editor's read-only flag at construction; it is not updated later.
        adapter = new FloorsAdapter(bus, helper.isReadOnly());
        adapter.setItemProject(itemProject, this);
        listView.setAdapter(adapter);
        setContentView(listView, false);
    }

    /**
     * Called after every change so the adapter re-reads the project's floors.
     */
    public void reset() {
        adapter.resetItemProject();
    }

    @Override
    public void onFloorActive(ItemFloor itemFloor) {
        final ItemFloor active = itemProject.getActiveFloor();
        // The undo action restores the floor that was active before, or null when none was.
        helper.addHistoryAction(new FloorActiveAction(itemFloor.getUid()), new FloorActiveAction(active == null ? null : active.getUid()), true);
        helper.helperStatistics.editorFloorsChanged(StatisticsEventEditor.FloorAction.active);
        reset();
    }

    @Override
    public void onFloorClone(ItemFloor itemFloor) {
        final Integer position = itemProject.getFloorNumber(itemFloor);
        // Stops when the floor is not in the project or no floor number is free. Otherwise the
        // copy goes right after the original, so duplicating floor 2 inserts the copy at 3.
        if (position == null || itemProject.getNextFreeFloorNumber() == null) return;
        final ItemFloor clone = ItemCloner.clone(itemFloor, null, helper.getProviderUid());
        // Undo removes the copy by its own uid, leaving the original alone.
        helper.addHistoryAction(new FloorAddAction(clone, position + 1), new FloorRemoveAction(clone.getUid()), true);
        helper.helperStatistics.editorFloorsChanged(StatisticsEventEditor.FloorAction.duplicate);
        reset();
    }

    @Override
    public void onFloorCreate(ItemFloor itemFloor) {
        // The next free floor number both limits and places the new floor; null means none is free
        // and nothing is added.
        final Integer position = itemProject.getNextFreeFloorNumber();
        if (position == null) return;
        helper.addHistoryAction(new FloorAddAction(itemFloor, position), new FloorRemoveAction(itemFloor.getUid()), true);
        helper.helperStatistics.editorFloorsChanged(StatisticsEventEditor.FloorAction.create);
        reset();
    }

    @Override
    public void onFloorDelete(ItemFloor itemFloor) {
        ConfirmDeleteMessage.show(bus, itemFloor.title, confirmed -> {
            // The position is read when the user confirms, so undo puts the floor back where it
            // was at that moment.
            final Integer position = itemProject.getFloorNumber(itemFloor);
            // A null or false answer means the deletion was not confirmed.
            if (confirmed == null || !confirmed || position == null) return;
            helper.addHistoryAction(new FloorRemoveAction(itemFloor.getUid()), new FloorAddAction(itemFloor, position), true);
            helper.helperStatistics.editorFloorsChanged(StatisticsEventEditor.FloorAction.remove);
            reset();
        });
    }

    @Override
    public void onFloorEdit(ItemFloor itemFloor) {
        // The dialog gets the floor and answers with the floor and the new title; the title is set
        // on the floor returned in the pair.
        bus.post(new DialogEvent<Pair<ItemFloor, String>>(FloorEdit.class, null, result -> {
            result.first.title = result.second;
            // Renaming writes the title in place and saves, with no history action, so it cannot
            // be undone from the history.
            helper.save(false);
            helper.helperStatistics.editorFloorsChanged(StatisticsEventEditor.FloorAction.rename);
            reset();
        }, itemFloor));
    }

    @Override
    public void onFloorPositionChange(ItemFloor itemFloor, int originIndex, int newIndex) {
        // Undo moves the floor back from newIndex to originIndex.
        helper.addHistoryAction(new FloorChangePositionAction(itemFloor.getUid(), newIndex), new FloorChangePositionAction(itemFloor.getUid(), originIndex), true);
        helper.helperStatistics.editorFloorsChanged(StatisticsEventEditor.FloorAction.ordering);
        reset();
    }
}
