/*
 * Describes a 2D drawing as a set of parts, with its materials, a level, a height over the floor,
 * bounds and a half-size. The first constructor takes raw values and derives the half-size from an
 * explicit size or from the bounds. The second constructor takes every field from another instance
 * but swaps in new parts.
 */
package com.obrera.library.model.item.model2d;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSets;

public class Model2D {

    public final float overTheFloor;
    public final ItemMaterial[] materials;
    public final ItemMaterialSets materialSets;
    public final int level;
    public final Model2DPart[] parts;
    public final int[] bounds;
    public final int[] boundsClosed;
    public final boolean doubleSided;
    public final int[] size2DHalf;

    public Model2D(Model2DPart [] parts, int level, ItemMaterial[] materials, ItemMaterialSets materialSets,
                   float overTheFloor, boolean doubleSided, int[] bounds, int[] boundsClosed, int[] size) {
        this.overTheFloor = overTheFloor;
        this.materials = materials;
        this.materialSets = materialSets;
        this.level = level;
        this.parts = parts;
        this.bounds = bounds;
        this.boundsClosed = boundsClosed;
        this.doubleSided = doubleSided;
        this.size2DHalf = new int[2];
        // When size is null, bounds must hold at least two entries, since its first two values
        // stand in for the size.
        if (size == null) {
            this.size2DHalf[0] = bounds[0];
            this.size2DHalf[1] = bounds[1];
        } else {
            this.size2DHalf[0] = size[0];
            this.size2DHalf[1] = size[1];
        }
        // Each dimension is halved and rounded up, so 7 gives ceil(3.5) = 4 and 10 gives 5.
        this.size2DHalf[0] = (int)Math.ceil(size2DHalf[0] / 2f);
        this.size2DHalf[1] = (int)Math.ceil(size2DHalf[1] / 2f);
    }

    /**
     * The arrays are shared by reference with the source model, so writing into bounds,
     * boundsClosed or size2DHalf through either object shows in both.
     */
    public Model2D(Model2D model2D, Model2DPart... parts) {
        this.overTheFloor = model2D.overTheFloor;
        this.materials = model2D.materials;
        this.materialSets = model2D.materialSets;
        this.level = model2D.level;
        this.parts = parts;
        this.bounds = model2D.bounds;
        this.boundsClosed = model2D.boundsClosed;
        this.doubleSided = model2D.doubleSided;
        this.size2DHalf = model2D.size2DHalf;
    }

}
