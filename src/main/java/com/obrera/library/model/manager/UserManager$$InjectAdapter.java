/*
 * Connects UserManager to a Dagger object graph. attach looks up one binding per injected field of
 * UserManager by its key string, plus one binding for the members of the Manager superclass.
 * getDependencies reports all of these bindings as members-injection dependencies. get and
 * injectMembers then build a UserManager and copy each binding's value into the field of the same
 * name. attach has to run before get or injectMembers, because every binding field is null until
 * the linker fills it.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.managedfiles.ManagedFileManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter used by Dagger to inject members into UserManager.
 */
public final class UserManager$$InjectAdapter extends Binding<UserManager> {

	/**
	 * Each field holds the linker's binding for one injected field of UserManager. A key typed as
	 * Lazy yields a wrapper, so the real manager behind it is resolved only when UserManager first
	 * calls get on it.
	 */
	private Binding<Bus> bus;
	private Binding<ObreRa> api;
	private Binding<SharedPreferences> preferences;
	private Binding<Lazy<FolderManager>> folderManager;
	private Binding<Lazy<ProjectManager>> projectManager;
	private Binding<Lazy<SnapshotManager>> snapshotManager;
	private Binding<Synchronization> synchronization;
	private Binding<ImageManager> imageManager;
	private Binding<InstallationManager> installationManager;
	private Binding<BuiltInDataManager> builtInDataManager;
	private Binding<Lazy<LogRecordManager>> logRecordManager;
	private Binding<Lazy<PaymentManager>> paymentManager;
	private Binding<Formatter> formatter;
	private Binding<ApplicationConfiguration> configuration;
	private Binding<Lazy<DatabaseManager>> databaseManager;
	private Binding<Lazy<StatisticsManager>> statisticsManager;
	private Binding<Lazy<ManagedFileManager>> managedFileManager;
	private Binding<Lazy<Application>> application;
	/**
	 * Binding that injects the members declared on Manager, so the fields UserManager inherits are
	 * filled as well.
	 */
	private Binding<Manager> supertype;

	public UserManager$$InjectAdapter() {
		// The arguments are the provider key, the members-injection key, a singleton flag set to
		// true, and the class that requires the binding. The true flag matches the @Singleton
		// annotation on UserManager, so the graph keeps one instance.
		super("com.obrera.library.model.manager.UserManager", "members/com.obrera.library.model.manager.UserManager", true, UserManager.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Keys are fully qualified type names. UserManager.class is passed as the requiring object
		// so that a link failure reports which class needed the binding.
		bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", UserManager.class, getClass().getClassLoader());
		api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", UserManager.class, getClass().getClassLoader());
		preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", UserManager.class, getClass().getClassLoader());
		// A Lazy dependency is requested by the generic type written out as a string, so the key
		// must match the Lazy<...> form exactly.
		folderManager = (Binding<Lazy<FolderManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.FolderManager>", UserManager.class, getClass().getClassLoader());
		projectManager = (Binding<Lazy<ProjectManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.ProjectManager>", UserManager.class, getClass().getClassLoader());
		snapshotManager = (Binding<Lazy<SnapshotManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.SnapshotManager>", UserManager.class, getClass().getClassLoader());
		synchronization = (Binding<Synchronization>) linker.requestBinding("com.obrera.library.api.synchronization.Synchronization", UserManager.class, getClass().getClassLoader());
		imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", UserManager.class, getClass().getClassLoader());
		installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", UserManager.class, getClass().getClassLoader());
		builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", UserManager.class, getClass().getClassLoader());
		logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", UserManager.class, getClass().getClassLoader());
		paymentManager = (Binding<Lazy<PaymentManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.payments.PaymentManager>", UserManager.class, getClass().getClassLoader());
		formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", UserManager.class, getClass().getClassLoader());
		configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", UserManager.class, getClass().getClassLoader());
		databaseManager = (Binding<Lazy<DatabaseManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.DatabaseManager>", UserManager.class, getClass().getClassLoader());
		statisticsManager = (Binding<Lazy<StatisticsManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.statistics.StatisticsManager>", UserManager.class, getClass().getClassLoader());
		managedFileManager = (Binding<Lazy<ManagedFileManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.managedfiles.ManagedFileManager>", UserManager.class, getClass().getClassLoader());
		application = (Binding<Lazy<Application>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.Application>", UserManager.class, getClass().getClassLoader());
		// The members/ prefix asks for Manager's field injector rather than a provider. The false
		// and true flags let linking succeed even when Manager has no injectable fields of its
		// own.
		supertype = (Binding<Manager>) linker.requestBinding("members/com.obrera.library.model.manager.Manager", UserManager.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Every binding goes into injectMembersBindings and none into getBindings, because UserManager
	 * is built with its no-argument constructor and receives all dependencies through fields.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(bus);
		injectMembersBindings.add(api);
		injectMembersBindings.add(preferences);
		injectMembersBindings.add(folderManager);
		injectMembersBindings.add(projectManager);
		injectMembersBindings.add(snapshotManager);
		injectMembersBindings.add(synchronization);
		injectMembersBindings.add(imageManager);
		injectMembersBindings.add(installationManager);
		injectMembersBindings.add(builtInDataManager);
		injectMembersBindings.add(logRecordManager);
		injectMembersBindings.add(paymentManager);
		injectMembersBindings.add(formatter);
		injectMembersBindings.add(configuration);
		injectMembersBindings.add(databaseManager);
		injectMembersBindings.add(statisticsManager);
		injectMembersBindings.add(managedFileManager);
		injectMembersBindings.add(application);
		injectMembersBindings.add(supertype);
	}

	@Override
	public UserManager get() {
		// Construct first, then inject. The fields are therefore still null while the UserManager
		// constructor runs.
		UserManager result = new UserManager();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(UserManager object) {
		// Assignments follow the field order. Each get on a Lazy binding returns the Lazy wrapper,
		// not the manager itself.
		object.bus = bus.get();
		object.api = api.get();
		object.preferences = preferences.get();
		object.folderManager = folderManager.get();
		object.projectManager = projectManager.get();
		object.snapshotManager = snapshotManager.get();
		object.synchronization = synchronization.get();
		object.imageManager = imageManager.get();
		object.installationManager = installationManager.get();
		object.builtInDataManager = builtInDataManager.get();
		object.logRecordManager = logRecordManager.get();
		object.paymentManager = paymentManager.get();
		object.formatter = formatter.get();
		object.configuration = configuration.get();
		object.databaseManager = databaseManager.get();
		object.statisticsManager = statisticsManager.get();
		object.managedFileManager = managedFileManager.get();
		object.application = application.get();
		// Superclass members are injected last, after all of UserManager's own fields are set.
		supertype.injectMembers(object);
	}

}
