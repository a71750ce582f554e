/*
 * Acts as the root of the item tree. It holds up to FLOOR_LIMIT floors in a fixed array indexed by
 * floor number, an optional earth item, the active floor index and a counter for new uids. Moving
 * or removing a floor rearranges the array while keeping the same floor object active. getChildren
 * exposes the floors, then the earth, to generic traversal. Duplicate uid fixing and
 * MaterialsListBuilder both use that traversal to walk the whole tree.
 */
package com.obrera.library.model.item;

import android.util.Pair;

import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ItemProject extends Item {
	public final JSONObject externalData;

	public static final int FLOOR_LIMIT = 3;
	/**
	 * Slots may be null, and index 0 is the lowest floor, as getActiveFloorZ sums the heights of
	 * lower indices.
	 */
	private final ItemFloor[] list = new ItemFloor[FLOOR_LIMIT];
	private ItemEarth itemEarth = null;
	private int activeFloor = 0;
	private int nextFreeId = 1;

	public ItemProject(JSONObject externalData) {
		super(null);
		this.externalData = externalData;
	}

	public void setFloor(ItemFloor itemFloor, int position) {
		if (position >= list.length) return;
		list[position] = itemFloor;
	}

	public void moveFloorToNewPosition(ItemFloor itemFloor, int newPosition) {
		ItemFloor activeFloor = getActiveFloor();
		Integer floorNumber = getFloorNumber(itemFloor);
		if (floorNumber == null) return;

		// This moves the floor by adjacent swaps: moving from 0 to 2 swaps slots 0 and 1, then
		// slots 1 and 2, leaving the old floors 1 and 2 at 0 and 1.
		while (floorNumber != newPosition) {
			int move = floorNumber < newPosition ? +1 : -1;

			ItemFloor buffer = list[floorNumber];

			list[floorNumber] = list[floorNumber + move];
			list[floorNumber + move] = buffer;

			floorNumber += move;
		}

		// The active floor object is re-selected at its new index; if the active slot was empty,
		// the first empty slot is selected instead.
		setActiveFloor(activeFloor);
	}

	public void removeFloor(ItemFloor itemFloor) {
		ItemFloor activeFloor = getActiveFloor();

		for (int i = 0; i < list.length; i++) {
			if (list[i] == itemFloor) {
				list[i] = null;
				break;
			}
		}

		// Remaining floors are compacted downward in order: [A,B,C] with A removed becomes
		// [B,C,null], and an active B moves from index 1 to 0; if the active floor itself was
		// removed, index 0 becomes active.
		List<ItemFloor> items = new ArrayList<>();
		for (ItemFloor item : list) {
			if (item != null) {
				items.add(item);
			}
		}

		this.activeFloor = 0;

		for (int i = 0; i < list.length; i++) {
			if (i < items.size()) {
				list[i] = items.get(i);

				if (list[i] == activeFloor) {// update active floor
					this.activeFloor = i;
				}
			} else {
				list[i] = null;
			}
		}
	}

	public Integer getFloorNumber(ItemFloor itemFloor) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == itemFloor) {
				return i;
			}
		}
		return null;
	}

	public ItemFloor getFloor(int position) {
		if (position < 0 || position >= list.length) {
			return null;
		}
		return list[position];
	}

	public void setActiveFloor(ItemFloor itemFloor) {
		for (int pos = 0; pos < list.length; pos++) {
			if (list[pos] == itemFloor) {
				setActiveFloor(pos);
				break;
			}
		}
	}

	public void setActiveFloor(int position) {
		if (position >= list.length) return;
		activeFloor = position;
	}

	public ItemFloor[] getFloorArray() {
		return list;
	}

	public List<Pair<Integer, ItemFloor>> getFloors(boolean underAndCurrent) {
		List<Pair<Integer, ItemFloor>> list = new ArrayList<>();

		for (int pos = 0; pos < this.list.length; pos++) {
			// With underAndCurrent set, only floors at or below the active index are listed.
			if (this.list[pos] != null && (!underAndCurrent || pos <= getActiveFloorNumber())) {
				list.add(new Pair<>(pos, this.list[pos]));
			}
		}

		return list;
	}

	public ItemFloor getActiveFloor() {
		return getFloor(activeFloor);
	}

	public int getActiveFloorNumber() {
		return activeFloor;
	}

	public void setEarth(ItemEarth itemEarth) {
		this.itemEarth = itemEarth;
	}

	public ItemEarth getEarth() {
		return itemEarth;
	}

	@Override
	public Item[] getChildren() {
		// All floor slots come first, including null ones, and the earth, when present, takes the
		// extra last entry.
		Item[] children = new Item[list.length + (itemEarth == null ? 0 : 1)];

		if (itemEarth != null) children[children.length - 1] = itemEarth;

		System.arraycopy(list, 0, children, 0, list.length);

		return children;
	}

	public long getNextFreeUidNumber() {
		// The counter advances on every call, so repeated calls differ even with an unchanged
		// maximum: with a maximum of 40 they give 41, then 42.
		return getMaxUidNumber() + nextFreeId++;
	}

	public String getNextFreeUid() {
		return "p" + getNextFreeUidNumber();
	}

	public Integer getNextFreeFloorNumber() {
		for (int pos = 0; pos < list.length; pos++) {
			if (list[pos] == null) {
				return pos;
			}
		}

		return null;
	}

	public ItemFloor getItemFloor(Item item) {
		// The item is walked up from point to wall to ground, whose parent is cast to ItemFloor;
		// any other item is found by asking each floor's isChild.
		if (item instanceof ItemPoint) item = item.getParentItem();
		if (item instanceof ItemWall) item = item.getParentItem();
		if (item instanceof ItemGround) return (ItemFloor) item.getParentItem();

		for (ItemFloor floor : list) {
			if (floor != null && floor.isChild(item)) return floor;
		}

		return null;
	}

	public void fixDuplicateUids() {
		super.fixDuplicateUids(new HashMap<>(), this);
	}

	public float getActiveFloorZ() {
		float z = 0;
		for (int i = 0; i < list.length; i++) {
			// This sums the heights of occupied floors below the active one: heights 300 and 280
			// with floor 2 active give 580.
			if (i >= activeFloor) return z;
			if (list[i] != null) {
				z += list[i].getHeight();
			}
		}

		return z;
	}

	@Override
	public ItemMaterial[] getMaterials() {
		// A null manager makes every ItemNs contribute all its materials.
		return getMaterialsEditable(null);
	}

	public ItemMaterial[] getMaterialsEditable(BuiltInDataManager builtInDataManager) {
		return new MaterialsListBuilder(builtInDataManager).add(list).build();
	}

	/**
	 * Collects materials depth-first: each item's non-null materials, then a room's floor
	 * material, then its children.
	 */
	public static class MaterialsListBuilder {
		private final List<ItemMaterial> list = new LinkedList<>();
		private final BuiltInDataManager builtInDataManager;

		public MaterialsListBuilder(BuiltInDataManager builtInDataManager) {
			this.builtInDataManager = builtInDataManager;
		}

		public MaterialsListBuilder add(Item[] items) {
			for (Item item : items) add(item);
			return this;
		}

		public MaterialsListBuilder add(Item item) {
			if (item == null) return this;

			ItemMaterial[] itemMaterials;

			if (builtInDataManager != null && item instanceof ItemNs) {
				itemMaterials = ((ItemNs) item).getMaterialsEditable(builtInDataManager);
			} else {
				itemMaterials = item.getMaterials();
			}

			if (itemMaterials != null) {
				for (ItemMaterial itemMaterial : itemMaterials) {
					if (itemMaterial != null) list.add(itemMaterial);
				}
			}
			if (item instanceof ItemRoom) {
				list.add(((ItemRoom) item).getMaterialFloor());
			}

			Item[] children = item.getChildren();
			if (children != null) add(children);

			return this;
		}

		public ItemMaterial[] build() {
			return list.toArray(new ItemMaterial[0]);
		}
	}
}
