/*
 * Shows an array of ProductListInfo as rows inflated from dialog_purchase_item_catalog, each with
 * an HTML-formatted title and a price button. Binding decides for each row whether it is
 * purchasable. Only then is a click listener attached to the whole row, and that listener hands
 * the row's currently bound product to the OnProductSelected callback. Rows that can't be
 * purchased show either a purchased label or nothing at all.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;

public class PurchasePageCatalogAdapter extends RecyclerView.Adapter<PurchasePageCatalogAdapter.ViewHolder> {

    private final OnProductSelected listener;
    /**
     * Kept as passed in, so the array's length fixes the row count and binding reads entries from
     * it by position.
     */
    private final ProductListInfo[] list;
    private final Formatter formatter;

    PurchasePageCatalogAdapter(Formatter formatter, OnProductSelected listener, ProductListInfo[] list) {
        this.list = list;
        this.listener = listener;
        this.formatter = formatter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(viewGroup, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The product is stored on the holder because the row's click listener reads it at click
        // time, so a recycled row reports the product it currently shows.
        ProductListInfo product = holder.product = list[position];
        Context context = holder.viewTitle.getContext();

        holder.viewTitle.setText(StringUtils.fromHtml(product.product.getTitle(context, formatter)));
        holder.button.setText(product.product.priceTitle);
        holder.setClickable(product.canPurchase);

        // Example: canPurchase false and isPurchased false leaves the button text null and sets
        // both views GONE. canPurchase false with isPurchased true shows the purchased label
        // without the button background.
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
        private ProductListInfo product = null;
        private View.OnClickListener listener = null;
        private TextView viewTitle;
        private Button button;

        private ViewHolder(ViewGroup viewGroup, OnProductSelected listener) {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_purchase_item_catalog, viewGroup, false));
            // The label view in this layout is not used by this adapter, so it is hidden once per
            // holder.
            itemView.findViewById(R.id.label).setVisibility(View.GONE);
            this.viewTitle = (TextView) itemView.findViewById(R.id.title);
            this.button = (Button) itemView.findViewById(R.id.button);
            // The button only displays the price or status; taps are handled by the row itself
            // through setClickable.
            this.button.setClickable(false);

            // With a null callback no listener is built, so rows stay inert even when purchasable.
            if (listener != null) {
                this.listener = new View.OnClickListener() {
                    private OnProductSelected listener;

                    @Override
                    public void onClick(View v) {
                        // product is the enclosing holder's field, which is null until the first
                        // bind.
                        if (product != null) {
                            listener.onProductSelected(product);
                        }
                    }

                    private View.OnClickListener setup(OnProductSelected listeners) {
                        this.listener = listeners;
                        return this;
                    }
                }.setup(listener);
            }
        }

        private void setClickable(boolean clickable) {
            // The listener is detached as well as disabled, so a non-purchasable row can't fire a
            // selection.
            itemView.setOnClickListener(clickable ? listener : null);
            itemView.setClickable(clickable);
        }
    }
}
