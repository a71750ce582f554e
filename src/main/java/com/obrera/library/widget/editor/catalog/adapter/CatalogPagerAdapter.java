/*
 * Provides one catalog page per root category to a ViewPager, inflating each page and tagging it
 * with its position so later calls can find the view again. setCategory fills a page's
 * RecyclerView with a new CatalogAdapter for the chosen category, choosing through CatalogLoader
 * between subcategories, items or categories with items. Per-adapter maps hold each adapter's
 * bitmap target manager, active category and subscription, so the old adapter's resources are
 * released when it is replaced or its page is destroyed. categoryChanged emits on every
 * replacement, and after destroy further setCategory calls do nothing.
 */
package com.obrera.library.widget.editor.catalog.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.catalog.CatalogLoader;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;

public class CatalogPagerAdapter extends PagerAdapter {

    /**
     * Root categories, one per page, in page order.
     */
    private final CatalogCategory[] list;
    private final CatalogCategoryManager catalogCategoryManager;
    private final HelperEditorDragItem helperEditorDragItem;
    private final CatalogLoader loader;
    private final Context context;
    private final ApplicationConfiguration configuration;

    /**
     * Keyed by adapter instance; an entry is removed when its adapter is replaced or its page is
     * destroyed.
     */
    private final Map<RecyclerView.Adapter, BitmapTargetManager> targets = new HashMap<>();
    private final Map<RecyclerView.Adapter, Subscription> subscriptions = new HashMap<>();
    /**
     * The category each page's adapter currently shows; getActiveCategory falls back to the root
     * category when there is no entry.
     */
    private final Map<RecyclerView.Adapter, CatalogCategory> activeCategory = new HashMap<>();
    /**
     * Emits null each time a page receives a new adapter.
     */
    private final PublishSubject<CatalogCategory> subject = PublishSubject.create();
    /**
     * Lets destroy detach adapters from pages still alive without holding the views; one entry is
     * added per setCategory call, so a view can appear more than once.
     */
    private final List<WeakReference<RecyclerView>> recyclerViews = new LinkedList<>();

    private boolean disposed = false;

    public CatalogPagerAdapter(Context context, final List<CatalogCategory> list, CatalogCategoryManager catalogCategoryManager, HelperEditorDragItem helperEditorDragItem, ApplicationConfiguration configuration, CatalogLoader loader) {
        this.context = context;
        this.loader = loader;
        this.list = list.toArray(new CatalogCategory[0]);
        this.catalogCategoryManager = catalogCategoryManager;
        this.helperEditorDragItem = helperEditorDragItem;
        this.configuration = configuration;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    public CatalogCategory getRootCategory(int position) {
        return list[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by reference with the tag, which instantiateItem set to the page position.
        return view.getTag() == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_catalog_tab, container, false);
        container.addView(view);
        // The position becomes the page key, which getViewForPosition uses to find this view
        // again.
        view.setTag(position);
        return view.getTag();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = getViewForPosition(container, position);
        if (view != null) {
            if (view instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView)view;
                // Captured before detaching because it is the key in every map.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                cleanSubscription(recyclerView);
                activeCategory.remove(adapter);
                recyclerView.setAdapter(null);
                BitmapTargetManager bitmapTargetManager = targets.remove(adapter);
                if (bitmapTargetManager != null) {
                    bitmapTargetManager.destroy();
                }
            }
            container.removeView(view);
        }
    }

    /**
     * Linear scan of the container's children for the view tagged with this position; null when
     * that page is not present.
     */
    private View getViewForPosition(ViewGroup container, int position) {
        for (int index = 0; index < container.getChildCount(); index++) {
            if (isViewFromObject(container.getChildAt(index), position)) {
                return container.getChildAt(index);
            }
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list[position].title;
    }

    /**
     * Saves the page's scroll state from its layout manager; null when the page is absent or not a
     * RecyclerView.
     */
    public Parcelable saveState(ViewGroup container, int position) {
        View view = getViewForPosition(container, position);
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView)view;
            return recyclerView.getLayoutManager().onSaveInstanceState();
        }
        return null;
    }

    public void restoreState(ViewGroup container, int position, Parcelable state) {
        View view = getViewForPosition(container, position);
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView)view;
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    public void setCategory(ViewGroup container, int position, CatalogCategory category, UserManager userManager,
                            ItemManager itemManager, CatalogAdapter.OnItemClickListener listener) {
        View view = getViewForPosition(container, position);
        if (view instanceof RecyclerView && !disposed) {
            // A null category means the page's root category.
            category = category == null ? this.list[position] : category;
            // Subcategories are shown when there are any, switching to categories with their items
            // for categories laid out that way; with no subcategories the category's own items are
            // shown.
            List list = loader.loadSubcategoriesForCatalogTree(category);
            RecyclerView recyclerView = (RecyclerView)view;
            // Destroys the manager of the adapter being replaced, so it must run before setAdapter
            // swaps adapters.
            BitmapTargetManager bitmapTargetManager = createBitmapTargetManager(recyclerView);
            // Drops the old adapter's entries while it is still attached and can be looked up.
            activeCategory.remove(recyclerView.getAdapter());
            cleanSubscription(recyclerView);
            if (list.isEmpty()) {
                list = loader.loadCategoryItems(category);
            } else if (catalogCategoryManager.isLayoutOfCategoriesSubItems(category)) {
                list = loader.loadCategoriesWithItems(category);
            }
            // Tabs never use flat categories or search mode.
            CatalogAdapter adapter = CatalogAdapter.create(context, configuration, list,
                    bitmapTargetManager, helperEditorDragItem, itemManager, userManager, catalogCategoryManager,
                    false, false, listener);
            activeCategory.put(adapter, category);
            targets.put(adapter, bitmapTargetManager);
            recyclerView.setAdapter(adapter);
            recyclerViews.add(new WeakReference<>(recyclerView));
            // Notifies observers after the new adapter is attached.
            subject.onNext(null);
        }
    }

    public void destroy() {
        // Set first so any later setCategory call is ignored.
        disposed = true;

        for (WeakReference<RecyclerView> view: recyclerViews) {
            RecyclerView recyclerView = view.get();
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        }

        // Drains the map one key at a time, destroying each manager.
        while (!this.targets.isEmpty()) {
            BitmapTargetManager bitmapTargetManager = targets.remove(targets.keySet().iterator().next());
            if (bitmapTargetManager != null) {
                bitmapTargetManager.destroy();
            }
        }

        while (!this.subscriptions.isEmpty()) {
            Subscription subscription = subscriptions.remove(subscriptions.keySet().iterator().next());
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }
    /**
     * Unsubscribes and forgets the subscription of the adapter currently on this view, if any.
     */
    private void cleanSubscription(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            Subscription subscription = this.subscriptions.remove(adapter);
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }

    /**
     * Destroys the manager of the view's current adapter and always returns a new one; the old
     * adapter's map entry is removed here.
     */
    private BitmapTargetManager createBitmapTargetManager(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            BitmapTargetManager bitmapTargetManager = this.targets.remove(adapter);
            if (bitmapTargetManager != null) {
                bitmapTargetManager.destroy();
            }
        }
        return new BitmapTargetManager();
    }

    public Observable<CatalogCategory> categoryChanged() {
        return subject;
    }

    /**
     * Returns null for positions at or past the end.
     */
    public CatalogCategory getCategory(int position) {
        return list.length > position ? list[position] : null;
    }

    /**
     * Falls back to the root category when the page is absent, is not a RecyclerView, or its
     * adapter has no recorded category.
     */
    public CatalogCategory getActiveCategory(ViewGroup container, int position) {
        View view = getViewForPosition(container, position);
        if (!(view instanceof RecyclerView)) {
            return getCategory(position);
        }
        RecyclerView recyclerView = (RecyclerView)view;
        CatalogCategory category = activeCategory.get(recyclerView.getAdapter());
        return category == null ? list[position] : category;
    }
}
