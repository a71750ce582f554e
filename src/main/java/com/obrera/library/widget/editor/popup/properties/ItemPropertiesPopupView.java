/*
 * Builds a vertical body for the popup. It holds an optional horizontal strip of material sets,
 * then the inputs from addProperties, then the material views that resetMaterials rebuilds.
 * Subclasses change the inputs and the materials through addProperties, getMaterials and
 * setupMaterialView. Each edit calls postChanged with one action holding the old value and one
 * holding the new. resetHeaderViews sets the title and refreshes the materials; the constructor
 * calls it once everything exists. addProperties runs inside this constructor, so an override runs
 * before its own subclass's constructor body.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.annotation.SuppressLint;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSets;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemUtilities;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.editor.editaction.MaterialSetAction;
import com.obrera.library.widget.editor.editaction.WallThicknessAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialSetsAdapter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.functions.Action1;

/**
 * Properties of an item that is not a ground: its material sets, when the model has several, the
 * thickness of a room's wall, and its editable materials; a material opens the material pages.
 */
@SuppressLint("ViewConstructor")
public class ItemPropertiesPopupView extends PropertiesPopupView<Item> {

    /**
     * These are set by Application.inject only after the super constructor has returned.
     */
    @Inject protected Bus bus;
    @Inject protected Formatter formatter;
    @Inject protected BuiltInDataManager builtInDataManager;

    /**
     * Assigned after addProperties has run; resetMaterials clears and refills it.
     */
    protected final LinearLayout viewMaterials;

    public ItemPropertiesPopupView(FragmentActivity context, HelperEditor helper, ItemProject itemProject, Item item) {
        super(context, helper, itemProject, item);
        Application.inject(this);

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final int padding = getResources().getDimensionPixelSize(R.dimen.editor_popup_content_padding);
        content.setPadding(padding, 0, padding, padding);

        final ItemMaterialSets sets = item instanceof ItemNs ? ((ItemNs) item).getMaterialSets() : null;
        // The strip appears only for an ItemNs whose model has more than one material set; with
        // one set or none there is nothing to choose.
        if (sets != null && sets.get() != null && sets.get().length > 1) {
            final ItemNs itemNs = (ItemNs) item;
            final RecyclerView viewSets = new RecyclerView(context);
            viewSets.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The highlighted set is the item's chosen set, or the default set when none has been
            // chosen.
            viewSets.setAdapter(new MaterialSetsAdapter(sets, itemNs.getMaterialSet() == null ? sets.getDefault() : itemNs.getMaterialSet(), materialSet -> {
                // Undo restores the set chosen before; the materials are then rebuilt because they
                // depend on the chosen set.
                postChanged(bus, new MaterialSetAction(itemNs, itemNs.getMaterialSet()), new MaterialSetAction(itemNs, materialSet));
                resetMaterials();
            }));
            content.addView(viewSets, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Runs between the set strip and the materials, so its inputs sit between them.
        addProperties(content);

        viewMaterials = new LinearLayout(context);
        viewMaterials.setOrientation(LinearLayout.VERTICAL);
        content.addView(viewMaterials, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(content, false);
        // Runs last because it fills viewMaterials, which exists only from here on.
        resetHeaderViews();
    }

    /**
     * The inputs above the materials: a wall of a room has its thickness.
     */
    protected void addProperties(LinearLayout content) {
        // Only a wall whose parent is a room gets a thickness input; other items add no inputs
        // here.
        if (item instanceof ItemWall && item.getParentItem() instanceof ItemRoom) {
            final ItemWall wall = (ItemWall) item;
            final ItemRoom room = (ItemRoom) wall.getParentItem();
            // Both actions carry the room's raw walls thickness, while the undo action also keeps
            // the wall's current thickness. Both values are cast to long, so 12.7 becomes 12.
            content.addView(createInputCentimeters(R.string.wall_thickness, wall.thickness, thickness -> postChanged(bus,
                    new WallThicknessAction(wall, (long) wall.thickness, (long) room.getWallsThicknessRaw()),
                    new WallThicknessAction(wall, thickness, (long) room.getWallsThicknessRaw()))));
        }
    }

    /**
     * A length in centimetres (a thickness or a height), within the limits WallThicknessAction
     * keeps.
     */
    protected PropertiesInputView createInputCentimeters(int label, float value, Action1<Long> changed) {
        // Values are limited to 5 to 1000 centimetres.
        final PropertiesInputView input = new PropertiesInputView(getContext())
                .setRange(5, 1000)
                .setValue(value, false)
                .setLabel(getContext().getString(label), getContext().getString(R.string.centimeters_short));
        // Each value from the input is cast to long before it is passed on, so 12.9 becomes 12;
        // the subscription is kept in the base class's subscriptions.
        subscriptions.add(input.changed().subscribe(thickness -> changed.call((long) thickness)));
        return input;
    }

    protected ItemMaterial[] getMaterials() {
        // An ItemNs gets its editable materials from the built-in data; any other item gives its
        // own materials.
        return item instanceof ItemNs ? ((ItemNs) item).getMaterialsEditable(builtInDataManager) : item.getMaterials();
    }

    protected void resetMaterials() {
        // Cleared first, so repeated resets do not stack up views.
        viewMaterials.removeAllViews();
        final ItemMaterial[] materials = getMaterials();
        // A null list leaves the materials section empty.
        if (materials == null) return;
        for (ItemMaterial material : materials) {
            final MaterialView view = new MaterialView(getContext(), true, R.dimen.material_image_big, formatter, viewModel.bitmapTargetManager);
            setupMaterialView(view, material);
            // A click opens the material pages for the material this view shows.
            view.setOnClickListener(v -> showMaterialProperties(R.string.material, material));
            viewMaterials.addView(view);
        }
    }

    protected void setupMaterialView(MaterialView view, ItemMaterial material) {
        view.setMaterial(material, material.name, null);
    }

    @Override
    protected void resetHeaderViews() {
        setTitle(ItemUtilities.INSTANCE.getTitleWithIds(getContext(), item), null);
        resetMaterials();
    }
}
