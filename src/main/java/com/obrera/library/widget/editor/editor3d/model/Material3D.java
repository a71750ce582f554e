package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;

/**
 * A material owned by one model instance: copies stay Material3D, so attributes set on an
 * instance's materials never reach the model or other instances.
 */
public class Material3D extends Material {

    public Material3D() {
        super();
    }

    /**
     * Takes the id of the given material, and copies of its attributes only when asked to.
     */
    public Material3D(Material material, boolean copyAttributes) {
        // Only the id is taken here, so without copyAttributes the new material starts with no
        // attributes.
        super(material.id);
        if (copyAttributes) {
            for (Attribute attribute : material) {
                set(attribute.copy());
            }
        }
    }

    @Override
    public Material copy() {
        // A copy is always a Material3D with copied attributes, so the type and the per-instance
        // ownership survive copy().
        return new Material3D(this, true);
    }

    /**
     * Gives every node part of the instance its own copy of its material.
     */
    public static void createMaterials3D(ModelInstance instance) {
        createMaterials3D(instance, null);
    }

    /**
     * Gives every node part of the instance its own material: a copy of the template when one is
     * given (keeping the part material's id), otherwise a copy of the part's material. The
     * instance's material list is rebuilt from the new materials.
     */
    public static void createMaterials3D(ModelInstance instance, Material3D template) {
        // The list is cleared first so that it ends up holding only the new per-part materials and
        // none of the shared ones.
        instance.materials.clear();
        for (Node node : instance.nodes) {
            createMaterials3D(instance, node, template);
        }
    }

    private static void createMaterials3D(ModelInstance instance, Node node, Material3D template) {
        for (NodePart part : node.parts) {
            // Parts without a material get none and add nothing to the list.
            if (part.material == null) {
                continue;
            }
            final Material3D material;
            if (template == null) {
                material = new Material3D(part.material, true);
            } else {
                material = new Material3D(template, true);
                // The copy takes the part's id instead of the template's, so each new material
                // keeps the id of the material it replaces.
                material.id = part.material.id;
            }
            part.material = material;
            instance.materials.add(material);
        }
        // Child nodes are walked too, so parts nested at any depth get their own materials.
        for (Node child : node.getChildren()) {
            createMaterials3D(instance, child, template);
        }
    }
}
