/*
 * One row of the floors list: a title that selects the floor when tapped, a menu button with
 * rename, duplicate and remove, and a drag handle. The adapter binds it by chaining
 * setOnFloorActiveListener, setButtons and setItemFloor. The title and menu report to one
 * OnFloorModifyListener, and with a null listener nothing is reported. The active field marks the
 * project's selected floor and tints the default background, while the active view state from
 * HelperViewState, such as a press, switches the row to full theme colors. In read-only mode the
 * menu and handle are hidden.
 */
package com.obrera.library.widget.editor.popup.floors.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.widget.HelperViewState;
import com.obrera.library.widget.ImageButtonWithStates;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.TextViewWithStates;
import com.obrera.library.widget.drawable.Drawable;

public class FloorView extends FrameLayout {
    /**
     * Receives every floor action from the row and from the adapter, not only activation.
     */
    public interface OnFloorModifyListener {
        void onFloorActive(ItemFloor itemFloor);
        void onFloorClone(ItemFloor itemFloor);
        void onFloorCreate(ItemFloor itemFloor);
        void onFloorDelete(ItemFloor itemFloor);
        void onFloorEdit(ItemFloor itemFloor);
        void onFloorPositionChange(ItemFloor itemFloor, int originIndex, int newIndex);
    }

    private TextViewWithStates titleView;
    private ImageButtonWithStates buttonMenu;
    private ImageButtonWithStates grabButton;

    private OnFloorModifyListener listener = null;
    private ItemFloor itemFloor = null;
    /**
     * Decide whether the menu shows duplicate and remove; they are read each time the menu opens,
     * so setButtons may come before or after setItemFloor.
     */
    private boolean clone = false;
    private boolean delete = false;
    /**
     * Marks this row's floor as the project's active one; set by setItemFloor and by tapping the
     * title.
     */
    private boolean active = false;
    private final boolean readOnly;

    public FloorView(Context context, boolean readOnly) {
        super(context);

        View.inflate(context, R.layout.view_floor, this);

        titleView = findViewById(R.id.floor_title);
        titleView.setOnClickListener(v -> {
            // Tapping an already active floor does nothing; otherwise the row highlights itself at
            // once, before the listener hears of it.
            if (!active) {
                setActive(true);
                if (listener != null) listener.onFloorActive(itemFloor);
            }
        });
        // Every drawable state change of the title, such as pressing it, recolors the whole row.
        titleView.setOnDrawableStateChangedListener(this::resetColors);

        buttonMenu = findViewById(R.id.button_menu);
        grabButton = findViewById(R.id.grab_button);

        this.readOnly = readOnly;
        if (readOnly) {
            buttonMenu.setVisibility(GONE);

            // Without the menu button, the title's right margin is cleared so it fills the row.
            final LayoutParams textParams = (LayoutParams) titleView.getLayoutParams();
            textParams.rightMargin = 0;
            titleView.setLayoutParams(textParams);
        } else {
            setOnDrawableStateForButton(buttonMenu);
            buttonMenu.setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_menu, ContextCompat.getColor(getContext(), R.color.item_properties_label)));
            buttonMenu.setOnClickListener(v -> {
                PopupMenuTinted popupMenu = new PopupMenuTinted(getContext(), v, R.menu.floor, R.color.popupmenu_icon, item -> {
                    int id = item.getItemId();

                    if (id == R.id.action_rename) {
                        if (listener != null) listener.onFloorEdit(itemFloor);
                    } else if (id == R.id.action_duplicate) {
                        if (listener != null) listener.onFloorClone(itemFloor);
                    } else if (id == R.id.action_remove) {
                        if (listener != null) listener.onFloorDelete(itemFloor);
                    } else {
                        // Any other menu item is left unhandled by this callback.
                        return false;
                    }
                    return true;
                });

                popupMenu.setIcon(getContext(), R.id.action_rename, R.drawable.icon_edit);
                // Duplicate and remove are shown only as the adapter allowed through setButtons.
                popupMenu.setIcon(getContext(), R.id.action_duplicate, R.drawable.icon_clone).setVisible(clone);
                popupMenu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash).setVisible(delete);
                popupMenu.show();
            });

            // The handle icon is only set when editable, since setGrabButtonVisibility keeps the
            // handle hidden in read-only mode.
            grabButton.setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_drag_handle, ContextCompat.getColor(getContext(), R.color.item_properties_label)));
        }
    }

    public void setGrabButtonVisibility(int visibility) {
        grabButton.setVisibility(readOnly ? GONE : visibility);
    }

    private void setOnDrawableStateForButton(final ImageButtonWithStates view) {
        view.setOnDrawableStateChangedListener(() -> {
            // This local active is the button's own view state, not the row's floor; a pressed
            // button gets the catalog active color, others the row's default background.
            final boolean active = HelperViewState.getStateActive(view);

            Drawable.tint(view.getDrawable(), active ? 0xffffffff : ContextCompat.getColor(getContext(), R.color.item_properties_label));

            view.setBackgroundColor(active ? ContextCompat.getColor(getContext(), R.color.catalog_icon_active) : getDefaultColor());
        });
    }

    private void setActive(boolean active) {
        this.active = active;
        this.resetColors();
        this.invalidate();
    }

    private void resetColors() {
        // Uses the title's view state, and the active field only enters through getDefaultColor,
        // so a selected floor that is not pressed keeps its lighter tinted background and dark
        // text.
        boolean active = HelperViewState.getStateActive(titleView);

        this.titleView.setTextColor(active ? 0xffffffff : ContextCompat.getColor(getContext(), R.color.item_properties_text));
        final int backgroundColor = active ? ContextCompat.getColor(this.getContext(), R.color.main_theme_color) : getDefaultColor();

        buttonMenu.setBackgroundColor(backgroundColor);

        titleView.setBackgroundColor(backgroundColor);

        buttonMenu.setDrawableColor(active ? 0xffffffff : ContextCompat.getColor(this.getContext(), R.color.item_properties_label));
        grabButton.setBackgroundColor(backgroundColor);
        grabButton.setDrawableColor(active ? 0xffffffff : ContextCompat.getColor(this.getContext(), R.color.item_properties_label));
    }

    public FloorView setButtons(boolean clone, boolean delete) {
        this.clone = clone;
        this.delete = delete;
        return this;
    }

    private int getDefaultColor() {
        // Selected floor: the theme color blended with white at 0.25; any other floor: opaque
        // white.
        return active ? Colors.blendColors(ContextCompat.getColor(getContext(), R.color.main_theme_color), 0xffffffff, 0.25f) : 0xffffffff;
    }

    public FloorView setItemFloor(ItemFloor itemFloor, boolean active) {
        this.itemFloor = itemFloor;
        // A null floor clears the title; setActive then recolors the row.
        this.titleView.setText(itemFloor == null ? null : itemFloor.title);
        this.setActive(active);
        return this;
    }

    public FloorView setOnFloorActiveListener(OnFloorModifyListener listener) {
        this.listener = listener;
        return this;
    }
}
