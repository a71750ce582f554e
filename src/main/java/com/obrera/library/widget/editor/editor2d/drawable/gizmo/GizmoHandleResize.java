/*
 * Draws one round gizmo handle, optionally with an arrow or rotate icon, and while its part is
 * active draws size labels in boxes along the item's box sides. setupInternal takes rotation,
 * position, box and displayed size from the GizmoState. It scales strokes, text and box sizes by
 * pixelSize, then rebuilds the circle, icon and hit bounds. Paths are built around the origin and
 * draw translates them to handlePosition.
 */
package com.obrera.library.widget.editor.editor2d.drawable.gizmo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.Fonts;
import com.obrera.library.services.Rectangle;

class GizmoHandleResize extends GizmoHandle {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These copies are made in field initializers, before the constructor sets colour and stroke
     * style on paint, so they take only the anti-alias flag from it.
     */
    private final Paint paintFill = new Paint(paint);
    private final Paint paintText = new Paint(paint);
    private final Paint paintIcon = new Paint(paint);
    private final RectF temp = new RectF();
    private final Vector2 tempVector = new Vector2();
    private final Vector2 tempVector2 = new Vector2();
    private final Vector2 tempVector3 = new Vector2();
    private final Vector2 position = new Vector2();
    private final Vector2 sizeForUser = new Vector2();

    private final float circleSize;
    private final Path pathIcon;
    private final Integer icon;

    private float boxHeight = 15f;
    private float boxPadding = 4f;
    private float rotation = 0f;
    private Rectangle rectangle = new Rectangle();
    private int angleForUser = 0;
    private boolean forWindow;
    private final TextForPaint textLeft = new TextForPaint();
    private final TextForPaint textTop = new TextForPaint();
    final Vector2 handlePosition = new Vector2();
    float rounding = 0;

    GizmoHandleResize(final int part, final Integer icon) {
        super(part);
        this.circleSize = icon == null ? 8 : 14;
        this.pathIcon = icon == null ? null : new Path();
        this.icon = icon;
        paint.setColor(0xFF00B368);
        paint.setStyle(Paint.Style.STROKE);
        this.paintIcon.set(paint);
        this.paintIcon.setStrokeJoin(Paint.Join.ROUND);
        this.paintIcon.setStrokeCap(Paint.Cap.ROUND);
        this.paintFill.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paintText.setStyle(Paint.Style.FILL);
        this.paintText.setColor(0xFFFFFFFF);
        this.paintText.setTypeface(Fonts.INSTANCE.getDefault());
    }

    @Override
    protected void setupInternal(final GizmoState state, final Vector2 position) {

        paint.setStrokeWidth(state.pixelSize * 2);
        paintIcon.setStrokeWidth(paint.getStrokeWidth());
        paintFill.setStrokeWidth(state.pixelSize * 1);
        paintText.setStrokeWidth(state.pixelSize * 1);
        paintText.setTextSize(state.pixelSize * 11);
        // At pixelSize 2 a label box is 36 units tall with 10 units of side padding and 6-unit
        // corner rounding, and the text size is 22.
        boxHeight = state.pixelSize * 18;
        rounding = state.pixelSize * 3;
        boxPadding = state.pixelSize * 5;

        final float circleSize = this.circleSize * state.pixelSize;

        this.rotation = state.rotation;
        this.position.set(state.position);
        rectangle.set(state.box);
        sizeForUser.set(state.sizeForUser);

        this.forWindow = state.item instanceof ItemWindow;

        handlePosition.set(position);

        path.reset();
        path.addCircle(0, 0, circleSize, Path.Direction.CCW);
        if (pathIcon != null) {
            // icon is an Integer unboxed against an int constant; any icon other than ICON_ARROW
            // draws the rotate icon.
            if (icon == ICON_ARROW) {
                drawIconArrow(pathIcon, circleSize);
            }
            else {
                drawIconRotate(pathIcon, circleSize);
            }
        }

        path.computeBounds(bounds, true);
        // The hit area reaches 10 units past the circle on every side, not scaled by pixelSize,
        // and is then moved from the origin to the handle position.
        bounds.inset(-10, -10);
        bounds.offset(handlePosition.x, handlePosition.y);
        angleForUser = getAngleForUser(rotation);
        // The left label shows the height (y) and the top label the width (x), matching the sides
        // drawTextBoxes picks for vertical and horizontal resize parts.
        textLeft.setTextForSize(sizeForUser.y, paintText);
        textTop.setTextForSize(sizeForUser.x, paintText);
    }

    private void drawIconRotate(final Path path, final float circleSize) {

        final float circleSizeInner = 0.5F * circleSize;

        temp.set(-circleSizeInner, -circleSizeInner, circleSizeInner, circleSizeInner);
        path.reset();
        // The arc has half the circle's radius and sweeps 300 degrees back from -45, leaving a 60
        // degree opening; the two lines after it meet at (circleSizeInner, 0).
        path.addArc(temp, -45F, -300F);
        tempVector.set(1, 0).rotate(76).scl(circleSize * 0.36F);
        path.moveTo(tempVector.x + circleSizeInner, tempVector.y);
        path.lineTo(circleSizeInner, 0);
        tempVector.rotate(66);
        path.lineTo(circleSizeInner + tempVector.x, tempVector.y);
    }

    private void drawIconArrow(final Path path, final float circleSize) {

        final float circleSizeInner = 0.4F * circleSize;

        // The arrow runs diagonally along (1,1): with circleSize 14 its ends sit about 5.94 units
        // from the centre on each axis, and each head arm is 5.6 units long.
        tempVector.set(1, 1).nor().scl(circleSize * 0.6F);

        Vector2 direction = tempVector;
        Vector2 end = tempVector2.set(direction);
        Vector2 start = tempVector3.set(end).scl(-1);

        path.reset();
        path.moveTo(start.x, start.y);
        path.lineTo(end.x, end.y);
        path.moveTo(start.x, start.y + circleSizeInner);
        path.lineTo(start.x, start.y);
        path.lineTo(start.x + circleSizeInner, start.y);
        path.moveTo(end.x, end.y - circleSizeInner);
        path.lineTo(end.x, end.y);
        path.lineTo(end.x - circleSizeInner, end.y);
    }

    @Override
    protected void draw(final Canvas canvas, final boolean active) {

        // The active handle swaps the fill and icon colours and shows the size labels in place of
        // the outline stroke.
        paintFill.setColor(active ? 0xFF00B368 : 0xFFFFFFFF);

        drawPathHandle(canvas, path, paintFill, false);

        if (pathIcon != null) {
            paintIcon.setColor(active ? 0xFFFFFFFF : 0xFF00B368);
            drawPathHandle(canvas, pathIcon, paintIcon, true);
        }

        if (active) {
            drawTextBoxes(canvas);
        }
        else {
            drawPathHandle(canvas, path, paint, false);
        }
    }

    private void drawTextBoxes(final Canvas canvas) {
        if (part == 20 ||
                part == 21 ||
                part == 40)
            drawTextBox(canvas, Rectangle.Side.Top, textTop);
        if (part == 30 ||
                part == 31 ||
                part == 40)
            drawTextBox(canvas, Rectangle.Side.Left, textLeft);
    }

    private void drawPathHandle(final Canvas canvas, final Path path, final Paint paint, final boolean rotation) {

        canvas.save();
        canvas.translate(handlePosition.x, handlePosition.y);

        if (rotation)
            canvas.rotate(this.rotation);

        canvas.drawPath(path, paint);
        canvas.restore();
    }

    private void drawTextBox(final Canvas canvas, final Rectangle.Side side, final TextForPaint text) {

        float angle = this.rotation;
        paintFill.setColor(0xFF00B368);

        float width = text.getBounds().width() + boxPadding * 2;

        temp.left = -width / 2;
        temp.top = -boxHeight / 2;
        temp.right = temp.left + width;
        temp.bottom = temp.top + boxHeight;

        rectangle.getSideCenter(side, tempVector);

        if (side == Rectangle.Side.Right || side == Rectangle.Side.Left) {
            // Left and right labels turn a further 90 degrees so they run along their side.
            angle += 90;
        }

        // keep the text upright
        if (forWindow) {
            // Flipping by 180 keeps text upright: a rotation of -120 gives angleForUser 120, so a
            // top label turns to 60 degrees. Window labels flip whenever angleForUser is above 90,
            // left and right labels only above 180.
            if (angleForUser > 90) angle += 180;
        }
        else if (side != Rectangle.Side.Right && side != Rectangle.Side.Left) {
            if (this.angleForUser > 90 && this.angleForUser < 270) {
                angle += 180;
            }
        }
        else {
            if (this.angleForUser > 180) {
                angle += 180;
            }
        }

        canvas.save();
        canvas.translate(tempVector.x, tempVector.y);
        canvas.rotate(angle);
        canvas.drawRoundRect(temp, rounding, rounding, paintFill);
        // Drawing at minus half the text width and minus the bounds' vertical centre places the
        // text in the middle of the box.
        canvas.drawText(text.getText(), -text.getBounds().width() / 2, -text.getBounds().centerY(), paintText);
        canvas.restore();
    }
}
