package com.obrera.library.widget.editor.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class CatalogViewTest {

    @Test
    public void itemsAreAddedByClickAndFromSearch() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject();
            final CatalogView catalog = screen.openCatalog();
            screen.clickCatalogItem("Furniture", null, "Armchair");
            dump(screen);
            final EditText search = EditorScreen.find(catalog, EditText.class).get(0);
            search.setText("coffee");
            screen.waitUntil(() -> screen.catalogItem("Coffee table") != null);
            screen.catalogItem("Coffee table").performClick();
            screen.idle(300);
            dump(screen);
            search.setText("");
            screen.clickCatalogItem("Furniture", null, "Corner sofa");
            dump(screen);
            System.out.println("DIALOG " + screen.main.getSupportFragmentManager().findFragmentByTag("dialog"));
        }
    }

    static void dump(EditorScreen screen) {
        for (Item item : screen.editor.getScene().getItemProject().getActiveFloor().getChildren()) {
            System.out.println("CHILD " + item + (item instanceof ItemNs ? ((ItemNs) item).getModelId() : "") + " selected " + (item == screen.editor.getSelectedItem()));
        }
    }
}
