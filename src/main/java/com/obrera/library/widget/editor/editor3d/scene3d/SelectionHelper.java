/*
 * Resolves which scene item a picking ray should select and keeps the current selection state.
 * requestSelect gathers candidate items from the render data by ray-versus-bounds tests, ranks
 * them by exact triangle hits from getDistance and getNodeTrianglesDistance, and hands them to the
 * editor helper. setSelected then records the chosen model instances: walls and rooms are marked
 * by swapping their side material, and other items get a separate highlight instance.
 * setModelSelected is the only place where selected and selection are assigned, and it first
 * undoes the previous selection.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.graphics.PointF;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderWall;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderSelected;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderWall;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Provider;

class SelectionHelper {
    /**
     * Scratch buffer for one triangle, three vertices of x, y, z in world space, refilled for each
     * triangle tested and shared across calls.
     */
    private final float vertices[] = new float[9];
    private final Provider<HelperEditor> helperEditor;
    private final LogRecordManager logRecordManager;
    /**
     * Model instances of the selected item, or null when nothing is selected; element 0 supplies
     * the item.
     */
    private Model3DInstance selected[] = null;
    /**
     * Extra highlight instance built for non-wall items; null for walls, rooms and when nothing is
     * selected.
     */
    private Model3DInstance selection = null;

    SelectionHelper(Provider<HelperEditor> helperEditor, LogRecordManager logRecordManager) {
        this.helperEditor = helperEditor;
        this.logRecordManager = logRecordManager;
    }

    private boolean isReadOnly() {
        return helperEditor.get().isReadOnly();
    }

    Model3DInstance getSelection() {
        return selection;
    }

    Model3DInstance[] getSelected() {
        return selected;
    }

    void clearSelect(Model3DInstance[] models) {
        setModelSelected(null, null, models);
    }

    /**
     * True only when the ray hits the bounding box of every selected model; false with no
     * selection.
     */
    public boolean getIsOnSelected(Ray ray) {
        if (selected != null) {
            for (Model3DInstance model : selected) {
                if (!Intersector.intersectRayBoundsFast(ray, model.bounds)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public boolean requestSelect(PointF point, Ray ray, Scene3DRenderData renderData, HelperRenderTransparentWalls helperRenderTransparentWalls) {
        final ViewOptions viewOptions = helperEditor.get().getViewOptions();
        final Item selectedItem = selected == null ? null : selected[0].item;

        Item[] items;

        // With a current selection, if the ray's candidate list still contains the selected item,
        // the whole candidate list is passed on; otherwise, or with no selection, only the single
        // nearest item is passed, and it may be null.
        if (selectedItem != null) {
            items = findItemsToSelect(ray, viewOptions, renderData, helperRenderTransparentWalls);
            boolean found = false;
            for (Item item : items) {
                if (item == selectedItem) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                items = new Item[]{findNearestItemToSelect(ray, viewOptions, renderData, helperRenderTransparentWalls)};
            }
        } else {
            items = new Item[]{findNearestItemToSelect(ray, viewOptions, renderData, helperRenderTransparentWalls)};
        }

        // The request is fired here and its result is not awaited.
        helperEditor.get().selectItemRequest(point, items).subscribe();

        return items.length > 0;
    }

    /**
     * Picks in up to three passes over visible items whose bounds the ray hits: grounds, then
     * objects (ns and pr items when objects are shown, plus opaque walls), then transparent items
     * if neither earlier pass found anything. Distances are squared lengths from getDistance, and
     * null means no triangle was hit.
     */
    private Item findNearestItemToSelect(Ray ray, ViewOptions viewOptions, Scene3DRenderData renderData, HelperRenderTransparentWalls helperRenderTransparentWalls) {
        // Read-only editors select nothing.
        if (isReadOnly()) {
            return null;
        }

        final Vector3 intersection = new Vector3();
        Item nearestGround = null;
        Float nearestDistanceGround = null;
        for (Item item : renderData.listItemsVisible) {
            if (item instanceof ItemGround && Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                final Float distance = getDistance(ray, intersection, renderData.mapInstances.get(item));
                // The first ground hit by its bounds is taken even without a triangle hit; later
                // ones replace it only with a non-null distance no larger than the current one, so
                // on a tie the later item wins.
                if (nearestDistanceGround == null || distance != null && distance <= nearestDistanceGround) {
                    nearestGround = item;
                    nearestDistanceGround = distance;
                }
            }
        }

        Item nearestObject = null;
        Float nearestDistanceObject = null;
        for (Item item : renderData.listItemsVisible) {
            if ((viewOptions.objects && (item instanceof ItemNs || item instanceof ItemPr) || item instanceof ItemWall && !helperRenderTransparentWalls.isTransparent(item, renderData.list)) && Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                final Float distance = getDistance(ray, intersection, renderData.mapInstances.get(item));
                if (nearestDistanceObject == null || distance != null && distance <= nearestDistanceObject) {
                    // A wall whose triangles the ray misses (null distance) is taken only when no
                    // ground was found.
                    if (!(item instanceof ItemWall) || nearestGround == null || distance != null) {
                        nearestObject = item;
                        nearestDistanceObject = distance;
                    }
                }
            }
        }

        // Any object outranks the ground regardless of distance.
        Item nearest = nearestObject != null ? nearestObject : nearestGround;

        // Transparent items are considered only when nothing else was found; here the strict
        // comparison keeps the earlier item on a tie.
        if (nearest == null) {
            for (Item item : renderData.listItemsVisible) {
                if (helperRenderTransparentWalls.isTransparent(item, renderData.list) && Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                    final Float distance = getDistance(ray, intersection, renderData.mapInstances.get(item));
                    if (nearestDistanceObject == null || distance != null && distance < nearestDistanceObject) {
                        nearest = item;
                        nearestDistanceObject = distance;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Collects every ground, then every object or opaque wall, whose bounds the ray hits, using
     * the same filters as findNearestItemToSelect but without triangle tests; grounds come first
     * in the result.
     */
    private Item[] findItemsToSelect(Ray ray, ViewOptions viewOptions, Scene3DRenderData renderData, HelperRenderTransparentWalls helperRenderTransparentWalls) {
        if (isReadOnly()) {
            return new Item[0];
        }

        List<Item> items = new LinkedList<>();

        for (Item item : renderData.listItemsVisible) {
            if (item instanceof ItemGround && !items.contains(item) && Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                items.add(item);
            }
        }

        for (Item item : renderData.listItemsVisible) {
            if ((viewOptions.objects && (item instanceof ItemNs || item instanceof ItemPr) || item instanceof ItemWall && !helperRenderTransparentWalls.isTransparent(item, renderData.list)) && !items.contains(item) && Intersector.intersectRayBoundsFast(ray, renderData.mapBounds.get(item))) {
                items.add(item);
            }
        }

        return items.toArray(new Item[0]);
    }

    /**
     * Only the first model instance belonging to item is used; if none matches, the selection is
     * cleared and false is returned.
     */
    public boolean setSelected(Item item, Model3DInstance[] models) {
        if (isReadOnly()) {
            return false;
        }

        final List<Model3DInstance> modelsSelected = new ArrayList<>();
        for (Model3DInstance model : models) {
            if (model.item == item) {
                modelsSelected.add(model);
                break;
            }
        }

        return setSelected(modelsSelected.isEmpty() ? null : modelsSelected.toArray(new Model3DInstance[0]), models);
    }

    private boolean setSelected(Model3DInstance modelsSelected[], Model3DInstance[] models) {
        // The previous selection is undone before the new one is applied, so a false return leaves
        // nothing selected.
        setModelSelected(null, null, models);

        final Item item = modelsSelected == null ? null : modelsSelected[0].item;

        // Grid items are never selectable.
        if (item == null || item instanceof ItemGrid) {
            return false;
        }

        final Model3DInstance modelHighlight;

        if (item instanceof ItemWall) {
            setWallsSelected(getWallInstances(new ItemWall[]{(ItemWall) item}, models), true);
            modelHighlight = null;
        } else if (item instanceof ItemRoom) {
            // A room is shown as selected by marking its child walls.
            setWallsSelected(getWallInstances(((ItemRoom) item).getChildren(), models), true);
            modelHighlight = null;
        } else {
            Model3DBuilderSelected builderSelected = new Model3DBuilderSelected(modelsSelected);
            // The highlight copies the z offset of the first selected model.
            modelHighlight = new Model3DInstance(builderSelected, item, builderSelected.build(null), modelsSelected[0].zOffset, null, true);
        }

        setModelSelected(modelsSelected, modelHighlight, models);

        return true;
    }

    /**
     * Returns the smallest squared distance from the ray origin to a hit triangle over all nodes
     * of all models, or null when none is hit and no placeholder applies.
     */
    private Float getDistance(Ray ray, Vector3 intersection, Model3DInstance[] models) {
        Float nearest = null;

        for (Model3DInstance model : models) {
            final float transform[] = model.instance.transform.getValues();

            String idIgnore = null;

            if (model.item instanceof ItemRoom) {
                // Mesh parts with id ceil are skipped for rooms, so the ray passes through a room
                // ceiling.
                idIgnore = "ceil";
            }

            for (Node node : model.instance.nodes) {
                Float intersectionDistance;
                try {
                    intersectionDistance = getNodeTrianglesDistance(node, transform, idIgnore, ray, intersection);
                } catch (ArrayIndexOutOfBoundsException e) {
                    logRecordManager.saveAndPost(new LogRecord("3d_get_distance", "Invalid vertex count for " + (model.item instanceof ItemNs ? ((ItemNs) model.item).getModelId() : model.item.getClass().getName()))).subscribe();
                    intersectionDistance = null;
                }
                if (nearest == null || intersectionDistance != null && intersectionDistance < nearest) {
                    nearest = intersectionDistance;
                }
            }

            // A placeholder model with no triangle hit yet falls back to the squared distance to
            // where the ray meets its bounding box.
            if (nearest == null && model.placeholder) {
                Intersector.intersectRayBounds(ray, model.bounds, intersection);
                nearest = intersection.sub(ray.origin).len2();
            }
        }

        return nearest;
    }

    /**
     * Recurses into child nodes first, then tests every triangle of this node's GL_TRIANGLES
     * parts; only the model instance transform passed in is applied to the positions.
     */
    private Float getNodeTrianglesDistance(Node node, float[] transform, String idIgnore, Ray ray, Vector3 intersection) {
        Float nearest = null;

        for (Node child : node.getChildren()) {
            final Float childNearest = getNodeTrianglesDistance(child, transform, idIgnore, ray, intersection);
            if (nearest == null || childNearest != null && childNearest < nearest) {
                nearest = childNearest;
            }
        }

        // mesh data is reused across parts sharing the same mesh
        float vertices_[] = null;
        short indices[] = null;
        VertexAttribute posAttr = null;
        Mesh mesh = null;
        int numIndices = 0;
        int numVertices = 0;
        int vertexSize = 0;
        for (NodePart npart : node.parts) {
            if (npart.meshPart.primitiveType == GL20.GL_TRIANGLES && (idIgnore == null || !idIgnore.equals(npart.meshPart.id))) {

                // i advances inside the body, one index per corner, so each pass tests one
                // triangle; a part with offset 0 and size 6 gives two passes.
                for (int i = npart.meshPart.offset, ii = 0; i < npart.meshPart.offset + npart.meshPart.size; ) {
                    Mesh mesh_ = npart.meshPart.mesh;
                    // Vertex and index arrays are reread only when the mesh differs from the one
                    // used by the previous part.
                    if (mesh == null || mesh != mesh_) {
                        mesh = mesh_;
                        // Vertex size in floats; for example, 32 bytes of position, normal and
                        // texture coordinates give 8.
                        vertexSize = mesh.getVertexSize() / 4;
                        posAttr = mesh.getVertexAttribute(Usage.Position);

                        numVertices = mesh.getNumVertices();
                        numIndices = mesh.getNumIndices();

                        vertices_ = new float[numVertices * vertexSize];
                        indices = new short[numIndices];
                        mesh.getIndices(indices);
                        mesh.getVertices(vertices_);
                    }

                    ii = 0;
                    for (int m = 0; m < 3; m++) {
                        // The short is masked to its unsigned value, so index 40000 stays 40000
                        // rather than turning negative; the vertex start is that index times
                        // vertexSize, plus the position attribute offset.
                        int i0 = (indices[i++] & 0xFFFF) * vertexSize + posAttr.offset;
                        // Indices are unsigned 16-bit values kept in shorts, so the offset is
                        // never negative.
                        if (i0 >= 0) {
                            vertices[ii++] = vertices_[i0++];
                            vertices[ii++] = vertices_[i0++];
                            vertices[ii++] = vertices_[i0];
                        }
                    }

                    // Transforms the three positions in place into world space, with a stride of 3
                    // floats.
                    Matrix4.prj(transform, vertices, 0, 3, 3);

                    if (Intersector.intersectRayTriangles(ray, vertices, intersection)) {
                        // The squared length skips a square root and keeps the ordering of
                        // distances.
                        final float distance = intersection.sub(ray.origin).len2();
                        if (nearest == null || distance < nearest) {
                            nearest = distance;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Restores the default side material on the walls of a previous wall or room selection, posts
     * disposal of the old highlight model, then stores the new pair.
     */
    private void setModelSelected(Model3DInstance[] modelsSelected, Model3DInstance newModelSelection, Model3DInstance[] models) {
        if (selected != null) {
            final Item item = selected[0].item;

            if (item instanceof ItemWall) {
                setWallsSelected(getWallInstances(new ItemWall[]{(ItemWall) item}, models), false);
            } else if (item instanceof ItemRoom) {
                setWallsSelected(getWallInstances(((ItemRoom) item).getChildren(), models), false);
            }
        }

        if (selection != null) {
            Gdx.post(selection.instance.model::dispose);
        }

        selected = modelsSelected;
        selection = newModelSelection;
    }

    /**
     * The result has one slot per wall, in order; slots for walls without a model instance stay
     * null, and setWallSelected skips them.
     */
    private Model3DInstance[] getWallInstances(ItemWall walls[], Model3DInstance[] models) {
        if (models == null) {
            return new Model3DInstance[0];
        }

        final Model3DInstance wallInstances[] = new Model3DInstance[walls.length];
        int i = 0;
        for (ItemWall wall : walls) {
            for (Model3DInstance model : models) {
                if (model.item == wall) {
                    wallInstances[i++] = model;
                    break;
                }
            }
        }

        return wallInstances;
    }

    private void setWallsSelected(Model3DInstance[] walls, boolean selected) {
        for (Model3DInstance wall : walls) {
            setWallSelected(wall, selected);
        }
    }

    private void setWallSelected(Model3DInstance wallInstance, boolean selected) {
        if (wallInstance == null) {
            return;
        }
        // Only the material named side is changed.
        final Material materianlDefault = wallInstance.instance.getMaterial("side");

        (selected ? Model3DBuilderWall.materialSelected : BuilderWall.material).setToMaterial3D(null, materianlDefault, null);
    }
}
