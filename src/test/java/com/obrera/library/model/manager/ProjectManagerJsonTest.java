/*
 * Runs a project through ProjectManager from creation to a file on disk. A new project is expected
 * to read back as one empty floor. A catalog room, a sofa in a chosen material set and a window
 * attached to a wall are then set as its data. The test checks that the stored bytes equal the
 * JSON that FromItemProject made. The data read back is checked for material set, textures,
 * attachment, texture scale and distinct uids, and the file written by saveProjectToFile must hold
 * the same JSON. AppHost.newProcess runs before and after each test, and the application is set up
 * from Robolectric's instance.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.obrera.library.activity.AppHost;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.application.Application;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/**
 * A project's item written into its data, stored, read back and saved to a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerJsonTest {

    /**
     * The same user, id 7, creates the project, stores its data and reads it back.
     */
    private final User user = new User(7);

    @Before
    public void setUp() throws Exception {
        // newProcess runs before the application is set up, and again in tearDown, around each
        // test.
        AppHost.newProcess();
        Application.setup((Application) RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.newProcess();
    }

    @Test
    public void projectDataIsWrittenStoredReadAndSavedToFile() throws Exception {
        final BuiltInDataManager catalog = Application.get(BuiltInDataManager.class);
        await(catalog.initialize());
        final TextureManager textures = Application.get(TextureManager.class);
        // The manager as the graph makes it for a screen.
        final Field field = ProjectRename.class.getDeclaredField("projectManager");
        field.setAccessible(true);
        final ProjectManager projects = (ProjectManager) field.get(Application.inject(new ProjectRename()));

        // A new project has no data: one empty floor.
        final Project project = await(projects.create(user, false, "Flat 2/3", null));
        final ItemProject itemProject = await(projects.getProjectItem(project));
        assertEquals(0, itemProject.getFloor(0).getChildren().length);
        assertNull(itemProject.getFloor(1));

        // A catalog room with bricks outside, a sofa in its blue set and a window in a wall. The
        // sofa and the window have no uid, as data from elsewhere may have.
        final ItemFloor floor = itemProject.getFloor(0);
        // The room takes its uid from the project's getNextFreeUid, unlike the sofa and the window
        // below.
        final ItemRoom room = (ItemRoom) catalog.createItem("room/rect", floor, itemProject::getNextFreeUid);
        room.getChildren()[0].setMaterial(new ItemMaterial("outdoor", textures.get("bricks_1")));
        final ItemNs sofa = new ItemNs(null, "sofa_1", catalog.getModel2D(catalog.getCatalogItem("sofa_1")));
        sofa.setMaterialSet(sofa.getMaterialSets().get("SOFA-1-BLUE"));
        sofa.setAttachedTo(room.getUid());
        final ItemWindow window = new ItemWindow(null, "window_1", catalog.getModel2D(catalog.getCatalogItem("window_1")));
        window.setAttachedTo(room.getChildren()[1].getUid());
        floor.setItems(List.of(room, sofa, window));
        // The expected JSON is made from the item project before it is stored, and later compared
        // with both the stored bytes and the saved file.
        final String json = new FromItemProject().convert(itemProject).toString();

        await(projects.setProjectData(user, project, itemProject, false));
        final Project stored = await(projects.get(user, project.getId()));
        // The stored data is a byte array, decoded as UTF-8 to compare with the JSON string.
        assertEquals(json, new String(stored.data, StandardCharsets.UTF_8));
        assertTrue(stored.modifiedLocallyData);

        final ItemProject read = await(projects.getProjectItem(stored));
        final Item[] items = read.getFloor(0).getChildren();
        // Children come back in the order given to setItems, with the room first, the sofa second
        // and the window third.
        assertEquals("SOFA-1-BLUE", ((ItemNs) items[1]).getMaterialSet().sku);
        assertEquals("fabric_2", ((ItemNs) items[1]).getMaterials()[0].texture.name);
        assertEquals(room.getChildren()[1].getUid(), ((ItemWindow) items[2]).getAttachedTo());
        // A catalog texture comes back with the catalog's own scale.
        assertEquals(2f, ((ItemRoom) items[0]).getChildren()[0].getMaterialSide(false).texture.getScaleMultipliedByDefault(), 0);
        // Every item has a uid again, all different.
        final Set<String> uids = new HashSet<>();
        for (Item item : read.getTreeList()) {
            // HashSet.add returns false for a uid seen before, so a duplicate fails the assertion
            // with that uid as the message.
            assertTrue(item.getUid(), item.getUid() != null && uids.add(item.getUid()));
        }

        final String path = await(projects.saveProjectToFile(stored, itemProject));
        // The file is expected in the app's external files directory, named from the title with
        // the slash replaced by an underscore, so "Flat 2/3" becomes "Flat 2_3.json".
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Flat 2_3.json").getAbsolutePath(), path);
        assertEquals(json, FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
    }

    private static <T> T await(Observable<T> observable) throws Exception {
        // Waits for the observable through AppHost with the limit 10_000 and returns the value it
        // gives.
        return AppHost.await(observable, 10_000);
    }
}
