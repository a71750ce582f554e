package com.obrera.library.model.manager.builtin;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.LanguageManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<HelperSearch>} implementation which satisfies Dagger's
 * infrastructure requirements including: Injecting the members of
 * HelperSearch
 * <p/>
 * This class is instantiated by Dagger and should not be referenced by user
 * code.
 *
 * @see HelperSearch
 */
public final class HelperSearch$$InjectAdapter extends Binding<HelperSearch> {
    private Binding<BuiltInDataManager> builtInDataManager;
    private Binding<LanguageManager> languageManager;
    private Binding<Application> application;

    /**
     * Creates a binding to {@link HelperSearch}
     */
    public HelperSearch$$InjectAdapter() {
        // The false argument marks this binding as not a singleton, so each get() builds a new
        // HelperSearch.
        super("com.obrera.library.model.manager.builtin.HelperSearch", "members/com.obrera.library.model.manager.builtin.HelperSearch", false, HelperSearch.class);
    }

    /**
     * Links the {@code Binding}s required to instantiate and inject the
     * dependencies of HelperSearch. This binding can't satisfy its
     * dependencies; they must be provided in {@code linker}.
     *
     * @param linker the key-to-binding collection that contains all known
     *               bindings
     */
    @Override
    public void attach(Linker linker) {
        builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", HelperSearch.class, (this.getClass().getClassLoader()));
        languageManager = (Binding<LanguageManager>) linker.requestBinding("com.obrera.library.model.manager.LanguageManager", HelperSearch.class, (this.getClass().getClassLoader()));
        application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", HelperSearch.class, (this.getClass().getClassLoader()));
    }

    /**
     * Reports the bindings needed to inject the members of HelperSearch.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Dependencies are field-injected, so they are reported as member bindings rather than
        // constructor bindings.
        injectMembersBindings.add(builtInDataManager);
        injectMembersBindings.add(languageManager);
        injectMembersBindings.add(application);
    }

    @Override
    public HelperSearch get() {
        // Built with the no-argument constructor, then fields are filled by injectMembers before
        // it is returned.
        HelperSearch result = new HelperSearch();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HelperSearch object) {
        object.builtInDataManager = (com.obrera.library.model.manager.builtin.BuiltInDataManager) builtInDataManager.get();
        object.languageManager = (com.obrera.library.model.manager.LanguageManager) languageManager.get();
        object.application = (com.obrera.library.application.Application) application.get();
    }
}
