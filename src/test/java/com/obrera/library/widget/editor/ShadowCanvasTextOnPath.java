package com.obrera.library.widget.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's canvas with the texts drawn along paths (the measurements of walls and rulers)
 * kept as well. Its clip ignores the matrix (so the painter would skip every drawable of the plan
 * as out of view): here the clip holds everything.
 */
@Implements(Canvas.class)
public class ShadowCanvasTextOnPath extends ShadowLegacyCanvas {

    public final List<String> textsOnPath = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean getClipBounds(Rect bounds) {
        bounds.set(-1_000_000, -1_000_000, 1_000_000, 1_000_000);
        return true;
    }

    @Implementation
    protected void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        textsOnPath.add(text);
    }
}
