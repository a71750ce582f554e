/*
 * Registers the DaggerConfiguration module with the Dagger 1 runtime without reflection. The
 * constructor hands the runtime the module class, the list of injectable keys and the module
 * flags. getBindings then adds one ProvidesBinding per @Provides method, keyed by the fully
 * qualified name of the returned type. Each nested adapter keeps the module instance and forwards
 * get to the matching module method. Adapters whose provider takes a parameter follow a fixed
 * order: attach asks the Linker for the parameter's binding, getDependencies reports it, and only
 * after linking may get call that binding. Lookup is by string, so every key here must match the
 * type it names exactly.
 */
package com.obrera.library.application;

import android.content.SharedPreferences;

import com.obrera.library.activity.fragment.dialog.about.SupportViewFactory;
import com.obrera.library.activity.fragment.dialog.about.SupportViewFactoryForm;
import com.obrera.library.activity.tutorial.TutorialPresenter;
import com.obrera.library.activity.tutorial.TutorialPresenterImpl;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.support.Builder;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.licensing.LicenseCheckerFactoryStandard;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * The runtime uses the constructor and getBindings as its two entry points; apart from what the
 * superclass stores, the adapter holds no state.
 */
public final class DaggerConfiguration$$ModuleAdapter extends ModuleAdapter<DaggerConfiguration> {
  /**
   * Keys prefixed with "members/" allow members injection of that class. Unprefixed keys, such as
   * the ones for ObreRa and SharedPreferences, allow the type to be fetched directly from the
   * graph. The order and contents must match the injects list in the module annotation.
   */
  private static final String[] INJECTS = {
      "members/com.obrera.library.application.Application",
      "members/com.obrera.library.activity.Main",
      "members/com.obrera.library.activity.fragment.projects.Projects",
      "members/com.obrera.library.activity.fragment.projects.Project2D",
      "members/com.obrera.library.activity.fragment.projects.Project3D",
      "members/com.obrera.library.activity.fragment.user.Login",
      "members/com.obrera.library.activity.fragment.user.LoginRemind",
      "members/com.obrera.library.activity.fragment.user.SignUp",
      "members/com.obrera.library.activity.fragment.dialog.about.About",
      "members/com.obrera.library.activity.fragment.menu.MainMenu",
      "members/com.obrera.library.activity.fragment.Settings",
      "members/com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings",
      "members/com.obrera.library.activity.fragment.dialog.FolderSelection",
      "members/com.obrera.library.activity.fragment.dialog.FolderEdit",
      "members/com.obrera.library.activity.fragment.dialog.FloorEdit",
      "members/com.obrera.library.activity.fragment.dialog.ProjectRename",
      "members/com.obrera.library.api.support.Builder",
      "members/com.obrera.library.widget.colorpicker.ColorPickerView",
      "members/com.obrera.library.activity.fragment.snapshots.SnapshotList",
      "members/com.obrera.library.activity.fragment.snapshots.SnapshotPager",
      "members/com.obrera.library.activity.fragment.snapshots.SnapshotSetup",
      "members/com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete",
      "members/com.obrera.library.activity.fragment.snapshots.SnapshotRender",
      "members/com.obrera.library.activity.fragment.gallery.GalleryProjects",
      "members/com.obrera.library.activity.fragment.gallery.GallerySnapshots",
      "members/com.obrera.library.activity.fragment.gallery.GalleryPager",
      "members/com.obrera.library.widget.editor.editor2d.Editor2D",
      "members/com.obrera.library.model.manager.TextureManager",
      "members/com.obrera.library.widget.LoginExternalView",
      "members/com.obrera.library.widget.editor.catalog.CatalogView",
      "members/com.obrera.library.widget.editor.popup.properties.adapter.MaterialPagerAdapter",
      "members/com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView",
      "members/com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView",
      "members/com.obrera.library.widget.editor.popup.floors.FloorsPopupView",
      "members/com.obrera.library.widget.listitem.ListItemFolderView",
      "members/com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboard",
      "members/com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController",
      "members/com.obrera.library.activity.fragment.FragmentControllerActivitySwitch",
      "members/com.obrera.library.activity.fragment.dialog.message.UserMessage",
      "members/com.obrera.library.activity.fragment.dialog.PermissionExplanation",
      "members/com.obrera.library.activity.fragment.dialog.message.Message",
      "members/com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage",
      "members/com.obrera.library.activity.fragment.dialog.message.PrivacyMessage",
      "members/com.obrera.library.activity.fragment.dialog.RemovePersonalData",
      "members/com.obrera.library.activity.fragment.dialog.wishlist.WishList",
      "members/com.obrera.library.activity.fragment.user.LicenseCheck",
      "members/com.obrera.library.activity.tutorial.Tutorial",
      "members/com.obrera.library.activity.MainCardboard",
      "members/com.obrera.library.activity.fragment.dialog.InstallationInfoDialog",
      "members/com.obrera.library.activity.fragment.dialog.message.ConfirmMessage",
      "members/com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage",
      "members/com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog",
      "members/com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo",
      "members/com.obrera.library.widget.preloader.PreloaderBoxView",
      "members/com.obrera.library.services.renderrealistic.RenderVariant",
      "members/com.obrera.library.services.renderrealistic.RenderProgress",
      "members/com.obrera.library.model.metricunit.MetricUnit",
      "members/com.obrera.library.model.metricunit.MetricUnitFoot",
      "members/com.obrera.library.model.metricunit.MetricUnitMeter",
      "members/com.obrera.library.model.payments.Product",
      "members/com.obrera.library.widget.NumberPickerView",
      "members/com.obrera.library.model.manager.LogRecordManager",
      "members/com.obrera.library.services.share.PublicFileProvider",
      "members/com.obrera.library.widget.editor.catalog.CatalogSearchResultsView",
      "members/com.obrera.library.activity.GooglePlusAppAuthResponse",
      "members/com.obrera.library.model.manager.MenuManager",
      "members/com.obrera.library.widget.editor.popup.itemselect.ItemSelectChooserPopupView",
      "members/com.obrera.library.widget.editor.helper.HelperEditor",
      "com.obrera.library.api.ObreRa",
      "members/com.obrera.library.services.utility.Formatter",
      "android.content.SharedPreferences",
      "members/com.obrera.library.model.manager.ColorManager",
      "members/com.obrera.library.model.manager.statistics.StatisticsManager",
      "members/com.obrera.library.model.manager.builtin.BuiltInDataManager",
      "members/com.squareup.otto.Bus",
  };

  /**
   * Left empty, so the runtime injects no static fields for this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  /**
   * No other modules are included. Since the module is marked complete, every dependency must be
   * met by a binding contributed here or by an injectable constructor.
   */
  private static final Class<?>[] INCLUDES = {
  };

  /**
   * Arguments follow the ModuleAdapter order: module class, injects, static injections, overrides,
   * includes, complete, library. With overrides false, these bindings may not replace another
   * module's binding for the same key. With complete true, unresolved dependencies are errors.
   * With library false, unused bindings can be reported.
   */
  public DaggerConfiguration$$ModuleAdapter() {
    super(com.obrera.library.application.DaggerConfiguration.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        true /*complete*/,
        false /*library*/
        );
  }

  /**
   * The graph passes in the module instance the app constructed, and every adapter keeps that same
   * instance, so all provider calls reach one DaggerConfiguration. The stored Application object
   * is contributed under two keys through two separate adapters: the app's own Application class
   * and android.app.Application.
   */
  @Override public void getBindings(BindingsGroup map, com.obrera.library.application.DaggerConfiguration module) {
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.application.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationGenericProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.SharedPreferences", new ProvideSharedPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.api.ObreRa", new ProvideObreRaProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.application.ApplicationConfiguration", new ProvideConfigProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.services.bitmaploader.cache.BitmapCache", new ProvideBitmapCacheProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.activity.tutorial.TutorialPresenter", new ProvideTutorialPresenterProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.services.licensing.LicenseCheckerFactory", new ProvideLicenseCheckerFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrera.library.activity.fragment.dialog.about.SupportViewFactory", new ProvideSupportViewFactoryProvidesAdapter(module));
  }

  /**
   * The true flag passed to super marks this binding as a singleton, so the runtime caches the
   * first result of provideBus and every injectee receives that one bus.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> {
    private final com.obrera.library.application.DaggerConfiguration module;

    public ProvideBusProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      // Arguments are the provided key, the singleton flag, the module class name and the provider
      // method name; the last two label the binding in diagnostics.
      super("com.squareup.otto.Bus", true, "com.obrera.library.application.DaggerConfiguration", "provideBus");
      this.module = module;
      // A value of false matches the adapter's library flag, so this binding is still subject to
      // unused-binding checks.
      setLibrary(false);
    }

    @Override
    public Bus get() {
      // There is no attach or getDependencies override here because provideBus takes no
      // parameters, so nothing needs to be linked before get.
      return module.provideBus();
    }
  }

  /**
   * Exposes the concrete Application under its own type. Being a singleton, it always hands out
   * the object the module was constructed with.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> {
    private final com.obrera.library.application.DaggerConfiguration module;

    public ProvideApplicationProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.application.Application", true, "com.obrera.library.application.DaggerConfiguration", "provideApplication");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * A second binding for the same stored object, this time under the framework type. Classes that
   * ask for android.app.Application therefore get the same instance as those asking for the app's
   * subclass.
   */
  public static final class ProvideApplicationGenericProvidesAdapter extends ProvidesBinding<android.app.Application> {
    private final com.obrera.library.application.DaggerConfiguration module;

    public ProvideApplicationGenericProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("android.app.Application", true, "com.obrera.library.application.DaggerConfiguration", "provideApplicationGeneric");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public android.app.Application get() {
      return module.provideApplicationGeneric();
    }
  }

  /**
   * The false flag makes this binding unscoped: each request calls module.provideSharedPreferences
   * again instead of reusing a cached result.
   */
  public static final class ProvideSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
    private final com.obrera.library.application.DaggerConfiguration module;

    public ProvideSharedPreferencesProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("android.content.SharedPreferences", false, "com.obrera.library.application.DaggerConfiguration", "provideSharedPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public SharedPreferences get() {
      return module.provideSharedPreferences();
    }
  }

  /**
   * A singleton binding with one dependency, a Builder. The builder field stays null until attach
   * runs, so get may only be reached after the graph has linked this binding.
   */
  public static final class ProvideObreRaProvidesAdapter extends ProvidesBinding<ObreRa> {
    private final com.obrera.library.application.DaggerConfiguration module;
    private Binding<Builder> builder;

    public ProvideObreRaProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.api.ObreRa", true, "com.obrera.library.application.DaggerConfiguration", "providePlanner5D");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Looks up the Builder binding by its key. DaggerConfiguration.class is recorded as the
      // requester for error reporting, and this class's loader is used to locate Builder's
      // binding. The returned binding may still be unlinked at this point; the Linker links it
      // before any get call.
      builder = (Binding<Builder>) linker.requestBinding("com.obrera.library.api.support.Builder", com.obrera.library.application.DaggerConfiguration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      // Reported in the get set rather than the members-injection set, because the Builder is
      // passed as an argument. This lets graph validation confirm that a Builder binding exists
      // and that no cycle runs through it.
      get.add(builder);
    }

    @Override
    public ObreRa get() {
      // Runs once because the binding is a singleton. Later requests return the cached ObreRa
      // without calling builder.get again.
      return module.provideObreRa(builder.get());
    }
  }

  /**
   * A singleton that returns the configuration passed to the module's constructor. That
   * constructor has already rejected a null value.
   */
  public static final class ProvideConfigProvidesAdapter extends ProvidesBinding<ApplicationConfiguration> {
    private final com.obrera.library.application.DaggerConfiguration module;

    public ProvideConfigProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.application.ApplicationConfiguration", true, "com.obrera.library.application.DaggerConfiguration", "provideConfig");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ApplicationConfiguration get() {
      return module.provideConfig();
    }
  }

  /**
   * Being a singleton, the cache size is computed once, when the first BitmapCache is requested,
   * and the same cache is shared from then on.
   */
  public static final class ProvideBitmapCacheProvidesAdapter extends ProvidesBinding<BitmapCache> {
    private final com.obrera.library.application.DaggerConfiguration module;

    public ProvideBitmapCacheProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.services.bitmaploader.cache.BitmapCache", true, "com.obrera.library.application.DaggerConfiguration", "provideBitmapCache");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public BitmapCache get() {
      return module.provideBitmapCache();
    }
  }

  /**
   * Binds the TutorialPresenter interface to TutorialPresenterImpl. The false flag leaves it
   * unscoped here, so whether callers share one presenter depends on the implementation's own
   * binding.
   */
  public static final class ProvideTutorialPresenterProvidesAdapter extends ProvidesBinding<TutorialPresenter> {
    private final com.obrera.library.application.DaggerConfiguration module;
    private Binding<TutorialPresenterImpl> implementation;

    public ProvideTutorialPresenterProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.activity.tutorial.TutorialPresenter", false, "com.obrera.library.application.DaggerConfiguration", "provideTutorialPresenter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // The implementation is resolved through its own binding, found by its class-name key, so
      // the graph rather than the module constructs TutorialPresenterImpl.
      implementation = (Binding<TutorialPresenterImpl>) linker.requestBinding("com.obrera.library.activity.tutorial.TutorialPresenterImpl", com.obrera.library.application.DaggerConfiguration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(implementation);
    }

    @Override
    public TutorialPresenter get() {
      // implementation.get() is evaluated before the module method runs, so the module only passes
      // back the object the graph built.
      return module.provideTutorialPresenter(implementation.get());
    }
  }

  /**
   * Uses the same interface-to-implementation pattern for LicenseCheckerFactory, backed by
   * LicenseCheckerFactoryStandard, and is also unscoped at this level.
   */
  public static final class ProvideLicenseCheckerFactoryProvidesAdapter extends ProvidesBinding<LicenseCheckerFactory> {
    private final com.obrera.library.application.DaggerConfiguration module;
    private Binding<LicenseCheckerFactoryStandard> factory;

    public ProvideLicenseCheckerFactoryProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.services.licensing.LicenseCheckerFactory", false, "com.obrera.library.application.DaggerConfiguration", "provideLicenseCheckerFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      factory = (Binding<LicenseCheckerFactoryStandard>) linker.requestBinding("com.obrera.library.services.licensing.LicenseCheckerFactoryStandard", com.obrera.library.application.DaggerConfiguration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      // Without this entry, validation would not see the dependency on
      // LicenseCheckerFactoryStandard, and a missing binding would only show up when get runs.
      get.add(factory);
    }

    @Override
    public LicenseCheckerFactory get() {
      return module.provideLicenseCheckerFactory(factory.get());
    }
  }

  /**
   * Binds SupportViewFactory to SupportViewFactoryForm through the same attach, getDependencies
   * and get sequence; it is unscoped here.
   */
  public static final class ProvideSupportViewFactoryProvidesAdapter extends ProvidesBinding<SupportViewFactory> {
    private final com.obrera.library.application.DaggerConfiguration module;
    private Binding<SupportViewFactoryForm> factory;

    public ProvideSupportViewFactoryProvidesAdapter(com.obrera.library.application.DaggerConfiguration module) {
      super("com.obrera.library.activity.fragment.dialog.about.SupportViewFactory", false, "com.obrera.library.application.DaggerConfiguration", "provideSupportViewFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      factory = (Binding<SupportViewFactoryForm>) linker.requestBinding("com.obrera.library.activity.fragment.dialog.about.SupportViewFactoryForm", com.obrera.library.application.DaggerConfiguration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(factory);
    }

    @Override
    public SupportViewFactory get() {
      // factory.get() builds or fetches the form-based implementation, and the module returns it
      // typed as the interface.
      return module.provideSupportViewFactory(factory.get());
    }
  }
}
