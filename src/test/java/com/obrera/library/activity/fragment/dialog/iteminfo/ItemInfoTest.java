/*
 * Checks the item information dialog reached from the editor's toolbar for a placed catalog item.
 * The test runs inside an EditorScreen with the config's two canvas shadows. It unlocks and places
 * the corner sofa and confirms the menu entry is visible. It then reads the dialog's title and
 * description, presses its save button, and inspects the intent it starts.
 */
package com.obrera.library.activity.fragment.dialog.iteminfo;

import static com.obrera.library.activity.fragment.dialog.DialogHost.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.DialogHost;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The catalog information of the selected item, from the editor's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class ItemInfoTest {

    // Running as both @Before and @After clears a dialog left by an earlier test class as well as
    // one left by this test.
    @Before
    @After
    public void releaseDialog() throws Exception {
        DialogHost.releaseDialog();
    }

    /**
     * The corner sofa's default set has a description and a product page: the dialog shows the
     * item and set title, the description, and opens the page.
     */
    @Test
    public void itemInfoIsShownForAnItemThatHasIt() throws Exception {
        // try-with-resources closes the editor screen even when an assertion fails partway
        // through.
        try (EditorScreen screen = EditorScreen.start()) {
            // The sofa is not free: it is unlocked as watching an ad would.
            ((InstallationManager) ReflectionSupport.INSTANCE.getFieldValue(Application.get(PurchaseDialog.class),
                    PurchaseDialog.class, "installationManager")).unlockItemWithAd("sofa_1");
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Furniture", null, "Corner sofa");
            // Leaving the catalog keeps the placed sofa as the selected item, which the model id
            // check and the info action rely on.
            screen.back();
            assertEquals("sofa_1", ((ItemNs) screen.editor.getSelectedItem()).getModelId());
            // Confirms the info entry is offered for this item before it is clicked.
            assertTrue(((Toolbar) screen.main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_item_info).isVisible());

            screen.clickMenu(R.id.action_item_info);
            final ItemInfo info = waitForDialog(screen.main, ItemInfo.class);
            // The title joins the item name and its material set name with a comma.
            assertEquals("Corner sofa, Grey fabric", ((TextView) info.getView().findViewById(R.id.title)).getText().toString());
            assertEquals("A roomy corner sofa for the living room.", ((TextView) info.getView().findViewById(R.id.text)).getText().toString());

            // Here the save button opens the product page. Robolectric records the intent instead
            // of starting an activity, so getNextStartedActivity returns it for checking.
            DialogHost.clickSave(info);
            final Intent opened = shadowOf(screen.main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://shop.example/sofa-1", opened.getDataString());
        }
    }
}
