/*
 * Wires ItemBuilder into a Dagger object graph. attach asks the Linker for the BuiltInDataManager
 * and LogRecordManager bindings, and getDependencies reports them as members-injection
 * dependencies. get builds a new ItemBuilder and fills its two protected fields through
 * injectMembers. attach must run before get or injectMembers, since both read the bindings it
 * stores.
 */
package com.obrera.library.model.item.builder;

import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ItemBuilder$$InjectAdapter extends Binding<ItemBuilder> {
	private Binding<BuiltInDataManager> builtInDataManager;
	private Binding<LogRecordManager> logRecordManager;

	public ItemBuilder$$InjectAdapter() {
		// The provide key and the members key name the same class, and the true flag marks the
		// binding as a singleton, matching the @Singleton on ItemBuilder.
		super("com.obrera.library.model.item.builder.ItemBuilder", "members/com.obrera.library.model.item.builder.ItemBuilder", true, ItemBuilder.class);
	}

	@Override
	public void attach(Linker linker) {
		builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", ItemBuilder.class, getClass().getClassLoader());
		logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", ItemBuilder.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(builtInDataManager);
		injectMembersBindings.add(logRecordManager);
	}

	@Override
	public ItemBuilder get() {
		ItemBuilder result = new ItemBuilder();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ItemBuilder object) {
		object.builtInDataManager = builtInDataManager.get();
		object.logRecordManager = logRecordManager.get();
	}

}
