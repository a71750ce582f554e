/*
 * Writes one Cycles scene XML for a project through a single XmlBuilder, so the order of calls is
 * the order of elements in the file. convert writes the render settings, the camera (whose height
 * it keeps), the sky and the earth. It then walks the floors from the first up to the active one
 * and hands each item of a floor's tree to the converter for its type, together with the summed
 * height of the floors below. ConvertState supplies the project, texture paths and model data;
 * ItemConverterData carries the builder, state, item and offset to each item converter.
 */
package com.obrera.library.model.converter.xml.cycles;

import android.util.Pair;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColorPbr;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLight;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCySky;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMaterialExtended;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMeshExtended;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Writes a project as one Cycles scene XML: render settings for the variant, the camera, the sky,
 * the earth, and the floors from the first up to the active one with their grounds, rooms, walls
 * and parametric items. Floors are stacked by the heights of the floors below them.
 */
public class ToCyclesProject implements Converter<ToCyclesProject.ProjectConverterData, File> {

    /**
     * One static instance of each converter serves every call of convert.
     */
    private static final ToCyclesEarth converterEarth = new ToCyclesEarth();
    private static final ToCyclesGround converterGround = new ToCyclesGround();
    private static final ToCyclesWall converterWall = new ToCyclesWall();
    private static final ToCyclesPr converterPr = new ToCyclesPr();
    private static final ToCyclesModel converterModel = new ToCyclesModel();
    private static final ToCyclesMaterial converterMaterial = new ToCyclesMaterial();
    private static final ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();

    @Override
    public File convert(ProjectConverterData data) throws Exception {
        final ItemProject itemProject = data.state.itemProject;
        final XmlBuilder builder = new XmlBuilder("cycles", data.file);

        writeSettings(builder, data.variant);
        // The camera height is kept because the ground converter needs it.
        final float cameraZ = writeCamera(builder, data.camera, data.width, data.height);
        writeBackground(builder);

        final ItemEarth earth = itemProject.getEarth();
        if (earth != null) {
            // The earth is given offset 0 whatever floors exist.
            converterEarth.convert(new ItemConverterData<>(builder, data.state, earth, 0));
        }

        final ItemFloor[] floors = itemProject.getFloorArray();
        float zOffset = 0;
        // The active floor number is clipped to the last index. With 5 floors and active floor 2,
        // floors 0 to 2 are written; with active floor 9, floors 0 to 4. Floors above the active
        // one are never rendered.
        for (int i = 0, iEn = Math.min(itemProject.getActiveFloorNumber(), floors.length - 1); i <= iEn; i++) {
            // An empty slot is skipped and adds no height, so the next floor sits directly on the
            // one below.
            if (floors[i] == null) continue;
            for (Item item : floors[i].getTreeList()) {
                // The offset is summed in plan units and scaled to 3D for each item.
                convertItem(builder, data.state, item, ItemLayout.to3DScale(zOffset), cameraZ);
            }
            // The height is added only after a floor's items are written, so floor i sits at the
            // sum of the heights of floors 0 to i-1.
            zOffset += floors[i].getHeight();
        }

        builder.finish();

        return data.file;
    }

    private void convertItem(XmlBuilder builder, ConvertState state, Item item, float zOffset, float cameraZ) throws Exception {
        // Only grounds are given the camera height; an item that matches none of the four types is
        // written nowhere.
        if (item instanceof ItemGround) {
            converterGround.convert(new ToCyclesGround.ItemConverterDataGround(builder, state, (ItemGround) item, zOffset, cameraZ));
        } else if (item instanceof ItemWall) {
            converterWall.convert(new ItemConverterData<>(builder, state, (ItemWall) item, zOffset));
        } else if (item instanceof ItemPr) {
            converterPr.convert(new ItemConverterData<>(builder, state, (ItemPr) item, zOffset));
        } else if (item instanceof ItemNs) {
            convertModel(new ItemConverterData<>(builder, state, (ItemNs) item, zOffset));
        }
    }

    /**
     * A catalog model is written from its model file of the built-in data: each mesh part goes to a
     * file of its own beside the scene and is included under the item's transform with the shader
     * of its material (plain grey for a material the model lacks); the lights the model places
     * become point lights. A model the state cannot read is left out.
     */
    private void convertModel(ItemConverterData<ItemNs> data) throws Exception {
        // A model that cannot be had leaves the item out, while an exception from the state still
        // ends the whole export.
        final ModelData modelData = data.state.getModelData(data.item);
        if (modelData == null) {
            return;
        }

        // Each item gets its own directory named after its uid, so the mesh files of different
        // items do not overwrite each other.
        final File directory = new File(data.state.getModelDirectory(), "model_" + data.item.getUid());
        final ToCyclesModel.LoadedModelData model = converterModel.convert(new Pair<>(modelData, directory));

        // True when at least one part carries a light; the flag is passed to every material of the
        // model.
        boolean hasLights = false;
        for (ToCyclesModel.LoadedModelDataPart part : model.parts) {
            hasLights |= part.lights != null && part.lights.length > 0;
        }

        final XmlBuilder builder = data.builder;
        final String[] shaders = new String[model.parts.size()];
        for (int i = 0; i < shaders.length; i++) {
            final ToCyclesModel.LoadedModelDataPart part = model.parts.get(i);
            // Names are unique per item and part: an item with uid "a1" and two parts gets
            // "__ns__a1_0" and "__ns__a1_1".
            shaders[i] = "__ns__" + data.item.getUid() + "_" + i;
            final ModelMaterialExtended modelMaterial = findMaterial(model, part.materialId);
            builder.begin("shader").set("name", shaders[i]);
            if (modelMaterial == null) {
                new CyclesMaterialCyColorPbr(Color.GRAY, 0, false, 0, true).create(builder);
            } else {
                // The material converter writes into the same builder, inside the open shader
                // element.
                converterMaterial.convert(createMaterialData(data, modelMaterial, hasLights));
            }
            builder.end("shader");
        }

        // Each state pairs the shader of part i with the mesh file of part i, so the shaders array
        // and model.parts must stay in the same order.
        converterLayout.begin(data);
        for (int i = 0; i < shaders.length; i++) {
            builder
                    .begin("state")
                    .set("shader", shaders[i])
                    .begin("include")
                    .set("src", model.parts.get(i).file.getAbsolutePath())
                    .end("include")
                    .end("state");
        }
        converterLayout.end(data);

        // Lights are written after the transform has closed, because writeLights places them with
        // its own matrix.
        if (hasLights) {
            writeLights(data, model);
        }
    }

    /**
     * Returns the first ModelMaterialExtended whose id equals the given one. Other material
     * classes are passed over, and a null id matches nothing, so the result is null.
     */
    private static ModelMaterialExtended findMaterial(ToCyclesModel.LoadedModelData model, String id) {
        for (ModelMaterial material : model.materials) {
            if (material instanceof ModelMaterialExtended && material.id != null && material.id.equals(id)) {
                return (ModelMaterialExtended) material;
            }
        }
        return null;
    }

    /**
     * The item's own material of the same name gives the draw colour and the texture.
     */
    private static ToCyclesMaterial.MaterialData createMaterialData(ItemConverterData<ItemNs> data, ModelMaterialExtended modelMaterial, boolean hasLights) {
        ItemMaterial itemMaterial = null;
        // findMaterial returns only materials with a non-null id, so modelMaterial.id is safe to
        // dereference here. The first non-null item material with that name is used.
        for (ItemMaterial material : data.item.getMaterials()) {
            if (material != null && modelMaterial.id.equals(material.name)) {
                itemMaterial = material;
                break;
            }
        }

        // With no matching item material, or one without a texture, every texture path and the
        // material info are null.
        final Texture texture = itemMaterial == null ? null : itemMaterial.texture;
        final ToCyclesMaterial.MaterialData material = new ToCyclesMaterial.MaterialData(data.builder, modelMaterial, itemMaterial,
                texture == null ? null : data.state.getTexturePathBase(texture, data),
                texture == null ? null : data.state.getTexturePath(texture, MaterialInfo.Field.normal, data),
                texture == null ? null : data.state.getTexturePath(texture, MaterialInfo.Field.roughness, data),
                texture == null ? null : data.state.getTexturePath(texture, MaterialInfo.Field.metalness, data),
                texture, texture == null ? null : data.state.getMaterialInfo(texture), data.item);
        // The texture description built above is wrapped once more, together with whether the
        // model has lights.
        return new ToCyclesMaterial.MaterialData(data.builder, material, hasLights, data.item);
    }

    /**
     * The model's lights sit in the mesh's coordinates: turned and scaled with the item, then
     * moved to its place in the scene.
     */
    private void writeLights(ItemConverterData<ItemNs> data, ToCyclesModel.LoadedModelData model) {
        final ItemLayout layout = ItemLayout3DHelper.item(data.item, new ItemLayout());
        final Vector3 position = ItemLayout.to3DScale(layout.getPosition(new Vector3()));
        // Scene axes follow the same swap used for the camera: scaled plan (x, y, z) becomes (x, z
        // + zOffset, -y). For example (2, 3, 1) on a floor at offset 2.8 gives a translation of
        // (2, 3.8, -3).
        final Matrix4 matrix = ToCyclesItemLayout.createTransformMatrixForLight(data,
                new Matrix4().setToTranslation(position.x, position.z + data.zOffset, -position.y));

        // The parts of one mesh share its lights, which are written once.
        final Set<ModelMeshExtended.LightModelMesh[]> written = Collections.newSetFromMap(new IdentityHashMap<>());
        // The index runs across all lights of the item, so shader names stay unique even when
        // different parts hold different arrays.
        int index = 0;
        for (ToCyclesModel.LoadedModelDataPart part : model.parts) {
            // The set compares arrays by identity: an array already seen makes add return false
            // and is skipped, while two separate arrays with equal contents are both written.
            if (part.lights == null || !written.add(part.lights)) continue;
            for (ModelMeshExtended.LightModelMesh light : part.lights) {
                final String shader = "__ns_light__" + data.item.getUid() + "_" + index++;
                // Each light gets its own emission shader, named before the light that refers to
                // it.
                new CyclesMaterialCyLight(light.color, light.strength).createShader(data.builder, shader);
                // The light position is moved from mesh coordinates into the scene through the
                // item's matrix.
                final Vector3 co = new Vector3(light.position).mul(matrix);
                data.builder
                        .begin("state")
                        .set("shader", shader)
                        .begin("light")
                        .set("type", "point")
                        .set("co", co.x, co.y, co.z)
                        .set("size", 0.05f)
                        .end("light")
                        .end("state");
            }
        }
    }

    /**
     * A draft takes fewer samples and bounces than an HD render.
     */
    private void writeSettings(XmlBuilder builder, RenderVariant variant) {
        // Any variant other than DRAFT gets the HD settings: 256 samples and 12 bounces instead of
        // 16 and 4.
        final boolean draft = variant == RenderVariant.DRAFT;
        builder
                .begin("integrator")
                .set("aa_samples", draft ? 16 : 256)
                .set("max_bounce", draft ? 4 : 12)
                .end("integrator");
    }

    /**
     * The camera looks from its position at its target point; plan coordinates become 3D scale,
     * with the plan's y turned into -z as for the items. Returns the camera height in 3D scale.
     */
    private float writeCamera(XmlBuilder builder, RenderCamera camera, int width, int height) {
        // toScene changes the vector it is given, hence the copies of the camera's fields.
        final Vector3 position = toScene(new Vector3(camera.position));
        // The direction is used as a target point: forward is the target minus the position,
        // normalised.
        final Vector3 forward = toScene(new Vector3(camera.direction)).sub(position).nor();
        // When the camera looks straight up or down, forward × Y is zero and the x axis is used
        // instead, which avoids normalising a zero vector.
        final Vector3 right = new Vector3(forward).crs(Vector3.Y);
        if (right.isZero()) {
            right.set(1, 0, 0);
        }
        right.nor();
        // Up is recomputed from right × forward, so the three axes stay orthogonal when the camera
        // tilts.
        final Vector3 up = new Vector3(right).crs(forward).nor();

        // The columns hold right, up, forward and position, so the matrix carries the camera from
        // its own frame into the scene.
        final Matrix4 matrix = new Matrix4();
        final float[] val = matrix.val;
        val[Matrix4.M00] = right.x;
        val[Matrix4.M10] = right.y;
        val[Matrix4.M20] = right.z;
        val[Matrix4.M01] = up.x;
        val[Matrix4.M11] = up.y;
        val[Matrix4.M21] = up.z;
        val[Matrix4.M02] = forward.x;
        val[Matrix4.M12] = forward.y;
        val[Matrix4.M22] = forward.z;
        val[Matrix4.M03] = position.x;
        val[Matrix4.M13] = position.y;
        val[Matrix4.M23] = position.z;

        builder
                .begin("transform")
                .set("matrix", StringUtils.join(val, ' '))
                .begin("camera")
                .set("type", "perspective")
                .set("width", width)
                .set("height", height)
                .set("fov", (float) Math.toRadians(camera.fov))
                .end("camera")
                .end("transform");

        // After toScene, y is the vertical axis, so this is the camera height in 3D scale.
        return position.y;
    }

    /**
     * Scales the vector to 3D and negates its z, in place, returning the same instance.
     */
    private static Vector3 toScene(Vector3 planPosition) {
        ItemLayout.to3DScale(planPosition);
        planPosition.z = -planPosition.z;
        return planPosition;
    }

    private void writeBackground(XmlBuilder builder) {
        builder.begin("background");
        new CyclesMaterialCySky(1).create(builder);
        builder.end("background");
    }

    /**
     * The inputs of one export; file is both where the scene is written and what convert returns.
     */
    public static class ProjectConverterData {
        public final ConvertState state;
        public final RenderCamera camera;
        public final RenderVariant variant;
        public final int width;
        public final int height;
        public final File file;

        public ProjectConverterData(ConvertState state, RenderCamera camera, RenderVariant variant, int width, int height, File file) {
            this.state = state;
            this.camera = camera;
            this.variant = variant;
            this.width = width;
            this.height = height;
            this.file = file;
        }
    }

    /**
     * What an item converter writes with: the open XML, the export's state, the item, its floor's
     * height offset in 3D scale, and an optional shader name.
     */
    public static class ItemConverterData<T> {
        public final XmlBuilder builder;
        public final ConvertState state;
        public final T item;
        public final float zOffset;
        public final String shaderName;
        /**
         * Taken from the state, and null when the state is null.
         */
        public final ItemProject itemProject;

        public ItemConverterData(XmlBuilder builder, ConvertState state, T item, float zOffset) {
            // No shader name is given, so shaderName is null.
            this(builder, state, item, zOffset, null);
        }

        public ItemConverterData(XmlBuilder builder, ConvertState state, T item, float zOffset, String shaderName) {
            this.builder = builder;
            this.state = state;
            this.item = item;
            this.zOffset = zOffset;
            this.shaderName = shaderName;
            this.itemProject = state == null ? null : state.itemProject;
        }
    }

    /**
     * The project being exported and where its textures are found.
     */
    public abstract static class ConvertState {
        public final ItemProject itemProject;

        protected ConvertState(ItemProject itemProject) {
            this.itemProject = itemProject;
        }

        public abstract MaterialInfo getMaterialInfo(Texture texture);

        public abstract String getTexturePathBase(Texture texture, ItemConverterData<?> data);

        public abstract String getTexturePath(Texture texture, MaterialInfo.Field field, ItemConverterData<?> data);

        /**
         * The model of a catalog item, or null when it cannot be had.
         */
        public abstract ModelData getModelData(ItemNs item) throws Exception;

        /**
         * Where the mesh files of the models are written, beside the scene.
         */
        public abstract File getModelDirectory();
    }
}
