/*
 * Computes, for each open or close, the button size and the circle geometry that both the button
 * and paper animations use.
 */
package com.obrera.library.widget.fab.animation;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.R;

class FabAnimationData {
    final PointF fabSize;
    final float radiusBig;
    final int radius;
    final int margin;
    final int paperWidth;
    final int paperHeight;
    final Point center;

    FabAnimationData(final FloatingActionButton button, final int paperWidth, final int paperHeight,
                     final int margin, final int radius) {
        fabSize = new PointF(button.getWidth(), button.getHeight());
        if (fabSize.x == 0 || fabSize.y == 0) {
            // Button not laid out yet: measure it to get its size
            final int size = button.getResources().getDimensionPixelSize(R.dimen.catalog_view_width);
            button.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST));
            fabSize.set(button.getMeasuredWidth(), button.getMeasuredHeight());
        }

        this.paperWidth = paperWidth;
        this.paperHeight = paperHeight;

        this.margin = margin;
        this.radius = radius;

        // Radius of the fully revealed circle
        this.radiusBig = (float) Math.sqrt(Math.pow(paperWidth / 2, 2) + Math.pow(paperHeight - radius, 2));
        // The centre is horizontally mid-paper and radius above the bottom edge, shifted down by
        // margin; with the numbers above and margin 16 it is (150, 376).
        this.center = new Point(paperWidth / 2, paperHeight - radius + margin);
    }
}
