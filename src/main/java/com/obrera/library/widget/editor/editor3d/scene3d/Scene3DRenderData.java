/*
 * Prepares a project's 3D model instances for rendering. The constructor puts grid instances first
 * and the rest in project tree order, indexes instances and merged bounds per item, and splits
 * them into generic instances and per-plane coplanar layers. Each layer is stored twice at the
 * same index: once as plain-material copies and once as copies that depth-test without writing
 * depth. Opaque and transparent layer indices and the obstacles for doors and visible walls are
 * computed on first request under one lock and cached. invalidateRenderLayers drops the layer
 * cache so the next call recomputes it.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.google.common.primitives.Ints;
import com.obrera.common.walls.Wall;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.model.Material3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Scene3DRenderData {

    /**
     * Fragments at equal depth still pass (GL_LEQUAL) while the depth buffer is left unchanged, so
     * several coplanar instances can be drawn on one plane.
     */
    private static final DepthTestAttribute ATTRIBUTE_DEPTH_NO_WRITE = new DepthTestAttribute(GL20.GL_LEQUAL, false);

    final ItemProject itemProject;
    /**
     * Items of floors 0 through the active floor, in tree order, whether or not they have
     * instances.
     */
    final Item[] listItems;
    /**
     * Project tree items that own at least one instance, in tree order; sort walks this array.
     */
    final Item[] listItemsVisible;
    /**
     * Draw order: every grid instance first, then the instances of each visible item in tree
     * order; a non-grid instance whose item is not in the project tree is dropped.
     */
    final Model3DInstance[] list;
    final Map<Item, BoundingBox> mapBounds;
    final Map<Item, Model3DInstance[]> mapInstances;
    final Model3DInstance[] renderGeneric;
    /**
     * Parallel to renderCoplanarNoDepthWrite: index i in both holds copies of one plane's
     * instances in the same sublayer order.
     */
    final Model3DInstance[][] renderCoplanar;
    final Model3DInstance[][] renderCoplanarNoDepthWrite;

    private NavigationObstacle[] listObstacles = null;
    private final Object lock = new Object();
    /**
     * layers[0] holds opaque coplanar layer indices and layers[1] transparent ones; null until
     * computed or after invalidation.
     */
    private int[][] layers = null;

    Scene3DRenderData(ItemProject itemProject) {
        this(itemProject, new Model3DInstance[0]);
    }

    Scene3DRenderData(ItemProject itemProject, Model3DInstance[] instances) {
        this.itemProject = itemProject;
        listItems = createItems();
        // listItemsVisible must exist before sort runs, and list must exist before the bounds and
        // instance maps, which both iterate it.
        listItemsVisible = createItemsVisible(instances);
        list = sort(instances);
        mapBounds = createBounds();
        mapInstances = createMap();

        List<Model3DInstance> listRenderGeneric = new ArrayList<>();
        List<Model3DInstance[]> listRenderCoplanar = new ArrayList<>();
        List<Model3DInstance[]> listRenderCoplanarNoDepthWrite = new ArrayList<>();
        Map<RenderPlane, List<Model3DInstance>> map = new HashMap<>();

        for (Model3DInstance instance : list) {
            RenderPlane plane = instance.model.plane;
            if (plane == null) {
                listRenderGeneric.add(instance);
                continue;
            }
            if (!map.containsKey(plane)) map.put(plane, new ArrayList<Model3DInstance>());
            map.get(plane).add(instance);
        }

        if (!map.isEmpty()) {
            // Scratch lists reused by every add call, which clears them first; the stored arrays
            // are new copies made by toArray.
            List<Model3DInstance> tempInstances = new ArrayList<>();
            List<Model3DInstance> tempInstancesNoDepthWrite = new ArrayList<>();
            List<Model3DInstance> tempInstancesSimpleMaterial = new ArrayList<>();
            // planes containing the grid are added first
            ArrayList<RenderPlane> listPlaneIsGrid = new ArrayList<>();
            // A plane counts as a grid plane when any of its instances belongs to an ItemGrid; its
            // layer is added once and the inner loop stops.
            for (RenderPlane plane : map.keySet()) {
                List<Model3DInstance> listLayer = map.get(plane);
                for (Model3DInstance instance : listLayer) {
                    if (instance.item instanceof ItemGrid) {
                        listPlaneIsGrid.add(plane);
                        add(
                                listRenderCoplanar, listRenderCoplanarNoDepthWrite,
                                listLayer,
                                tempInstances, tempInstancesNoDepthWrite, tempInstancesSimpleMaterial
                        );
                        break;
                    }
                }
            }
            // Grid planes are removed so the next loop adds only the other planes, in HashMap
            // iteration order.
            for (RenderPlane plane : listPlaneIsGrid) {
                map.remove(plane);
            }
            for (RenderPlane plane : map.keySet()) {
                add(
                        listRenderCoplanar, listRenderCoplanarNoDepthWrite,
                        map.get(plane),
                        tempInstances, tempInstancesNoDepthWrite, tempInstancesSimpleMaterial
                );
            }
        }

        renderGeneric = listRenderGeneric.toArray(new Model3DInstance[0]);
        renderCoplanar = listRenderCoplanar.toArray(new Model3DInstance[0][]);
        renderCoplanarNoDepthWrite = listRenderCoplanarNoDepthWrite.toArray(new Model3DInstance[listRenderCoplanarNoDepthWrite.size()][]);
    }

    /**
     * The cached BoundingBox object is reset to the first matching instance's bounds and extended
     * by the later ones, so existing references to it see the new box. Items without a cached box
     * are ignored.
     */
    void recalculateBounds(Item item) {
        if (!mapBounds.containsKey(item)) return;
        BoundingBox boundingBox = null;
        for (Model3DInstance instance : list) {
            if (instance.item != item) continue;
            if (boundingBox == null)
                boundingBox = mapBounds.get(item).set(instance.bounds);
            else
                boundingBox.ext(instance.bounds);
        }
    }

    /**
     * Built on the first call and reused afterwards; the lock keeps concurrent first calls from
     * building it twice.
     */
    NavigationObstacle[] getNavigationObstacles() {
        synchronized (lock) {
            if (listObstacles == null) listObstacles = createObstacles();
            return listObstacles;
        }
    }

    private Item[] createItems() {
        List<Item> list = new ArrayList<>();
        if (itemProject != null) {
            ItemFloor[] floors = itemProject.getFloorArray();
            // The upper bound is clamped to the last floor index: with 3 floors and active floor
            // 5, iEn = min(5, 2) = 2. Null floors are skipped.
            for (int i = 0, iEn = Math.min(itemProject.getActiveFloorNumber(), floors.length - 1); i <= iEn; i++) {
                if (floors[i] == null) continue;
                for (Item item : floors[i].getTreeList()) {
                    list.add(item);
                }
            }
        }
        return list.toArray(new Item[0]);
    }

    private Item[] createItemsVisible(Model3DInstance[] instances) {
        if (itemProject == null) return new Item[0];
        List<Item> items = itemProject.getTreeList();
        // Tree items are matched against instances by identity. Removal goes through the iterator
        // so the list can be filtered while it is walked.
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            boolean found = false;
            for (Model3DInstance instance : instances) {
                if (instance.item != item) continue;
                found = true;
                break;
            }
            if (!found) it.remove();
        }
        return items.toArray(new Item[0]);
    }

    private Map<Item, Model3DInstance[]> createMap() {
        Map<Item, List<Model3DInstance>> listMap = new HashMap<>();
        Map<Item, Model3DInstance[]> map = new HashMap<>();
        for (Model3DInstance instance : list) {
            if (!listMap.containsKey(instance.item))
                listMap.put(instance.item, new ArrayList<Model3DInstance>());
            listMap.get(instance.item).add(instance);
        }
        for (Item item : listMap.keySet()) {
            map.put(item, listMap.get(item).toArray(new Model3DInstance[0]));
        }
        return map;
    }

    /**
     * Each item's box starts as a copy of its first instance's bounds and is extended by the rest,
     * giving the union of all its boxes.
     */
    private Map<Item, BoundingBox> createBounds() {
        Map<Item, BoundingBox> map = new HashMap<>();
        for (Model3DInstance instance : list) {
            if (!map.containsKey(instance.item))
                map.put(instance.item, new BoundingBox(instance.bounds));
            else
                map.get(instance.item).ext(instance.bounds);
        }
        return map;
    }

    private Model3DInstance[] sort(Model3DInstance[] instances) {
        List<Model3DInstance> list = new ArrayList<>();
        for (Model3DInstance instance : instances) {
            if (instance.item instanceof ItemGrid) list.add(instance);
        }
        for (Item item : listItemsVisible) {
            if (item instanceof ItemGrid) continue;
            for (Model3DInstance instance : instances) {
                if (instance.item != item) continue;
                list.add(instance);
            }
        }
        return list.toArray(new Model3DInstance[0]);
    }

    /**
     * The first pass collects each door, and each wall whose hidden flag is false, once in
     * first-seen order. The second pass merges all of that item's instance boxes into one obstacle
     * box.
     */
    private NavigationObstacle[] createObstacles() {
        List<Item> itemsUsed = new ArrayList<>();
        List<NavigationObstacle> listObstacles = new ArrayList<>();
        for (Model3DInstance instance : list) {
            if (itemsUsed.contains(instance.item)) continue;
            if (!(instance.item instanceof ItemDoor) && !(instance.item instanceof ItemWall && !((ItemWall) instance.item).hidden))
                continue;
            itemsUsed.add(instance.item);
        }
        for (Item item : itemsUsed) {
            boolean isSet = false;
            BoundingBox boundingBox = new BoundingBox();
            for (Model3DInstance instance : list) {
                if (instance.item == item) {
                    if (isSet)
                        boundingBox = boundingBox.ext(instance.bounds);
                    else
                        boundingBox = new BoundingBox(instance.bounds);
                    isSet = true;
                }
            }
            if (isSet)
                listObstacles.add(new NavigationObstacle(item, boundingBox));
        }
        return listObstacles.toArray(new NavigationObstacle[0]);
    }

    /**
     * Insertion sort by sublayer that places each instance after all instances with an equal or
     * lower sublayer, so ties keep input order: sublayers 2,1,2,0 end as 0,1,2,2. Each sorted
     * instance is then copied twice, and both arrays are appended at the same index.
     */
    private void add(List<Model3DInstance[]> listRenderCoplanar, List<Model3DInstance[]> listRenderCoplanarNoDepthWrite, List<Model3DInstance> listLayer, List<Model3DInstance> tempInstances, List<Model3DInstance> tempInstancesNoDepthWrite, List<Model3DInstance> tempInstancesSimpleMaterial) {
        // An empty plane adds nothing, so both layer lists stay the same length.
        if (listLayer.isEmpty()) return;
        tempInstances.clear();
        tempInstancesNoDepthWrite.clear();
        tempInstancesSimpleMaterial.clear();
        for (Model3DInstance it : listLayer) {
            int i = 0;
            for (Model3DInstance it2 : tempInstances) {
                if (it2.model.plane.sublayer > it.model.plane.sublayer) break;
                i++;
            }
            tempInstances.add(i, it);
        }
        for (Model3DInstance instance : tempInstances) {
            tempInstancesNoDepthWrite.add(createInstanceNoDepthWrite(instance));
            tempInstancesSimpleMaterial.add(createInstanceSimpleMaterial(instance));
        }
        listRenderCoplanar.add(tempInstancesSimpleMaterial.toArray(new Model3DInstance[0]));
        listRenderCoplanarNoDepthWrite.add(tempInstancesNoDepthWrite.toArray(new Model3DInstance[0]));
    }

    private Model3DInstance createInstanceSimpleMaterial(Model3DInstance instance) {
        // Both copy helpers build a new ModelInstance from the instance's ModelInstance before
        // changing its materials.
        instance = new Model3DInstance(instance, new ModelInstance(instance.instance));
        // A fresh, empty Material wrapped in Material3D is passed to createMaterials3D.
        Material3D.createMaterials3D(instance.instance, new Material3D(new Material(), false));
        return instance;
    }

    private Model3DInstance createInstanceNoDepthWrite(Model3DInstance instance) {
        instance = new Model3DInstance(instance, new ModelInstance(instance.instance));
        Material3D.createMaterials3D(instance.instance);
        // Every non-null material of the copy gets the depth attribute that keeps testing but
        // turns off depth writes.
        for (Material material : instance.instance.materials) {
            if (material != null)
                material.set(ATTRIBUTE_DEPTH_NO_WRITE);
        }
        return instance;
    }

    /**
     * Layer indices are tested in ascending order. For example, with three layers where only layer
     * 1 has a blended wall material, the result is {{0, 2}, {1}}.
     */
    int[][] getRenderLayers() {
        synchronized (lock) {
            if (layers == null) {
                List<Integer> listOpaque = new LinkedList<>();
                List<Integer> listTransparent = new LinkedList<>();
                for (int i = 0; i < renderCoplanarNoDepthWrite.length; i++) {
                    if (isRenderLayerTransparent(i))
                        listTransparent.add(i);
                    else
                        listOpaque.add(i);
                }
                layers = new int[][]{Ints.toArray(listOpaque), Ints.toArray(listTransparent)};
            }
            return layers;
        }
    }

    void invalidateRenderLayers() {
        synchronized (lock) {
            layers = null;
        }
    }

    /**
     * A layer is transparent when any wall instance in it has a material whose BlendingAttribute
     * has blending on; non-wall instances are not checked.
     */
    private boolean isRenderLayerTransparent(int i) {
        for (Model3DInstance instance : renderCoplanarNoDepthWrite[i]) {
            if (!(instance.item instanceof ItemWall)) continue;
            for (int j = 0; j < instance.instance.materials.size; j++) {
                Attribute material = instance.instance.materials.get(j).get(BlendingAttribute.Type);
                if (material != null && ((BlendingAttribute) material).blended) return true;
            }
        }
        return false;
    }

    /**
     * Walls also keep their wall info, the middle line's direction turned 90 degrees, and the
     * walls origin, which are used to tell which side of the wall a point is on.
     */
    public static class NavigationObstacle {
        public final BoundingBox bounds;
        public final Item item;
        private final WallsInfoWall itemWallInfo;
        private final Vector2 wallInsideDirection;
        private final Vector2 origin;

        private NavigationObstacle(Item item, BoundingBox bounds) {
            this.item = item;
            this.bounds = bounds;
            if (item instanceof ItemWall) {
                WallsInfo info = ((ItemWall) item).getParentGround().getWallsInfo();
                itemWallInfo = info.get((Wall) item);
                wallInsideDirection = new Vector2(itemWallInfo.getMiddle().getDirection()).rotate90(1);
                origin = info.getOrigin();
            } else {
                itemWallInfo = null;
                wallInsideDirection = null;
                origin = null;
            }
        }

        /**
         * Relies on the wall fields, which are set only for ItemWall obstacles. A point on the
         * inner side gets the wall width minus 5, and an outer point gets 5: for width 20, that is
         * 15 or 5.
         */
        public float getWallThicknessForPosition(Vector3 position) {
            return (!isPointOnOuterSide(position) ? itemWallInfo.getWall().getWidth() - 5 : 5);
        }

        private boolean isPointOnOuterSide(Vector3 target) {
            // The point's x and z, shifted by the origin and the middle line's start, are
            // projected onto the inside direction; world z is matched with the 2D y values.
            return wallInsideDirection.dot(target.x - origin.x - itemWallInfo.getMiddle().getStart().x, target.z - origin.y - itemWallInfo.getMiddle().getStart().y) < 0;
        }
    }
}
