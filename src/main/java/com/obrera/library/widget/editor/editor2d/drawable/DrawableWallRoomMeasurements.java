/*
 * Draws a dimension line with arrowheads alongside a room wall, with the wall's top-edge length
 * written along it. The geometry and the text are worked out in DrawWallInfo on construction and
 * on each reset. drawWall only replays them, and it replaces the base wall fill entirely. The
 * geometry is drawn when the wall is not hidden, there is room for the text, and either
 * measurements are on or the wall is a ruler. The shared geometry is locked so a reset cannot run
 * while a draw is in progress.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.services.Fonts;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableWallRoomMeasurements extends DrawableWallRoom {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final DrawWallInfo wallDrawInfo = new DrawWallInfo();

    public DrawableWallRoomMeasurements(WallsInfoWall info) {
        super(info);

        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Fonts.INSTANCE.getDefault());
        paint.setTextSize(10);

        // The super constructor's own reset call skipped this step, so it is done here once paint
        // is configured and the info is set.
        resetWallDrawInfo();
    }

    @Override
    protected void drawWall(Canvas canvas, boolean hidden, boolean selected, ViewOptions viewOptions) {
        synchronized (wallDrawInfo) {
            // Hidden walls never get a measurement, even while selected.
            if (!wallDrawInfo.empty && !hidden && (viewOptions.measurements || isForRuler())) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(wallDrawInfo.path, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(wallDrawInfo.path, paint);
                paint.setStyle(Paint.Style.FILL);
                // A vertical offset of textSize/2 - 2 (3 for size 10) shifts the baseline so the
                // text sits centered on the line.
                canvas.drawTextOnPath(wallDrawInfo.text, wallDrawInfo.pathText, 0, paint.getTextSize() / 2 - 2, paint);
            }
        }
    }

    private void resetWallDrawInfo() {
        // Called from the super constructor before fields are initialized
        if (info != null && wallDrawInfo != null) {
            synchronized (wallDrawInfo) {
                wallDrawInfo.reset(info, isForRuler(), paint);
            }
        }
    }

    @Override
    public void reset(WallsInfoWall info) {
        super.reset(info);

        resetWallDrawInfo();
    }

    @Override
    public int getLevel() {
        return -2;
    }

    /**
     * Reused cache of one wall's dimension geometry: the line and arrow path, a straight path the
     * text runs along, and the label. Its empty flag marks a wall too short for the label.
     */
    private static class DrawWallInfo {
        private String text = null;
        private final Path path = new Path();
        private final Path pathText = new Path();
        private final Vector2 startArrow = new Vector2();
        private final Vector2 endArrow = new Vector2();
        private boolean empty;

        private void reset(WallsInfoWall info, boolean displayOnRuler, Paint paint) {
            // The line is pushed off the top edge along the clockwise normal. Rulers use half the
            // wall width. Other walls use width minus 5, clamped to 0..5, so width 12 gives 5,
            // width 8 gives 3 and width 4 gives 0.
            Vector2 transform = new Vector2(info.getTop().getDirection()).rotate90(-1).scl(displayOnRuler ? info.getWall().getWidth() / 2 : MathUtils.clamp(info.getWall().getWidth() - 5, 0, 5));
            Vector2 start = new Vector2(info.getTop().getStart()).add(transform);
            Vector2 end = new Vector2(info.getTop().getEnd()).add(transform);

            Vector2 diff = new Vector2(end).sub(start);
            Vector2 dirEdge = new Vector2(diff).nor();
            Vector2 dir = new Vector2(dirEdge).rotate90(1);
            float len = diff.len();
            double angle = diff.angle();

            // The length is rounded before the divide by 100, so 345.6 becomes 346 and then 3.46
            // before formatting.
            text = MetricUnitManager.getInstance().get().formatWithSmall(Math.round(info.getTop().getLength()) / 100f);
            end.x = start.x + dirEdge.x * len;
            end.y = start.y + dirEdge.y * len;

            // This is the gap left on each side of the text, minus 3. For len 200 and text 40
            // wide, textSpace is 77, and the dimension line runs 77 in from each end around a
            // 46-wide gap.
            float textSpace = (len - paint.measureText(text)) / 2 - 3;

            empty = textSpace <= 0;

            // Both paths are cleared before the early return, so a wall that has become too short
            // draws nothing stale.
            pathText.reset();
            path.reset();

            if (empty) {
                return;
            }

            // The arrowheads are 6 long along the edge and 6 wide across it (3 on each side of the
            // line).
            startArrow.set(start.x + dirEdge.x * 6, start.y + dirEdge.y * 6);
            endArrow.set(end.x - dirEdge.x * 6, end.y - dirEdge.y * 6);

            // For edges pointing leftward (90 to 270 degrees), the text path is reversed so the
            // label never reads upside down.
            if (angle >= 90 && angle <= 270) {
                pathText.moveTo(end.x, end.y);
                pathText.lineTo(start.x, start.y);
            } else {
                pathText.moveTo(start.x, start.y);
                pathText.lineTo(end.x, end.y);
            }

            path.moveTo(start.x, start.y);
            path.lineTo(start.x + dirEdge.x * textSpace, start.y + dirEdge.y * textSpace);

            path.moveTo(end.x - dirEdge.x * textSpace, end.y - dirEdge.y * textSpace);
            path.lineTo(end.x, end.y);

            path.moveTo(start.x, start.y);
            path.lineTo(startArrow.x + dir.x * 3, startArrow.y + dir.y * 3);
            path.lineTo(startArrow.x + dir.x * -3, startArrow.y + dir.y * -3);

            path.moveTo(end.x, end.y);
            path.lineTo(endArrow.x + dir.x * 3, endArrow.y + dir.y * 3);
            path.lineTo(endArrow.x + dir.x * -3, endArrow.y + dir.y * -3);

            path.close();
        }
    }
}
