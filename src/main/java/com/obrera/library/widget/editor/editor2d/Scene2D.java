/*
 * Holds the 2D editor's current scene: a Scene2DState built from the project's active floor, the
 * project rulers, the selected item and the UI overlays. setProject builds a fresh state in the
 * background and swaps it in, and every other method reads that state through getState and merges
 * it with the rulers' items for drawing, hit-testing, listing and saving the stacking order.
 * Hit-testing checks rulers from the last to the first, then the state's levels from the highest
 * down. Within a level it checks the most recently ordered item first, which matches the
 * selected-on-top order set by setSelected.
 */
package com.obrera.library.widget.editor.editor2d;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorUI;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableUITargetLines;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;
import com.obrera.library.widget.editor.editor2d.drawable.gizmo.DrawableUIGizmo;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;
import com.obrera.library.widget.editor.projectresources.rulers.ProjectRulers;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class Scene2D {
    private static final String
            KEY_STATE = "Scene2D";

    /**
     * Begins with a project-less state, whose add() ignores every item until setProject installs a
     * real one.
     */
    private Scene2DState state = new Scene2DState(null);
    /**
     * Guards only reading and replacing the state reference; building a new state is serialised
     * separately by lock.
     */
    private final Object lockState = new Object();

    private ProjectRulers rulers = null;
    private Item itemSelected = null;
    /**
     * These overlays are handed out as-is by getDrawablesUI and are not part of the state's
     * levels.
     */
    private final DrawableEditorUI[] drawablesUI = {new DrawableUITargetLines(), new DrawableUIGizmo()};

    private final Object lock = new Object();
    private boolean readOnly = false;

    /**
     * readOnly and rulers are assigned at once on the calling thread, before the background work
     * runs. With a project, the observable emits one null and then completes; with a null project
     * it only completes and keeps the old state. forceApplyImages clears the shared painter
     * resources and resets the earth's and the grounds' drawables so they are rebuilt.
     */
    public Observable<Void> setProject(ItemProject itemProject, ProjectRulers rulers, boolean readOnly, boolean forceApplyImages) {
        this.readOnly = readOnly;
        this.rulers = rulers;

        return RxUtils.background(subscriber -> {
            if (itemProject != null) {
                if(forceApplyImages){
                    PainterResources.INSTANCE.clear();
                }

                Scene2DState newState;
                synchronized (lock) {
                    final ItemEarth earth = itemProject.getEarth();
                    final ItemFloor floor = itemProject.getActiveFloor();

                    if(forceApplyImages){
                        earth.resetDrawable();
                    }

                    newState = new Scene2DState(itemProject);
                    // The floor below the active one (active number 3 gives floor 2) is handed to
                    // the earth, and whatever setFloorBefore returns is added; add skips a null.
                    final ItemFloor floorPrev = itemProject.getFloor(itemProject.getActiveFloorNumber() - 1);
                    newState.add(earth.setFloorBefore(floorPrev));
                    newState.add(new ItemGrid(earth));

                    if (floor != null) {
                        final Item[] children = floor.getChildren();
                        if (children != null) {
                            for (Item child : children) {
                                if (forceApplyImages && child instanceof ItemGround) {
                                    child.resetDrawable();
                                }
                                // Scene2DState.add recurses into each child's own children, so
                                // only the floor's direct children are iterated here.
                                newState.add(child);
                            }
                        }
                    }
                }
                // The reference is replaced only after the state is fully built, so readers never
                // see a half-filled scene.
                synchronized (lockState) {
                    this.state = newState;
                }
                subscriber.onNext(null);
            }
            subscriber.onCompleted();
        });
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean setSelected(Item item) {
        if (readOnly) return false;
        if (item == this.itemSelected) return false;

        final Scene2DState state = getState();
        this.itemSelected = item;
        state.setSelected(getWithChildren(item, new ArrayList<>()));
        return true;
    }

    /**
     * Depth-first collection with each parent placed before its children, appended into the
     * supplied list.
     */
    private List<Item> getWithChildren(Item item, List<Item> list) {
        if (item != null) {
            list.add(item);
            final Item[] children = item.getChildren();
            if (children != null) {
                for (Item child : children) {
                    getWithChildren(child, list);
                }
            }
        }
        return list;
    }

    public Item getSelected() {
        return itemSelected;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isItemAtPoint(Item item, PointF point) {
        final DrawablesEditor scene = item == null ? null : item.getDrawableInstances();
        if(scene == null) return false;
        return scene.contains(point);
    }

    /**
     * Collects every item under the point in priority order. First come each ruler's children and
     * then the ruler itself, starting from the last ruler. Then come scene items, with higher
     * levels first and later items first within a level. The earth is never returned, and ItemNs
     * or ItemPr items are skipped when objects are hidden. The contains check stops an item
     * registered in several levels from appearing twice.
     */
    public Item[] getItemsAtPoint(PointF point, ViewOptions viewOptions) {
        final List<Item> list = new LinkedList<>();

        final ItemRuler[] rulers = getRulers();
        // rulers are checked from the topmost one down
        for (int r = rulers.length - 1; r >= 0; r--) {
            final ItemRuler ruler = rulers[r];
            final Item[] children = ruler.getChildren();
            if (children != null) {
                for (Item item : children) {
                    final DrawablesEditor scene = item.getDrawableInstances();
                    if (scene != null && scene.contains(point)) {
                        if (!list.contains(item)) list.add(item);
                    }
                }
            }
            final DrawablesEditor scene = ruler.getDrawableInstances();
            if (scene != null && scene.contains(point)) {
                if (!list.contains(ruler)) list.add(ruler);
            }
        }

        final List<List<Item>> itemsGrouped = getState().getItemsGroupedByLevels();
        for (List<Item> level : itemsGrouped) {
            for (int i = level.size() - 1; i >= 0; i--) {
                final Item item = level.get(i);
                if (item instanceof ItemEarth) {
                    continue;
                }
                if (!viewOptions.objects && (item instanceof ItemNs || item instanceof ItemPr)) {
                    continue;
                }
                final DrawablesEditor scene = item.getDrawableInstances();
                if (scene != null && scene.contains(point)) {
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }
            }
        }
        return list.toArray(new Item[0]);
    }

    /**
     * Priority: a selected wall or point under the point, then a point of the selected wall, then
     * ruler children and rulers, then scene items. Returns null when nothing is hit.
     */
    public Item getTopItemAtPoint(PointF point, ViewOptions viewOptions) {
        final Item itemSelected = this.itemSelected;
        if (itemSelected instanceof ItemWall || itemSelected instanceof ItemPoint) {
            final DrawablesEditor sceneItem = itemSelected.getDrawableInstances();
            if (sceneItem != null && sceneItem.contains(point)) {
                return itemSelected;
            } else if (itemSelected instanceof ItemWall) {
                final ItemWall itemWall = (ItemWall) itemSelected;
                for (ItemPoint itemPoint : itemWall.getPoints()) {
                    // A wall's point array may hold null entries, which are skipped.
                    if(itemPoint == null) continue;
                    final DrawablesEditor sceneItemPoint = itemPoint.getDrawableInstances();
                    if(sceneItemPoint != null && sceneItemPoint.contains(point)) {
                        return itemPoint;
                    }
                }
            }
        }

        final ItemRuler[] rulers = getRulers();
        // rulers are checked from the topmost one down
        for (int r = rulers.length - 1; r >= 0; r--) {
            final ItemRuler ruler = rulers[r];
            final Item[] children = ruler.getChildren();
            if (children != null) {
                for (Item item : children) {
                    final DrawablesEditor scene = item.getDrawableInstances();
                    if (scene != null && scene.contains(point)) {
                        return item;
                    }
                }
            }
            final DrawablesEditor scene = ruler.getDrawableInstances();
            if (scene != null && scene.contains(point)) {
                return ruler;
            }
        }

        // a hidden wall is only returned when no visible wall on the same level is hit
        ItemWall wall = null;
        // Example: a level holds [A, W] with W a hidden wall and A not a wall, and both are hit. W
        // is checked first and remembered, A is ignored because it is not a visible wall, and W is
        // returned at the end of that level. Lower levels are never reached.
        final List<List<Item>> itemsGrouped = getState().getItemsGroupedByLevels();

        for (List<Item> level : itemsGrouped) {
            for (int i = level.size() - 1; i >= 0; i--) {
                final Item item = level.get(i);
                final DrawablesEditor scene = item.getDrawableInstances();
                // Unlike getItemsAtPoint, the earth is not excluded here, so it can be returned if
                // its drawables contain the point.
                if (scene == null) {
                    continue;
                }
                if (!viewOptions.objects && (item instanceof ItemNs || item instanceof ItemPr)) {
                    continue;
                }
                if (scene.contains(point)) {
                    if (wall == null) {
                        if (item instanceof ItemWall) {
                            wall = (ItemWall) item;
                            if (wall.hidden) {
                                continue;
                            }
                        }
                        return item;
                    } else {
                        if (item instanceof ItemWall && !((ItemWall) item).hidden) {
                            return item;
                        }
                    }
                }
            }
            if (wall != null) {
                return wall;
            }
        }
        return null;
    }

    /**
     * Callers use the returned snapshot without holding the lock, so a concurrent setProject does
     * not change the state mid-call.
     */
    private Scene2DState getState() {
        synchronized (lockState) {
            return state;
        }
    }

    public DrawableEditorUI[] getDrawablesUI() {
        return drawablesUI;
    }

    /**
     * Scene drawables come first, from the lowest level up, followed by each ruler's drawables and
     * then those of its children. Rulers therefore paint over the scene when the list is drawn in
     * order. Appending is harmless because Scene2DState.getDrawables builds a new list.
     */
    public List<DrawableEditor> getDrawables() {
        final List<DrawableEditor> list = getState().getDrawables();

        for(ItemRuler ruler : getRulers()){
            final DrawablesEditor scene = ruler.getDrawableInstances();
            if(scene != null){
                Collections.addAll(list, scene.list);
            }
            final Item[] children = ruler.getChildren();
            if(children != null){
                for(Item item : children){
                    final DrawablesEditor sceneItem = item.getDrawableInstances();
                    if(sceneItem != null){
                        Collections.addAll(list, sceneItem.list);
                    }
                }
            }
        }
        return list;
    }

    public ItemRuler[] getRulers() {
        final ProjectRulers rulers = this.rulers;
        // With no rulers set, this yields an empty array, so loops over rulers simply do nothing.
        return rulers == null ? new ItemRuler[0] : rulers.getForActiveFloor(getState().itemProject);
    }

    /**
     * Spans from the origin to the earth's size. It stays an empty rectangle when the project has
     * no earth.
     */
    public RectF getBounds() {
        final RectF bounds = new RectF();
        final ItemEarth earth = getState().itemProject.getEarth();
        if(earth != null){
            final PointF size = earth.getSize();
            bounds.right = size.x;
            bounds.bottom = size.y;
        }
        return bounds;
    }

    /**
     * Scene items are flattened from the lowest level up, and each ruler follows with its
     * children. An item on several levels appears once per level.
     */
    public List<Item> getItems() {
        final List<Item> items = getState().getItems();
        for (ItemRuler ruler : getRulers()) {
            items.add(ruler);
            final Item[] children = ruler.getChildren();
            if (children != null) {
                Collections.addAll(items, children);
            }
        }
        return items;
    }

    /**
     * Selection is applied first against the old state, and setSelected ignores it in read-only
     * mode. The state is then rebuilt with the saved uids first and any remaining items after them
     * in the map's unspecified order. A uid that repeats or is unknown yields null from remove,
     * which add ignores. Adding a parent also adds its children at that point; their later turn is
     * a no-op because add skips items already in a level.
     */
    public void restoreState(Bundle bundleScene) {
        final Bundle bundle = bundleScene.getBundle(KEY_STATE);

        if (bundle == null) {
            return;
        }

        final String itemSelectedUid = bundle.getString("selected");
        if (itemSelectedUid != null) {
            setSelected(getItemProject().getChild(itemSelectedUid));
        }
        final String[] order = bundle.getStringArray("order");
        if(order == null){
            return;
        }

        final Scene2DState state = getState();
        final List<Item> items = state.getItems();
        final Map<String, Item> itemMap = new HashMap<>();
        for (Item item : items) {
            itemMap.put(item.getUid(), item);
        }

        final Scene2DState stateNew = new Scene2DState(state.itemProject);
        for (String uid : order) {
            stateNew.add(itemMap.remove(uid));
        }
        for (String uid : itemMap.keySet().toArray(new String[0])) {
            stateNew.add(itemMap.remove(uid));
        }
        synchronized (lockState) {
            this.state = stateNew;
        }
    }

    /**
     * The order comes from getItems, so it is flattened level by level and may list an item once
     * per level. restoreState tolerates those repeats. A null selection is stored as a null
     * string.
     */
    public void saveState(Bundle bundleScene) {
        final Bundle bundle = new Bundle();

        final List<String> order = new ArrayList<>();
        for (Item item : getState().getItems()) {
            order.add(item.getUid());
        }

        bundle.putStringArray("order", order.toArray(new String[0]));
        final Item itemSelected = this.itemSelected;
        bundle.putString("selected", itemSelected == null ? null : itemSelected.getUid());

        bundleScene.putBundle(KEY_STATE, bundle);
    }

    public ItemProject getItemProject() {
        return getState().itemProject;
    }

    /**
     * Items are ignored while the state has no project. Items without drawables are not filed
     * themselves, but their children still are.
     */
    public void add(Item item) {
        getState().add(item);
    }

    public void remove(Item removed[]) {
        // Each removal takes the item's whole tree out of every level.
        final Scene2DState state = getState();
        for (Item item : removed) {
            state.remove(item);
        }
    }

    public void remove(Item activeItem) {
        getState().remove(activeItem);
    }
}
