/*
 * Dagger 1 binding for the cardboard content helper. attach resolves the TutorialManager and
 * DownloadNotification bindings by key, and getDependencies reports them. get or injectMembers
 * then fill the two injected fields of a new or an existing instance. attach must run before get
 * or injectMembers, because both read the bindings it stores.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.model.manager.TutorialManager;
import com.obrera.library.services.download.DownloadNotification;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperActivityMainContentCardboard$$InjectAdapter
        extends Binding<HelperActivityMainContentCardboard> {

    private Binding<TutorialManager> tutorialManager;
    private Binding<DownloadNotification> downloadNotification;

    public HelperActivityMainContentCardboard$$InjectAdapter() {
        // Registers both the provision key and the members/ key. The false flag marks the binding
        // as not a singleton, so each get builds a new helper.
        super("com.obrera.library.activity.helper.HelperActivityMainContentCardboard", "members/com.obrera.library.activity.helper.HelperActivityMainContentCardboard", false, HelperActivityMainContentCardboard.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        tutorialManager = (Binding<TutorialManager>) linker.requestBinding("com.obrera.library.model.manager.TutorialManager", HelperActivityMainContentCardboard.class, getClass().getClassLoader());
        downloadNotification = (Binding<DownloadNotification>) linker.requestBinding("com.obrera.library.services.download.DownloadNotification", HelperActivityMainContentCardboard.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies only: the helper is built with its no-argument
        // constructor and receives them through fields.
        injectMembersBindings.add(tutorialManager);
        injectMembersBindings.add(downloadNotification);
    }

    @Override
    public HelperActivityMainContentCardboard get() {
        HelperActivityMainContentCardboard result = new HelperActivityMainContentCardboard();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HelperActivityMainContentCardboard object) {
        object.tutorialManager = tutorialManager.get();
        object.downloadNotification = downloadNotification.get();
    }

}
