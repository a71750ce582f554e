/*
 * Dependency-injection binding that creates RemovePersonalData and fills its injected fields.
 * attach resolves the bindings for UserManager, OpenLink and the Dialog members, and must run
 * before get or injectMembers, because those fields stay null until it does. get builds an
 * instance with the no-argument constructor and then injects it. injectMembers sets the two fields
 * and hands the rest to the Dialog members binding.
 */
package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RemovePersonalData$$InjectAdapter extends Binding<RemovePersonalData> {
  private Binding<UserManager> userManager;
  private Binding<OpenLink> openLink;
  private Binding<Dialog> supertype;

  public RemovePersonalData$$InjectAdapter() {
    // Arguments are the provider key, the members key, false for the singleton flag, and the
    // class.
    super("com.obrera.library.activity.fragment.dialog.RemovePersonalData", "members/com.obrera.library.activity.fragment.dialog.RemovePersonalData", false, RemovePersonalData.class);
  }

  @Override
  public void attach(Linker linker) {
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", RemovePersonalData.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", RemovePersonalData.class, getClass().getClassLoader());
    // The "members/" key asks for the base class's member injector, so fields declared on Dialog
    // are injected too.
    supertype = (Binding<Dialog>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", RemovePersonalData.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three dependencies are member injections; nothing is passed to the constructor.
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(openLink);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RemovePersonalData get() {
    RemovePersonalData result = new RemovePersonalData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RemovePersonalData object) {
    object.userManager = userManager.get();
    object.openLink = openLink.get();
    // The supertype runs after this class's own fields are set.
    supertype.injectMembers(object);
  }

}
