/*
 * Shows a mixed list of catalog items, category rows and separator rows in a RecyclerView, built
 * through the static create factory, which wraps each raw element in a CatalogAdapterItem and
 * works out from the user's paid status whether locks apply. getItemViewType picks a holder per
 * row, and onBindViewHolder fills it from the shared managers. Item holders load their icons
 * asynchronously through BitmapTargetManager and turn touches into either a click callback or a
 * drag through HelperEditorDragItem. Category rows are clickable only in flat mode or when they
 * have no listed children, and getSpanSize gives items one span and the other rows two.
 */
package com.obrera.library.widget.editor.catalog.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.User;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.drawable.Placeholder;
import com.obrera.library.widget.editor.catalog.CatalogCategoryView;
import com.obrera.library.widget.editor.catalog.CatalogItemView;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A row whose wrapper has neither item nor category is a separator, a row with a category is a
     * category, and anything else is an item.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SEPARATOR = 2;

    private final ItemManager itemManager;
    private final HelperEditorDragItem helperEditorDragItem;
    private final CatalogCategoryManager catalogCategoryManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final OnItemClickListener listener;
    /**
     * Rows in display order, fixed at construction; every count, view type and bind reads this
     * array by position.
     */
    private final CatalogAdapterItem[] list;
    /**
     * Ids of categories whose rows get no click listener unless flatCategories is set; filled once
     * by loadCategoriesWithChildren.
     */
    private final List<Long> categoriesWithChildren = new ArrayList<>();
    /**
     * True when purchases unlock items and the logged-in user is not paid; each item is then
     * checked against its free flag and freeModels.
     */
    private final boolean locksEnabled;
    /**
     * Item ids that stay unlocked even when locks are enabled; the same list object is handed to
     * every item holder.
     */
    private final List<String> freeModels = new ArrayList<>();
    /**
     * Pixel size of each item cell, also used as the drag shadow size and as the width of the
     * square image bounds.
     */
    private final Point catalogItemViewSize;
    private final boolean flatCategories;
    private final boolean forSearch;

    /**
     * Created on the first item holder and then shared by all item holders of this adapter.
     */
    private Drawable placeholder = null;

    private CatalogAdapter(Context context, BitmapTargetManager bitmapTargetManager, CatalogCategoryManager catalogCategoryManager, ItemManager itemManager, HelperEditorDragItem helperEditorDragItem, boolean locksEnabled, String[] freeModels, final CatalogAdapterItem[] list, boolean flatCategories, boolean forSearch, final OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
        this.catalogCategoryManager = catalogCategoryManager;
        this.itemManager = itemManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.helperEditorDragItem = helperEditorDragItem;
        // A null array leaves the list empty, so only each item's own free flag can unlock it.
        if (freeModels != null) {
            Collections.addAll(this.freeModels, freeModels);
        }
        this.flatCategories = flatCategories;
        this.forSearch = forSearch;
        this.locksEnabled = locksEnabled;
        // Must run after list is assigned, because the size depends on whether any listed item has
        // a title.
        this.catalogItemViewSize = createCatalogItemViewSize(context.getResources());

        // Also reads list, so it has to come after the assignment above.
        loadCategoriesWithChildren();
    }

    /**
     * One titled item anywhere in the list is enough to make every cell use the taller titled
     * height, so all cells share one size; for example, one titled item among twenty still makes
     * all twenty taller.
     */
    private Point createCatalogItemViewSize(final Resources res) {
        boolean title = false;
        for (CatalogAdapterItem item: list) {
            if (item.item != null && item.item.metadata != null
                    && item.item.metadata.title != null && !item.item.metadata.title.isEmpty()) {
                    title = true;
            }
        }

        // Without any title the height also uses the image width dimension, so the cell is square.
        return new Point(
            (int)res.getDimension(R.dimen.catalog_item_image_width),
            (int)res.getDimension(title ? R.dimen.catalog_item_image_height_with_title : R.dimen.catalog_item_image_width));
    }

    // If the list contains any items, every category counts as having children;
    // otherwise only categories that are the parent of another listed category do
    private void loadCategoriesWithChildren() {
        for (CatalogAdapterItem item: list) {
           if (item.item != null) {
               for (CatalogAdapterItem item2: list)
                   if (item2.category != null)
                       categoriesWithChildren.add(item2.category.id);
               return;
           }
        }

        // Each category adds its parent's id if that parent also appears in the list; the break
        // stops after the first matching parent row.
        for (CatalogAdapterItem item: list) {
            if (item.category != null) {
                CatalogCategory category = item.category;
                for (CatalogAdapterItem item2: list) {
                    if (item2.category != null && item2.category != category) {
                        if (item2.category.id == category.parentId) {
                            categoriesWithChildren.add(item2.category.id);
                            break;
                        }
                    }
                }
            }
        }
    }

    public interface OnItemClickListener {
        /**
         * locked reports the lock state the row showed when tapped, and onTitle whether the tap
         * landed on the title area.
         */
        void onItemClick(CatalogAdapterItem item, boolean locked, boolean onTitle);
    }

    /**
     * A plain full-width view with a fixed height from resources, used between categories and
     * items in flat mode.
     */
    private static class ViewHolderSeparator extends RecyclerView.ViewHolder {
        private ViewHolderSeparator(ViewGroup parent) {
            super(new View(parent.getContext()));

            itemView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.background_tabs));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getContext().getResources().getDimensionPixelSize(R.dimen.catalog_separator)));
        }
    }

    private static class ViewHolderCategory extends RecyclerView.ViewHolder {

        private final View.OnClickListener listener;
        private final CatalogCategoryView view;

        private CatalogAdapterItem item = null;
        private BitmapTarget target = null;

        private ViewHolderCategory(ViewGroup parent, CatalogAdapter adapter) {
            super(new CatalogCategoryView(parent.getContext()));
            this.view = (CatalogCategoryView)itemView;

            this.view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)parent.getResources().getDimension(R.dimen.drawer_button_size)));

            // Built once, but it reads the item field when clicked, so it follows whatever row the
            // holder was last bound to.
            this.listener = v -> adapter.onItemClick(item, false, false);
        }

        /**
         * The old target is unregistered before the one returned by setCategory is registered, so
         * a recycled row stops receiving images for its previous category; the row is clickable
         * only when withImage is true.
         */
        private void bind(final BitmapTargetManager bitmapTargetManager, final CatalogCategoryManager catalogCategoryManager, CatalogAdapterItem item, boolean withImage, boolean setImageTemplate) {
            bitmapTargetManager.unregister(target);
            this.item = item;
            this.target = bitmapTargetManager.register(view
                    .setCategory(item.category, catalogCategoryManager, withImage || setImageTemplate, setImageTemplate));
            this.view.setOnClickListener(withImage ? listener : null);
            this.view.setClickable(withImage);
        }
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final CatalogItemView view;
        private final boolean locksEnabled;
        private final List<String> freeModels;
        private final Drawable placeholder;
        private final CatalogAdapter adapter;
        private final View.DragShadowBuilder dragShadowBuilder;
        private final GestureDetector gestureDetector;
        private final Point catalogItemViewSize;

        /**
         * Current image of the cell, either the placeholder or the loaded bitmap; the drag shadow
         * draws this object.
         */
        protected Drawable drawable;
        private CatalogAdapterItem item;
        private BitmapTarget target;
        /**
         * Set on ACTION_DOWN over a locked cell so that the matching ACTION_UP is treated as a
         * click.
         */
        private boolean clickedOnLocked = false;

        private ViewHolderItem(ViewGroup parent, CatalogAdapter adapter, HelperEditorDragItem helperEditorDragItem, Drawable placeholder, Point catalogItemViewSize, boolean locksEnabled, List<String> freeModels) {
            super(new CatalogItemView(parent.getContext()));
            this.view = (CatalogItemView)itemView;
            this.locksEnabled = locksEnabled;
            this.freeModels = freeModels;
            this.placeholder = placeholder;
            this.adapter = adapter;
            this.catalogItemViewSize = catalogItemViewSize;

            // The shadow has the cell's size and is held at its center.
            this.dragShadowBuilder = new View.DragShadowBuilder() {

                @Override
                public void onProvideShadowMetrics(Point size, Point touch) {
                    size.set(ViewHolderItem.this.catalogItemViewSize.x,
                            ViewHolderItem.this.catalogItemViewSize.y);
                    touch.set(size.x / 2, size.y / 2);
                }

                @Override
                public void onDrawShadow(Canvas canvas) {
                    // The drawable is the same object the cell shows, so its bounds are stretched
                    // to the shadow canvas only for this draw and then restored.
                    Rect rect = new Rect(ViewHolderItem.this.drawable.getBounds());
                    ViewHolderItem.this.drawable.setBounds(canvas.getClipBounds());
                    ViewHolderItem.this.drawable.draw(canvas);
                    ViewHolderItem.this.drawable.setBounds(rect);
                }
            };

            this.gestureDetector = new GestureDetector(this.view.getContext(), new GestureDetector.OnGestureListener() {

                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    // Returning true claims the gesture so that later move and up events keep
                    // reaching the detector.
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {}

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    onClicked(motionEvent);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                    // A scroll with any horizontal distance starts a drag; a purely vertical one
                    // (v == 0) returns false and leaves the touch unclaimed.
                    return v != 0 && startDrag(helperEditorDragItem, adapter.forSearch);
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    // A long press starts a drag whatever the direction; the result is not needed
                    // here.
                    startDrag(helperEditorDragItem, adapter.forSearch);
                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                    return false;
                }
            });

            this.view.setLayoutParams(new RecyclerView.LayoutParams(catalogItemViewSize.x, catalogItemViewSize.y));
            this.view.setOnTouchListener((v, motionEvent) -> {

                // Locked cells bypass the gesture detector, so they can never be dragged; only a
                // DOWN followed by an UP counts as a click, and CANCEL is consumed while the flag
                // is set.
                if (getIsLocked()) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        clickedOnLocked = true;
                        return true;
                    } else if (clickedOnLocked) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            return true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            clickedOnLocked = false;
                            onClicked(motionEvent);
                            return true;
                        }
                    }
                    return false;
                }

                // Unlocked cells hand every event to the detector, which decides between tap,
                // scroll and long press.
                return gestureDetector.onTouchEvent(motionEvent);
            });
            // Clicks that do not come through the touch path report with a null event.
            this.view.setOnClickListener(v -> onClicked(null));
        }

        /**
         * Reads the lock state the view was given during bind, not a fresh computation.
         */
        private boolean getIsLocked() {
            return view.getLocked();
        }

        /**
         * Locked only when locks are enabled and the item is neither marked free nor listed in
         * freeModels; for example, locksEnabled true, free false and an id absent from the list
         * gives locked. Only called for item rows, whose item is non-null.
         */
        private boolean getIsLocked(CatalogAdapterItem item) {
            return locksEnabled && !item.item.free && !freeModels.contains(item.item.id);
        }

        /**
         * Returns true when the touch is consumed: the view is already being dragged, or a new
         * drag starts; a locked item or a view with no window token returns false.
         */
        private boolean startDrag(HelperEditorDragItem helperEditorDragItem, boolean forSearch) {
            if (helperEditorDragItem.isDragging(view)) {
                return true;
            }
            if (getIsLocked(item)) {
                return false;
            }
            if (view.getWindowToken() == null) {
                return false;
            }
            helperEditorDragItem.startDrag(view, item.item, dragShadowBuilder, forSearch);
            return true;
        }

        /**
         * Bounds are a square of the cell width, giving the drag shadow a rect to save and
         * restore.
         */
        private void setImageDrawable(Drawable drawable) {
            if (drawable != null) {
                drawable.setBounds(0, 0, catalogItemViewSize.x, catalogItemViewSize.x);
            }
            this.drawable = drawable;
        }

        private void onClicked(MotionEvent motionEvent) {
            adapter.onItemClick(item, getIsLocked(), view.isEventOnTitle(motionEvent));
        }

        public void bind(final BitmapTargetManager bitmapTargetManager, final ItemManager itemManager, CatalogAdapterItem item) {

            // Binding the same row object again does nothing, keeping the loaded image and its
            // target.
            if (this.item == item) {
                return;
            }
            this.item = item;

            // Stops the load for the previous row so its bitmap cannot reach this holder.
            bitmapTargetManager.unregister(target);

            view.setLocked(getIsLocked(item));
            // The placeholder shows until the icon arrives; setImageDrawable then gives it square
            // bounds.
            view.setImageDrawable(this.drawable = placeholder);
            view.setTitle(item.item.metadata == null ? null :  item.item.metadata.title);

            setImageDrawable(this.drawable);

            // The new target is stored before registering so the next bind can unregister it.
            itemManager.getIcon(item.item, bitmapTargetManager.register(this.target = new BitmapTarget() {
                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    // Drops a bitmap that arrives after the holder was rebound to another row.
                    if (CatalogAdapter.ViewHolderItem.this.item == item) {
                        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                        setImageDrawable(drawable);
                        view.setImageDrawable(drawable);
                    }
                }
            }));
        }
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    @Override
    public int getItemViewType(int position) {
        CatalogAdapterItem item = list[position];
        return item.isSeparator() ? VIEW_TYPE_SEPARATOR : (item.category == null ? VIEW_TYPE_ITEM : VIEW_TYPE_CATEGORY);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SEPARATOR) {
            return new ViewHolderSeparator(parent);
        } else if (viewType == VIEW_TYPE_CATEGORY) {
            return new ViewHolderCategory(parent, this);
        } else {
            // Created with the first item holder's context and reused for later item holders.
            if (placeholder == null) {
                placeholder = Placeholder.create(parent.getContext(), Placeholder.Type.Average);
            }
            return new ViewHolderItem(parent, this, helperEditorDragItem, placeholder, catalogItemViewSize, locksEnabled, freeModels);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CatalogAdapterItem item = list[position];
        // Categories get withImage when the layout is flat or the category has no listed children;
        // setImageTemplate is passed only in flat mode.
        if (holder instanceof ViewHolderCategory) {
            ((ViewHolderCategory)holder).bind(bitmapTargetManager, catalogCategoryManager, item,
                    flatCategories || !categoriesWithChildren.contains(item.category.id), flatCategories);
        } else if (holder instanceof ViewHolderItem) {
            ((ViewHolderItem)holder).bind(bitmapTargetManager, itemManager, item);
        }
    }

    /**
     * Items take one span while categories and separators take two, so in a two-span grid the
     * latter fill a whole row; positions past the end get 0.
     */
    public int getSpanSize(int position) {
        if (position < list.length) {
            return getItemViewType(position) == VIEW_TYPE_ITEM ? 1 : 2;
        }
        return 0;
    }

    /**
     * A holder tapped before its first bind has a null item, which is ignored here, as is a
     * missing listener.
     */
    private void onItemClick(CatalogAdapterItem item, boolean locked, boolean onTitle) {
        if (listener != null && item != null) {
            listener.onItemClick(item, locked, onTitle);
        }
    }

    /**
     * Wraps either a category or an item; with both null it marks a separator.
     */
    public static class CatalogAdapterItem {
        public final CatalogCategory category;
        public final CatalogItem item;

        private CatalogAdapterItem(CatalogCategory category) {
            this.category = category;
            this.item = null;
        }
        private CatalogAdapterItem(CatalogItem item) {
            this.item = item;
            this.category = null;
        }
        private CatalogAdapterItem() {
            this((CatalogItem)null);
        }

        private boolean isSeparator() {
            return item == null && category == null;
        }

        /**
         * Anything that is neither a category nor an item, null included, becomes a separator.
         */
        public static CatalogAdapterItem create(Object item) {
            return item instanceof CatalogCategory ? new CatalogAdapterItem((CatalogCategory)item) :
                    item instanceof CatalogItem ? new CatalogAdapterItem((CatalogItem)item) : new CatalogAdapterItem();
        }
    }

    /**
     * Keeps the input order and turns any other object into a separator row.
     */
    private static void createList(List list, List<CatalogAdapterItem> result) {
        for (Object item : list) {
            result.add(CatalogAdapterItem.create(item));
        }
    }

    /**
     * Categories come first, then one separator if any category was added, then items; other
     * object types are dropped. For example, [item A, category C, item B] gives [C, separator, A,
     * B].
     */
    private static void createListFlatCategories(List list, List<CatalogAdapterItem> result) {
        for (Object item : list) {
            if (item instanceof CatalogCategory) {
                result.add(CatalogAdapterItem.create(item));
            }
        }
        if (!result.isEmpty()) {
            result.add(CatalogAdapterItem.create(null));
        }
        for (Object item : list) {
            if (item instanceof CatalogItem) {
                result.add(CatalogAdapterItem.create(item));
            }
        }
    }

    /**
     * Locks are enabled only when the configuration says purchases unlock items and the logged-in
     * user is not paid from any source; that user's free models are passed along as well.
     */
    public static CatalogAdapter create(Context context, ApplicationConfiguration application, List list, BitmapTargetManager bitmapTargetManager,
                                    HelperEditorDragItem helperEditorDragItem, ItemManager itemManager, UserManager userManager,
                                        CatalogCategoryManager catalogCategoryManager, boolean flatCategories, boolean forSearch,
                                        OnItemClickListener listener) {

        List<CatalogAdapterItem> result = new ArrayList<>();

        if (flatCategories) {
            createListFlatCategories(list, result);
        } else {
            createList(list, result);
        }

        User user = userManager.getLoggedIn();

        return new CatalogAdapter(context, bitmapTargetManager, catalogCategoryManager,
                itemManager, helperEditorDragItem, application.purchaseUnlocksItems() &&
                        !userManager.getIsPaidFromAnySource(user), userManager.getUserFreeModels(user),
                        result.toArray(new CatalogAdapterItem[0]), flatCategories, forSearch, listener);
    }
}
