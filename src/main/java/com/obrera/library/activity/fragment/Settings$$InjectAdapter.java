/*
 * Dagger binding that builds Settings and fills its six injected fields, then lets the
 * FragmentController members binding fill the inherited ones. attach resolves each dependency
 * binding by its key, getDependencies reports them all as members-injection dependencies, and get
 * or injectMembers read from them. attach must run before get or injectMembers, or the binding
 * fields are still null.
 */
package com.obrera.library.activity.fragment;

import com.obrera.library.activity.helper.HelperImageChooser;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.managedfiles.DownloadManager;
import com.obrera.library.model.manager.managedfiles.ManagedFileManager;
import com.obrera.library.widget.openlink.OpenLink;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Settings$$InjectAdapter extends Binding<Settings> {

    private Binding<UserManager> userManager;
    private Binding<MenuManager> menuManager;
    private Binding<HelperImageChooser> helperImageChooser;
    private Binding<OpenLink> openLink;
    private Binding<ManagedFileManager> managedFileManager;
    private Binding<DownloadManager> downloadManager;
    /**
     * Binding for the injected members inherited from FragmentController, looked up under its
     * "members/" key.
     */
    private Binding<FragmentController> supertype;


    public Settings$$InjectAdapter() {
        // Registers both the provider key and the members-injection key for Settings; the false
        // flag marks it as not a singleton, so each get builds a new instance.
        super("com.obrera.library.activity.fragment.Settings", "members/com.obrera.library.activity.fragment.Settings", false, Settings.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names; each request is tied to Settings as the requiring
        // type.
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", Settings.class, getClass().getClassLoader());
        menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", Settings.class, getClass().getClassLoader());
        helperImageChooser = (Binding<HelperImageChooser>) linker.requestBinding("com.obrera.library.activity.helper.HelperImageChooser", Settings.class, getClass().getClassLoader());
        openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", Settings.class, getClass().getClassLoader());
        managedFileManager = (Binding<ManagedFileManager>) linker.requestBinding("com.obrera.library.model.manager.managedfiles.ManagedFileManager", Settings.class, getClass().getClassLoader());
        downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.obrera.library.model.manager.managedfiles.DownloadManager", Settings.class, getClass().getClassLoader());
        supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", Settings.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into the get set, since Settings is
        // built with its no-argument constructor.
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(menuManager);
        injectMembersBindings.add(helperImageChooser);
        injectMembersBindings.add(openLink);
        injectMembersBindings.add(managedFileManager);
        injectMembersBindings.add(downloadManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Settings get() {
        // A fresh Settings per call, injected before it is returned.
        Settings result = new Settings();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Settings object) {
        object.userManager = userManager.get();
        object.menuManager = menuManager.get();
        object.helperImageChooser = helperImageChooser.get();
        object.openLink = openLink.get();
        object.managedFileManager = managedFileManager.get();
        object.downloadManager = downloadManager.get();
        // The superclass fields are filled after the subclass fields.
        supertype.injectMembers(object);
    }
}
