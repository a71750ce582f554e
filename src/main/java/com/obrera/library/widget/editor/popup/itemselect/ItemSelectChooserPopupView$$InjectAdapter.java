/*
 * Supplies dependency injection for ItemSelectChooserPopupView. attach looks up the ItemManager
 * binding and the member binding of PopupView, and getDependencies reports both as
 * member-injection dependencies. injectMembers then fills the manager field and lets the PopupView
 * binding inject the inherited fields. attach must run before injectMembers, because both binding
 * fields start out null.
 */
package com.obrera.library.widget.editor.popup.itemselect;

import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.widget.popupview.PopupView;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ItemSelectChooserPopupView$$InjectAdapter extends Binding<ItemSelectChooserPopupView> {
    private Binding<ItemManager> manager;
    private Binding<PopupView> supertype;

    public ItemSelectChooserPopupView$$InjectAdapter() {
        super(null, "members/com.obrera.library.widget.editor.popup.itemselect.ItemSelectChooserPopupView", false, ItemSelectChooserPopupView.class);
    }

    public void attach(Linker linker) {
        this.manager = (Binding<ItemManager>) linker.requestBinding("com.obrera.library.model.manager.ItemManager", ItemSelectChooserPopupView.class, ItemSelectChooserPopupView$$InjectAdapter.class.getClassLoader());
        this.supertype = (Binding<PopupView>) linker.requestBinding("members/com.obrera.library.widget.popupview.PopupView", ItemSelectChooserPopupView.class, ItemSelectChooserPopupView$$InjectAdapter.class.getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.manager);
        injectMembersBindings.add(this.supertype);
    }

    public void injectMembers(ItemSelectChooserPopupView object) {
        object.manager = (ItemManager) this.manager.get();
        // The subclass field is set first, and then the supertype binding fills the fields
        // declared in PopupView.
        supertype.injectMembers(object);
    }
}
