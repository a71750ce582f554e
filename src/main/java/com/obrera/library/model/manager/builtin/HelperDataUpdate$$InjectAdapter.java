/*
 * Supplies HelperDataUpdate to Dagger 1's object graph by constructor injection. attach asks the
 * Linker for one binding per constructor parameter and keeps each in a field. getDependencies
 * reports those same seven bindings so the graph can link and check them. get then resolves every
 * binding and passes the results to the constructor. attach must therefore run before
 * getDependencies or get, since until then every binding field is null.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.managedfiles.ManagedFileManager;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<HelperDataUpdate>} implementation which satisfies Dagger's
 * infrastructure requirements including: Constructing
 * HelperDataUpdate
 * <p/>
 * This class is instantiated by Dagger and should not be referenced by user
 * code.
 *
 * @see HelperDataUpdate
 */
public final class HelperDataUpdate$$InjectAdapter extends Binding<HelperDataUpdate> {
    /**
     * Each field holds the binding for one constructor parameter of HelperDataUpdate and is
     * assigned only in attach.
     */
    private Binding<Application> application;
    private Binding<BackgroundExecutorFileClient> client;
    private Binding<ObreRa> api;
    /**
     * Requested under a dagger.Lazy key, so the injected value creates the DatafileManager only on
     * its first Lazy.get call; managedFileManager below works the same way.
     */
    private Binding<Lazy<DatafileManager>> datafileManager;
    private Binding<BuiltInDataManager> builtInDataManager;
    private Binding<HelperMaterials> helperMaterials;
    private Binding<Lazy<ManagedFileManager>> managedFileManager;

    /**
     * Creates a binding to {@link HelperDataUpdate}
     */
    public HelperDataUpdate$$InjectAdapter() {
        // In Dagger 1 the third argument marks this binding as a singleton, so the graph reuses
        // the first HelperDataUpdate it builds; HelperSearch's adapter passes false here.
        super("com.obrera.library.model.manager.builtin.HelperDataUpdate", "members/com.obrera.library.model.manager.builtin.HelperDataUpdate", true, HelperDataUpdate.class);
    }

    /**
     * Links the {@code Binding}s required to instantiate and inject the
     * dependencies of HelperDataUpdate. This binding can't satisfy its
     * dependencies; they must be provided in {@code linker}.
     *
     * @param linker the key-to-binding collection that contains all known
     *               bindings
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names as strings; each request names HelperDataUpdate as
        // the requiring type and resolves with this class's loader.
        application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", HelperDataUpdate.class, (this.getClass().getClassLoader()));
        client = (Binding<BackgroundExecutorFileClient>) linker.requestBinding("com.obrera.library.services.filedownloader.BackgroundExecutorFileClient", HelperDataUpdate.class, (this.getClass().getClassLoader()));
        api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", HelperDataUpdate.class, (this.getClass().getClassLoader()));
        datafileManager = (Binding<Lazy<DatafileManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.DatafileManager>", HelperDataUpdate.class, (this.getClass().getClassLoader()));
        builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", HelperDataUpdate.class, (this.getClass().getClassLoader()));
        helperMaterials = (Binding<HelperMaterials>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperMaterials", HelperDataUpdate.class, (this.getClass().getClassLoader()));
        managedFileManager = (Binding<Lazy<ManagedFileManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.managedfiles.ManagedFileManager>", HelperDataUpdate.class, (this.getClass().getClassLoader()));
    }

    /**
     * Reports the bindings needed to construct HelperDataUpdate.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven go into getBindings and none into injectMembersBindings, because every
        // dependency arrives as a constructor argument.
        getBindings.add(application);
        getBindings.add(client);
        getBindings.add(api);
        getBindings.add(datafileManager);
        getBindings.add(builtInDataManager);
        getBindings.add(helperMaterials);
        getBindings.add(managedFileManager);
    }

    @Override
    public HelperDataUpdate get() {
        // Argument order must match the @Inject constructor: Application, client, api, Lazy
        // DatafileManager, BuiltInDataManager, HelperMaterials, Lazy ManagedFileManager.
        return new HelperDataUpdate((com.obrera.library.application.Application) application.get(), (com.obrera.library.services.filedownloader.BackgroundExecutorFileClient) client.get(), (com.obrera.library.api.ObreRa) api.get(), (dagger.Lazy<com.obrera.library.model.manager.builtin.DatafileManager>) datafileManager.get(), (com.obrera.library.model.manager.builtin.BuiltInDataManager) builtInDataManager.get(), (HelperMaterials) helperMaterials.get(), (dagger.Lazy<com.obrera.library.model.manager.managedfiles.ManagedFileManager>) managedFileManager.get());
    }
}
