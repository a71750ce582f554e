/*
 * Lists the sets of an ItemMaterialSets as text rows in a RecyclerView and lets a tap make one set
 * the active one. The active set is the defaultSet field, matched by reference. bind draws its row
 * in the theme color and all other rows in black. A tap on a row calls setActive with that
 * holder's bound set. setActive stores it as the new active set, tells the listener and then
 * redraws just the rows of the old and new active set.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemMaterialSets;
import com.obrera.library.services.Fonts;

public class MaterialSetsAdapter extends RecyclerView.Adapter<MaterialSetsAdapter.ViewHolder> {
    /**
     * Active set, matched by identity rather than equals. It starts as the constructor argument,
     * is replaced on each tap and is also passed to getTitle for every row.
     */
    private ItemMaterialSet defaultSet;
    private final ItemMaterialSet[] list;
    private final MaterialSetChangeListener listener;

    public interface MaterialSetChangeListener {
        void onMaterialSetChanged(ItemMaterialSet materialSet);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final MaterialSetsAdapter adapter;
        private final TextView viewText;
        /**
         * Set on each bind so that the click listener, attached once in the constructor, acts on
         * whatever set a reused holder is showing now.
         */
        private ItemMaterialSet model;

        private ViewHolder(@NonNull final ViewGroup parent, final MaterialSetsAdapter adapter) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_materialset, parent, false));

            this.model = null;
            this.adapter = adapter;
            this.viewText = itemView.findViewById(R.id.title);

            // The lambda reads the model field when the click happens, not when the holder is
            // built.
            itemView.setOnClickListener(view -> adapter.setActive(model));
        }

        private void bind(ItemMaterialSet model) {
            // Reference comparison, so an equal but distinct set object is not shown as active.
            final boolean active = model == adapter.defaultSet;
            final TextView viewText = this.viewText;

            this.model = model;
            viewText.setText(model.getTitle(adapter.defaultSet));
            viewText.setTypeface(Fonts.INSTANCE.getDefaultBold());
            viewText.setTextColor(ContextCompat.getColor(viewText.getContext(), active ? R.color.main_theme_color : R.color.black));
        }
    }

    public MaterialSetsAdapter(final ItemMaterialSets sets, final ItemMaterialSet defaultSet, final MaterialSetChangeListener listener) {
        this.list = sets.get();
        this.defaultSet = defaultSet;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(list[position]);
    }

    @Override
    public int getItemCount() {
        // A null array from sets.get() gives zero rows.
        return list == null ? 0 : list.length;
    }

    private void setActive(final ItemMaterialSet itemMaterialSet) {
        final ItemMaterialSet itemMaterialSetBefore = defaultSet;

        defaultSet = itemMaterialSet;

        if (listener != null) {
            listener.onMaterialSetChanged(itemMaterialSet);
        }

        // Only rows holding the previous or the new active set are redrawn. For example, with rows
        // [A, B, C], A active and C tapped, positions 0 and 2 are notified.
        for (int position = 0; position < list.length; position++) {
            if (list[position] == itemMaterialSetBefore || list[position] == defaultSet) {
                notifyItemChanged(position);
            }
        }
    }
}
