/*
 * Holds the data and actions behind the material editor of one item's properties popup. Its
 * LiveData fields carry the open texture group, a texture and the colour groups to observers. Its
 * methods load texture lists and colour groups, track used and favourite textures, and handle
 * links shown in the pages. A clone of the item taken at construction lets dispose report the
 * finished edit with both states, after it flushes any pending colour and destroys the bitmap
 * targets.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.Color;
import com.obrera.library.model.ColorGroup;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.editorcollection.EditorCollectionLive;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.model.manager.ColorManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsBaseAdapter;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PropertiesPopupViewModel extends ViewModel {

    public final MutableLiveData<TextureGroup> insideTextureGroup = new MutableLiveData<>();
    public final MutableLiveData<Texture> texture = new MutableLiveData<>();
    public final MutableLiveData<List<Pair<ColorGroup, List<Color>>>> colors = new MutableLiveData<>();

    public final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    public final ItemProject itemProject;
    private final Item item;
    private final HelperEditor helper;
    private final TextureManager textureManager;
    private final MenuManager menuManager;
    private final ColorManager colorManager;
    private final EditorCollectionLive<? super Texture> texturesFavorite;
    private final Item itemOld;
    /**
     * A colour that was chosen but not yet recorded as used, or null when none is pending.
     */
    private Integer color = null;

    PropertiesPopupViewModel(HelperEditor helper, ItemProject itemProject, Item item) {
        this.itemProject = itemProject;
        this.item = item;
        this.helper = helper;

        this.textureManager = Application.get(TextureManager.class);
        this.menuManager = Application.get(MenuManager.class);
        this.colorManager = Application.get(ColorManager.class);

        this.texturesFavorite = textureManager.createFavoriteTexturesLive();
        // Snapshot taken before any edit, passed together with the live item to the statistics
        // helper in dispose.
        this.itemOld = ItemCloner.clone(item, null, null);
    }

    /**
     * Each emission of grouped-by-legacy textures becomes a two-section list. The first section
     * holds data.first under the group's title, or under "?" when no group is given, and the
     * second holds data.second under the legacy title.
     */
    public Observable<MaterialsBaseAdapter.MaterialsList<Texture>> getTextureList(Context context, TextureGroup textureGroup) {
        return textureManager
            .getTexturesGroupedByLegacy(textureGroup, itemProject)
            .map(data -> new MaterialsBaseAdapter.GroupedListBuilder<Texture>()
                .add(textureGroup == null ? "?" : textureGroup.getTitle(context), data.first)
                .add(context.getString(R.string.legacy), data.second)
                .build()
            );
    }

    /**
     * true returns the user's own groups, and false returns the full set from
     * getTextureGroups(false).
     */
    public TextureGroup[] getTextureGroups(boolean recent) {
        return recent ? textureManager.getTextureGroupsMy() : textureManager.getTextureGroups(false);
    }

    public void usedTexture(Texture texture) {
        textureManager.addUsedTexture(texture);
    }

    public void toggleFavoriteTexture(Texture texture) {
        texturesFavorite.toggle(texture);
    }

    public LiveData<List<Texture>> favoriteTextures() {
        // The double cast changes only the static type, and the same live collection is returned.
        return (LiveData<List<Texture>>) (LiveData) texturesFavorite;
    }

    public void handleLink(String link) {
        // Only the login link, matched ignoring case, does anything: it opens the login screen
        // with the texture chooser as source and logs a sign-in statistics event. Any other link
        // is ignored.
        if ("p5d://login".equalsIgnoreCase(link)) {
            final Bundle args = new Bundle();
            args.putString("source", StatisticsEventAuthentication.Source.texture_chooser.name());
            new ContentRequestBuilder(Login.class, args)
                .setPreviousActive(menuManager)
                .request();
            StatisticsEventAuthentication.INSTANCE.authentication(StatisticsEventAuthentication.Form.sign_in, StatisticsEventAuthentication.Source.texture_chooser);
        }
    }

    public LiveData<List<Pair<ColorGroup, List<Color>>>> getColors() {
        // Setting null first lets observers see that a reload is under way. Results arrive through
        // postValue, which works from whatever thread the observable emits on, and an error yields
        // an empty list so the value does not stay null. Each call returns the same LiveData.
        colors.setValue(null);
        colorManager.getGroupsWithColors(itemProject).subscribe(new Subscriber<List<Pair<ColorGroup, List<Color>>>>() {
            @Override
            public void onError(Throwable e) {
                colors.postValue(new LinkedList<>());
            }

            @Override
            public void onNext(List<Pair<ColorGroup, List<Color>>> list) {
                colors.postValue(list);
            }

            @Override
            public void onCompleted() {

            }
        });

        return colors;
    }

    public void setLastUsedColor(Integer color) {
        this.color = color;
    }

    public void consumeLastUsedColor() {
        // Records the colour once, reloads the colour groups so they reflect it, and then clears
        // it so a second call does nothing.
        if (this.color != null) {
            colorManager.addUsed(new Color(this.color));
            getColors();
            this.color = null;
        }
    }

    public void dispose() {
        consumeLastUsedColor();
        bitmapTargetManager.destroy();
        helper.helperStatistics.editorItemFinished(item, itemOld);
    }
}
