package com.obrera.library.widget.editor.editor3d.model.builder;

import com.obrera.library.model.item.Item;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

import java.util.List;

/**
 * One item's builder with its floor offset: buildBackground runs off the render thread, build on
 * it, and get gives the scene instance, or the placeholder's for a catalog item whose model did
 * not load.
 */
public class Model3DBuilderInstance {
    private final Item item;
    private final Model3DBuilder builder;
    private final float zOffset;
    private Model3D model = null;

    private Model3DBuilderInstance(Item item, Model3DBuilder builder, float zOffset) {
        this.item = item;
        this.builder = builder;
        this.zOffset = zOffset;
    }

    public static Model3DBuilderInstance createBuilderPlaceholder() {
        // The placeholder instance has no item and a zero offset. It is only read through get's
        // fallback, which takes its builder and model and pairs them with the other item and
        // offset.
        return new Model3DBuilderInstance(null, new Model3DBuilderPlaceholder(), 0);
    }

    /**
     * Adds the item's builder, if the item is drawn in 3D. The floors from the active one up are
     * seen from above, so their ceilings are left out and their walls closed on top.
     */
    public static void create(List<Model3DBuilderInstance> outList, Item item, Model3DBuilderFactory factory, boolean isOnActiveFloor, float zOffset) {
        // A null builder means the item has nothing to draw in 3D, and no instance is added.
        final Model3DBuilder builder = factory.factory(item, zOffset, isOnActiveFloor, isOnActiveFloor, BuilderWall.PART_ALL);
        if (builder != null) {
            outList.add(new Model3DBuilderInstance(item, builder, zOffset));
        }
    }

    public void buildBackground(AssetManager3D manager) {
        builder.buildBackground(manager);
    }

    /**
     * Builds once; later calls keep the first model.
     */
    public void build(AssetManager3D manager) {
        if (model == null) {
            // A null result leaves model null, so the next call runs builder.build again.
            model = builder.build(manager);
        }
    }

    public Model3DBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns null when nothing is built and either this is not a catalog item or the placeholder
     * has no model yet. Callers must handle null.
     */
    public Model3DInstance get(Model3DBuilderInstance placeholder, AssetManager3D manager) {
        if (model != null) {
            return new Model3DInstance(builder, item, model, zOffset, manager, false);
        }
        if (builder instanceof Model3DBuilderModel && placeholder != null && placeholder.model != null) {
            return new Model3DInstance(placeholder.builder, item, placeholder.model, zOffset, manager, false);
        }
        return null;
    }
}
