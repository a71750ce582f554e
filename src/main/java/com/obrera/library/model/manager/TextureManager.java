package com.obrera.library.model.manager;

import android.util.Pair;

import com.obrera.library.R;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.editorcollection.EditorCollection;
import com.obrera.library.model.editorcollection.EditorCollectionLive;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetShader;
import com.obrera.library.services.rx.RxUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * Textures of the catalog and the user's own collections of them (favorites, used last, uploaded
 * by the user, used in the project). The instance made by Dagger is also reachable through
 * getInstance.
 */
@Singleton
public class TextureManager {

    /**
     * A texture or a group of textures, as a material chooser shows them.
     */
    public interface TextureSource {
    }

    public static final Texture TEXTURE_GRID_3D = new Texture("grid_3d");

    public static final TextureGroup GROUP_FAVORITES = new TextureGroup(R.string.texture_group_favorites);
    public static final TextureGroup GROUP_USED_LAST = new TextureGroup(R.string.used_last);
    public static final TextureGroup GROUP_USER = new TextureGroup(R.string.texture_group_user);
    public static final TextureGroup GROUP_USED_IN_PROJECT = new TextureGroup(R.string.used_in_project);

    private static volatile TextureManager instance = null;

    private final UserManager userManager;
    private final BuiltInDataManager builtInDataManager;

    @Inject
    public TextureManager(UserManager userManager, BuiltInDataManager builtInDataManager) {
        this.userManager = userManager;
        this.builtInDataManager = builtInDataManager;
        instance = this;
    }

    /**
     * Null until Dagger has built the manager.
     */
    public static TextureManager getInstance() {
        return instance;
    }

    /**
     * Reloads the logged-in user's textures from the server; completes at once while the manager
     * does not exist yet.
     */
    public static Observable<Void> synchronizeTexturesUser() {
        return RxUtils.background(subscriber -> {
            final TextureManager manager = instance;
            try {
                if (manager != null) {
                    EditorCollection.Companion.userTextures(manager.userManager.getLoggedInId()).get();
                }
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The catalog texture of that name.
     */
    public Texture get(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void getBitmap(Texture texture, MaterialInfo.Field field, BitmapTargetShader target) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void getBitmap(Texture texture, ItemProject itemProject, MaterialInfo.Field field, MaterialInfo.ImageSize imageSize, int size, BitmapTarget target) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The groups of the catalog.
     */
    public TextureGroup[] getTextureGroups(boolean all) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The user's own groups.
     */
    public TextureGroup[] getTextureGroupsMy() {
        return new TextureGroup[]{GROUP_USED_LAST, GROUP_FAVORITES, GROUP_USER, GROUP_USED_IN_PROJECT};
    }

    public EditorCollectionLive<Texture> createFavoriteTexturesLive() {
        return new EditorCollectionLive<>(EditorCollection.Companion.favoriteTextures(userManager.getLoggedInId()));
    }

    public void addUsedTexture(Texture texture) {
        EditorCollection.Companion.usedLastTextures(userManager.getLoggedInId()).add(texture);
    }

    /**
     * The textures of a group, loaded in the background.
     */
    public Observable<List<Texture>> getTextures(TextureGroup group, ItemProject itemProject) {
        return RxUtils.background(subscriber -> {
            try {
                subscriber.onNext(getTexturesInternal(group, itemProject));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The textures of a group split in two: current ones first, legacy ones second.
     */
    public Observable<Pair<Texture[], Texture[]>> getTexturesGroupedByLegacy(TextureGroup group, ItemProject itemProject) {
        return getTextures(group, itemProject).map(textures -> {
            final List<Texture> current = new ArrayList<>();
            final List<Texture> legacy = new ArrayList<>();
            for (Texture texture : textures) {
                (texture.legacy ? legacy : current).add(texture);
            }
            return Pair.create(current.toArray(new Texture[0]), legacy.toArray(new Texture[0]));
        });
    }

    private List<Texture> getTexturesInternal(TextureGroup group, ItemProject itemProject) {
        final long userId = userManager.getLoggedInId();
        if (group == GROUP_FAVORITES) {
            return EditorCollection.Companion.favoriteTextures(userId).get();
        } else if (group == GROUP_USED_LAST) {
            return EditorCollection.Companion.usedLastTextures(userId).get();
        } else if (group == GROUP_USER) {
            return EditorCollection.Companion.userTextures(userId).get();
        } else if (group == GROUP_USED_IN_PROJECT) {
            return EditorCollection.Companion.usedInProjectTextures(itemProject, builtInDataManager).get();
        }
        throw new UnsupportedOperationException("not written yet");
    }
}
