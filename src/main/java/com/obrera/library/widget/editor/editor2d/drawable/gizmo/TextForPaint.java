/*
 * Holds one label string and its pixel bounds measured with the paint given. Size labels show a
 * centimetre value converted to the current metric unit followed by the unit's title; rotation
 * labels add a degree sign.
 */
package com.obrera.library.widget.editor.editor2d.drawable.gizmo;

import android.graphics.Paint;
import android.graphics.Rect;

import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.metricunit.MetricUnit;

class TextForPaint {
    private String text = "";
    private final Rect bounds = new Rect();

    protected void setTextForSize(float value, Paint paint) {
        final MetricUnitManager metricUnitManager = MetricUnitManager.getInstance();
        final MetricUnit metricUnit = metricUnitManager.get();
        setText(metricUnitManager.fromCentimeters(value, metricUnit) + " " + metricUnit.getTitleForSize(), paint);
    }

    protected void setTextForRotation(int text, Paint paint) {
        setText(text + "°", paint);
    }

    /**
     * Setting text always re-measures bounds with the same paint, so getBounds stays in step with
     * getText.
     */
    private void setText(String text, Paint paint) {
        this.text = text;
        paint.getTextBounds(text, 0, text.length(), bounds);
    }

    public String getText() {
        return text;
    }

    public Rect getBounds() {
        return bounds;
    }
}
