/*
 * Models a window whose 2D footprint is a rectangle sized from its 3D size and kept in step with
 * its layout's scale, rotation and position. getPolygon copies that state into a polygon the
 * caller supplies. Drawing uses a DrawableModel built with a true flag.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableModel;

public class ItemWindow extends ItemNs {
    /**
     * Created once; later calls only update its scale, rotation and position, not its vertices.
     */
    private Polygon polygon = null;
    public static final boolean ENABLE_DEPTH_FOR_WINDOWS = false;

    public ItemWindow(ItemWindow window, ProviderUid provider) {
        super(window, provider);
    }

    public ItemWindow(String uid, String type, Model2D model2D) {
        super(uid, type, model2D);
    }

    @Override
    protected DrawableModel createDrawableModel(Model2D model2D, ItemMaterial[] materials) {
        return new DrawableModel(model2D, materials, true);
    }

    public Polygon getPolygon(Polygon polygon) {
        // Makes sure the polygon exists and carries the current transform before it is copied.
        createPolygon();
        polygon.setVertices(this.polygon.getVertices());
        polygon.setScale(this.polygon.getScaleX(), this.polygon.getScaleY());
        polygon.setRotation(this.polygon.getRotation());
        polygon.setPosition(this.polygon.getX(), this.polygon.getY());
        return polygon;
    }

    @Override
    protected void onLayoutChanged(ItemLayout layout) {
        super.onLayoutChanged(layout);
        createPolygon();
    }

    private Polygon createPolygon() {
        if (polygon == null) {
            polygon = new Polygon();
            Vector3 size = getSize(new Vector3());
            // The rectangle is centred on the origin. For example, a size of 120 by 20 gives x of
            // ±60 and y of ±10.
            float[] nodes = createPolygonVertexes(size.x / 2, size.y / 2);
            polygon.setVertices(nodes);
        }

        ItemLayout layout = getLayout(new ItemLayout());
        polygon.setScale(layout.getScaleX(), layout.getScaleY());
        // The rotation about Y is offset by 90 degrees.
        polygon.setRotation(layout.getRotationY() + 90);
        polygon.setPosition(layout.getPositionX(), layout.getPositionY());

        return polygon;
    }

    public float getHeight3DModel() {
        Vector3 size = getSize(new Vector3());
        // The window's z extent.
        return size.z;
    }

    protected float[] createPolygonVertexes(float halfMinWidth, float halfHeight) {
        // Four corners as x,y pairs, in the order (-w,-h), (-w,+h), (+w,+h), (+w,-h).
        float[] nodes = new float[4 * 2];
        nodes[0] = -halfMinWidth;
        nodes[1] = -halfHeight;
        nodes[2] = -halfMinWidth;
        nodes[3] = +halfHeight;
        nodes[4] = +halfMinWidth;
        nodes[5] = +halfHeight;
        nodes[6] = +halfMinWidth;
        nodes[7] = -halfHeight;
        return nodes;
    }
}
