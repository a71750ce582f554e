/*
 * Draws a room's floor label: a translucent dark box behind white centered text that shows the
 * room title followed by its area in the current metric unit. The area is recomputed from the
 * item's wall info when the object is built and on each reset. After that, the title is re-applied
 * from the saved title state so the label text and its boxes stay in step with the area. The label
 * is drawn only when the view options turn measurements on.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.core.util.Pair;

import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.services.Fonts;
import com.obrera.library.widget.editor.helper.HelperGround;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableRoom extends DrawableGround {
	private Paint paintTitle = new Paint();
	private Paint paintTitleBackground = new Paint();

	private String title = null;
	private RectF boundsTitle = null;
	private RectF boundsTitleBackground = null;
	private float size = 0;

	/**
	 * Holds the last title and position given to setRoomTitle so that resetSize can rebuild the
	 * label after the area changes; the "?" default gives a label even before any title is set.
	 */
	private Pair<String, PointF> titleState = new Pair<>("?", new PointF());

	public DrawableRoom(ItemRoom item) {
		super(item);

		paintTitle.setAntiAlias(true);
		paintTitle.setColor(0xFFFFFFFF);
		paintTitle.setTextAlign(Paint.Align.CENTER);
		paintTitle.setSubpixelText(true);
		paintTitle.setHinting(Paint.HINTING_ON);
		paintTitle.setStyle(Paint.Style.FILL);
		paintTitle.setTypeface(Fonts.INSTANCE.getDefault());
		paintTitle.setTextSize(12);

		paintTitleBackground.setColor(0x33000000);
		paintTitleBackground.setStyle(Paint.Style.FILL);
		paintTitleBackground.setAntiAlias(true);

		// Needs paintTitle to be fully set up first, because setRoomTitle measures the text with
		// it.
		resetSize();
	}

	@Override
	protected void drawGroundComplete(Canvas canvas, ViewOptions viewOptions) {
		// drawRect and drawText need the label bounds, which setRoomTitle always builds, since the
		// constructor runs resetSize.
		if (viewOptions.measurements) {
			canvas.drawRect(boundsTitleBackground, paintTitleBackground);
			// The bottom of the text box is used as the baseline, so the glyphs sit on the lower
			// edge of the box.
			canvas.drawText(title, boundsTitle.centerX(), boundsTitle.bottom, paintTitle);
		}
	}

	public void setRoomTitle(String title, PointF titlePosition) {
		this.titleState = new Pair<>(title, titlePosition);
		// The displayed label is the raw title plus the formatted area in parentheses; titleState
		// keeps the raw title so the suffix is not added twice on a later reset.
		this.title = title + " (" + MetricUnitManager.getInstance().get().formatSquared(size) + ")";

		// Half-extents around the anchor: for text 80 px wide at size 12 placed at (100,50), width
		// is 40 and height is 6, which gives bounds (60,44)-(140,56).
		float width = this.paintTitle.measureText(this.title) / 2;
		float height = this.paintTitle.getTextSize() / 2;

		this.boundsTitle = new RectF(
			titlePosition.x - width,
			titlePosition.y - height,
			titlePosition.x + width,
			titlePosition.y + height
		);

		// Pads the text box by 5 on each side; the example above becomes (55,39)-(145,61).
		this.boundsTitleBackground = new RectF(
			boundsTitle.left - 5,
			boundsTitle.top - 5,
			boundsTitle.right + 5,
			boundsTitle.bottom + 5
		);
	}

	@Override
	public void reset() {
		super.reset();

		resetSize();
	}

	private void resetSize() {
		this.size = HelperGround.area(item.getWallsInfo());

		// Field initializers run only after the super constructor returns, so titleState may still
		// be null if this is reached from there.
		if (titleState != null) {
			setRoomTitle(titleState.first, titleState.second);
		}
	}

	@Override
	public int getLevel() {
		return -4;
	}
}
