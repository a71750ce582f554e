/*
 * A Dagger Binding that builds StatisticsBackendFactory and injects its three backend fields.
 * attach looks up the backend bindings by class-name key through the Linker. getDependencies
 * reports them as members dependencies. get creates the factory with its no-argument constructor
 * and copies each backend from its binding into the matching field.
 */
package com.obrera.library.model.manager.statistics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsBackendFactory$$InjectAdapter extends Binding<StatisticsBackendFactory> {
  private Binding<StatisticsBackendDevToDev> backendDevToDev;
  private Binding<StatisticsBackendFacebook> backendFacebook;
  private Binding<StatisticsBackendAppsflyer> backendAppsflyer;

  public StatisticsBackendFactory$$InjectAdapter() {
    // The provision key and "members/" key identify this binding for lookup and field injection;
    // true marks it a singleton, as the factory class is annotated.
    super("com.obrera.library.model.manager.statistics.StatisticsBackendFactory", "members/com.obrera.library.model.manager.statistics.StatisticsBackendFactory", true, StatisticsBackendFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each backend is requested by its fully qualified class name, so renaming or moving a backend
    // class must keep these keys in step.
    backendDevToDev = (Binding<StatisticsBackendDevToDev>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendDevToDev", StatisticsBackendFactory.class, getClass().getClassLoader());
    backendFacebook = (Binding<StatisticsBackendFacebook>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendFacebook", StatisticsBackendFactory.class, getClass().getClassLoader());
    backendAppsflyer = (Binding<StatisticsBackendAppsflyer>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendAppsflyer", StatisticsBackendFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // They are members dependencies because the factory receives them through fields rather than
    // constructor arguments.
    injectMembersBindings.add(backendDevToDev);
    injectMembersBindings.add(backendFacebook);
    injectMembersBindings.add(backendAppsflyer);
  }

  @Override
  public StatisticsBackendFactory get() {
    StatisticsBackendFactory result = new StatisticsBackendFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StatisticsBackendFactory object) {
    // Each get returns the backend's own binding's instance, which for StatisticsBackendFacebook
    // is its singleton.
    object.backendDevToDev = backendDevToDev.get();
    object.backendFacebook = backendFacebook.get();
    object.backendAppsflyer = backendAppsflyer.get();
  }

}
