package com.obrera.library.model.manager.statistics;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.InstallationManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is an injection adapter for {@link StatisticsBackendGoogleAnalytics}.
 * Injection adapters allows Dagger to create instances of injected classes.  This
 * adapter isn't usually referenced directly.
 * <p>
 * The adapter 'links' with its dependencies to provide injected values to
 * the class.  Then, when the adapter is injected itself the class can be instantiated
 * with the correct values.
 */
public final class StatisticsBackendGoogleAnalytics$$InjectAdapter extends Binding<StatisticsBackendGoogleAnalytics>  {
  private Binding<Application> application;
  private Binding<Lazy<InstallationManager>> installationManager;

  public StatisticsBackendGoogleAnalytics$$InjectAdapter() {
    super("com.obrera.library.model.manager.statistics.StatisticsBackendGoogleAnalytics", "members/com.obrera.library.model.manager.statistics.StatisticsBackendGoogleAnalytics", true, StatisticsBackendGoogleAnalytics.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", StatisticsBackendGoogleAnalytics.class, getClass().getClassLoader());
    // The key must be the exact Lazy form so the linker hands over a Lazy wrapper.
    // InstallationManager is then built only on its first get().
    installationManager = (Binding<Lazy<InstallationManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.InstallationManager>", StatisticsBackendGoogleAnalytics.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependencies for this Binding.
   * This should only be called by a Linker.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed so the linker attaches them before get() runs. An unlisted one
    // would be left unlinked.
    getBindings.add(application);
    getBindings.add(installationManager);
  }

  /**
   * Returns a fully injected instance of  {@link StatisticsBackendGoogleAnalytics}.
   */
  @Override
  public StatisticsBackendGoogleAnalytics get() {
    // This call always constructs a new instance; reuse comes from the singleton flag passed to
    // the constructor.
    return new StatisticsBackendGoogleAnalytics(application.get(), installationManager.get());
  }
}
