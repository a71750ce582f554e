/*
 * Checks the wish list dialog from the editor's menu and the PDF it shares, with ShadowPdfDocument
 * added to the canvas shadows. The test places two armchairs and reads the single grouped row. It
 * then presses save and catches the chooser intent that Robolectric records. That chooser must
 * wrap a send of a PDF whose stream is the file provider's URI for wishlist.pdf in the cache
 * directory. pages then counts the page objects in that file's raw bytes.
 */
package com.obrera.library.activity.fragment.dialog.wishlist;

import static com.obrera.library.activity.fragment.dialog.DialogHost.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.DialogHost;
import com.obrera.library.services.pdf.ShadowPdfDocument;
import com.obrera.library.services.share.PublicFileProvider;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The wish list from the editor's menu: the products placed in the project, saved as a PDF and
 * shared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class, ShadowPdfDocument.class})
public class WishListTest {

    // As both @Before and @After, this clears dialogs left on either side of the test.
    @Before
    @After
    public void releaseDialog() throws Exception {
        DialogHost.releaseDialog();
    }

    /**
     * Two armchairs of one material set make one row of two; the PDF of it has one page and is
     * shared through the app's file provider.
     */
    @Test
    public void wishListOfTwoItemsIsWrittenToAOnePagePdfAndShared() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Furniture", null, "Armchair");
            screen.clickCatalogItem("Furniture", null, "Armchair");
            screen.back();
            // Two separate items are placed, although the wish list merges them into one row.
            assertEquals(2, screen.items().size());

            screen.clickMenu(R.id.action_wishlist_items);
            final WishList wishList = waitForDialog(screen.main, WishList.class);
            final ListView list = wishList.getView().findViewById(R.id.list);
            // The adapter already holds the row, but the ListView may not have drawn it yet, hence
            // the wait for one child.
            assertEquals(1, list.getAdapter().getCount());
            DialogHost.waitUntil(() -> list.getChildCount() == 1);
            // The row gives the quantity, the item and set names, and the room in parentheses.
            assertEquals("2 x Armchair, Blue fabric (Living room)", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

            DialogHost.clickSave(wishList);
            // A one-element array lets the lambda keep the intent it polled, because a lambda
            // cannot assign a local variable.
            final Intent[] started = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so the first non-null result
            // is stored rather than fetched again.
            DialogHost.waitUntil(() -> (started[0] = shadowOf(screen.main).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
            final Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("application/pdf", share.getType());
            final File file = new File(screen.main.getCacheDir(), "wishlist.pdf");
            assertEquals(PublicFileProvider.getUri(screen.main, file), share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(1, pages(file));
        }
    }

    /**
     * The pages of a PDF file: its objects of type Page.
     */
    private static int pages(File file) throws Exception {
        // Decoding as ISO 8859 1 maps each byte to one char, so binary streams in the file cannot
        // break the match. The negative lookahead stops the page tree from counting: in /Type
        // /Pages the s after Page fails it, while /Type /Page followed by a slash or space
        // matches.
        final Matcher matcher = Pattern.compile("/Type\\s*/Page(?![a-z])").matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        int count = 0;
        while (matcher.find()) count++;
        return count;
    }
}
