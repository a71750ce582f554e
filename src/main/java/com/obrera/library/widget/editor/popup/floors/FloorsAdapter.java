/*
 * Feeds a project's floors into a list view, one FloorView per floor, plus a trailing add-floor
 * button while there are fewer than three floors and the list is editable. Rows are backed by a
 * private copy of the project's (id, floor) pairs, refreshed by setItemProject or
 * resetItemProject. Dragging swaps entries in that copy and forwards the final move to the
 * OnFloorModifyListener, which also receives every per-floor action. Creating a floor posts a
 * DialogEvent for the FloorEdit dialog on the event bus.
 */
package com.obrera.library.widget.editor.popup.floors;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.popup.floors.view.FloorButtonView;
import com.obrera.library.widget.editor.popup.floors.view.FloorView;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class FloorsAdapter extends BaseAdapter {

    /**
     * Returned by getItemId for positions outside the floor list, including the add-floor row.
     */
    private final int INVALID_ID = -1;
    /**
     * Pairs of floor id and floor, copied from the project on each setItemProject call; the ids in
     * first back the stable ids.
     */
    private final List<Pair<Integer, ItemFloor>> list = new ArrayList<>();
    private ItemProject itemProject = null;
    private FloorView.OnFloorModifyListener listener = null;
    private final boolean readOnly;
    private final Bus bus;

    public FloorsAdapter(Bus bus, boolean readOnly) {
        this.bus = bus;
        this.readOnly = readOnly;
    }

    public void resetItemProject() {
        // Rebuilds from the stored project, so setItemProject must have been called first;
        // otherwise the null project is dereferenced.
        setItemProject(itemProject, listener);
    }

    public void setItemProject(ItemProject newProject, FloorView.OnFloorModifyListener listener) {
        this.itemProject = newProject;
        this.listener = listener;
        this.list.clear();
        this.list.addAll(newProject.getFloors(false));

        notifyDataSetChanged();
    }

    public boolean ableToDraggingItem(Object item) {
        // The add-floor row has a null item, so it can never be dragged, and a single floor has
        // nothing to reorder.
        return item != null && !readOnly && list.size() > 1;
    }

    @Override
    public int getCount() {
        // With 2 editable floors the count is 3, the last row being the add-floor button; at 3
        // floors, or in read-only mode, no button row is added.
        return list.size() + (list.size() < 3 && !readOnly ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Null for the add-floor row at position list.size().
        return position >= list.size() ? null : list.get(position).second;
    }

    @Override
    public long getItemId(int position) {
        return position < 0 || position >= list.size() ? INVALID_ID : list.get(position).first;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Type 0 is a floor row and type 1 the add-floor button; views are only built here
            // when there is no recycled view to reuse.
            if (getItemViewType(position) == 0) {
                convertView = new FloorView(parent.getContext(), readOnly);
                ((FloorView) convertView).setGrabButtonVisibility(list.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                convertView = new FloorButtonView(parent.getContext());
                ((FloorButtonView) convertView).setText(R.string.add_floor);
                TextView.setCompoundDrawablesRelativeWithIntrinsicBounds((FloorButtonView)convertView,
                        Drawable.vector(convertView.getContext(), R.drawable.icon_plus, ContextCompat.getColor(convertView.getContext(), R.color.drawer_text)),
                        null, null, null);
                ((FloorButtonView) convertView).setHeight((int) parent.getResources().getDimension(R.dimen.drawer_button_size));
                // Project and listener are read when the button is clicked, not when it is built,
                // so a recycled button follows the current project. The dialog's result hands its
                // first element to onFloorCreate.
                convertView.setOnClickListener(view -> bus.post(new DialogEvent<>(FloorEdit.class, null, result -> {
                    if (listener != null) listener.onFloorCreate(result.first);
                }, itemProject)));
            }
        }
        // Binding runs for both new and recycled floor views, so grab visibility and menu options
        // are reset each time, since the floor count may have changed. Duplicate is offered below
        // three floors and remove above one; the row shows as active when it holds the project's
        // active floor.
        if (getItemViewType(position) == 0 && convertView instanceof FloorView) {
            ItemFloor itemFloor = list.get(position).second;

            convertView.setVisibility(View.VISIBLE);

            ((FloorView) convertView).setGrabButtonVisibility(list.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            ((FloorView) convertView)
                    .setOnFloorActiveListener(listener)
                    .setButtons(list.size() < 3, list.size() > 1)
                    .setItemFloor(itemFloor, itemFloor == itemProject.getActiveFloor());
        }
        return convertView;
    }

    public void swapElements(int indexOne, int indexTwo) {
        // Reorders only the adapter's copy; the project itself learns of a move only through
        // moveItemToNewPosition.
        Pair<Integer, ItemFloor> temp = list.get(indexOne);
        list.set(indexOne, list.get(indexTwo));
        list.set(indexTwo, temp);
    }

    public void moveItemToNewPosition(Object item, int originIndex, int newIndex) {
        // Needs a listener set by setItemProject; the cast assumes item came from getItem.
        listener.onFloorPositionChange((ItemFloor) item, originIndex, newIndex);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last floor is the button row.
        return position == list.size() ? 1 : 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the floor ids from the pairs, not positions.
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
