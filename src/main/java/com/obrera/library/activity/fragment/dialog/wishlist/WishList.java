/*
 * Builds wishlist entries from the ItemProject given as custom data and lists them with
 * WishListAdapter. A tap opens the entry's link, and the save button renders a PDF, writes it to a
 * file and offers it through a share chooser. The item array is computed once in createContentView
 * and shared by the adapter, the click handler and the save action. Bitmap targets for the icons
 * are released in onDestroyView.
 */
package com.obrera.library.activity.fragment.dialog.wishlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.ItemWishList;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.pdf.WishListPdf;
import com.obrera.library.services.share.PublicFileProvider;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.openlink.OpenLink;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The products in a project (the custom data, an ItemProject) as a list: its catalog items sold
 * under a SKU, one row per item and material set with how many are placed. A tap opens the item's
 * link; the save button writes the list as a PDF file and shares it.
 */
public class WishList extends Dialog<Void> {

    @Inject protected ItemManager itemManager;
    @Inject protected Formatter formatter;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected OpenLink openLink;
    @Inject protected BuiltInDataManager builtInDataManager;

    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        final Object data = getCustomData();
        // Any other custom data gives an empty list, which shows the empty view and hides the save
        // button.
        final ItemWishList[] items = data instanceof ItemProject ? createList((ItemProject) data) : new ItemWishList[0];
        final Drawable iconLink = com.obrera.library.widget.drawable.Drawable.vector(getActivity(), R.drawable.icon_link, 0xFF838384);

        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_wishlist, viewParent, false);

        setTitle(StringUtils.fromHtml("<big>" + getString(R.string.wishlist_title) + "</big>"), null, null);

        final ListView list = view.findViewById(R.id.list);
        list.setAdapter(new WishListAdapter(iconLink, bitmapTargetManager, itemManager, items));
        list.setEmptyView(view.findViewById(R.id.empty));
        // The position indexes the items array directly, as the adapter is built from the same
        // array.
        list.setOnItemClickListener((parent, itemView, position, id) -> {
            final String url = items[position].getUrl();
            // Entries without a link ignore taps.
            if (url != null && !url.isEmpty()) {
                openLink.open(getActivity(), url);
            }
        });

        final TextView buttonSave = viewParent.findViewById(R.id.button_save);
        buttonSave.setText(R.string.wishlist_save_pdf);
        buttonSave.setVisibility(items.length > 0 ? View.VISIBLE : View.GONE);
        buttonSave.setOnClickListener(v -> savePdf(items, iconLink));

        return view;
    }

    /**
     * The items on every floor of the project that are catalog items with a SKU, grouped by item
     * and SKU in the order first placed.
     */
    private ItemWishList[] createList(ItemProject project) {
        // Keyed by item id plus SKU; the LinkedHashMap keeps the order in which each key first
        // appears.
        final Map<String, ItemWishList> entries = new LinkedHashMap<>();
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (Item item : project.getTreeList()) {
            // Only ItemNs items carry a model id; all others are skipped.
            final String modelId = item instanceof ItemNs ? ((ItemNs) item).getModelId() : null;
            final CatalogItem catalogItem = modelId == null ? null : builtInDataManager.getCatalogItem(modelId);
            // Items that are not built-in catalog items, or that lack metadata, are left out.
            if (catalogItem == null || catalogItem.metadata == null) {
                continue;
            }
            final ItemWishList entry = new ItemWishList(catalogItem, ((ItemNs) item).getMaterialSet());
            if (entry.getSku() == null) {
                continue;
            }
            // Example: three placed chairs, two sharing one SKU and one in another material with a
            // different SKU, give two keys and rows counted 2 and 1.
            final String key = entry.getItemId() + "\n" + entry.getSku();
            // The first entry for a key is kept; later placements only raise its count.
            entries.putIfAbsent(key, entry);
            counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
        }
        final List<ItemWishList> result = new ArrayList<>();
        for (Map.Entry<String, ItemWishList> entry : entries.entrySet()) {
            // Each row is rebuilt from its entry together with the counted placements.
            result.add(new ItemWishList(entry.getValue(), counts.get(entry.getKey())));
        }
        return result.toArray(new ItemWishList[0]);
    }

    /**
     * The file goes to the app's cache folder, replacing an earlier one, and is shared from there
     * through PublicFileProvider.
     */
    private void savePdf(ItemWishList[] items, Drawable iconLink) {
        final FragmentActivity activity = getActivity();
        // A fixed name, so each save overwrites the previous file.
        final File file = new File(activity.getCacheDir(), "wishlist.pdf");

        setProgress(getString(R.string.wishlist_creating_pdf));

        new WishListPdf(activity, configuration, iconLink, itemManager, formatter, items).build()
                .map(document -> {
                    // Write errors are wrapped so they reach onError, and the document is closed
                    // whether or not the write succeeds.
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        document.writeTo(output);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        document.close();
                    }
                    return file;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog may be gone when the result arrives, so progress is only
                        // hidden while it is still added; the activity captured at the start shows
                        // the message.
                        if (isAdded()) {
                            hideProgress();
                        }
                        HelperMessage.showManagerError(activity, e);
                    }

                    @Override
                    public void onNext(File saved) {
                        if (isAdded()) {
                            hideProgress();
                        }
                        // The file is shared as a content Uri, and the read grant lets the chosen
                        // app open it.
                        final Uri uri = PublicFileProvider.getUri(activity, saved);
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bitmapTargetManager.destroy();
    }
}
