/*
 * Abstract base for a tree of items that are identified by a string uid, each with its own
 * ItemLayout and its editor drawables created on demand. Subclasses supply children through
 * getChildren and drawables through createDrawables. The tree walks (getTreeList, getChild,
 * getMaxUidNumber, fixDuplicateUids) recurse depth-first through those children and skip null
 * entries. setLayout copies the new layout into the item and pushes it to drawables that already
 * exist.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class Item {
    /**
     * This instance is never replaced; setLayout and the copy constructor copy values into it.
     */
    private final ItemLayout layout = new ItemLayout();
    private DrawablesEditor drawables = null;
    private Item parentItem = null;
    private String uid;

    public Item(String uid) {
        this.uid = uid;
    }

    /**
     * With no uid provider the copy keeps the source uid; otherwise it takes a fresh one. The
     * source layout is copied into this item's layout.
     */
    public Item(Item src, ProviderUid puid) {
        this(puid == null ? src.uid : puid.createUid());
        src.getLayout(layout);
    }

    protected DrawablesEditor createDrawables() {
        return null;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Drawables are built on the first call and laid out with the current layout. If
     * createDrawables returns null the field stays null, and creation is tried again on every
     * later call.
     */
    public DrawablesEditor getDrawableInstances() {
        if (drawables == null) {
            if ((drawables = createDrawables()) != null) {
                initializeDrawable(drawables);
            }
        }
        return drawables;
    }

    /**
     * Throws away the current drawables and rebuilds them at once, so they are created again from
     * the current state.
     */
    public void resetDrawable() {
        if (drawables != null) {
            drawables = null;
        }
        getDrawableInstances();
    }

    /**
     * Collects the drawables of this item and of every descendant in getTreeList order. Items
     * without drawables add nothing.
     */
    public List<DrawableEditor> getDrawableInstanceTreeList() {
        List<Item> itemTree = this.getTreeList();
        List<DrawableEditor> drawables = new ArrayList<>();
        for (Item item : itemTree) {
            DrawablesEditor subDrawables = item.getDrawableInstances();
            if (subDrawables != null) {
                Collections.addAll(drawables, subDrawables.list);
            }
        }
        return drawables;
    }

    protected void initializeDrawable(DrawablesEditor drawables) {
        if (drawables != null) {
            for (DrawableEditor drawable : drawables.list) {
                drawable.layout(layout);
            }
        }
    }

    protected DrawablesEditor getDrawables() {
        return drawables;
    }

    /**
     * Pre-order walk. For example, a floor with rooms A and B, where A holds wall W, gives [floor,
     * A, W, B].
     */
    public List<Item> getTreeList() {
        List<Item> list = new ArrayList<>();

        list.add(this);

        Item[] children = getChildren();
        if (children != null) {
            for (Item item : children) {
                if (item != null) {
                    list.addAll(item.getTreeList());
                }
            }
        }

        return list;
    }

    /**
     * Searches descendants only, not this item itself, checking each child before its subtree, and
     * returns the first match.
     */
    public Item getChild(String uid) {
        if (uid == null) return null;

        Item[] children = getChildren();
        if (children != null) for (Item item : children) {
            if (item != null) {
                if (uid.equals(item.getUid())) {
                    return item;
                }
                item = item.getChild(uid);
                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    public Item[] getChildren() {
        return null;
    }

    @Nullable
    public abstract ItemMaterial[] getMaterials();

    public void setLayout(ItemLayout layout) {
        this.layout.set(layout);
        onLayoutChanged(layout);
    }

    protected void onLayoutChanged(ItemLayout layout) {
        if (drawables != null) {
            for (DrawableEditor drawable : drawables.list) {
                drawable.layout(layout);
            }
        }
    }

    public ItemLayout getLayout(ItemLayout out) {
        return out.set(layout);
    }

    Vector2 getLayoutPosition(Vector2 out) {
        this.layout.getPosition(out);
        return out;
    }

    /**
     * Reads the part of the uid after its first character as a number; for example "i42" gives 42.
     * A uid that does not parse counts as 0. The result is the largest such number in the whole
     * subtree.
     */
    long getMaxUidNumber() {
        long number = 0;

        if (uid != null) {
            try {
                number = Long.valueOf(uid.substring(1));
            } catch (NumberFormatException ignored) {
            }
        }

        Item[] items = getChildren();
        if (items != null) {
            for (Item item : items) {
                if (item != null) {
                    number = Math.max(item.getMaxUidNumber(), number);
                }
            }
        }

        return number;
    }

    /**
     * Pre-order walk. The first item found with a given uid keeps it; a later duplicate, or an
     * item with a null uid, gets project.getNextFreeUid(). The map ends up holding every uid in
     * the subtree.
     */
    void fixDuplicateUids(Map<String, Item> map, ItemProject project) {
        if (uid == null || map.containsKey(uid)) {
            uid = project.getNextFreeUid();
        }
        map.put(uid, this);

        Item[] items = getChildren();
        if (items != null) {
            for (Item item : items) {
                if (item != null) {
                    item.fixDuplicateUids(map, project);
                }
            }
        }
    }

    public void setParentItem(Item item) {
        parentItem = item;
    }

    public Item getParentItem() {
        return parentItem;
    }

    /**
     * Without scale the size is 1 by 1; with scale it is the layout's x and y scale.
     */
    public Vector2 getSize(Vector2 out, boolean withScale) {
        return out.set(withScale ? layout.getScaleX() : 1, withScale ? layout.getScaleY() : 1);
    }

    /**
     * The id must be non-null. Ids starting with pr/, ground/ or room/ return false.
     */
    public static boolean isIdForItemNs(String id) {
        return !id.startsWith("pr/") && !id.startsWith("ground/") && !id.startsWith("room/");
    }
}
