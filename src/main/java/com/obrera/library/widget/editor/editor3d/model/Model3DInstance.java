/*
 * Wraps a libGDX ModelInstance built for an editor Item, placing it in the 3D scene and adjusting
 * its materials. The constructor copies the model and, for ItemNs items loaded through a model
 * builder, applies item materials and tweaks chosen by material id. resetLayout then turns the
 * item's layout into the instance transform, world bounds and cull face. resetLayout uses static
 * scratch objects guarded by one lock, so layout recomputation is serialized across all instances.
 * Three render providers walk the node tree and emit all enabled parts, only blended parts, or
 * only non-blended parts, so opaque and transparent passes can be drawn separately.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilder;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderModel;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderPlaceholder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Model3DInstance {

    /**
     * Extra height added on top of a positive zOffset for ItemPr items and non-window ItemNs
     * items, unless disabled. For example, a zOffset of 2.5 becomes 2.6.
     */
    private static final float Z_OFFSET_MODEL = 0.1f;
    /**
     * Orders by the integer before the first "__" in the id; a null id or an id without "__"
     * counts as 0. So "3__glass" sorts after "1__wood", and "metal" sorts with 0.
     */
    private static final Comparator<Material> comparator = (o1, o2) -> compare(o1.id, o2.id);
    private static final Comparator<ModelMaterial> comparatorModel = (o1, o2) -> Model3DInstance.compare(o1.id, o2.id);
    /**
     * Guards the shared static layout, vector and matrices below, which resetLayout overwrites on
     * every call.
     */
    private static final Object lock = new Object();
    private static final ItemLayout layout = new ItemLayout();
    private static final Vector3 vector = new Vector3();
    private static final Matrix4 matrix = new Matrix4();
    private static final Matrix4 matrixTemp = new Matrix4();

    /**
     * isObject is true for ItemNs or ItemPr items, and isGrid is true for ItemGrid items.
     */
    public final boolean isObject, isGrid;
    public final float zOffset;
    public final boolean placeholder;
    public final Item item;
    public final ModelInstance instance;
    public final Model3D model;
    public final BoundingBox bounds;
    /**
     * Instances built by the copy constructor leave providerTransparent and providerOpaque null;
     * only provider is set in both constructors.
     */
    public final RenderableProvider providerTransparent, providerOpaque, provider;

    public Model3DInstance(Model3DBuilder builder, Item item, Model3D model, float zOffset, AssetManager3D assets, boolean disableZOffset) {

        this.bounds = new BoundingBox();
        this.item = item;
        this.isGrid = item instanceof ItemGrid;
        this.isObject = item instanceof ItemNs || item instanceof ItemPr;
        this.model = model;
        this.zOffset = !disableZOffset && zOffset > 0 &&
                (item instanceof ItemNs && !(item instanceof ItemWindow) || item instanceof ItemPr) ?
                zOffset + Z_OFFSET_MODEL : zOffset;

        this.instance = model.createModelInstance();

        placeholder = builder instanceof Model3DBuilderPlaceholder;

        // Item and model materials are applied only when assets are given; otherwise the instance
        // keeps the model's own materials.
        if (item instanceof ItemNs && builder instanceof Model3DBuilderModel && assets != null) {
            setInstanceMaterials(assets, ((Model3DBuilderModel) builder).getMaterials());
        }

        // With a null item the transform and bounds are left as the model instance created them.
        if (item != null){
            resetLayout(Model3DInstance.this, Model3DInstance.this.zOffset);
        }

        this.providerTransparent = new RenderableProviderInternal(this, true);
        this.providerOpaque = new RenderableProviderInternal(this, false);
        this.provider = new RenderableProviderInternal(this, null);
    }

    /**
     * Copies the flags and item from an existing instance but renders instanceTarget. The bounds
     * object is shared by reference rather than copied, and no layout is recomputed, so
     * instanceTarget's transform is used as it is.
     */
    public Model3DInstance(Model3DInstance instanceSource, ModelInstance instanceTarget) {

        this.isGrid = instanceSource.isGrid;
        this.isObject = instanceSource.isObject;
        this.zOffset = instanceSource.zOffset;
        this.placeholder = instanceSource.placeholder;
        this.item = instanceSource.item;

        this.instance = instanceTarget;

        this.model = instanceSource.model;
        this.bounds = instanceSource.bounds;
        this.providerTransparent = null;
        this.providerOpaque = null;
        this.provider = new RenderableProviderInternal(this, null);
    }

    /**
     * Writes the local, untransformed model bounds into target and returns it. For placeholders
     * the bounds are first reshaped by ItemLayout3DHelper.placeholderBounds for this item.
     */
    public BoundingBox getModelBounds(BoundingBox target){
        return target.set(placeholder ? ItemLayout3DHelper.placeholderBounds(item, model.bounds, new BoundingBox()) : model.bounds);
    }

    /**
     * Storing the layout on the item alone would leave the transform stale, so the transform,
     * bounds and cull faces are rebuilt straight away.
     */
    public void setLayout(ItemLayout layout){
        item.setLayout(layout);
        resetLayout(Model3DInstance.this, zOffset);
    }

    /**
     * Item materials address instance materials by position in numeric-id-prefix order, and
     * positions past the end are skipped. Every instance material then gets id-driven tweaks, an
     * extended diffuse attribute, a cull face and, if blended, depth-write settings.
     */
    private void setInstanceMaterials(AssetManager3D assets, ItemMaterial[] materials){
        boolean doubleSided = ((ItemNs)item).getModelDoubleSided();
        boolean isWindow = item instanceof ItemWindow;

        //Main 3D model set model materials
        if (materials != null) {
            // This is a sorted copy, so positions follow id prefixes and not load order. For
            // example, ids "2__a", "0__b" and "1__c" give position 0 to "0__b"; instance.materials
            // keeps its order.
            Material[] modelMaterials = Model3DInstance.getMaterials(instance.materials);
            for (ItemMaterial material : materials) {
                if (material.position < modelMaterials.length) {
                    Material modelMaterial = modelMaterials[material.position];
                    if (modelMaterial != null) {
                        assets.setMaterial(item, modelMaterial, material);
                    }
                }
            }
        }

        //Additional 3D model material checkup
        for (int i = 0; i < instance.materials.size; i++) {
            Material material = instance.materials.get(i);
            if (material.id != null) {
                String params = material.id.toLowerCase();
                // For ids marked leaf, leaves, flower or grid, blending is replaced by an alpha
                // test at 0.7. Because this runs first, such materials no longer count as blended
                // in the window check and depth step below.
                if (params.contains("__leaf") || params.contains("__leaves") || params.contains("__flower") || params.contains("__grid")) {
                    material.remove(BlendingAttribute.Type);
                    material.set(FloatAttribute.createAlphaTest(0.7f));
                }
                // Chrome materials, and window materials that are still blended, lose their
                // diffuse texture. They get high shininess, white ambient and, when the asset
                // manager has one, the environment cubemap.
                if (params.contains("__chrome") || isWindow && material.has(BlendingAttribute.Type)) {
                    material.remove(TextureAttribute.Diffuse);
                    material.set(FloatAttribute.createShininess(200f));
                    material.set(ColorAttribute.createAmbient(Color.WHITE));
                    Cubemap map = assets.getEnvironmentMap();
                    if (map != null) {
                        material.set(new CubemapAttribute(CubemapAttribute.EnvironmentMap, map));
                    }
                }
            }

            //Replace the diffuse texture attribute with the extended one
            if (material.has(TextureAttribute.Diffuse)) {
                TextureAttribute diffuse = (TextureAttribute) material.get(TextureAttribute.Diffuse);
                // The instanceof check keeps an already extended attribute from being wrapped
                // again.
                if (diffuse != null && !(diffuse instanceof TextureAttributeExtended)) {
                    material.set(new TextureAttributeExtended(diffuse));
                }
            }

            //Set cull face state
            material.set(IntAttribute.createCullFace(doubleSided ? GL20.GL_NONE : GL20.GL_BACK));

            //Disable depth writes for blended materials
            if (material.has(BlendingAttribute.Type)) {
                material.set(new DepthTestAttribute(false));
            }
        }
    }

    /**
     * Throws NumberFormatException when the text before "__" is not an integer, as in "a__b". The
     * result is a plain subtraction of the two prefixes.
     */
    private static int compare(String o1, String o2){
        int keyIndex1 = 0, keyIndex2 = 0;
        if (o1 != null && o1.contains("__")) {
            keyIndex1 = Integer.valueOf(o1.split("__")[0]);
        }
        if (o2 != null && o2.contains("__")) {
            keyIndex2 = Integer.valueOf(o2.split("__")[0]);
        }
        return keyIndex1 - keyIndex2;
    }

    /**
     * Sorts a copy, so the ModelInstance's material array is not reordered.
     */
    private static Material[] getMaterials(Array<Material> materials){
        List<Material> items = new ArrayList<>();

        Collections.addAll(items, materials.toArray(Material.class));
        Collections.sort(items, comparator);

        return items.toArray(new Material[0]);
    }

    /**
     * Sorts the given array in place and returns that same array.
     */
    public static ModelMaterial[] getModelMaterials(ModelMaterial[] materials){
        Arrays.sort(materials, comparatorModel);
        return materials;
    }

    /**
     * Builds the transform as T·R·S·P, where P is the placeholder transform or the identity: each
     * mulLeft puts the new matrix on the left. Layout axes are swapped (x, y, z) → (x, z, y) so
     * that the layout's third component becomes 3D up.
     */
    private static void resetLayout(Model3DInstance instance, float zOffset) {
        synchronized (lock) {

            ItemLayout3DHelper.item(instance.item, layout);

            // Scale (sx, sy, sz) becomes (sx, sz, sy). A horizontal flip then negates 3D z and a
            // vertical flip negates 3D x, mirroring through negative scale.
            layout.getScale(vector).set(vector.x, vector.z, vector.y);
            if (layout.isFlippedHorizontally()) {
                vector.z *= -1;
            }
            if (layout.isFlippedVertically()) {
                vector.x *= -1;
            }

            if (instance.placeholder) {
                ItemLayout3DHelper.transformPlaceholder(instance.item, matrix, matrixTemp);
            } else {
                matrix.idt();
            }

            matrix.mulLeft(matrixTemp.setToScaling(vector));
            layout.getRotation(vector);
            // X and Z rotations are applied as given, and the Y rotation turns about -Y. An extra
            // 180° is added only when exactly one flip is set (XOR); two flips cancel.
            matrix.mulLeft(matrixTemp.setToRotation(1f, 0, 0, vector.x)
                    .rotate(0, -1f, 0, vector.y + (layout.isFlippedHorizontally() ^ layout.isFlippedVertically() ? 180 : 0))
                    .rotate(0, 0, 1f, vector.z));
            // Position is swapped the same way and zOffset is added to up before unit conversion.
            // For example, layout (100, 200, 0) with zOffset 2.6 gives (100, 2.6, 200) before
            // to3DScale.
            layout.getPosition(vector).set(vector.x, vector.z, vector.y);
            vector.y += zOffset;
            matrix.mulLeft(matrixTemp.setToTranslation(ItemLayout.to3DScale(vector)));

            // Ground items and double-sided ItemNs items keep their current cull face.
            if (!(instance.item instanceof ItemGround) && !(instance.item instanceof ItemNs && ((ItemNs)instance.item).getModelDoubleSided())) {
                // A single flip mirrors the geometry and reverses triangle winding, so front faces
                // are culled instead. Two flips restore the winding and use GL_BACK.
                IntAttribute attr = IntAttribute.createCullFace(layout.isFlippedHorizontally() ^ layout.isFlippedVertically() ? GL20.GL_FRONT : GL20.GL_BACK);
                for (Material material : instance.instance.materials) {
                    material.set(attr);
                }
            }

            instance.instance.transform.set(matrix);
            // World bounds are the model's local bounds transformed by the same matrix, written
            // into the instance's own BoundingBox.
            instance.bounds.set(instance.model.bounds).mul(matrix);
        }
    }

    /**
     * transparent null emits every enabled part, true emits only blended parts, and false emits
     * only parts that are not blended.
     */
    private static class RenderableProviderInternal implements RenderableProvider{
        private final Model3DInstance instance;
        private final Boolean transparent;

        private RenderableProviderInternal(Model3DInstance instance, Boolean transparent){
            this.instance = instance;
            this.transparent = transparent;
        }

        @Override
        public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
            // Reads the nodes' backing array directly and stops at size, because the array can be
            // longer than the live count.
            Object[] items = instance.instance.nodes.items;
            for (int i = 0; i < instance.instance.nodes.size; i++) {
                getRenderables((Node) items[i], renderables, pool);
            }
        }

        /**
         * Depth-first over the node tree. Parts that are null, disabled or lack a material are
         * skipped, but children are still visited.
         */
        private void getRenderables(Node node, Array<Renderable> renderables, Pool<Renderable> pool) {
            if (node != null) {
                for (int i = 0; i < node.parts.size; i++) {
                    NodePart nodePart = node.parts.get(i);
                    if (nodePart != null && nodePart.enabled && nodePart.material != null) {
                        if (transparent == null){
                            renderables.add(this.instance.instance.getRenderable(pool.obtain(), node, nodePart));
                        }else{
                            
                            // A BlendingAttribute whose blended flag is false counts as opaque.
                            boolean isBlend = nodePart.material.has(BlendingAttribute.Type) && ((BlendingAttribute) nodePart.material.get(BlendingAttribute.Type)).blended;
                            if (transparent && isBlend || !transparent && !isBlend) {
                                renderables.add(this.instance.instance.getRenderable(pool.obtain(), node, nodePart));
                            }
                        }
                    }
                }

                for (Node child : node.getChildren()) {
                    getRenderables(child, renderables, pool);
                }
            }
        }
    }
}
