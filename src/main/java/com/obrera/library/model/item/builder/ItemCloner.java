/*
 * Copies items through their own copy constructors, found by reflection. A room is built from
 * (source, parent floor, uid provider) and falls back to the source's current parent when no new
 * parent is given. Any other item is built from (source, uid provider). The array form keeps order
 * and allocates a result array of the given element class.
 */
package com.obrera.library.model.item.builder;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ProviderUid;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public class ItemCloner {
	public static <T extends Item> T[] clone(Class<T> clazz, T[] items, ItemFloor newParentItem, ProviderUid uid) {
		T[] resultItems = (T[]) Array.newInstance(clazz, items.length);
		for (int i = 0; i < items.length; i++) {
			resultItems[i] = clone(items[i], newParentItem, uid);
		}
		return resultItems;
	}

	public static <T extends Item> T clone(T item, ItemFloor newParentItem, ProviderUid uid) {
		try {
			Class clazz = item.getClass();
			if (item instanceof ItemRoom) {
				if (newParentItem == null) {
					newParentItem = (ItemFloor) item.getParentItem();
				}
				Constructor constructor = clazz.getConstructor(item.getClass(), ItemFloor.class, ProviderUid.class);
				return (T) constructor.newInstance(item, newParentItem, uid);
			} else {
				Constructor constructor = clazz.getConstructor(item.getClass(), ProviderUid.class);
				return (T) constructor.newInstance(item, uid);
			}
		} catch (Exception ex) {
			// Any reflection failure is rethrown unchecked, for example a class lacking a public
			// constructor with exactly these parameter types.
			throw new RuntimeException(ex);
		}
	}
}
