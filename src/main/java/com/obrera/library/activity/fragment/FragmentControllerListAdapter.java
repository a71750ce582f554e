/*
 * Adapter for a grid list that shows folders first and items after them, mixed with UI rows: a
 * full-width padding row on top, a spacer that fills out the last folder row, and an optional
 * new-item entry. The folder and item lists are kept apart. reset rebuilds the flat list from them
 * after every change and refreshes the whole view. Subclasses create and bind the folder and item
 * views, while the span lookup set in the constructor sizes the UI rows.
 */
package com.obrera.library.activity.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.widget.Recyclable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FragmentControllerListAdapter<Item, Folder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerView.RecyclerListener {

    protected static final int VIEW_TYPE_UI_SPACER = 0;
    protected static final int VIEW_TYPE_UI_SPACER_PADDING = 1;
    protected static final int VIEW_TYPE_UI_ITEM_NEW = 2;

    private static final int VIEW_TYPE_ITEM = 10;
    private static final int VIEW_TYPE_FOLDER = 11;

    private final List<InternalItem> list = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final List<Folder> folders = new ArrayList<>();

    private boolean showNewItem = false;

    public FragmentControllerListAdapter(final GridLayoutManager layoutManager) {

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (getItemViewType(position)) {
                    default:
                        return 1;
                    case VIEW_TYPE_UI_SPACER:
                        // Position 0 is the padding row, so folders start at 1. With 2 columns and
                        // 3 folders, the spacer sits at position 4, and 2 - (3 % 2) = 1 fills the
                        // last column. With 2 folders, the spacer at position 3 gets 2 - 0 = 2, a
                        // full row.
                        return layoutManager.getSpanCount() - (position - 1) % layoutManager.getSpanCount();
                    case VIEW_TYPE_UI_SPACER_PADDING:
                        // The padding row spans every column.
                        return layoutManager.getSpanCount();
                }
            }
        });
    }

    protected void setEnabledViewNew(boolean enabled) {
        showNewItem = enabled;
        reset();
    }

    public void appendItems(List<Item> items) {
        this.items.addAll(items);
        reset();
    }

    public void appendItems(Item[] items) {
        appendItems(Arrays.asList(items));
    }

    public void setItems(Item[] items) {
        // Only items are replaced; folders and the new-item flag are kept.
        this.items.clear();
        appendItems(items);
    }

    public void setItems(List<Item> items) {
        this.items.clear();
        appendItems(items);
    }

    public void setFolders(List<Folder> folders) {
        this.folders.clear();
        this.folders.addAll(folders);
        reset();
    }

    private void reset() {

        list.clear();

        for (final Folder folder : this.folders) {
            list.add(new InternalItem(folder, VIEW_TYPE_FOLDER));
        }

        // The spacer appears only when there is at least one folder, so items start on a fresh
        // row.
        if (!this.folders.isEmpty()) {
            list.add(new InternalItem(null, VIEW_TYPE_UI_SPACER));
        }

        if (showNewItem) {
            list.add(new InternalItem(null, VIEW_TYPE_UI_ITEM_NEW));
        }

        for (Item model : this.items) {
            list.add(new InternalItem(model, VIEW_TYPE_ITEM));
        }

        // The padding row is added only when some other row exists, so an empty adapter reports
        // zero rows.
        if (!list.isEmpty()) {
            list.add(0, new InternalItem(null, VIEW_TYPE_UI_SPACER_PADDING));
        }

        // The whole data set is refreshed, since the flat list is rebuilt from scratch.
        notifyDataSetChanged();
    }

    protected List<Folder> getListFolders() {
        return folders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        if (viewType == VIEW_TYPE_FOLDER) {
            view = createViewFolder(parent);
        } else if (viewType == VIEW_TYPE_ITEM) {
            view = createViewItem(parent);
        } else {
            view = createViewUi(parent, viewType);
        }
        // A null view from the create methods yields a null holder.
        return view == null ? null : new RecyclerView.ViewHolder(view) {
        };
    }

    protected View createViewUi(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_UI_SPACER || viewType == VIEW_TYPE_UI_SPACER_PADDING) {

            final View view = new View(parent.getContext());

            if (viewType == VIEW_TYPE_UI_SPACER_PADDING) {
                // The padding height comes from the item margin dimension, but is at least 1
                // pixel.
                view.setMinimumHeight((int) Math.max(parent.getContext().getResources().getDimension(R.dimen.project_list_item_margin), 1));
            }

            return view;
        }

        // Other UI types, including the new-item entry, get null here; an override supplies their
        // views.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final InternalItem internalItem = list.get(position);

        // Only folder and item rows are bound, and only when the holder's view type matches the
        // row at that position.
        if (internalItem.type == holder.getItemViewType()) {
            switch (internalItem.type) {
                case VIEW_TYPE_FOLDER:
                    bindFolder(holder.itemView, (Folder) internalItem.model);
                    break;
                case VIEW_TYPE_ITEM:
                    bindViewItem(holder.itemView, (Item) internalItem.model);
                    break;
            }
        }
    }

    protected abstract View createViewFolder(ViewGroup parent);

    protected abstract void bindFolder(View view, Folder folder);

    protected abstract View createViewItem(ViewGroup parent);

    protected abstract void bindViewItem(View view, Item item);

    @Override
    public int getItemViewType(int position) {
        return list.get(position).type;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Views that implement Recyclable get recycle called when their holder is recycled.
        if (holder.itemView instanceof Recyclable) {
            ((Recyclable) holder.itemView).recycle();
        }
    }

    private static class InternalItem<Model> {

        private final int type;
        private final Model model;

        private InternalItem(Model model, int type) {
            this.type = type;
            this.model = model;
        }
    }
}
