/*
 * Lets the user pick a texture in two levels inside one two-column grid: first a list of texture
 * groups, then the textures of the chosen group. The view only swaps adapters and shows an
 * empty-state message. The paired TextureChooserViewModel holds the current group, the loaded
 * textures and the selection as LiveData, and this view observes them with the supplied lifecycle
 * owner. Favorite toggles go from the texture adapter to the popup view model, whose favorite list
 * flows back into the adapter. back() returns from textures to groups.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupViewModel;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsBaseAdapter;
import com.obrera.library.widget.editor.popup.properties.adapter.TextureGroupsAdapter;
import com.obrera.library.widget.editor.popup.properties.adapter.TexturesAdapter;

import java.util.List;

public class TextureChooserView extends FrameLayout {
    private final MessageHandler message;
    private final RecyclerView viewList;
    private final TextureChooserViewModel viewModel;
    private final TexturesAdapter adapterTextures;
    private final TextureGroupsAdapter adapterGroups;
    private final PropertiesPopupViewModel viewModelPopup;
    private final UserManager userManager;

    public TextureChooserView(Context context,
                              Formatter formatter,
                              TextureGroup[] textureGroups,
                              LifecycleOwner lifecycleOwner,
                              PropertiesPopupViewModel viewModelPopup,
                              UserManager userManager) {
        super(context);

        inflate(context, R.layout.view_texture_chooser, this);
        // The list is taken from the handler so both refer to the same RecyclerView.
        message = new MessageHandler(this, viewModelPopup);
        this.userManager = userManager;
        this.viewList = message.viewList;
        this.viewModelPopup = viewModelPopup;

        viewList.setLayoutManager(new GridLayoutManager(getContext(), 2));

        int padding = getResources().getDimensionPixelSize(R.dimen.editor_popup_content_padding);

        setPadding(padding, 0, padding, 0);

        String[] textureGroupLabels = new String[textureGroups.length];

        // Labels are resolved once here, in the same order as the groups.
        for (int a = 0; a < textureGroups.length; a++) {
            textureGroupLabels[a] = textureGroups[a].getTitle(context);
        }

        adapterTextures = new TexturesAdapter(context, formatter, viewModelPopup.bitmapTargetManager);
        adapterGroups = new TextureGroupsAdapter(formatter, viewModelPopup.bitmapTargetManager);
        adapterGroups.setList(textureGroups, textureGroupLabels, viewModelPopup.itemProject, null);

        // The view model subscribes to both adapters' click streams, so it must be built after
        // them.
        viewModel = new TextureChooserViewModel(context, adapterGroups, adapterTextures, viewModelPopup);
        viewModel.getGroup().observe(lifecycleOwner, this::onGroupChanged);
        viewModel.getTextures().observe(lifecycleOwner, this::onTexturesLoaded);
        viewModel.getTextureSelected().observe(lifecycleOwner, this::onTextureChanged);
        viewModelPopup.favoriteTextures().observe(lifecycleOwner, this::onFavoriteTexturesChanged);
        adapterTextures.favoriteToggled().subscribe(new RxSubscriberEmpty<Texture>() {
            @Override
            public void onNext(Texture texture) {
                viewModelPopup.toggleFavoriteTexture(texture);
            }
        });
    }

    private void onFavoriteTexturesChanged(List<Texture> textures) {
        adapterTextures.setListFavorite(textures);
    }

    /**
     * Applied to both adapters, whichever is attached, so swapping adapters does not lose the
     * selection.
     */
    private void onTextureChanged(Texture texture) {
        adapterTextures.setSelected(texture);
        adapterGroups.setSelected(texture);
    }

    public void reset() {
        viewModel.reset();
    }

    private void onGroupChanged(TextureGroup textureGroup) {
        // Showing the list first clears any empty-state message from the previous group.
        message.setVisible(false);

        // A null group means the group level.
        if (textureGroup == null) {
            viewList.setAdapter(adapterGroups);
        } else {
            // Inside a group the list stays hidden until onTexturesLoaded gets a non-empty result
            // or shows the empty message.
            viewModelPopup.insideTextureGroup.setValue(textureGroup);
            viewList.setVisibility(GONE);
            viewList.setAdapter(adapterTextures);
        }

        // Reapplies the selection after the adapter swap.
        onTextureChanged(viewModel.getTextureSelected().getValue());
    }

    /**
     * Only the favorites, recently used and user groups have an empty-state text, and the user one
     * depends on login; any other group gets no text.
     */
    private CharSequence getEmptyMessage() {
        TextureGroup group = viewModel.getGroup().getValue();

        //noinspection ConstantConditions
        if (group == TextureManager.GROUP_FAVORITES) {
            return StringUtils.fromHtml(getContext(), R.string.empty_texture_group_favorites);
        }

        if (group == TextureManager.GROUP_USED_LAST) {
            return StringUtils.fromHtml(getContext(), R.string.empty_texture_group_used_last);
        }

        if (group == TextureManager.GROUP_USER) {
            return StringUtils.fromHtml(getContext(), userManager.getIsLoggedIn() ?
                    R.string.empty_texture_group_user :
                    R.string.empty_texture_group_user_anonymous);
        }

        return "";
    }

    private void onTexturesLoaded(MaterialsBaseAdapter.MaterialsList<Texture> textures) {
        // A null value also arrives when the view model clears the list at the start of each group
        // change.
        if (textures == null || textures.isEmpty()) {
            // A result that arrives after back() has returned to the group list is not shown.
            if (viewList.getAdapter() == adapterTextures) {
                message.setMessage(getEmptyMessage()).setVisible(true);
            }
        } else {
            message.setVisible(false);
            adapterTextures.setList(textures, viewModelPopup.itemProject, null);
            onTextureChanged(viewModel.getTextureSelected().getValue());
        }
    }

    public boolean back() {
        // Returns false at the group level so the caller can handle back itself.
        if (viewList.getAdapter() != adapterTextures) {
            return false;
        }

        message.setVisible(false);
        viewList.setAdapter(adapterGroups);
        // The view model's group is left as it is; picking a group again sets it anew, and
        // LiveData dispatches even an unchanged value.
        viewModelPopup.insideTextureGroup.setValue(null);

        return true;
    }

    public LiveData<Texture> getTextureClicked() {
        return viewModel.getTextureClicked();
    }

    /**
     * Switches between the empty-state message and the list; setVisible leaves exactly one of them
     * visible.
     */
    private static class MessageHandler {
        private final PropertiesPopupViewModel viewModel;
        private final View viewContainer;
        private final TextView viewMessage;
        private final RecyclerView viewList;

        private MessageHandler(View parent, PropertiesPopupViewModel viewModel) {
            this.viewModel = viewModel;
            this.viewContainer = parent.findViewById(R.id.message_container);
            this.viewMessage = parent.findViewById(R.id.message);
            this.viewList = parent.findViewById(R.id.list);
        }

        private MessageHandler setMessage(CharSequence message) {
            // Links in the message become clickable spans handled by the popup view model.
            SpanUtils.setTextWithLinks(viewMessage, SpanUtils.setClickListenersOnLinks(message, viewModel::handleLink, null, true));
            return this;
        }

        private MessageHandler setVisible(boolean visible) {
            viewContainer.setVisibility(visible ? VISIBLE : GONE);
            viewList.setVisibility(visible ? GONE : VISIBLE);
            return this;
        }
    }
}
