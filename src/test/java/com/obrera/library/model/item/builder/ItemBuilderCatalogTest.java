/*
 * Initialises the built-in data manager and checks that it reports database version "1" and a
 * connection to the built-in catalog. The editor's CatalogLoader is then expected to list three
 * root categories and, under Furniture, a subcategory followed by items. An ItemBuilder wired by
 * hand with the catalog and log manager then builds a sofa from a catalog item, plus a window and
 * a room from their URIs, and the test checks their models, materials, material sets, layout and
 * children.
 */
package com.obrera.library.model.item.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.obrera.library.application.Application;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.catalog.CatalogLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

/**
 * The start's initialisation opens the shipped catalog; the editor's catalog lists it and the item
 * builder makes plan items of its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemBuilderCatalogTest {

    /**
     * Hands out "u0", "u1" and so on, since the counter is read before it is incremented. The
     * count grows across all items built in one test.
     */
    private final ProviderUid uid = new ProviderUid() {
        private int next = 0;

        @Override
        public String createUid() {
            return "u" + next++;
        }
    };

    @Test
    public void initializeOpensTheShippedCatalogAndItsItemsBecomePlanItems() throws Throwable {
        final BuiltInDataManager catalog = Application.get(BuiltInDataManager.class);
        await(catalog.initialize());
        assertEquals("1", catalog.getDatabaseVersion(false));
        assertTrue(catalog.isConnectedToBuiltIn());

        final CatalogLoader loader = new CatalogLoader();
        final List<String> roots = new ArrayList<>();
        for (CatalogCategory category : loader.loadRootCategories()) roots.add(category.title);
        assertEquals(List.of("Rooms", "Doors and windows", "Furniture"), roots);
        final CatalogCategory furniture = loader.loadRootCategories().get(2);
        // Returns a mixed list, checked here as a subcategory at index 0 followed by a catalog
        // item at index 1.
        final List<Object> living = loader.loadCategoriesWithItems(furniture);
        assertEquals("Living room", ((CatalogCategory) living.get(0)).title);
        final CatalogItem sofa = (CatalogItem) living.get(1);
        assertEquals("Corner sofa", sofa.metadata.title);
        assertFalse(sofa.free);

        final ItemBuilder builder = new ItemBuilder();
        // The builder's fields are assigned directly here, in the builder's own package.
        builder.builtInDataManager = catalog;
        builder.logRecordManager = Application.get(LogRecordManager.class);
        final ItemFloor floor = new ItemFloor("floor");

        // createItemUri turns the catalog entry into the URI form that createItemFromUri accepts.
        final ItemNs item = (ItemNs) builder.createItemFromUri(ItemBuilder.createItemUri(sofa), floor, uid);
        assertEquals("sofa_1", item.getModelId());
        assertEquals(3, item.getModel().parts.length);
        assertArrayEquals(new int[]{110, 80}, item.getModel().size2DHalf);
        assertEquals("fabric_1", item.getMaterials()[0].texture.name);
        // The cast makes both sides ints, and 0xFF9E9E9E as an int is negative because of its top
        // bit.
        assertEquals(0xFF9E9E9E, (int) item.getMaterials()[0].colorDraw);
        assertEquals(2, item.getMaterialSets().get().length);
        assertEquals("SOFA-1-GREY", item.getMaterialSet().sku);
        assertTrue(catalog.hasInfo(item));

        final ItemWindow window = (ItemWindow) builder.createItemFromUri(Uri.parse("p5d://window_1"), floor, uid);
        assertEquals(90f, window.getLayout(new ItemLayout()).getPositionZ(), 0f);
        assertFalse(catalog.getIsTextureEditable(window.getMaterials()[1].texture));
        assertFalse(catalog.hasInfo(window));

        final ItemRoom room = (ItemRoom) builder.createItemFromUri(Uri.parse("p5d://room/rect"), floor, uid);
        // The rectangular room is expected to carry four child items.
        assertEquals(4, room.getChildren().length);
        assertEquals(1, room.getType());
        assertEquals("Living room", catalog.getRoomTitle(room.getType()).title);
    }

    /**
     * Waits for an observable that ends on the main thread, which is this test's.
     */
    static void await(Observable<?> observable) throws Throwable {
        // The error is kept apart from the done flag, so a failure can be thrown after the wait
        // instead of being lost in the callback.
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(v -> {
        }, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        // Sleeps up to 1000 times for 10 ms and idles the main looper each time, so callbacks
        // posted to the main thread can run and set the flag.
        for (int i = 0; i < 1000 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A recorded error is thrown before the done check, so the observable's own failure is
        // what the test reports.
        if (error.get() != null) throw error.get();
        assertTrue("not done", done.get());
    }
}
