/*
 * Dagger 1 binding that builds and field-injects the startup helper. attach looks up eleven
 * dependencies by key: ten wrapped in dagger.Lazy, plus SharedPreferences directly.
 * getDependencies reports all of them as members-injection dependencies. get constructs the helper
 * with its no-argument constructor, and injectMembers copies each binding's value into the
 * matching protected field. attach must have run before get or injectMembers, because both
 * dereference the stored bindings.
 */
package com.obrera.library.activity.helper;

import android.content.SharedPreferences;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperActivityMainStartup$$InjectAdapter
        extends Binding<HelperActivityMainStartup> {

    /**
     * Each Lazy binding yields a handle whose first get creates the dependency and whose later
     * gets return that same value. This lets the startup helper defer building managers until its
     * setup needs them.
     */
    private Binding<Lazy<UserManager>> userManager;
    private Binding<Lazy<BuiltInDataManager>> builtInDataManager;
    private Binding<Lazy<ImageManager>> imageManager;
    private Binding<Lazy<TextureManager>> textureManager;
    private Binding<Lazy<MetricUnitManager>> metricUnitManager;
    private Binding<Lazy<StatisticsManager>> statisticsManager;
    private Binding<Lazy<Bus>> bus;
    private Binding<Lazy<ApplicationConfiguration>> configuration;
    /**
     * The two content helpers are Lazy, so only the one that create picks for the host activity
     * gets constructed.
     */
    private Binding<Lazy<HelperActivityMainContent>> helperProvider;
    private Binding<Lazy<HelperActivityMainContentCardboard>> helperProviderProject3DCardboard;
    /**
     * SharedPreferences is requested unwrapped, so it is resolved as soon as injectMembers runs.
     */
    private Binding<SharedPreferences> sharedPreferences;

    public HelperActivityMainStartup$$InjectAdapter() {
        // The members/ key lets this adapter also inject into existing instances. False marks the
        // binding as not a singleton, so each get returns a fresh helper.
        super("com.obrera.library.activity.helper.HelperActivityMainStartup", "members/com.obrera.library.activity.helper.HelperActivityMainStartup", false, HelperActivityMainStartup.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified type names, with Lazy dependencies keyed as dagger.Lazy<...>.
        // The helper class is passed as the requester, so linking errors can name it.
        userManager = (Binding<Lazy<UserManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
        builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
        imageManager = (Binding<Lazy<ImageManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.ImageManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
        textureManager = (Binding<Lazy<TextureManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.TextureManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
        metricUnitManager = (Binding<Lazy<MetricUnitManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.MetricUnitManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
        statisticsManager = (Binding<Lazy<StatisticsManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.statistics.StatisticsManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
        bus = (Binding<Lazy<Bus>>) linker.requestBinding("dagger.Lazy<com.squareup.otto.Bus>", HelperActivityMainStartup.class, getClass().getClassLoader());
        configuration = (Binding<Lazy<ApplicationConfiguration>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.ApplicationConfiguration>", HelperActivityMainStartup.class, getClass().getClassLoader());
        helperProvider = (Binding<Lazy<HelperActivityMainContent>>) linker.requestBinding("dagger.Lazy<com.obrera.library.activity.helper.HelperActivityMainContent>", HelperActivityMainStartup.class, getClass().getClassLoader());
        helperProviderProject3DCardboard = (Binding<Lazy<HelperActivityMainContentCardboard>>) linker.requestBinding("dagger.Lazy<com.obrera.library.activity.helper.HelperActivityMainContentCardboard>", HelperActivityMainStartup.class, getClass().getClassLoader());
        sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", HelperActivityMainStartup.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing is added to getBindings because construction takes no arguments; every
        // dependency belongs to members injection.
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(builtInDataManager);
        injectMembersBindings.add(imageManager);
        injectMembersBindings.add(textureManager);
        injectMembersBindings.add(metricUnitManager);
        injectMembersBindings.add(statisticsManager);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(helperProvider);
        injectMembersBindings.add(helperProviderProject3DCardboard);
        injectMembersBindings.add(sharedPreferences);
    }

    @Override
    public HelperActivityMainStartup get() {
        // Uses the no-argument constructor, then fills fields exactly as an injectMembers request
        // would.
        HelperActivityMainStartup result = new HelperActivityMainStartup();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HelperActivityMainStartup object) {
        // The ten Lazy fields receive handles, not instances, so this step creates none of the
        // managers or content helpers; only sharedPreferences is obtained right away.
        object.userManager = userManager.get();
        object.builtInDataManager = builtInDataManager.get();
        object.imageManager = imageManager.get();
        object.textureManager = textureManager.get();
        object.metricUnitManager = metricUnitManager.get();
        object.statisticsManager = statisticsManager.get();
        object.bus = bus.get();
        object.configuration = configuration.get();
        object.helperProvider = helperProvider.get();
        object.helperProviderProject3DCardboard = helperProviderProject3DCardboard.get();
        object.sharedPreferences = sharedPreferences.get();
    }

}
