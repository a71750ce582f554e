/*
 * Properties popup for a ground item that opens straight into its floor material editor, with an
 * empty placeholder as main content. Its header shows the ground's title with ids. While a texture
 * group is open, the header shows that group's title instead, and clicking it steps back through
 * the materials.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemUtilities;
import com.obrera.library.widget.editor.helper.HelperEditor;

public class ItemGroundPropertiesPopupView extends PropertiesPopupView<ItemGround> {

    public ItemGroundPropertiesPopupView(FragmentActivity context, HelperEditor helper, ItemProject itemProject, ItemGround item) {

        super(context, helper, itemProject, item);

        setContentView(new View(context), false);

        showMaterialProperties(R.string.path_or_lawn, item.getMaterialFloor());

        // Replaces the header set by showMaterialProperties with the ground's own title and no
        // click action.
        setTitle(null);
    }

    @Override
    protected void onTextureGroupChanged(TextureGroup textureGroup) {
        super.onTextureGroupChanged(textureGroup);
        setTitle(textureGroup);
    }

    private void setTitle(TextureGroup textureGroup) {
        setTitle(
            textureGroup == null ? ItemUtilities.INSTANCE.getTitleWithIds(getContext(), item) : textureGroup.getTitle(getContext()),
            textureGroup == null ? null : v -> goBackMaterials()
        );
    }

    @Override
    protected void resetHeaderViews() {
    }
}
