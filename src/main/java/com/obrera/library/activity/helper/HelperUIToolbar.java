/*
 * Sets up the activity's custom toolbar as its support action bar and keeps its title across
 * recreation and content changes. The constructor colours the toolbar, restores any title saved by
 * onSaveInstanceState, and sizes a strip above it to the status bar height; onPostCreate then puts
 * that title back on the toolbar. Each setup call needs the drawer helper to be set first. It
 * configures back or drawer navigation for the requested content and returns the toolbar's
 * transition to the active UI state. Title events posted on the bus also update the stored title,
 * so the next save keeps them.
 */
package com.obrera.library.activity.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.widget.Toolbar;
import com.squareup.otto.Subscribe;

import rx.Observable;

public class HelperUIToolbar
{
    private final AppCompatActivity activity;
    private final Toolbar toolbar;
    private final View toolbarTop;
    private final View.OnClickListener listenerBack;

    /**
     * Last title shown. It is restored from the saved bundle and written by setup and by title
     * events, and stays null until one of those sets it.
     */
    private String title = null;
    private HelperDrawer helperDrawer = null;

    private static final String STATE_KEY = "ui_title_override";

    HelperUIToolbar(final AppCompatActivity activity, final Bundle state)
    {
        this.activity = activity;

        final UiState uiState = new UiState(activity);

        this.toolbarTop = activity.findViewById(R.id.toolbar_top);
        this.toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        activity.setSupportActionBar(this.toolbar);

        this.toolbar.setVisibility(View.VISIBLE);
        this.toolbar.setColors(uiState.colorToolbar, uiState.colorToolbarBackground);

        activity.findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);

        // Only a recreated activity has a bundle; if the key is missing, the title stays null.
        if(state != null)
        {
            if(state.containsKey(STATE_KEY))
            {
                this.title = state.getString(STATE_KEY);
            }
        }

        final int statusBarHeight = getStatusBarHeight(activity);

        // A positive height shows the strip at exactly that height, so a 63px status bar makes it
        // 63px tall. A 0 means the platform dimen was not found, so the strip is hidden.
        if(statusBarHeight > 0)
        {
            this.toolbarTop.setVisibility(View.VISIBLE);

            final ViewGroup.LayoutParams params = this.toolbarTop.getLayoutParams();
            params.height = statusBarHeight;
            this.toolbarTop.setLayoutParams(params);
        }
        else
        {
            this.toolbarTop.setVisibility(View.GONE);
        }

        // The toolbar uses this only when setup sees a previous content to return to.
        this.listenerBack = view -> activity.onBackPressed();
    }

    /**
     * Acts only on API 19 and below, setting the height to the dimen plus the status bar height; a
     * 112px dimen and a 48px bar give 160px. The view's layout params must be FrameLayout params
     * or the cast fails.
     */
    public static void increaseViewHeightByStatusBarHeight(final Context context, final View view, int resourceId)
    {
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
        {
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();

            layoutParams.height = context.getResources().getDimensionPixelSize(resourceId) + HelperUIToolbar.getStatusBarHeight(context);

            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Acts only on API 19 and below, pushing the view down by a top margin equal to the status bar
     * height; it has the same FrameLayout params requirement.
     */
    public static void setViewTopMarginAsStatusBar(final Context context, final View view)
    {
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
        {
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();

            layoutParams.topMargin = HelperUIToolbar.getStatusBarHeight(context);

            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimen by name and returns 0 when the identifier is
     * not found, which callers treat as no status bar.
     */
    public static int getStatusBarHeight(final Context context) {
        int result = 0;

        final Resources res = context.getResources();
        final int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    void setHelperDrawer(final HelperDrawer helperDrawer) {
        this.helperDrawer = helperDrawer;
    }

    Toolbar getToolbar() {
        return this.toolbar;
    }

    void onSaveInstanceState(final Bundle bundle)
    {
        bundle.putString(STATE_KEY, this.title);
    }

    /**
     * Reapplies the title restored in the constructor once the activity has finished creating.
     */
    void onPostCreate()
    {
        this.toolbar.setTitle(this.title);
    }

    /**
     * setHelperDrawer must have been called first, because the drawer helper is used without a
     * null check. A non-null previous request counts as having back navigation.
     */
    Observable<Void> setup(final ContentRequest params, final String title)
    {
        final UiState ui = UiState.getActive(this.activity);
        final boolean hasBack = params.previous != null;

        if(this.toolbar.getVisibility() != View.VISIBLE)
        {
            this.toolbar.setVisibility(View.VISIBLE);
        }

        this.helperDrawer.setDrawerToggleBack(this.toolbar, hasBack, ui);

        if(hasBack)
        {
            this.toolbar.setNavigationOnClickListener(this.listenerBack);
        }

        if(this.activity.getSupportActionBar() != null)
        {
            this.activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.activity.getSupportActionBar().setHomeButtonEnabled(true);

            // On API 17 and 18 only, right-to-left layouts get a forward-pointing up indicator.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                if(com.obrera.library.services.utility.System.isRTL(this.toolbar.getContext()))
                {
                    this.activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_forward2);
                }
            }
        }

        // Storing the title in the field as well keeps it for onSaveInstanceState.
        this.toolbar.setTitle(this.title = title);

        this.toolbarTop.setBackgroundColor(ui.colorToolbarBackground);

        return this.toolbar.goToState(ui);
    }

    @Subscribe
    public void subscribeTitleChangeEvent(TitleChangeEvent event)
    {
        this.toolbar.setTitle(this.title = event.title);
    }
}
