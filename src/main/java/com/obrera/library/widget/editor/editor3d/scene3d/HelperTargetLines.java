package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;

/**
 * The lines shown while an item moves, from the item to the edges of the earth. Owns its model
 * and disposes it.
 */
class HelperTargetLines {
    private static final Color COLOR = new Color(0.35f, 0.67f, 0.98f, 1);

    private Model3DInstance instance = null;

    /**
     * Four lines on the item's base height, from its position where the move starts to the
     * earth's four edges (the earth spans from the origin to its size).
     */
    void start(Item item, ItemEarth earth) {
        // Old lines are freed first, so calling start again never leaks a model. A null item or
        // earth leaves no lines at all.
        dispose();
        if (item == null || earth == null) {
            return;
        }
        final ItemLayout layout = item.getLayout(new ItemLayout());
        final Vector2 size = earth.getSize(new Vector2());
        final float x = layout.getPositionX(), y = layout.getPositionY(), z = layout.getPositionZ();

        final ModelBuilder builder = new ModelBuilder();
        builder.begin();
        final MeshPartBuilder part = builder.part("target_lines", GL20.GL_LINES, VertexAttributes.Usage.Position,
                new Material("target_lines", ColorAttribute.createDiffuse(COLOR)));
        // Plan coordinates are x, y on the floor and z as height; 3D y is up, so the vector is (x,
        // z, y). to3DScale then turns plan units into 3D units.
        final Vector3 from = ItemLayout.to3DScale(new Vector3(x, z, y));
        // The four ends are x = 0, x = size.x, y = 0 and y = size.y, each kept at the item's
        // height z.
        part.line(from, ItemLayout.to3DScale(new Vector3(0, z, y)));
        part.line(from, ItemLayout.to3DScale(new Vector3(size.x, z, y)));
        part.line(from, ItemLayout.to3DScale(new Vector3(x, z, 0)));
        part.line(from, ItemLayout.to3DScale(new Vector3(x, z, size.y)));
        final Model model = builder.end();

        // The offset is 0 because the line ends are already absolute positions.
        instance = new Model3DInstance(null, null, new Model3D(model, model.calculateBoundingBox(new BoundingBox()), null), 0, null, true);
    }

    Model3DInstance getModelInstance() {
        return instance;
    }

    void dispose() {
        if (instance != null) {
            // The model is built here rather than by the asset manager, so this class frees it. An
            // instance from getModelInstance is unusable after dispose or the next start.
            instance.instance.model.dispose();
            instance = null;
        }
    }
}
