/*
 * Holds the texture chooser's state as LiveData and ties it to the adapters and the popup view
 * model. A group click sets group. Each group change resets the selection to the popup's current
 * texture, clears the texture list and requests a new one, and a result is kept only if its group
 * is still current. A texture click records the texture as used and sets both the selected and the
 * clicked texture.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupViewModel;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsBaseAdapter;
import com.obrera.library.widget.editor.popup.properties.adapter.TextureGroupsAdapter;
import com.obrera.library.widget.editor.popup.properties.adapter.TexturesAdapter;

class TextureChooserViewModel {
    private final Context context;
    private final MutableLiveData<TextureGroup> group = new MutableLiveData<>();
    private final MutableLiveData<MaterialsBaseAdapter.MaterialsList<Texture>> textures = new MutableLiveData<>();
    private final MutableLiveData<Texture> textureSelected = new MutableLiveData<>();
    /**
     * Changes only on a user click, while textureSelected also follows the popup's current
     * texture.
     */
    private final MutableLiveData<Texture> textureClicked = new MutableLiveData<>();
    private final PropertiesPopupViewModel viewModelPopup;

    TextureChooserViewModel(Context context,
                            TextureGroupsAdapter adapterGroups,
                            TexturesAdapter adapterTextures,
                            PropertiesPopupViewModel viewModelPopup) {
        this.viewModelPopup = viewModelPopup;
        this.context = context;
        adapterGroups.materialChanged().subscribe(new RxSubscriberEmpty<TextureGroup>() {
            @Override
            public void onNext(TextureGroup textureGroup) {
                group.setValue(textureGroup);
            }
        });
        adapterTextures.materialChanged().subscribe(new RxSubscriberEmpty<Texture>() {
            @Override
            public void onNext(Texture texture) {
                viewModelPopup.usedTexture(texture);
                textureSelected.setValue(texture);
                textureClicked.setValue(texture);
            }
        });

        // observeForever reacts without a lifecycle, so group changes load textures even while no
        // view is observing.
        group.observeForever(this::onGroupChanged);
        viewModelPopup.texture.observeForever(this::onTextureDefaultChanged);
    }

    LiveData<TextureGroup> getGroup() {
        return group;
    }

    LiveData<Texture> getTextureSelected() {
        return textureSelected;
    }

    LiveData<Texture> getTextureClicked() {
        return textureClicked;
    }

    LiveData<MaterialsBaseAdapter.MaterialsList<Texture>> getTextures() {
        return textures;
    }

    private void onTextureDefaultChanged(Texture texture) {
        textureSelected.setValue(texture);
    }

    void reset() {
        // Setting null dispatches onGroupChanged(null) and returns the view to the group list.
        group.setValue(null);
    }

    private void onGroupChanged(TextureGroup textureGroup) {
        onTextureDefaultChanged(viewModelPopup.texture.getValue());
        // Clearing first keeps the previous group's list from showing while the new one loads.
        textures.setValue(null);

        //noinspection ConstantConditions
        viewModelPopup.getTextureList(context, textureGroup).subscribe(new RxSubscriberEmpty<MaterialsBaseAdapter.MaterialsList<Texture>>() {
            @Override
            public void onNext(MaterialsBaseAdapter.MaterialsList<Texture> textureMaterialsList) {
                // Identity check drops a result for a group the user has already left.
                if (textureGroup == group.getValue()) {
                    textures.setValue(textureMaterialsList);
                }
            }
        });
    }
}
