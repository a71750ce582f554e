/*
 * Dagger binding for ColorManager. attach fetches the UserManager binding from the linker,
 * getDependencies reports it, and get builds a new ColorManager from it, so attach must run before
 * get.
 */
package com.obrera.library.model.manager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ColorManager$$InjectAdapter extends Binding<ColorManager>
{
  private Binding<UserManager> userManager;
  
  public ColorManager$$InjectAdapter()
  {
    super("com.obrera.library.model.manager.ColorManager", "members/com.obrera.library.model.manager.ColorManager", true, ColorManager.class);
  }
  

  public void attach(Linker linker)
  {
    this.userManager = ((Binding)linker.requestBinding("com.obrera.library.model.manager.UserManager", ColorManager.class, getClass().getClassLoader()));
  }
  

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.userManager);
  }
  
  public ColorManager get()
  {
    return new ColorManager((UserManager)this.userManager.get());
  }
}
