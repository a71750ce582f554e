/*
 * Floor that keeps its child items in one flat array and caches two derived values, its windows
 * and its maximum room height. Every change to the array clears both caches. The copy constructor
 * clones each child and re-points the cloned windows from the source rooms' child uids to the
 * matching cloned children.
 */
package com.obrera.library.model.item;

import com.obrera.library.model.item.builder.ItemCloner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ItemFloor extends Item {
    public String title = null;

    private Item[] list = new Item[]{};
    private ItemWindow[] listWindows = null;
    /**
     * Cache for getHeight; null means it is computed again on the next call.
     */
    private Float height = null;

    public ItemFloor(ItemFloor src, ProviderUid puid) {
        super(src, puid);

        this.title = src.title;
        this.list = new Item[src.list.length];

        // Maps each source room child's uid to its clone's uid, pairing them by index. A room is
        // used only when both child arrays exist and have the same length.
        Map<String, String> uids = new HashMap<>();
        for (int i = 0; i < this.list.length; i++) {
            if (src.list[i] != null) {
                Item element = ItemCloner.clone(src.list[i], this, puid);
                this.list[i] = element;
                if (element instanceof ItemRoom) {
                    Item[] csrc = src.list[i].getChildren();
                    Item[] ctrg = element.getChildren();
                    if (ctrg != null && csrc != null && ctrg.length == csrc.length) {
                        for (int ic = 0; ic < ctrg.length; ic++) {
                            uids.put(csrc[ic].getUid(), ctrg[ic].getUid());
                        }
                    }
                }
            }
        }
        // Windows attached to a source room child are re-attached to its clone, so copied windows
        // stay attached inside the copied floor. Other attachments are left unchanged.
        if (!uids.isEmpty()) {
            for (Item item : this.list) {
                if (item instanceof ItemWindow) {
                    ItemWindow window = (ItemWindow) item;
                    String uid = window.getAttachedTo();
                    if (uid != null && uids.containsKey(uid)) {
                        window.setAttachedTo(uids.get(uid));
                    }
                }
            }
        }
        listWindows = null;
    }

    public ItemFloor(String uid) {
        super(uid);
    }

    public void setItems(List<Item> items) {
        list = items.toArray(new Item[0]);
        listWindows = null;
        height = null;
    }

    /**
     * The item is inserted before index position; a null or out-of-range position appends it. For
     * example, [A,B,C] with position 1 gives [A,item,B,C]. It is not appended at the end when it
     * is already present.
     */
    public void addItem(Item item, Integer position) {
        List<Item> items = new LinkedList<>();
        for (int i = 0; i < list.length; i++) {
            if (position != null && i == position) {
                items.add(item);
            }
            items.add(list[i]);
        }
        if (!items.contains(item)) {
            items.add(item);
        }
        list = items.toArray(new Item[0]);
        listWindows = null;
        height = null;
    }

    public void removeItem(Item item) {
        // Points and walls are never removed here. Otherwise every entry equal to the item is
        // dropped.
        if (item instanceof ItemPoint || item instanceof ItemWall) return;

        List<Item> items = new LinkedList<>();
        for (Item element : list) {
            if (!element.equals(item)) {
                items.add(element);
            }
        }
        list = items.toArray(new Item[0]);
        listWindows = null;
        height = null;
    }

    @Override
    public Item[] getChildren() {
        return list;
    }

    /**
     * Compares by identity, whereas removeItem uses equals.
     */
    public boolean isChild(Item element) {
        for (Item element2 : list) if (element2 == element) return true;
        return false;
    }

    public void resetHeight() {
        height = null;
    }

    /**
     * The largest height among the room children, or 0 when there are no rooms. The result is
     * cached until the list changes or resetHeight is called.
     */
    public float getHeight() {
        if (height == null) {
            height = 0f;
            for (Item item : list) {
                if (item instanceof ItemRoom) {
                    height = Math.max(height, ((ItemRoom) item).height);
                }
            }
        }
        return height;
    }

    public ItemWindow[] getWindows() {
        if (listWindows == null) {
            List<ItemWindow> list = new LinkedList<>();
            for (Item element : this.list) {
                if (element instanceof ItemWindow) {
                    list.add((ItemWindow) element);
                }
            }
            listWindows = list.toArray(new ItemWindow[0]);
        }
        return listWindows;
    }

    @Override
    public ItemMaterial[] getMaterials() {
        return null;
    }

    /**
     * With filterRooms true, only rooms are scanned; with false, only items that are not rooms.
     * For each grandchild with exactly two children, those two are taken as its end points, so a
     * point shared by two such elements is added twice.
     */
    public ItemPoint[] getPoints(boolean filterRooms) {
        List<ItemPoint> list = new LinkedList<>();
        for (Item item : this.list) {
            if (filterRooms && !(item instanceof ItemRoom) || !filterRooms && item instanceof ItemRoom) continue;
            Item[] items = item.getChildren();
            if (items == null) continue;
            for (Item element : items) {
                if (element != null) {
                    Item[] elements = element.getChildren();
                    if (elements != null && elements.length == 2) {
                        list.add((ItemPoint) elements[0]);
                        list.add((ItemPoint) elements[1]);
                    }
                }
            }
        }
        return list.toArray(new ItemPoint[0]);
    }

    /**
     * Index of the first child whose uid matches, or null when there is none or the id is null.
     */
    public Integer getItemPosition(String id) {
        if (id != null) for (int i = 0; i < list.length; i++) {
            if (id.equals(list[i].getUid())) {
                return i;
            }
        }
        return null;
    }

}
