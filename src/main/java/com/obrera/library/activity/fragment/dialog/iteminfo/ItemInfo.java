/*
 * Looks up the catalog entry for the item's model id. It picks the item's own material set, or
 * else the catalog default, and fills the title, text, image and link button from that set. Each
 * getter falls back to the default set, and parts with no value are hidden. The image is loaded
 * into the view through a target registered with a BitmapTargetManager, which is destroyed with
 * the view.
 */
package com.obrera.library.activity.fragment.dialog.iteminfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.model.ItemWishList;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.openlink.OpenLink;

import javax.inject.Inject;

/**
 * Shows the catalog information of an item: its title, image, description and a link to the
 * product. The custom data is the ItemNs; an item without catalog data closes the dialog.
 */
public class ItemInfo extends Dialog<Void> {

    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected ImageManager imageManager;
    @Inject protected OpenLink openLink;

    /**
     * Tracks the image target so onDestroyView can release it; there is one per dialog instance.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        final Object data = getCustomData();
        // Custom data that is not an ItemNs is treated as no item.
        final ItemNs item = data instanceof ItemNs ? (ItemNs) data : null;
        // A null item or a null model id skips the catalog lookup, which leads to the dismiss
        // below.
        final CatalogItem catalogItem = item == null || item.getModelId() == null ? null : builtInDataManager.getCatalogItem(item.getModelId());

        if (catalogItem == null || catalogItem.metadata == null) {
            dismiss();
            // Returning null means no content view is built for a dialog that is already closing.
            return null;
        }

        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_item_info, viewParent, false);

        // The item's own material set wins; each missing value falls back to the default set.
        final ItemMaterialSet setDefault = catalogItem.metadata.materialSets.getDefault();
        final ItemMaterialSet set = item.getMaterialSet() == null ? setDefault : item.getMaterialSet();

        // The title is built from the catalog item together with the chosen set.
        setTitle(StringUtils.fromHtml("<big>" + new ItemWishList(catalogItem, set).getTitle() + "</big>"), R.drawable.icon_info, -10395295);

        final String info = set.getInfo(setDefault);
        final TextView viewText = view.findViewById(R.id.text);
        viewText.setText(info == null ? null : StringUtils.fromHtml(info));
        // Without info, the text view is hidden rather than left empty.
        viewText.setVisibility(info == null ? View.GONE : View.VISIBLE);

        final String urlImage = set.getUrlImage(setDefault);
        final ImageView viewImage = view.findViewById(R.id.image);
        if (urlImage == null) {
            viewImage.setVisibility(View.GONE);
        } else {
            // getDimension gives pixels as a float. The cast drops the fraction, and the same
            // value is used for width and height.
            final int size = (int) getResources().getDimension(R.dimen.item_info_image_size);
            // The bitmap reaches viewImage through the registered target.
            imageManager.load(0, urlImage, size, size, bitmapTargetManager.register(new BitmapTargetImageView(viewImage)), -3L, null);
        }

        // The save button opens the product page, and is hidden when there is none.
        final String url = set.getUrl(setDefault);
        final TextView buttonLink = viewParent.findViewById(R.id.button_save);
        if (url == null || url.isEmpty()) {
            buttonLink.setVisibility(View.GONE);
        } else {
            buttonLink.setText(R.string.button_open_link);
            buttonLink.setOnClickListener(v -> openLink.open(getActivity(), url));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the registered target after the view is torn down.
        bitmapTargetManager.destroy();
    }
}
