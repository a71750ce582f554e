/*
 * A Dagger 1 binding for LanguageManager that uses constructor injection. attach resolves a Lazy
 * BuiltInDataManager for the constructor and the members binding of the Manager superclass. get
 * passes the lazy wrapper to the constructor and then lets the superclass binding inject the
 * inherited fields.
 */
package com.obrera.library.model.manager;

import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LanguageManager$$InjectAdapter extends Binding<LanguageManager> {
  private Binding<Lazy<BuiltInDataManager>> builtInDataManager;
  private Binding<Manager> supertype;

  public LanguageManager$$InjectAdapter() {
    super("com.obrera.library.model.manager.LanguageManager", "members/com.obrera.library.model.manager.LanguageManager", true, LanguageManager.class);
  }

  @Override
  public void attach(Linker linker) {
    builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", LanguageManager.class, getClass().getClassLoader());
    // The trailing false lets linking succeed even if Manager has no injected members, and true
    // marks the request as a library binding.
    supertype = (Binding<Manager>) linker.requestBinding("members/com.obrera.library.model.manager.Manager", LanguageManager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The Lazy binding goes into getBindings because it is a constructor argument, while the
    // superclass binding only injects members.
    getBindings.add(builtInDataManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LanguageManager get() {
    LanguageManager result = new LanguageManager(builtInDataManager.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LanguageManager object) {
    supertype.injectMembers(object);
  }
}
