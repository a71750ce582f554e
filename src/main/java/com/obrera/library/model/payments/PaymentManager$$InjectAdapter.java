/*
 * Registers PaymentManager with Dagger 1's object graph so its nine @Inject fields can be filled.
 * The linker calls attach first to look up a binding for each field by its key, then
 * getDependencies to learn which bindings member injection needs. After that, get builds a
 * PaymentManager with its no-argument constructor and passes it to injectMembers, which copies
 * each binding's current value into the matching field. The binding fields stay null until attach
 * has run, so get and injectMembers depend on that order.
 */
package com.obrera.library.model.payments;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding implementation for class com.obrera.library.model.payments.PaymentManager
 */
public final class PaymentManager$$InjectAdapter extends Binding<PaymentManager> {
    private Binding<Lazy<PaymentMethodGooglePlayInApp>> googlePlayInApp;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<UserManager> userManager;
    private Binding<ObreRa> api;
    private Binding<InstallationManager> installationManager;
    private Binding<SharedPreferences> preferences;
    private Binding<Application> application;
    private Binding<Formatter> formatter;
    private Binding<Lazy<LogRecordManager>> logRecordManager;

    public PaymentManager$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag (true)
        // and the class that needs the binding. get itself builds a new object on every call;
        // sharing one instance relies on the singleton flag.
        super("com.obrera.library.model.payments.PaymentManager", "members/com.obrera.library.model.payments.PaymentManager", true, PaymentManager.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // The two dagger.Lazy keys give PaymentManager a Lazy wrapper rather than the object, so
        // the in-app payment method and LogRecordManager are built only when get() is first called
        // on the wrapper. Each key string must match the declared field type exactly.
        googlePlayInApp = (Binding<Lazy<PaymentMethodGooglePlayInApp>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp>", PaymentManager.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", PaymentManager.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", PaymentManager.class, getClass().getClassLoader());
        api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", PaymentManager.class, getClass().getClassLoader());
        installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", PaymentManager.class, getClass().getClassLoader());
        preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", PaymentManager.class, getClass().getClassLoader());
        application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", PaymentManager.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", PaymentManager.class, getClass().getClassLoader());
        logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", PaymentManager.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings needed for member injection to the provided set.
     *
     * @param getBindings           bindings needed to provide an instance
     * @param injectMembersBindings bindings needed to inject members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All nine bindings are reported as members-injection dependencies and none as constructor
        // dependencies, because PaymentManager receives everything through fields.
        injectMembersBindings.add(googlePlayInApp);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(api);
        injectMembersBindings.add(installationManager);
        injectMembersBindings.add(preferences);
        injectMembersBindings.add(application);
        injectMembersBindings.add(formatter);
        injectMembersBindings.add(logRecordManager);
    }

    /**
     * Set the fields in the provided {@code object}.
     *
     * @param object PaymentManager instance to inject
     */
    @Override
    public void injectMembers(PaymentManager object) {
        // This assigns the protected fields directly, which works because the adapter is in the
        // same package. Renaming or retyping a field in PaymentManager needs the same change here
        // and in attach.
        object.googlePlayInApp = googlePlayInApp.get();
        object.configuration = configuration.get();
        object.userManager = userManager.get();
        object.api = api.get();
        object.installationManager = installationManager.get();
        object.preferences = preferences.get();
        object.application = application.get();
        object.formatter = formatter.get();
        object.logRecordManager = logRecordManager.get();
    }

    @Override
    public PaymentManager get() {
        // The instance is built first and then field-injected, so the PaymentManager constructor
        // must not use any injected field.
        PaymentManager result = new PaymentManager();
        injectMembers(result);
        return result;
    }
}
