/*
 * Defines the providers for the application's dependency graph. The module stores the application
 * object and its configuration and hands both out. It also supplies an event bus, preferences, a
 * bitmap cache, the API client built from a Builder, and three interface-to-implementation
 * bindings. Singleton providers run at most once per graph, while unscoped ones run on every
 * request. The generated adapter calls these methods directly and links the parameters of the
 * parameterised ones first, so a provider's signature and its adapter must change together.
 */
package com.obrera.library.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrera.library.activity.GooglePlusAppAuthResponse;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainCardboard;
import com.obrera.library.activity.fragment.FragmentControllerActivitySwitch;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.InstallationInfoDialog;
import com.obrera.library.activity.fragment.dialog.PermissionExplanation;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.fragment.dialog.RemovePersonalData;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.activity.fragment.dialog.about.SupportViewFactory;
import com.obrera.library.activity.fragment.dialog.about.SupportViewFactoryForm;
import com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.dialog.message.ConfirmMessage;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete;
import com.obrera.library.activity.fragment.dialog.message.UserMessage;
import com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.activity.fragment.dialog.wishlist.WishList;
import com.obrera.library.activity.fragment.gallery.GalleryPager;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.activity.fragment.menu.MainMenu;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.snapshots.SnapshotPager;
import com.obrera.library.activity.fragment.snapshots.SnapshotRender;
import com.obrera.library.activity.fragment.snapshots.SnapshotSetup;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.fragment.user.LoginRemind;
import com.obrera.library.activity.fragment.user.SignUp;
import com.obrera.library.activity.tutorial.Tutorial;
import com.obrera.library.activity.tutorial.TutorialPresenter;
import com.obrera.library.activity.tutorial.TutorialPresenterImpl;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.support.Builder;
import com.obrera.library.model.manager.ColorManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.model.metricunit.MetricUnitFoot;
import com.obrera.library.model.metricunit.MetricUnitMeter;
import com.obrera.library.model.payments.Product;
import com.obrera.library.services.BusMainThread;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.licensing.LicenseCheckerFactoryStandard;
import com.obrera.library.services.renderrealistic.RenderProgress;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.share.PublicFileProvider;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.LoginExternalView;
import com.obrera.library.widget.NumberPickerView;
import com.obrera.library.widget.colorpicker.ColorPickerView;
import com.obrera.library.widget.editor.catalog.CatalogSearchResultsView;
import com.obrera.library.widget.editor.catalog.CatalogView;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboard;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboardController;
import com.obrera.library.widget.editor.popup.floors.FloorsPopupView;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.itemselect.ItemSelectChooserPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialPagerAdapter;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.preloader.PreloaderBoxView;
import com.squareup.otto.Bus;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * Dagger 1 module that wires the application graph. Every class that receives field injection
 * through ObjectGraph.inject must be listed in injects; otherwise the graph refuses the call at
 * runtime. ObreRa, SharedPreferences, Formatter, ColorManager and StatisticsManager are listed
 * so they can be fetched directly with ObjectGraph.get. Adding a new injected view, fragment or
 * manager means adding it here and to the INJECTS array of the module adapter, which must stay in
 * step.
 */
@dagger.Module(
        injects = {
                Application.class,
                Main.class,
                Projects.class,
                Project2D.class,
                Project3D.class,
                Login.class,
                LoginRemind.class,
                SignUp.class,
                About.class,
                MainMenu.class,
                Settings.class,
                ProjectSettings.class,
                FolderSelection.class,
                FolderEdit.class,
                FloorEdit.class,
                ProjectRename.class,
                Builder.class,
                ColorPickerView.class,
                SnapshotList.class,
                SnapshotPager.class,
                SnapshotSetup.class,
                SnapshotSetupComplete.class,
                SnapshotRender.class,
                GalleryProjects.class,
                GallerySnapshots.class,
                GalleryPager.class,
                Editor2D.class,
                TextureManager.class,
                LoginExternalView.class,
                CatalogView.class,
                MaterialPagerAdapter.class,
                ItemPropertiesPopupView.class,
                ItemRoomPropertiesPopupView.class,
                FloorsPopupView.class,
                ListItemFolderView.class,
                Editor3DCardboard.class,
                Editor3DCardboardController.class,
                FragmentControllerActivitySwitch.class,
                UserMessage.class,
                PermissionExplanation.class,
                Message.class,
                PurchaseRequiredMessage.class,
                PrivacyMessage.class,
                RemovePersonalData.class,
                WishList.class,
                LicenseCheck.class,
                Tutorial.class,
                MainCardboard.class,
                InstallationInfoDialog.class,
                ConfirmMessage.class,
                ConfirmDeleteMessage.class,
                PurchaseDialog.class,
                ItemInfo.class,
                PreloaderBoxView.class,
                RenderVariant.class,
                RenderProgress.class,
                MetricUnit.class,
                MetricUnitFoot.class,
                MetricUnitMeter.class,
                Product.class,
                NumberPickerView.class,
                LogRecordManager.class,
                PublicFileProvider.class,
                CatalogSearchResultsView.class,
                GooglePlusAppAuthResponse.class,
                MenuManager.class,
                ItemSelectChooserPopupView.class,
                HelperEditor.class,

                ObreRa.class,
                Formatter.class,
                SharedPreferences.class,
                ColorManager.class,
                StatisticsManager.class,
                BuiltInDataManager.class,
                Bus.class
        }
)
public class DaggerConfiguration {

	// Both Application providers return this object, and the preferences provider uses it as its
	// context source; it is set only in the constructor.
	private Application application;
	// Handed out unchanged by provideConfig.
	private ApplicationConfiguration configuration;

	// Both fields are assigned before the check, and only configuration is checked. A null
	// configuration throws RuntimeException, so no module and therefore no graph is created. The
	// application reference is stored exactly as given.
	public DaggerConfiguration(Application application, ApplicationConfiguration configuration) {
		this.application = application;
		this.configuration = configuration;
		if (configuration == null) {
			throw new RuntimeException("Config not provided - probably application not set for this app");
		}
	}

	@Provides
	@Singleton
	public Bus provideBus() {
		// A singleton, so one bus is shared. Otto delivers posted events only to subscribers
		// registered on the same Bus object, so a second instance would not reach the first one's
		// subscribers.
		return new BusMainThread();
	}

	@Provides
	@Singleton
	public Application provideApplication() {
		// Returns the same field as provideApplicationGeneric, so either requested type yields one
		// object.
		return application;
	}

	@Provides
	@Singleton
	public android.app.Application provideApplicationGeneric() {
		return application;
	}

	@Provides
	public SharedPreferences provideSharedPreferences() {
		// Unscoped, so every request calls getDefaultSharedPreferences again with the application
		// context. That call reads the app's default preferences file, keyed by package name.
		return PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
	}

	// ObreRa is built once from an injected Builder. Builder is in the injects list, so it
	// receives its own members before build runs.
	@Provides
	@Singleton
	public ObreRa provideObreRa(Builder builder) {
		// If build throws, the singleton keeps no value, and the failure surfaces to whichever
		// injection first asked for ObreRa.
		return builder.build();
	}

	@Provides
	@Singleton
	public ApplicationConfiguration provideConfig() {
		// Returns the configuration supplied at construction; it is never rebuilt.
		return configuration;
	}

	@Provides
	@Singleton
	public BitmapCache provideBitmapCache() {
		// Sizes the cache at a third of getAvailableMemory using long integer division. For
		// example, a reading of 100 gives 33, with the remainder dropped. The reading is taken
		// when BitmapCache is first requested, not when the module is constructed.
		return new BitmapCache(com.obrera.library.services.utility.System.getAvailableMemory() / 3L);
	}

	@Provides
	public LicenseCheckerFactory provideLicenseCheckerFactory(LicenseCheckerFactoryStandard implementation) {
		// Returns the injected object unchanged. The graph builds LicenseCheckerFactoryStandard,
		// and this method only narrows its type to the interface. Because it is unscoped, each
		// request gets whatever the implementation's binding yields.
		return implementation;
	}

	@Provides
	public SupportViewFactory provideSupportViewFactory(SupportViewFactoryForm implementation) {
		// Applies the same narrowing to SupportViewFactoryForm, which the graph constructs; there
		// is no scope here.
		return implementation;
	}

	@Provides
	public TutorialPresenter provideTutorialPresenter(TutorialPresenterImpl implementation) {
		// Narrows the graph-built TutorialPresenterImpl to TutorialPresenter. Whether presenters
		// are shared depends on the implementation's binding, not on this method.
		return implementation;
	}

}
