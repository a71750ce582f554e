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
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetShader;
import com.obrera.library.services.rx.RxUtils;

import dagger.Lazy;

import java.io.IOException;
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

    /**
     * Volatile so that the static methods, on any thread, see the manager once the constructor has
     * set it.
     */
    private static volatile TextureManager instance = null;

    private final UserManager userManager;
    private final BuiltInDataManager builtInDataManager;
    private final DataManager dataManager;
    private final Lazy<ImageManager> imageManager;

    @Inject
    public TextureManager(UserManager userManager, BuiltInDataManager builtInDataManager, DataManager dataManager, Lazy<ImageManager> imageManager) {
        this.userManager = userManager;
        this.builtInDataManager = builtInDataManager;
        this.dataManager = dataManager;
        this.imageManager = imageManager;
        // Set before the constructor returns; getInstance gives the last manager built.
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
        // Runs on a background thread; a failure reaches the subscriber as an error instead of
        // being thrown.
        return RxUtils.background(subscriber -> {
            // Read once, so the null check and the use see the same manager.
            final TextureManager manager = instance;
            try {
                if (manager != null) {
                    // The list is not kept here.
                    EditorCollection.Companion.userTextures(manager.userManager.getLoggedInId()).get();
                }
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The catalog texture of that name; null for a name the catalog does not have.
     */
    public Texture get(String name) {
        return builtInDataManager.getTexture(name);
    }

    /**
     * The image the 2D plan fills with, at the small size.
     */
    public void getBitmap(Texture texture, MaterialInfo.Field field, BitmapTargetShader target) {
        getBitmap(texture, null, field, MaterialInfo.ImageSize.small, 0, target);
    }

    /**
     * A catalog texture's image is a file of the catalog data ("materials/<name>/<name>.webp", one
     * for every size: size, else the image size's, is what it is decoded at); a texture the catalog
     * does not have is the user's own, named by its image's address. The catalog's textures have
     * diffuse images only.
     */
    public void getBitmap(Texture texture, ItemProject itemProject, MaterialInfo.Field field, MaterialInfo.ImageSize imageSize, int size, BitmapTarget target) {
        // A size above 0 overrides the image size's pixels, and the image is asked for square. For
        // example, size 0 with small uses small's size for both width and height.
        final int pixels = size > 0 ? size : imageSize.size;
        // Only diffuse images are served, and a texture without a name has none. The target then
        // gets a null image with an IOException.
        if (field != MaterialInfo.Field.diffuse || texture == null || texture.name == null) {
            target.setResult(null, new IOException("No " + field + " image of the texture"));
        } else if (get(texture.name) != null) {
            dataManager.loadImage("materials/" + texture.name + "/" + texture.name + ".webp", pixels, pixels, target);
        } else {
            imageManager.get().getFromUri(texture.name, pixels, pixels, target, -3L);
        }
    }

    /**
     * The groups of the catalog; all includes those the material chooser does not list.
     */
    public TextureGroup[] getTextureGroups(boolean all) {
        return builtInDataManager.getTextureGroups(all);
    }

    /**
     * The user's own groups.
     */
    public TextureGroup[] getTextureGroupsMy() {
        // A new array on each call, so callers may change it; used last comes first.
        return new TextureGroup[]{GROUP_USED_LAST, GROUP_FAVORITES, GROUP_USER, GROUP_USED_IN_PROJECT};
    }

    public EditorCollectionLive<Texture> createFavoriteTexturesLive() {
        // The user is the one logged in at the time of the call; a later login does not change
        // this collection.
        return new EditorCollectionLive<>(EditorCollection.Companion.favoriteTextures(userManager.getLoggedInId()));
    }

    public void addUsedTexture(Texture texture) {
        // Goes into the collection of the user logged in now.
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
        // Each part keeps the order the group's list has.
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
        // The user's groups are matched by identity with the constants above. Any other group is a
        // catalog group, looked up by its id.
        if (group == GROUP_FAVORITES) {
            return EditorCollection.Companion.favoriteTextures(userId).get();
        } else if (group == GROUP_USED_LAST) {
            return EditorCollection.Companion.usedLastTextures(userId).get();
        } else if (group == GROUP_USER) {
            return EditorCollection.Companion.userTextures(userId).get();
        } else if (group == GROUP_USED_IN_PROJECT) {
            // The only group read from the project; itemProject is not used for the others.
            return EditorCollection.Companion.usedInProjectTextures(itemProject, builtInDataManager).get();
        }
        return builtInDataManager.getTextures(group.id);
    }
}
