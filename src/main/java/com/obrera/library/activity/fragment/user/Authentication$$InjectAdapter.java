/*
 * Dagger binding that fills the injected fields of an Authentication fragment. attach must run
 * first: it asks the linker for the Bus, UserManager and OpenLink bindings plus the members
 * binding of FragmentController, and until then every field here is null. injectMembers then sets
 * the three fields from those bindings. It finally hands the object to the supertype binding so
 * that FragmentController's own members are injected too.
 */
package com.obrera.library.activity.fragment.user;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Authentication$$InjectAdapter extends Binding<Authentication> {
  private Binding<Bus> bus;
  private Binding<UserManager> userManager;
  private Binding<OpenLink> openLink;
  private Binding<FragmentController> supertype;

  public Authentication$$InjectAdapter() {
    super(null, "members/com.obrera.library.activity.fragment.user.Authentication", false, Authentication.class);
  }
  
  @Override public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Authentication.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", Authentication.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", Authentication.class, getClass().getClassLoader());
    // Requested with mustHaveInjections set to false, so the superclass need not declare injected
    // members of its own.
    supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", Authentication.class, getClass().getClassLoader(), /* mustHaveInjections = */ false, /* library = */ true);
  }
  
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are reported as member-injection dependencies; none is added to the
    // constructor set.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(openLink);
    injectMembersBindings.add(supertype);
  }
  
  @Override public void injectMembers(Authentication object) {
    object.bus = bus.get();
    object.userManager = userManager.get();
    object.openLink = openLink.get();
    supertype.injectMembers(object);
  }

}
