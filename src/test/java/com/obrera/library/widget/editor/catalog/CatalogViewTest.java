/*
 * Opens an editor with a new project and its catalog. It adds the armchair by a click and the
 * coffee table through the search field, then clicks the locked corner sofa. After each step it
 * checks the model ids of the plan's items in order, and it ends by checking that a purchase
 * dialog is shown instead.
 */
package com.obrera.library.widget.editor.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's catalog popup: items of the built-in catalog are added to the plan, and a locked
 * one only asks for a purchase while nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class CatalogViewTest {

    @Test
    public void furnitureIsAddedByClickAndFromSearchButALockedItemIsNot() throws Exception {
        // The screen is closed when the block ends, even after a failed assertion.
        try (EditorScreen screen = EditorScreen.start()) {
            final CatalogView catalog = screen.createProject().openCatalog();

            screen.clickCatalogItem("Furniture", null, "Armchair");
            assertEquals(List.of("armchair_1"), models(screen));
            // The item just added also becomes the selection.
            assertSame(screen.items().get(0), screen.editor.getSelectedItem());

            // The catalog's first EditText is taken as its search field.
            final EditText search = EditorScreen.find(catalog, EditText.class).get(0);
            search.setText("coffee");
            // The result is waited for rather than read straight after setText.
            screen.waitUntil(() -> screen.catalogItem("Coffee table") != null);
            // The query narrows the list to a single item view.
            assertEquals(1, screen.find(CatalogItemView.class).size());
            screen.catalogItem("Coffee table").performClick();
            // Lets the click finish adding the table before the plan is read.
            screen.idle(300);
            assertEquals(List.of("armchair_1", "table_1"), models(screen));

            // An empty query brings the full catalog back.
            search.setText("");
            screen.waitUntil(() -> screen.catalogItem("Corner sofa") != null);
            assertTrue(screen.catalogItem("Corner sofa").getLocked());
            assertFalse(screen.catalogItem("Armchair").getLocked());
            screen.catalogItem("Corner sofa").performClick();
            screen.idle(300);
            // The sofa is locked, so the plan still holds only the two earlier items.
            assertEquals(List.of("armchair_1", "table_1"), models(screen));
            assertTrue(screen.main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PurchaseRequiredMessage);
        }
    }

    private static List<String> models(EditorScreen screen) {
        final List<String> list = new ArrayList<>();
        for (Item item : screen.items()) {
            // Each item is cast to ItemNs; an item of any other type would throw
            // ClassCastException.
            list.add(((ItemNs) item).getModelId());
        }
        return list;
    }
}
