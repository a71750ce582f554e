/*
 * Resolves the PrivacyManager and OpenLink bindings by key, together with the members binding of
 * Message for inherited fields. attach must run before get or injectMembers, because it fills the
 * binding fields those methods read.
 */
package com.obrera.library.activity.fragment.dialog.message;

import com.obrera.library.model.manager.PrivacyManager;
import com.obrera.library.widget.openlink.OpenLink;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the fields of {@link PrivacyMessage} and its supertype.
 */
public final class PrivacyMessage$$InjectAdapter extends Binding<PrivacyMessage> {
  private Binding<PrivacyManager> privacyManager;
  private Binding<OpenLink> openLink;
  private Binding<Message> supertype;

  public PrivacyMessage$$InjectAdapter() {
    // Registers both the provider key and the members key; the false flag marks the binding as
    // non-singleton, so each get builds a new instance.
    super("com.obrera.library.activity.fragment.dialog.message.PrivacyMessage", "members/com.obrera.library.activity.fragment.dialog.message.PrivacyMessage", false, PrivacyMessage.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    privacyManager = (Binding<PrivacyManager>)linker.requestBinding("com.obrera.library.model.manager.PrivacyManager", PrivacyMessage.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>)linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", PrivacyMessage.class, getClass().getClassLoader());
    // Requests the members-only binding of Message so that its injected fields are set as well.
    supertype = (Binding<Message>)linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.message.Message", PrivacyMessage.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members-injection dependencies; construction needs none because PrivacyMessage
    // is created with its no-argument constructor.
    injectMembersBindings.add(privacyManager);
    injectMembersBindings.add(openLink);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PrivacyMessage get() {
    PrivacyMessage result = new PrivacyMessage();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PrivacyMessage object) {
    object.privacyManager = privacyManager.get();
    object.openLink = openLink.get();
    // The fields declared here are set first, then the inherited Message fields are injected.
    supertype.injectMembers(object);
  }

}
