/*
 * Draws the rotation handle of the 2D editor gizmo. On top of the inherited resize handle, while
 * the item is rotating it draws a ticked circle around the item, a filled arc from the starting
 * angle to the current one, a pointer line and an angle label. setupInternal must run before draw,
 * because it copies from GizmoState the position, radius, stroke widths, arc sweep and label box
 * that drawOnActive reads. Between setups it keeps the previous rotation so the arc keeps sweeping
 * the same way.
 */
package com.obrera.library.widget.editor.editor2d.drawable.gizmo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.Fonts;

class GizmoHandleRotate extends GizmoHandleResize {

    private final Vector2 temp = new Vector2();
    private final Vector2 temp2 = new Vector2();
    private final Vector2 tempHandlePosition = new Vector2();
    private final RectF rectArc = new RectF();

    private float radiusRotate = 0;
    private final Vector2 center = new Vector2();
    private final Vector2 itemPosition = new Vector2();

    private float rotation;
    private int initialRotation = 0;

    private float spikeOffset = 0;
    private float spikeLong = 1;
    private float spikeShort = 1;

    /**
     * Sign the arc sweep is forced to: 1 keeps arcAngle positive, -1 keeps it negative.
     */
    private float rotationDirection = 1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintRotateCircle = new Paint(paint);
    private final Paint paintRotateCircleSmall;
    private final Paint paintRotateArc;
    private final Paint paintText = new Paint(paint);

    private final Vector2 textBoxSize = new Vector2();
    private float textBoxOffset = 0f;
    private final RectF textBoxRect = new RectF();

    private float arcAngle = 0;
    private final TextForPaint text = new TextForPaint();

    /**
     * Rotation from the previous setup, or null after the sweep came back within 1° of the start,
     * so the next setup picks the direction afresh.
     */
    private Float rotationPrevious = null;

    {
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    GizmoHandleRotate(int action, Integer icon) {
        super(action, icon);

        paintRotateCircle.setStyle(Paint.Style.STROKE);
        paintRotateCircle.setColor(0xff00b368);
        paintRotateCircle.setStrokeCap(Paint.Cap.ROUND);

        paintRotateCircleSmall = new Paint(paintRotateCircle);
        paintRotateCircleSmall.setStyle(Paint.Style.FILL_AND_STROKE);

        paintRotateArc = new Paint(paintRotateCircleSmall);
        paintRotateArc.setColor(0x6600b368);
        paintRotateArc.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRotateArc.setStrokeJoin(Paint.Join.ROUND);

        paintText.setStrokeWidth(1f);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(0xffffffff);
        paintText.setTypeface(Fonts.INSTANCE.getDefault());
    }

    @Override
    protected void setupInternal(GizmoState state, Vector2 center) {
        super.setupInternal(state, center);

        itemPosition.set(state.position);
        Vector2 itemSize = state.size;

        paintRotateCircle.setStrokeWidth(state.pixelSize * 2f);
        paintRotateArc.setStrokeWidth(state.pixelSize * 3f);

        this.rotation = state.rotation;

        spikeLong = state.pixelSize * 18f;
        spikeShort = state.pixelSize * 14f;
        spikeOffset = state.pixelSize * 8f;

        paintText.setTextSize(state.pixelSize * 16f);

        rectArc.set(-radiusRotate, -radiusRotate, radiusRotate, radiusRotate);

        // Radius is half the item diagonal plus 16 px, held between 100 and 200 px; e.g. size
        // 100x240 at pixelSize 1 gives len(50,120)=130, +16 = 146, inside the range.
        radiusRotate = temp.set(itemSize.x, itemSize.y).scl(0.5f).len() + state.pixelSize * 16f;
        radiusRotate = MathUtils.clamp(radiusRotate, state.pixelSize * 100, state.pixelSize * 200);

        initialRotation = state.rotationInitial;

        textBoxSize.set(state.pixelSize * 55f, state.pixelSize * 25f);
        textBoxOffset = state.pixelSize * 37f;

        text.setTextForRotation(getAngleForUser(rotation), paintText);

        arcAngle = rotation - initialRotation;

        // A sweep under 1° counts as back at the start and drops the history.
        if (Math.abs(arcAngle) < 1) {
            rotationPrevious = null;
        }

        // The direction is re-chosen with no history, when the last rotation was at the start,
        // when the angle crosses from below the start to above it within 45°, or on any crossing
        // from above to below; otherwise the earlier direction is kept.
        if (rotationPrevious == null || (Math.abs(rotationPrevious - (initialRotation)) < 1 ||
                Math.abs(rotation - initialRotation) < 45 && rotation - initialRotation > 0 && rotationPrevious - initialRotation < 0 ||
                (rotation - initialRotation < 0 && rotationPrevious - initialRotation > 0))) {
            rotationDirection = arcAngle > 0 ? 1 : -1;
        }

        rotationPrevious = rotation;

        // Wraps the sweep to match the direction; e.g. start 0, rotation -30 with direction 1
        // gives arcAngle -30 + 360 = 330.
        if (rotationDirection < 0) {
            if (arcAngle > 0) arcAngle -= 360;
        } else {
            if (arcAngle < 0) arcAngle += 360;
        }

        textBoxRect.left = -textBoxSize.x / 2f;
        textBoxRect.top = -textBoxSize.y / 2f;
        textBoxRect.right = textBoxRect.left + textBoxSize.x;
        textBoxRect.bottom = textBoxRect.top + textBoxSize.y;
        // Centres the label box on the vertical axis, radiusRotate - textBoxOffset below the item
        // origin; at pixelSize 1 and radius 100 its centre is (0, 63) and it is 55x25.
        textBoxRect.offset(temp.set(0, radiusRotate - textBoxOffset).x, temp.y);
    }

    @Override
    protected void draw(Canvas canvas, boolean isItemRotating) {

        // handlePosition is moved onto the circle only for this draw and restored afterwards, so
        // later setups and hit tests see the original position.
        tempHandlePosition.set(handlePosition);

        if (isItemRotating) {
            // Projects the handle onto the rotation circle along its direction from the item
            // position.
            handlePosition.set(handlePosition).sub(itemPosition).nor().scl(radiusRotate).add(itemPosition);
            drawOnActive(canvas);
        }

        super.draw(canvas, isItemRotating);

        handlePosition.set(tempHandlePosition);
    }

    private void drawOnActive(Canvas canvas) {
        canvas.save();
        canvas.translate(itemPosition.x, itemPosition.y);
        canvas.drawArc(rectArc, initialRotation, arcAngle, true, paintRotateArc);
        canvas.drawCircle(center.x, center.y, radiusRotate, paintRotateCircle);

        int angle, big;
        float mid = paintRotateCircle.getStrokeWidth();
        float cop = radiusRotate + spikeOffset;

        // 24 ticks, one every 15°; multiples of 45° (0, 45, 90, ...) get the long spike at full
        // width, the rest the short spike at half width, all starting spikeOffset outside the
        // circle.
        for (angle = 0; angle < 360; angle += 15) {
            big = angle % 45 == 0 ? 1 : 0;

            temp.set(1, 0).rotate(angle);
            temp2.set(temp).scl((big > 0 ? spikeLong : spikeShort) + cop);
            temp.scl(cop);

            paintRotateCircle.setStrokeWidth(mid * (big > 0 ? 1f : 0.5f));
            canvas.drawLine(temp.x, temp.y, temp2.x, temp2.y, paintRotateCircle);
        }

        // The tick loop changed the shared paint's width, so it is reset before the pointer line.
        paintRotateCircle.setStrokeWidth(mid);
        // Pointer from the item origin to past the long ticks, at the current rotation.
        canvas.drawLine(0, 0, temp.set(radiusRotate + spikeOffset + spikeLong, 0).rotate(rotation).x, temp.y, paintRotateCircle);

        canvas.drawRoundRect(textBoxRect, rounding, rounding, paintRotateCircleSmall);
        // Moves from the box centre by half the text width left and half its height down, since
        // drawText places the baseline, so the label sits centred in the box.
        temp.set(0, (radiusRotate - textBoxOffset))
                .add(temp2.set(-text.getBounds().width(), text.getBounds().bottom - text.getBounds().top).scl(.5f));
        canvas.drawText(text.getText(), temp.x, temp.y, paintText);
        canvas.restore();
    }
}
