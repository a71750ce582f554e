/*
 * A Dagger 1 binding that builds InstallationManager and fills its fields. The linker first calls
 * attach, which resolves one binding per injected field by its key string. getDependencies then
 * reports all of those bindings so the graph can link them before use. get creates the manager
 * with its no-argument constructor and passes it to injectMembers, which copies each binding's
 * value into the matching protected field. attach must run before get or injectMembers, because
 * the binding fields stay null until then.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InstallationManager$$InjectAdapter extends Binding<InstallationManager> {

    private Binding<SharedPreferences> preferences;
    private Binding<ObreRa> api;
    private Binding<Application> application;
    private Binding<Bus> bus;
    private Binding<Lazy<UserManager>> userManager;
    private Binding<Formatter> formatter;
    private Binding<BuiltInDataManager> builtInDataManager;
    private Binding<Lazy<StatisticsManager>> statisticsManager;

    public InstallationManager$$InjectAdapter() {
        // The first key names the provided type and the second its members-injection form. true
        // marks the binding as a singleton, matching @Singleton on the class. The class is passed
        // as the requiring source that the linker names in its errors.
        super("com.obrera.library.model.manager.InstallationManager", "members/com.obrera.library.model.manager.InstallationManager", true, InstallationManager.class);
    }

    public void attach(Linker linker) {
        // Each key string must match the key used by the module that provides the type.
        // InstallationManager is named as the requester, and this adapter's class loader is used
        // to load the type.
        this.preferences = (Binding<SharedPreferences>)linker.requestBinding("android.content.SharedPreferences", InstallationManager.class, this.getClass().getClassLoader());
        this.api = (Binding<ObreRa>)linker.requestBinding("com.obrera.library.api.ObreRa", InstallationManager.class, this.getClass().getClassLoader());
        this.application = (Binding<Application>)linker.requestBinding("com.obrera.library.application.Application", InstallationManager.class, this.getClass().getClassLoader());
        this.bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", InstallationManager.class, this.getClass().getClassLoader());
        // Keys of the form dagger.Lazy<...> make the linker supply a Lazy wrapper, so UserManager
        // and StatisticsManager are not built until the manager first calls get on them.
        this.userManager = (Binding<Lazy<UserManager>>)linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", InstallationManager.class, this.getClass().getClassLoader());
        this.formatter = (Binding<Formatter>)linker.requestBinding("com.obrera.library.services.utility.Formatter", InstallationManager.class, this.getClass().getClassLoader());
        this.builtInDataManager = (Binding<BuiltInDataManager>)linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", InstallationManager.class, this.getClass().getClassLoader());
        this.statisticsManager = (Binding<Lazy<StatisticsManager>>)linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.statistics.StatisticsManager>", InstallationManager.class, this.getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight bindings go into injectMembersBindings and none into getBindings, because the
        // constructor takes no arguments and every dependency reaches the object through its
        // fields.
        injectMembersBindings.add(this.preferences);
        injectMembersBindings.add(this.api);
        injectMembersBindings.add(this.application);
        injectMembersBindings.add(this.bus);
        injectMembersBindings.add(this.userManager);
        injectMembersBindings.add(this.formatter);
        injectMembersBindings.add(this.builtInDataManager);
        injectMembersBindings.add(this.statisticsManager);
    }

    public InstallationManager get() {
        // Construction and field injection happen together here, so a manager obtained through
        // this binding never has null injected fields once linking has succeeded.
        InstallationManager result = new InstallationManager();
        injectMembers(result);
        return result;
    }

    public void injectMembers(InstallationManager object) {
        // Fields are assigned directly, which works because they are protected and this adapter
        // sits in the same package. For singleton bindings each get returns the shared instance.
        object.preferences = this.preferences.get();
        object.api = this.api.get();
        object.application = this.application.get();
        object.bus = this.bus.get();
        object.userManager = this.userManager.get();
        object.formatter = this.formatter.get();
        object.builtInDataManager = this.builtInDataManager.get();
        object.statisticsManager = this.statisticsManager.get();
    }
}
