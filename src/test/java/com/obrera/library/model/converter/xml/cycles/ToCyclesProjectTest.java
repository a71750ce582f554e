/*
 * Exports a plan project to a Cycles scene XML and checks the scene that comes out. The first test
 * waits for the built-in catalog to initialise. It builds a floor with a catalog room, window and
 * lamp, then passes them with a camera to ToCyclesProject. A test State supplies the model data
 * and texture paths. The written file is parsed and searched by the helpers for the camera, wall
 * states, model includes, shaders and the light. The second test runs ToCyclesModel alone on a
 * mesh without normals and reads its written file.
 */
package com.obrera.library.model.converter.xml.cycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNode;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.obrera.library.application.Application;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLight;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMaterialExtended;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMeshExtended;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A project of the shipped catalog's items (a room, a window and a lamp) exported as the Cycles
 * scene of a realistic render.
 */
@RunWith(RobolectricTestRunner.class)
public class ToCyclesProjectTest {

    /**
     * Gives each test a fresh directory, which holds the models folder and the scene file written
     * by the converter.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void roomWindowAndLampBecomeCameraWallsModelsAndTheirMaterials() throws Exception {
        final BuiltInDataManager catalog = Application.get(BuiltInDataManager.class);
        final AtomicBoolean ready = new AtomicBoolean(false);
        // The value callback ignores items, and both an error and completion set the flag, so the
        // loop below only waits for the observable to end.
        catalog.initialize().subscribe(v -> { }, e -> ready.set(true), () -> ready.set(true));
        // Polls at most 1000 times with a 10 ms sleep, about ten seconds, and idles the
        // Robolectric main looper each time so that work posted to the main thread runs.
        for (int i = 0; i < 1000 && !ready.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        final ItemProject project = new ItemProject(null);
        final ItemFloor floor = new ItemFloor(project.getNextFreeUid());
        project.setFloor(floor, 0);
        project.setEarth(new ItemEarth(8000, 8000));
        // With incrementAndGet, the first uid handed out is "u1", then "u2", and so on, with one
        // counter shared by every item built below.
        final AtomicInteger next = new AtomicInteger();
        final ProviderUid uids = () -> "u" + next.incrementAndGet();
        final ItemBuilder builder = new ItemBuilder();
        // The builder reads the catalog and the log manager from these fields, which are filled by
        // name through reflection, so renaming either field breaks this test at run time rather
        // than at compile time.
        ReflectionSupport.INSTANCE.setFieldValue(builder, ItemBuilder.class, "builtInDataManager", catalog);
        ReflectionSupport.INSTANCE.setFieldValue(builder, ItemBuilder.class, "logRecordManager", Application.get(LogRecordManager.class));
        final ItemRoom room = (ItemRoom) builder.createItemFromUri(Uri.parse("p5d://room/rect"), floor, uids);
        floor.addItem(room, null);
        room.setParentItem(floor);
        final ItemWindow window = (ItemWindow) builder.createItemFromUri(Uri.parse("p5d://window_1"), floor, uids);
        floor.addItem(window, null);
        final ItemLight lamp = (ItemLight) builder.createItemFromUri(Uri.parse("p5d://lamp_1"), floor, uids);
        floor.addItem(lamp, null);

        // Position and target are in plan units with height second, and the last argument is the
        // field of view in degrees. The assertions below expect 300, 160 and 200 to become 3, 1.6
        // and -2.
        final RenderCamera camera = new RenderCamera(new Vector3(300, 160, 200), new Vector3(300, 0, 199), 50);
        // The converter data carries the state, camera, draft variant, a 960 by 720 image and the
        // output file, and convert returns the file it wrote.
        final File file = new ToCyclesProject().convert(new ToCyclesProject.ProjectConverterData(
                new State(project, folder.newFolder("models")), camera, RenderVariant.DRAFT, 960, 720, folder.newFile("scene.xml")));
        final Element scene = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();

        // The camera stands where the editor's camera is, in 3D scale with the plan's y turned to -z.
        final Element cameraXml = (Element) scene.getElementsByTagName("camera").item(0);
        assertEquals("960", cameraXml.getAttribute("width"));
        assertEquals("720", cameraXml.getAttribute("height"));
        assertEquals(Math.toRadians(50), Float.parseFloat(cameraXml.getAttribute("fov")), 1e-5);
        // The matrix is on the camera's parent element as 16 space-separated numbers, and elements
        // 12, 13 and 14 are read as its translation.
        final String[] matrix = ((Element) cameraXml.getParentNode()).getAttribute("matrix").split(" ");
        assertEquals(3f, Float.parseFloat(matrix[12]), 1e-5);
        assertEquals(1.6f, Float.parseFloat(matrix[13]), 1e-5);
        assertEquals(-2f, Float.parseFloat(matrix[14]), 1e-5);
        // The draft variant is expected to give 16 anti-aliasing samples.
        assertEquals("16", ((Element) scene.getElementsByTagName("integrator").item(0)).getAttribute("aa_samples"));

        // Four walls, each with its outside and inside faces, from the floor to the room's height.
        final List<Element> outside = states(scene, "_outside");
        assertEquals(4, outside.size());
        assertEquals(4, states(scene, "_inside").size());
        for (Element state : outside) {
            // P is a flat list of x y z triples, so starting at index 1 and stepping by 3 visits
            // every y value.
            final String[] p = ((Element) state.getElementsByTagName("mesh").item(0)).getAttribute("P").split(" ");
            // The bounds start at the opposite extremes, so the first y read replaces both.
            float low = Float.MAX_VALUE, high = -Float.MAX_VALUE;
            for (int i = 1; i < p.length; i += 3) {
                low = Math.min(low, Float.parseFloat(p[i]));
                high = Math.max(high, Float.parseFloat(p[i]));
            }
            assertEquals(0, low, 1e-4);
            // The wall's top is the room height divided by 100, the same scale the camera position
            // was checked in.
            assertEquals(room.height / 100, high, 1e-4);
            assertNotNull(shader(scene, state.getAttribute("shader")));
        }

        // The models' parts are included from their files with the shaders of the item's materials.
        final NodeList includes = scene.getElementsByTagName("include");
        // One include per model part is expected. The State gives each material its own part, and
        // the window and the lamp each have shaders with suffixes 0 and 1, which makes four.
        assertEquals(4, includes.getLength());
        for (int i = 0; i < includes.getLength(); i++) {
            final Element include = (Element) includes.item(i);
            // Each src must name an existing file, which the converter writes under the State's
            // models folder.
            assertTrue(new File(include.getAttribute("src")).isFile());
            assertNotNull(shader(scene, ((Element) include.getParentNode()).getAttribute("shader")));
        }
        // Model shaders are named "__ns__", then the item's uid, an underscore and the material's
        // index in the item.
        final String frame = colorOf(shader(scene, "__ns__" + window.getUid() + "_0"), "RGB");
        assertEquals("1.0 1.0 1.0", frame);
        // The filename comes from the State's getTexturePathBase, "tex/" plus the texture name.
        assertEquals("tex/glass_1", ((Element) shader(scene, "__ns__" + window.getUid() + "_1").getElementsByTagName("image_texture").item(0)).getAttribute("filename"));
        assertEquals("GGX", ((Element) shader(scene, "__ns__" + lamp.getUid() + "_1").getElementsByTagName("glossy_bsdf").item(0)).getAttribute("distribution"));
        // With a light in the lamp, its glowing shade is a bulb, and the light a point light.
        assertEquals(1, shader(scene, "__ns__" + lamp.getUid() + "_0").getElementsByTagName("translucent_bsdf").getLength());
        // The single light comes from the LightModelMesh that the State adds only to light items.
        assertEquals(1, scene.getElementsByTagName("light").getLength());
        final Element light = (Element) scene.getElementsByTagName("light").item(0);
        assertEquals("point", light.getAttribute("type"));
        assertEquals(1, shader((Element) scene, ((Element) light.getParentNode()).getAttribute("shader")).getElementsByTagName("emission").getLength());
        assertFalse(scene.getElementsByTagName("background").getLength() == 0);
    }

    @Test
    public void aMeshWithoutNormalsIsWrittenWithoutN() throws Exception {
        final ModelData model = new ModelData();
        final ModelMeshExtended mesh = new ModelMeshExtended();
        mesh.id = "mesh";
        mesh.attributes = new VertexAttribute[]{VertexAttribute.Position(), VertexAttribute.TexCoords(0)};
        // With position and one texture coordinate set, each vertex takes 5 floats, so the 15
        // floats make three vertices whose positions are (0,0,0), (1,0,0) and (0,0,1).
        mesh.vertices = new float[]{0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1};
        mesh.parts = new ModelMeshPart[]{new ModelMeshPart()};
        mesh.parts[0].id = "part";
        mesh.parts[0].primitiveType = GL20.GL_TRIANGLES;
        mesh.parts[0].indices = new short[]{0, 1, 2};
        model.meshes.add(mesh);
        final File directory = folder.newFolder("model");
        // The model has one mesh and no nodes or materials, and the pair names the directory the
        // converter writes into.
        new ToCyclesModel().convert(new Pair<>(model, directory));

        final Element xml = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(directory.listFiles()[0]).getElementsByTagName("mesh").item(0);
        // The positions are the three vertex triples with the texture coordinates dropped, each
        // number followed by a space, including the last.
        assertEquals("0 0 0 1 0 0 0 0 1 ", xml.getAttribute("P"));
        // The message shows the unexpected N value if the attribute is present.
        assertFalse("N=" + xml.getAttribute("N"), xml.hasAttribute("N"));
    }

    /**
     * Wall states are those whose shader name starts with "__wall_" and ends with the given
     * suffix, such as "_outside" or "_inside". Results keep document order.
     */
    private static List<Element> states(Element scene, String shaderSuffix) {
        final List<Element> result = new ArrayList<>();
        final NodeList states = scene.getElementsByTagName("state");
        for (int i = 0; i < states.getLength(); i++) {
            final Element state = (Element) states.item(i);
            if (state.getAttribute("shader").startsWith("__wall_") && state.getAttribute("shader").endsWith(shaderSuffix)) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * Searches every shader element in document order for a matching name attribute and returns
     * the first, or null when none matches, which the callers' assertNotNull checks rely on.
     */
    private static Element shader(Element scene, String name) {
        final NodeList shaders = scene.getElementsByTagName("shader");
        for (int i = 0; i < shaders.getLength(); i++) {
            if (name.equals(((Element) shaders.item(i)).getAttribute("name"))) return (Element) shaders.item(i);
        }
        return null;
    }

    /**
     * Returns the value string of the first color node with the given name inside the shader, or
     * null if the shader has none.
     */
    private static String colorOf(Element shader, String node) {
        final NodeList colors = shader.getElementsByTagName("color");
        for (int i = 0; i < colors.getLength(); i++) {
            if (node.equals(((Element) colors.item(i)).getAttribute("name"))) return ((Element) colors.item(i)).getAttribute("value");
        }
        return null;
    }

    /**
     * Textures by name under "tex/"; a catalog model is one triangle per material of the item, the
     * lamp with a light over it.
     */
    private static class State extends ToCyclesProject.ConvertState {
        /**
         * Directory handed back by getModelDirectory, where the converter is expected to write the
         * model files that the scene includes.
         */
        private final File models;

        State(ItemProject itemProject, File models) {
            super(itemProject);
            this.models = models;
        }

        @Override
        public MaterialInfo getMaterialInfo(Texture texture) {
            return null;
        }

        @Override
        public String getTexturePathBase(Texture texture, ToCyclesProject.ItemConverterData<?> data) {
            return "tex/" + texture.name;
        }

        @Override
        public String getTexturePath(Texture texture, MaterialInfo.Field field, ToCyclesProject.ItemConverterData<?> data) {
            return null;
        }

        @Override
        public ModelData getModelData(ItemNs item) {
            final ModelData model = new ModelData();
            final ModelMeshExtended mesh = new ModelMeshExtended();
            mesh.id = "mesh";
            mesh.attributes = new VertexAttribute[]{VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0)};
            mesh.vertices = new float[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
            final ItemMaterial[] materials = item.getMaterials();
            mesh.parts = new ModelMeshPart[materials.length];
            for (int i = 0; i < materials.length; i++) {
                mesh.parts[i] = new ModelMeshPart();
                mesh.parts[i].id = "part" + i;
                mesh.parts[i].primitiveType = GL20.GL_TRIANGLES;
                mesh.parts[i].indices = new short[]{0, 1, 2};

                final String name = materials[i].name;
                // Only the second argument depends on the material, 1 when its name contains
                // "shade" and 0 otherwise. The remaining arguments are the same for every
                // material.
                final ModelMaterialExtended material = new ModelMaterialExtended(Color.GRAY, name.contains("shade") ? 1 : 0, 1, false, 0, 0, false, false);
                material.id = name;
                // A material texture becomes a diffuse model texture with the same file name; a
                // material without one gets no textures.
                if (materials[i].texture != null) {
                    final ModelTexture texture = new ModelTexture();
                    texture.fileName = materials[i].texture.name;
                    texture.usage = ModelTexture.USAGE_DIFFUSE;
                    material.textures = new Array<>(new ModelTexture[]{texture});
                }
                model.materials.add(material);

                final ModelNode node = new ModelNode();
                node.id = "node" + i;
                node.meshId = mesh.id;
                node.parts = new ModelNodePart[]{new ModelNodePart()};
                node.parts[0].meshPartId = mesh.parts[i].id;
                node.parts[0].materialId = name;
                model.nodes.add(node);
            }
            // Only light items get a light, placed 1.5 above the mesh, white, with the number 10
            // as its last argument.
            if (item instanceof ItemLight) {
                mesh.lights = new ModelMeshExtended.LightModelMesh[]{new ModelMeshExtended.LightModelMesh(new Vector3(0, 1.5f, 0), Color.WHITE, 10)};
            }
            model.meshes.add(mesh);
            return model;
        }

        @Override
        public File getModelDirectory() {
            return models;
        }
    }
}
