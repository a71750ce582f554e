/*
 * Base RecyclerView adapter that shows items of type T as MaterialView cells, each with an
 * optional title, and publishes taps and toggle changes through Rx subjects. The data is a
 * MaterialsList of two parallel lists, items and titles. Each cell's view type comes from whether
 * its item and its title are null. Cells with an item get listeners that read their position back
 * from the view tag written in onBindViewHolder, while null items become empty placeholder cells.
 * Subclasses supply the binding and the equality test. The selection is kept as a position, and
 * any change to it redraws every row.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class MaterialsBaseAdapter<T extends Object> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Nullable
    private MaterialsList<T> list = null;

    /**
     * Emits the item of a tapped cell and the item of a toggled cell paired with its new checked
     * state. Both are hot subjects, so only current subscribers see events.
     */
    private final PublishSubject<T> subjectMaterial = PublishSubject.create();
    private final PublishSubject<Pair<T, Boolean>> subjectToggle = PublishSubject.create();

    private final Formatter formatter;
    private final BitmapTargetManager bitmapTargetManager;

    private ItemRoom itemRoom = null;
    private ItemProject itemProject = null;

    /**
     * Position of the highlighted row, or null for none.
     */
    @Nullable
    private Integer selected = null;

    public MaterialsBaseAdapter(final Formatter formatter, final BitmapTargetManager bitmapTargetManager) {
        this.formatter = formatter;
        this.bitmapTargetManager = bitmapTargetManager;
    }

    public Observable<T> materialChanged() {
        return subjectMaterial;
    }

    public Observable<Pair<T, Boolean>> materialToggled() {
        return subjectToggle;
    }

    protected MaterialView createMaterialView(final Context context, final boolean canToggle) {
        return new MaterialView(context, canToggle, R.dimen.material_image_big, formatter, bitmapTargetManager);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final MaterialView materialView;

        // Types 2 and 3 are null-item placeholders shown empty and get no listeners. The toggle is
        // enabled for types 1 and 3, the rows that have a title, even an empty one.
        if (viewType == 2 || viewType == 3) {
            materialView = createMaterialView(parent.getContext(), viewType == 3).setEmpty();
        } else {
            materialView = createMaterialView(parent.getContext(), viewType == 1);
            materialView.setOnCheckedChangedListener((v, itemActive) -> {
                if (list == null) {
                    return;
                }

                // The tag holds the position written by the last onBindViewHolder, so a reused
                // view reports the item it currently shows.
                subjectToggle.onNext(new Pair<>(getItem((int) materialView.getTag()), itemActive));
            });
            materialView.setOnClickListener(v -> subjectMaterial.onNext(getItem((int) v.getTag())));
        }

        return new RecyclerView.ViewHolder(materialView) {
        };
    }

    /**
     * Clears each recycled cell so that it does not keep showing the previous item's content while
     * it is reused.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ((MaterialView) holder.itemView).setEmpty();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The tag is written for every row, placeholders included, before any binding.
        holder.itemView.setTag(position);

        final int viewType = getItemViewType(position);

        // Only types 0 and 1 carry an item, so placeholders skip subclass binding.
        if (viewType <= 1 && list != null) {
            final MaterialView materialView = (MaterialView) holder.itemView;

            // The titles list may be shorter than the items list; in that case a missing title is
            // passed as null.
            final String title = position < list.titles.size() ? list.titles.get(position) : null;
            onBindMaterialView(materialView, getItem(position), title, itemProject, itemRoom);
            materialView.setSelected(null != selected && position == selected);
        }
    }

    @Nullable
    private Integer getPosition(final T item) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemEquals(getItem(i), item)) {
                return i;
            }
        }

        return null;
    }

    public void setList(final MaterialsList<T> list, final ItemProject itemProject, final ItemRoom itemRoom) {
        this.list = list;
        this.itemRoom = itemRoom;
        this.itemProject = itemProject;
        notifyDataSetChanged();
    }

    /**
     * Either array may be null, and MaterialsList treats a null array as empty.
     */
    public void setList(final T[] list, final String[] titles, final ItemProject itemProject, final ItemRoom itemRoom) {
        this.list = new MaterialsList<>(list, titles);
        this.itemRoom = itemRoom;
        this.itemProject = itemProject;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The title counts as absent if there is no list, if the index is past the end of the
        // titles, or if the entry is null. An empty string still counts as a title.
        final boolean nullTitle = list == null || position >= list.titles.size() || list.titles.get(position) == null;
        final Object item = getItem(position);

        if (item == null) {
            return nullTitle ? 2 : 3;
        }

        return nullTitle ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.list.size();
    }

    @Nullable
    protected T getItem(int position) {
        return list == null ? null : list.list.get(position);
    }

    public void setSelected(@Nullable T item) {
        setSelected(getPosition(item));
    }

    protected void setSelected(@Nullable Integer position) {
        // Redraws all rows, because the old highlighted row is not tracked separately.
        selected = position;
        notifyDataSetChanged();
    }

    protected abstract void onBindMaterialView(MaterialView materialView, T item, String title, ItemProject itemProject, ItemRoom itemRoom);

    protected abstract boolean getItemEquals(T itemFirst, T itemSecond);

    /**
     * Builds a list in which every group starts at an even index. After each add, an odd total is
     * padded with a null item. The first item takes the group title, the second takes "" and any
     * later item takes null. For example, add("A", [x, y, z]) gives titles ["A", "", null] plus a
     * null-titled pad, so the view types are 1, 1, 0, 2. A following add("B", [w]) gives ["B"]
     * plus a pad titled "", so the view types are 1, 3.
     */
    public static class GroupedListBuilder<S> {
        private final MaterialsList<S> list;

        public GroupedListBuilder() {
            list = new MaterialsList<>();
        }

        public GroupedListBuilder<S> add(final String title, final S[] items) {
            for (int i = 0; i < items.length; i++) {
                list.list.add(items[i]);

                if (i == 0) {
                    list.titles.add(title);
                } else {
                    list.titles.add(i == 1 ? "" : null);
                }
            }

            if (list.list.size() % 2 == 1) {
                list.titles.add(items.length == 1 ? "" : null);
                list.list.add(null);
            }

            return this;
        }

        public MaterialsList<S> build() {
            return list;
        }
    }

    /**
     * Items and titles are parallel by index; null items mark padding.
     */
    public static class MaterialsList<S> {
        private final List<S> list;
        private final List<String> titles;

        private MaterialsList() {
            this.list = new LinkedList<>();
            this.titles = new LinkedList<>();
        }

        private MaterialsList(final S[] list, final String[] titles) {
            this.list = new LinkedList<>();
            this.titles = new LinkedList<>();

            if (list != null) {
                Collections.addAll(this.list, list);
            }

            if (titles != null) {
                Collections.addAll(this.titles, titles);
            }
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }
    }
}
