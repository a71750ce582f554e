/*
 * Holds one candidate arrangement: an Area, its placed LayoutFurniture, and a weight equal to the
 * sum of their weights. The free-space geometry and each piece's outline ring are computed
 * together on first request and then cached, so getGeometrySidesFurniture calls getGeometry before
 * returning.
 */
package com.obrera.library.assistant;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class Layout {

    final Area area;
    public final LayoutFurniture[] furniture;
    final float weight;

    private Geometry geometry = null;
    private LinearRing[] geometrySidesFurniture = null;

    public Layout(Area area, LayoutFurniture... furniture) {
        this.area = area;
        // Null varargs become an empty array, so computeWeight gives 0.
        this.furniture = furniture == null ? new LayoutFurniture[0] : furniture;
        this.weight = this.computeWeight();
    }

    /**
     * Copies the base furniture and appends the new piece last. A null piece gives a same-content
     * copy, and the base is left unchanged.
     */
    public Layout(Layout layout, LayoutFurniture furniture) {
        this.area = layout.area;
        this.furniture = new LayoutFurniture[layout.furniture.length + (furniture == null ? 0 : 1)];
        System.arraycopy(layout.furniture, 0, this.furniture, 0, layout.furniture.length);
        if (furniture != null) {
            this.furniture[this.furniture.length - 1] = furniture;
        }
        this.weight = this.computeWeight();
    }

    private float computeWeight() {
        float weight = 0;
        for (LayoutFurniture furniture : this.furniture) {
            weight += furniture.weight;
        }
        return weight;
    }

    Geometry getGeometry() {
        if (this.geometry == null) {
            Geometry g = this.area.geometry;
            // With an empty area or no furniture, g stays the room geometry and
            // geometrySidesFurniture stays null.
            if (g.getArea() > 0 && this.furniture.length > 0) {
                this.geometrySidesFurniture = new LinearRing[this.furniture.length];
                for (int i = 0; i < this.furniture.length; i++) {
                    Polygon p = this.furniture[i].layout.createGeometry();
                    // Subtracting each footprint in turn leaves g as the room minus all furniture.
                    g = g.difference(p);
                    this.geometrySidesFurniture[i] = p.getExteriorRing();
                }
            }
            this.geometry = g;
        }
        return this.geometry;
    }

    LinearRing[] getGeometrySidesFurniture() {
        this.getGeometry();
        return this.geometrySidesFurniture;
    }
}
