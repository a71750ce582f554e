/*
 * Base popup for editing an item's properties, built around a material editor. The subclass's
 * content view sits in a FrameLayout next to a ViewPager of material pages. showMaterialProperties
 * hides that content and shows the pager with matching tabs, and hideMaterialProperties reverses
 * it. The popup observes the view model's open texture group so it can hide the tabs and retitle
 * the header, and dispose shuts down the subscriptions and the view model.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.obrera.library.R;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.ViewPagerCompat;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialPagerAdapter;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;

import rx.subscriptions.CompositeSubscription;

public abstract class PropertiesPopupView<T extends Item> extends PopupView {

    private final TabLayout.TabLayoutOnPageChangeListener listenerPageChange;
    private final TabLayout.ViewPagerOnTabSelectedListener listenerTabSelect;
    private final ViewPagerCompat viewPager;
    private final MaterialPagerAdapter adapter;
    private final FrameLayout viewLayout;
    private final int colorTabIcon;
    protected final T item;
    protected final CompositeSubscription subscriptions = new CompositeSubscription();
    protected final PropertiesPopupViewModel viewModel;

    private EditorHistoryChangedEvent previousEvent = null;
    private View mainContent = null;
    /**
     * Last title and click action passed to setTitle, kept so the header can be restored when the
     * texture group changes.
     */
    private Pair<CharSequence, View.OnClickListener> activeHeader = new Pair<>(null, null);

    PropertiesPopupView(FragmentActivity context, HelperEditor editor, ItemProject itemProject, T item) {

        super(context);

        this.colorTabIcon = ContextCompat.getColor(context, R.color.catalog_icon);
        this.viewModel = new PropertiesPopupViewModel(editor, itemProject, this.item = item);

        viewPager = new ViewPagerCompat(context);

        viewLayout = new FrameLayout(context);
        viewLayout.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        adapter = new MaterialPagerAdapter(context, this, viewModel);

        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.GONE);

        listenerTabSelect = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        listenerPageChange = new TabLayout.TabLayoutOnPageChangeListener(getViewTabLayout());

        // Passing this as the lifecycle owner ties the observer to the popup's lifecycle.
        viewModel.insideTextureGroup.observe(this, this::onTextureGroupChanged);
    }

    protected void onTextureGroupChanged(TextureGroup textureGroup) {
        getViewTabLayout().setVisibility(textureGroup == null ? View.VISIBLE : View.GONE);

        // Reapplies the stored header; setTitle then shows the group's title instead if a group is
        // open.
        setTitle(activeHeader.first, activeHeader.second);
    }

    @Override
    public void dispose() {
        super.dispose();
        subscriptions.unsubscribe();
        viewModel.dispose();
    }

    /**
     * Each posted event links to the one posted before it, so consecutive edits from this popup
     * form a chain. A null bus posts nothing and leaves the chain unchanged.
     */
    protected void postChanged(Bus bus, EditAction actionOld, EditAction actionNew) {
        if (bus != null) {
            bus.post(previousEvent = new EditorHistoryChangedEvent(actionOld, actionNew, previousEvent));
        }
    }

    /**
     * The subclass's view is kept as mainContent and placed inside viewLayout next to the pager,
     * so showMaterialProperties needs this call to have happened first.
     */
    @Override
    protected void setContentView(View view, boolean addScrollView) {
        viewLayout.addView(mainContent = view);
        super.setContentView(viewLayout, addScrollView);
    }

    protected void showMaterialProperties(int titleRes, ItemMaterial itemMaterial) {

        mainContent.setVisibility(View.GONE);

        // A null material counts as not colour-only, so the tabs are shown for it.
        final boolean onlyColor = itemMaterial != null && itemMaterial.isOnlyColor;
        final TabLayout tabLayout = getViewTabLayout();

        adapter.setMaterial(item, itemMaterial);

        // A colour picked earlier is recorded as used before the pages are shown.
        viewModel.consumeLastUsedColor();

        tabLayout.setVisibility(onlyColor ? View.GONE : View.VISIBLE);

        if (!onlyColor) {
            tabLayout.setTabsFromPagerAdapter(adapter);
            tabLayout.setOnTabSelectedListener(listenerTabSelect);

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                Drawable icon = adapter.getPageIcon(i);
                if (icon != null) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setIcon(com.obrera.library.widget.drawable.Drawable.tint(icon, colorTabIcon));
                    }
                }
            }

            // Tab clicks move the pager and page swipes move the tab, and hideMaterialProperties
            // undoes both links.
            viewPager.addOnPageChangeListener(listenerPageChange);
        }

        viewPager.setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(adapter.getMainPage(), false);

        // Clicking the header first steps back inside the adapter, and the material views close
        // only when there is nothing left to step back to.
        setTitle(getContext().getString(titleRes), v -> {
            if (!goBackMaterials()) {
                hideMaterialProperties();
            }
        });
    }

    @Override
    protected void setTitle(CharSequence title, View.OnClickListener clickListener) {
        final TextureGroup textureGroup = viewModel.insideTextureGroup.getValue();

        // The stored header is replaced only when the title and the listener both differ by
        // reference from the stored ones.
        if (activeHeader.first != title && activeHeader.second != clickListener) {
            activeHeader = new Pair<>(title, clickListener);
        }

        // While a group is open, the header shows the group's title but keeps the given click
        // action.
        super.setTitle(textureGroup == null ? title : textureGroup.getTitle(getContext()), clickListener);
    }

    protected boolean goBackMaterials() {
        return adapter.back();
    }

    private void hideMaterialProperties() {
        final TabLayout tabLayout = getViewTabLayout();

        tabLayout.setOnTabSelectedListener(null);
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.GONE);

        mainContent.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);

        viewPager.removeOnPageChangeListener(listenerPageChange);

        resetHeaderViews();
    }

    protected abstract void resetHeaderViews();
}
