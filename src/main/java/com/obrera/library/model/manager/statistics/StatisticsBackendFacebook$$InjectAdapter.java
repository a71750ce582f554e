/*
 * A Dagger Binding that builds StatisticsBackendFacebook and fills its injected fields. attach
 * resolves the three dependencies by key before any get or injectMembers call. get then creates
 * the object with the no-argument constructor and sets the fields from those bindings.
 */
package com.obrera.library.model.manager.statistics;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsBackendFacebook$$InjectAdapter extends Binding<StatisticsBackendFacebook> {
  private Binding<ApplicationConfiguration> configuration;
  private Binding<Lazy<InstallationManager>> installationManager;
  private Binding<Lazy<Application>> application;

  public StatisticsBackendFacebook$$InjectAdapter() {
    // The first key serves provisions and the "members/" key serves field injection; true marks
    // the binding as a singleton, matching the class's @Singleton.
    super("com.obrera.library.model.manager.statistics.StatisticsBackendFacebook", "members/com.obrera.library.model.manager.statistics.StatisticsBackendFacebook", true, StatisticsBackendFacebook.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The keys must match how these types are bound elsewhere; the two Lazy keys ask for wrappers,
    // so InstallationManager and Application are only built once the backend calls get on them.
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", StatisticsBackendFacebook.class, getClass().getClassLoader());
    installationManager = (Binding<Lazy<InstallationManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.InstallationManager>", StatisticsBackendFacebook.class, getClass().getClassLoader());
    application = (Binding<Lazy<Application>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.Application>", StatisticsBackendFacebook.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set because they are injected into fields, not passed to a
    // constructor.
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(installationManager);
    injectMembersBindings.add(application);
  }

  @Override
  public StatisticsBackendFacebook get() {
    StatisticsBackendFacebook result = new StatisticsBackendFacebook();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StatisticsBackendFacebook object) {
    // Relies on attach having run first; otherwise these binding fields are still null.
    object.configuration = configuration.get();
    object.installationManager = installationManager.get();
    object.application = application.get();
  }

}
