/*
 * Builds three views up front. The information view is made here, and the support and orders views
 * come from injected factories. All three go to a ViewsPagerAdapter, whose pager is wired to a
 * TabLayout. getLayout picks the large dialog frame to hold them.
 */
package com.obrera.library.activity.fragment.dialog.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.DialogWithAutoSetup;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.obrera.library.widget.openlink.OpenLink;

import javax.inject.Inject;

/**
 * About the app in three tabs: information (version, links, installation details), a support
 * request form and the list of orders (which loads when its tab is first selected).
 */
public class About extends Dialog<Void> implements DialogWithAutoSetup {

    /**
     * Factories for the support and orders tabs. The support view receives this dialog itself, so
     * it can show progress through setProgress.
     */
    @Inject protected SupportViewFactory supportViewFactory;
    @Inject protected OrdersViewFactory ordersViewFactory;
    @Inject protected InstallationManager installationManager;
    @Inject protected OpenLink openLink;

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_about, viewParent, false);

        setTitle(StringUtils.fromHtml("<big>" + getString(R.string.about) + "</big>"), R.drawable.icon_info, -10395295);
        // The frame's save button is hidden for this dialog.
        viewParent.findViewById(R.id.button_save).setVisibility(View.GONE);

        // The order of this array is the tab order: each TabConfig below takes the view at its own
        // index.
        final View[] views = {
                createInfoView(viewParent),
                supportViewFactory.factory(this),
                ordersViewFactory.factory(getActivity())
        };

        final ViewsPagerAdapter.TabConfig[] tabs = {
                new ViewsPagerAdapter.TabConfig(getString(R.string.about_tab_info), views[0]),
                new ViewsPagerAdapter.TabConfig(getString(R.string.about_tab_support), views[1]),
                new ViewsPagerAdapter.TabConfig(getString(R.string.about_tab_orders), views[2])
        };

        final ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(new ViewsPagerAdapter(tabs));
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);

        return view;
    }

    private View createInfoView(ViewGroup viewParent) {
        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_about_info, viewParent, false);

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.about_version, getString(R.string.app_name_full), AndroidApplication.getApplicationVersionCodeAndName(getActivity())));
        // The links string is set with its links routed through openLink.
        SpanUtils.setHtmlWithLinks(getActivity(), view.findViewById(R.id.links), openLink, R.string.about_links);
        ((TextView) view.findViewById(R.id.text)).setText(StringUtils.fromHtml(installationManager.getInstallationInformation()));

        return view;
    }

    @Override
    protected int getLayout() {
        // Uses the large dialog frame instead of the default one.
        return R.layout.dialog_layout_large;
    }

    /**
     * Open to the support form of this package, which shows its sending progress here.
     */
    @Override
    protected void setProgress(String type) {
        // Only calls the superclass, so progress looks the same as in any other dialog.
        super.setProgress(type);
    }
}
