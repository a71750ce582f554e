/*
 * Dagger binding that creates and member-injects MainCardboard. attach requests the
 * HelperActivityMainStartup binding and the members binding of GvrActivity from the linker, and
 * getDependencies reports both as injection dependencies. injectMembers fills the helper field
 * before handing the object to the GvrActivity binding, and get builds a fresh instance and runs
 * that same injection.
 */
package com.obrera.library.activity;

import com.google.vr.sdk.base.GvrActivity;
import com.obrera.library.activity.helper.HelperActivityMainStartup;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MainCardboard$$InjectAdapter extends Binding<MainCardboard> {
    private Binding<HelperActivityMainStartup> helper;
    private Binding<GvrActivity> supertype;

    public MainCardboard$$InjectAdapter() {
        // Provide key and members key both name MainCardboard, and the false flag makes each get
        // return a new, unshared instance.
        super("com.obrera.library.activity.MainCardboard", "members/com.obrera.library.activity.MainCardboard", false, MainCardboard.class);
    }

    @Override
    public void attach(Linker linker) {
        helper = (Binding<HelperActivityMainStartup>) linker.requestBinding("com.obrera.library.activity.helper.HelperActivityMainStartup", MainCardboard.class, getClass().getClassLoader());
        supertype = (Binding<GvrActivity>) linker.requestBinding("members/com.google.vr.sdk.base.GvrActivity", MainCardboard.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(helper);
        injectBindings.add(supertype);
    }

    @Override
    public MainCardboard get() {
        MainCardboard result = new MainCardboard();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MainCardboard object) {
        object.helper = helper.get();
        supertype.injectMembers(object);
    }

}
