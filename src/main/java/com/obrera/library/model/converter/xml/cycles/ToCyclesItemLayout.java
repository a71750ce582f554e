/*
 * Turns an item's layout into transform matrices and rotation strings for the renderer XML. begin
 * opens a transform element holding the item's matrix and end closes it, so meshes written between
 * the two take that transform. Matrix building uses static scratch objects under one static lock,
 * so concurrent calls run one at a time. The axes are remapped so that item y becomes -z, and item
 * z plus the floor offset becomes y.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.services.utility.StringUtils;

public class ToCyclesItemLayout {

    private static final Object lock = new Object();
    private static final Matrix4 temp = new Matrix4();
    private static final ItemLayout layout = new ItemLayout();
    private static final Vector3 vector = new Vector3();
    private static final Vector3 rotation = new Vector3();
    private static final Quaternion quaternion = new Quaternion();
    private static final Quaternion quaternionTemp = new Quaternion();
    /**
     * Returned for a zero rotation: angle 0 about the y axis, stored as angle followed by axis;
     * the array is shared, so callers must not change it.
     */
    private static final float[] zeroAngle = new float[4];

    static {
        zeroAngle[2] = 1.0f;
    }

    private final Matrix4 tempConvert = new Matrix4();

    public void begin(ToCyclesProject.ItemConverterData<? extends Item> data) {
        // The instance matrix is shared between calls on this converter, hence the lock; the
        // static scratch objects are guarded separately inside createTransformMatrix.
        synchronized (tempConvert) {
            data.builder
                    .begin("transform")
                    .set("matrix", StringUtils.join(createTransformMatrix(data, tempConvert).val, ' '));
        }
    }

    public void end(ToCyclesProject.ItemConverterData<? extends Item> data) {
        data.builder.end("transform");
    }

    static Matrix4 createTransformMatrix(ToCyclesProject.ItemConverterData<? extends Item> data, Matrix4 result) {
        synchronized (lock) {
            ItemLayout3DHelper.item(data.item, layout);
            // The result is not stored, so this relies on the conversion altering vector itself.
            ItemLayout.to3DScale(layout.getPosition(vector));

            // Pr items rotate about X (negated), then Y, then Z; all other items use only their Y
            // rotation.
            if (data.item instanceof ItemPr) {
                // NOTE: The X rotation is flipped by a negative sign
                quaternion.set(Vector3.X, -layout.getRotation(rotation).x);
                quaternion.mul(quaternionTemp.set(Vector3.Y, rotation.y));
                quaternion.mul(quaternionTemp.set(Vector3.Z, rotation.z));
            } else {
                quaternion.set(Vector3.Y, layout.getRotationY());
            }

            //Add everything to each other
            result.idt().setTranslation(vector.x, vector.z + data.zOffset, -vector.y);
            // The product is translation times rotation times scale, so a vertex is scaled, then
            // rotated about the item origin, then moved into place.
            result.mul(temp.idt().rotate(quaternion));
            // Scale axes are remapped like position, x staying x, z becoming height and y depth;
            // each flip negates its axis, and Ns items negate depth once more, so a vertically
            // flipped Ns item ends up with positive depth.
            result.mul(temp.setToScaling(
                    layout.getScale(vector).x * (layout.isFlippedHorizontally() ? -1 : 1),
                    vector.z,
                    vector.y * (layout.isFlippedVertically() ? -1 : 1) * (data.item instanceof ItemNs ? -1 : 1)
            ));

            return result;
        }
    }

    /**
     * Unlike createTransformMatrix, this multiplies onto the given result without resetting it,
     * adds no translation, and uses only the Y rotation for every item.
     */
    static Matrix4 createTransformMatrixForLight(ToCyclesProject.ItemConverterData<? extends Item> data, Matrix4 result) {
        synchronized (lock) {
            ItemLayout3DHelper.item(data.item, layout);
            ItemLayout.to3DScale(layout.getPosition(vector));

            quaternion.set(Vector3.Y, layout.getRotationY());

            //Add everything to each other
            result.mul(temp.idt().rotate(quaternion));
            result.mul(temp.setToScaling(
                    layout.getScale(vector).x * (layout.isFlippedHorizontally() ? -1 : 1),
                    vector.z,
                    vector.y * (layout.isFlippedVertically() ? -1 : 1) * (data.item instanceof ItemNs ? -1 : 1)
            ));

            return result;
        }
    }

    static String toRotationString(Quaternion quaternion, boolean flip) {
        return StringUtils.join(toRotation(quaternion, flip), ' ');
    }

    private static float[] toRotation(Quaternion quaternion, boolean flip) {
        // The result is the angle in degrees followed by the axis, the quaternion's vector part
        // divided by sin(angle/2); 90° about y is (0, 0.7071, 0, 0.7071), and dividing by sin 45°
        // = 0.7071 gives "90 0 1 0".
        float temp = (float) Math.sin(quaternion.getAngleRad() / 2f);
        // A zero angle or a zero sine would divide by zero, so the shared zero rotation is
        // returned instead.
        if (quaternion.getAngle() == 0 || temp == 0) {
            return zeroAngle;
        }
        return new float[]{
                quaternion.getAngle(),
                quaternion.x / temp,
                quaternion.y / temp,
                (flip ? -1 : 1) * quaternion.z / temp,
        };
    }
}
