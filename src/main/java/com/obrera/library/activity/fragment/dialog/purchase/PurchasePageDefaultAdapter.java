/*
 * A RecyclerView adapter that binds a fixed array of ProductListInfo to rows, each with an icon, a
 * title and a button. A row is clickable only while its product can be purchased, and a tap passes
 * the bound product to OnProductSelected. Icons load through ItemManager into targets registered
 * with a BitmapTargetManager supplied by the caller.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;

/**
 * Grid adapter for the products of a purchase page: an item icon for catalog items, a title and a
 * button styled as a price, a "purchased" label or hidden, like PurchasePageCatalogAdapter.
 */
public class PurchasePageDefaultAdapter extends RecyclerView.Adapter<PurchasePageDefaultAdapter.ViewHolder> {

    private final ItemManager itemManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final Formatter formatter;
    private final OnProductSelected listener;
    /**
     * Used as given: the item count and the positions come straight from this array.
     */
    private final ProductListInfo[] list;

    PurchasePageDefaultAdapter(ItemManager itemManager, BitmapTargetManager bitmapTargetManager, Formatter formatter, OnProductSelected listener, ProductListInfo[] list) {
        this.itemManager = itemManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.formatter = formatter;
        this.listener = listener;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(viewGroup, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The holder keeps the product so its click listener reports the row's current product.
        final ProductListInfo product = holder.product = list[position];
        final Context context = holder.viewTitle.getContext();

        holder.viewTitle.setText(StringUtils.fromHtml(product.product.getTitle(context, formatter)));
        // The price is set first and overwritten below when the product cannot be purchased.
        holder.button.setText(product.product.priceTitle);
        holder.setClickable(product.canPurchase);

        // The previous icon request is dropped so a late bitmap cannot land in a recycled row.
        if (holder.target != null) {
            bitmapTargetManager.unregister(holder.target);
            holder.target = null;
        }
        // Clears the old icon so a recycled row shows no stale image while the new one loads.
        holder.viewImage.setImageDrawable(null);

        final String catalogItemId = product.product.catalogItemId;
        holder.viewImage.setVisibility(catalogItemId == null ? View.GONE : View.VISIBLE);
        if (catalogItemId != null) {
            itemManager.getIcon(catalogItemId, holder.target = bitmapTargetManager.register(new BitmapTargetImageView(holder.viewImage)));
        }

        // Three cases: purchasable shows a white price on the button background; purchased shows a
        // "purchased" label with no background; neither hides both the title and the button,
        // leaving only the icon, if any.
        int visibility = View.VISIBLE;
        if (!product.canPurchase) {
            holder.button.setText(product.isPurchased ? context.getString(R.string.purchased) : null);
            holder.button.setBackground(null);
            holder.button.setTextColor(ContextCompat.getColor(context, R.color.button_active));
            visibility = product.isPurchased ? View.VISIBLE : View.GONE;
        } else {
            holder.button.setTextColor(Color.WHITE);
            holder.button.setBackgroundResource(R.drawable.button_background);
        }

        holder.viewTitle.setVisibility(visibility);
        holder.button.setVisibility(visibility);
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    public interface OnProductSelected {
        void onProductSelected(ProductListInfo product);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind and read at tap time, so one listener follows all rebinds.
         */
        private ProductListInfo product = null;
        private BitmapTarget target = null;
        private final View.OnClickListener listener;
        private final ImageView viewImage;
        private final TextView viewTitle;
        private final Button button;

        /**
         * Taps go to the row, not the button; without a listener rows stay inert.
         */
        private ViewHolder(ViewGroup viewGroup, OnProductSelected listener) {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_purchase_item, viewGroup, false));
            this.viewImage = itemView.findViewById(R.id.image);
            this.viewTitle = itemView.findViewById(R.id.title);
            this.button = itemView.findViewById(R.id.button);
            this.button.setClickable(false);
            // Built once per holder; when no listener is given it stays null, so setClickable only
            // removes clicks.
            this.listener = listener == null ? null : v -> {
                if (product != null) {
                    listener.onProductSelected(product);
                }
            };
        }

        private void setClickable(boolean clickable) {
            // Android's setOnClickListener marks a view clickable, so setClickable must come after
            // it for a false value to hold.
            itemView.setOnClickListener(clickable ? listener : null);
            itemView.setClickable(clickable);
        }
    }
}
