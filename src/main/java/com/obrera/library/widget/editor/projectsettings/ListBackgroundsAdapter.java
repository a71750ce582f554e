/*
 * Holds nine fixed background materials and draws each as a MaterialView, with the current one
 * marked. It reports every selection on a publish stream. Selection is an index into the fixed
 * array, set either by a tap on a cell or from outside by matching a material against the entries.
 * Each change redraws the old and new cells and then emits the newly selected material.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import rx.Observable;
import rx.subjects.PublishSubject;

class ListBackgroundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only subscribers present at the time of an emission receive it; nothing is replayed to late
     * subscribers.
     */
    private final PublishSubject<ItemMaterial> subject = PublishSubject.create();
    private final BitmapTargetManager bitmapTargetManager;
    private ItemMaterial[] list = new ItemMaterial[]{
            new ItemMaterial(null, -1),
            new ItemMaterial(null, -3549976),
            new ItemMaterial(null, -1320766),
            new ItemMaterial(null, -1, "bg_1_fill.png"),
            new ItemMaterial(null, -9924519, "ground_1.jpg"),
            new ItemMaterial(null, -11570118, "ground_12.jpg"),
            new ItemMaterial(null, -7637418, "ground_8.jpg"),
            new ItemMaterial(null, -7569801, "ground_7.jpg"),
            new ItemMaterial(null, -9011636, "path_6.jpg"),
    };
    /**
     * Index 3 is the default and also the fallback when no entry matches.
     */
    private int selected = 3;

    ListBackgroundsAdapter(BitmapTargetManager bitmapTargetManager) {
        this.bitmapTargetManager = bitmapTargetManager;
    }

    public Observable<ItemMaterial> changed() {
        return subject;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        final MaterialView materialView = new MaterialView(viewGroup.getContext(), false, R.dimen.material_image_small, null, bitmapTargetManager);

        // The tag holds the position written in onBindViewHolder, so a recycled view always
        // selects the cell it currently shows.
        materialView.setOnClickListener(v -> setSelected((Integer) v.getTag()));

        return new RecyclerView.ViewHolder(materialView) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Rewritten on every bind so the click listener above reads the current position.
        viewHolder.itemView.setTag(position);

        ((MaterialView) viewHolder.itemView)
                .setMaterial(list[position], null, null)
                .setSelected(position == selected);
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    /**
     * Both cells are redrawn so the old mark clears and the new one appears. The emission happens
     * even when the index does not change, so re-selecting the same material still notifies
     * subscribers.
     */
    private void setSelected(int selected) {
        notifyItemChanged(this.selected);
        this.selected = selected;
        notifyItemChanged(selected);

        subject.onNext(getSelected());
    }

    public void setSelected(ItemMaterial item) {
        // An untextured material matches only untextured entries of equal color. A textured one
        // matches only textured entries that have a name and the same raw name. With no match,
        // index 3 is selected.
        int index = 3;

        for (int i = 0; i < list.length; i++) {
            if (item.texture == null ? list[i].texture == null && item.color.equals(list[i].color) :
                    list[i].texture != null &&
                            list[i].texture.name != null &&
                            Texture.getRawName(list[i].texture).equals(Texture.getRawName(item.texture))) {
                index = i;
                break;
            }
        }

        setSelected(index);
    }

    public ItemMaterial getSelected() {
        return list[selected];
    }
}
