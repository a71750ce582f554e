/*
 * Builds the catalog popup and routes its events. The pager adapter holds one list per root
 * category. Page changes, category clicks and the title's back action all go through setCategory,
 * and each category change the adapter emits sets up grid layout managers again and resets the
 * title. Non-blank text in the search field hides the pager and tabs and runs a query in the
 * results view; clearing the text brings them back. Bus registration follows window attachment,
 * and getState and setState carry the current page and its list state under the keys position and
 * list.
 */
package com.obrera.library.widget.editor.catalog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.ViewPagerCompat;
import com.obrera.library.widget.editor.catalog.adapter.CatalogAdapter;
import com.obrera.library.widget.editor.catalog.adapter.CatalogPagerAdapter;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * The catalog popup: a tab for each root category, subcategories and items below them, and a
 * search field whose results replace the tabs while it holds text. A click adds the item in the
 * middle of the editor; items can also be dragged onto it.
 */
@SuppressLint("ViewConstructor")
public class CatalogView extends PopupView {

    @Inject protected CatalogCategoryManager catalogCategoryManager;
    @Inject protected ItemManager itemManager;
    @Inject protected UserManager userManager;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected Bus bus;

    private final HelperEditor helper;
    private final ViewPagerCompat viewPager;
    private final CatalogPagerAdapter adapter;
    private final CatalogSearchResultsView viewSearchResults;
    private final EditText viewSearch;
    private final CatalogAdapter.OnItemClickListener listener;

    public CatalogView(FragmentActivity activity, HelperEditor helper, HelperEditorDragItem helperEditorDragItem) {
        super(activity);
        Application.inject(this);

        this.helper = helper;

        final CatalogLoader loader = new CatalogLoader();
        final FrameLayout content = new FrameLayout(activity);

        viewPager = new ViewPagerCompat(activity);
        // The pager is given a fixed height of twice the minimum catalog height, while the results
        // view fills the whole content frame on top of it.
        content.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.catalog_view_min_height) * 2));

        // Pager lists report clicks with forSearch false and the results view with true; the
        // onTitle flag is ignored by both.
        listener = (item, locked, onTitle) -> onItemClick(item, locked, false);
        viewSearchResults = new CatalogSearchResultsView(activity, helperEditorDragItem, loader, (item, locked, onTitle) -> onItemClick(item, locked, true));
        // Stays hidden until the search field holds non-blank text.
        viewSearchResults.setVisibility(GONE);
        content.addView(viewSearchResults, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(content, false);

        viewSearch = new EditText(activity);
        viewSearch.setSingleLine(true);
        viewSearch.setHint(R.string.search);
        viewSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called on every edit, so each keystroke either starts a new search or switches
                // back to the tabs.
                search(s.toString());
            }
        });
        addHeaderView(viewSearch);

        // Root categories are loaded once, here; the pager gets one page per root.
        adapter = new CatalogPagerAdapter(activity, loader.loadRootCategories(), catalogCategoryManager, helperEditorDragItem, configuration, loader);
        viewPager.setAdapter(adapter);
        getViewTabLayout().setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reapplies the page's active category, which may be a subcategory or null.
                setCategory(position, adapter.getActiveCategory(viewPager, position));
            }
        });
        // Emitted after a list is shown for a category; layout managers are checked again because
        // pages may hold RecyclerViews that have no grid yet.
        adapter.categoryChanged().subscribe(new RxSubscriberEmpty<CatalogCategory>() {
            @Override
            public void onNext(CatalogCategory category) {
                setupLayoutManagers();
                resetTitle();
            }
        });
        // Posted so the pager has laid out its pages first; null is the same value the title's
        // back action uses to return to the page root.
        viewPager.post(() -> setCategory(viewPager.getCurrentItem(), null));

        helper.helperStatistics.editorCatalog();
    }

    private void setCategory(int position, CatalogCategory category) {
        adapter.setCategory(viewPager, position, category, userManager, itemManager, listener);
    }

    /**
     * Item lists use two columns; categories and separators take the whole row.
     */
    private void setupLayoutManagers() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            final View child = viewPager.getChildAt(i);
            if (!(child instanceof RecyclerView)) continue;
            final RecyclerView recyclerView = (RecyclerView) child;
            // Pages that already have a grid keep it, so calling this after every category change
            // only sets up the new ones.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) continue;
            final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter is read on each lookup, so the grid follows category changes on
                    // the same RecyclerView; any other adapter gets full-width rows.
                    return adapter instanceof CatalogAdapter ? ((CatalogAdapter) adapter).getSpanSize(position) : 2;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Inside a subcategory the title leads back to its parent.
     */
    private void resetTitle() {
        final int position = viewPager.getCurrentItem();
        final CatalogCategory root = adapter.getCategory(position);
        final CatalogCategory category = adapter.getActiveCategory(viewPager, position);
        // Equal ids mean the root itself is shown, so the title is cleared; the back action passes
        // null to return to the page's root.
        if (category == null || root == null || category.id == root.id) {
            setTitle(null, null);
        } else {
            setTitle(category.title, v -> setCategory(position, null));
        }
    }

    private void onItemClick(CatalogAdapter.CatalogAdapterItem item, boolean locked, boolean forSearch) {
        if (item.category != null) {
            helper.helperStatistics.editorCatalogCategory(item.category);
            if (forSearch) {
                // Clearing the text fires the text watcher, which hides the results and shows the
                // pager before the category is opened on it.
                viewSearch.setText(null);
            }
            // The category opens on whichever page is current, even when the click came from the
            // search results.
            setCategory(viewPager.getCurrentItem(), item.category);
        } else if (item.item != null) {
            if (locked) {
                helper.helperStatistics.purchaseRequiredLockedItem();
                // A locked item is not added; instead the purchase message is posted on the bus
                // with the item's id.
                PurchaseRequiredMessage.show(bus, ProductSkuType.TYPE_CATALOG_ITEM, item.item.id, null);
            } else {
                helper.addItemFromUri(ItemBuilder.createItemUri(item.item), null,
                        forSearch ? StatisticsEventEditor.ItemAddSource.catalog_search_click : StatisticsEventEditor.ItemAddSource.catalog_click);
            }
        }
    }

    private void search(String query) {
        // Whitespace-only text counts as empty: for example, "  " shows the tabs again and starts
        // no search.
        final boolean searching = !query.trim().isEmpty();
        viewPager.setVisibility(searching ? GONE : VISIBLE);
        getViewTabLayout().setVisibility(searching ? GONE : VISIBLE);
        viewSearchResults.setVisibility(searching ? VISIBLE : GONE);
        if (searching) {
            // The subscription only logs the query together with the number of rows found.
            viewSearchResults.search(query).subscribe(new RxSubscriberEmpty<Integer>() {
                @Override
                public void onNext(Integer total) {
                    helper.helperStatistics.editorCatalogSearch(query, total);
                }
            });
        }
    }

    /**
     * An unlock spent while the catalog is open shows at once: the lists are made anew, the
     * current one keeping its place.
     */
    @Subscribe
    public void onInstallationUpdate(InstallationManager.InstallationUpdateEvent event) {
        final int position = viewPager.getCurrentItem();
        // The list state is saved before setCategory rebuilds the page and restored right after,
        // so the current list keeps its scroll place through the rebuild.
        final Parcelable list = adapter.saveState(viewPager, position);
        setCategory(position, adapter.getActiveCategory(viewPager, position));
        adapter.restoreState(viewPager, position, list);
        // Visible results mean a search is active, so the same text is searched again and the
        // results also reflect the update.
        if (viewSearchResults.getVisibility() == VISIBLE) {
            viewSearchResults.search(viewSearch.getText().toString()).subscribe(new RxSubscriberEmpty<>());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and unregistered on detach, so events reach only a popup
        // that is on screen.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        bus.unregister(this);
        super.onDetachedFromWindow();
    }

    public Bundle getState() {
        final Bundle state = new Bundle();
        final int position = viewPager.getCurrentItem();
        // The list entry is left out when the adapter returns no state; setState checks for that.
        state.putInt("position", position);
        final Parcelable list = adapter.saveState(viewPager, position);
        if (list != null) {
            state.putParcelable("list", list);
        }
        return state;
    }

    public void setState(Bundle state) {
        final int position = state.getInt("position", 0);
        // A saved position beyond the page count is ignored, for example 5 when there are 3 root
        // categories.
        if (position < adapter.getCount()) {
            viewPager.setCurrentItem(position, false);
        }
        final Parcelable list = state.getParcelable("list");
        if (list != null) {
            // Posted so the page's list exists before its state is applied.
            viewPager.post(() -> adapter.restoreState(viewPager, position, list));
        }
    }

    @Override
    public void dispose() {
        // Releases the pager's lists and the results view's bitmap targets before the popup's own
        // teardown.
        adapter.destroy();
        viewSearchResults.dispose();
        super.dispose();
    }
}
