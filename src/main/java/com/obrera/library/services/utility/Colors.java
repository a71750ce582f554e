/*
 * Converts between Android packed ARGB ints and libGDX float colors, blends two colors and picks
 * black or white text for a background.
 */
package com.obrera.library.services.utility;

import com.badlogic.gdx.graphics.Color;

public class Colors {

    /**
     * Each channel 0-255 is scaled to 0-1; the alpha of the packed int is ignored in favor of the
     * alpha argument.
     */
    public static Color toGdxColor(int color, float alpha) {
        return new Color(
                android.graphics.Color.red(color) / 255f,
                android.graphics.Color.green(color) / 255f,
                android.graphics.Color.blue(color) / 255f,
                alpha
        );
    }

    public static float[] toHSV(Color color) {
        float[] hsv = new float[3];
        // Float channels are scaled back to 0-255 and truncated before the HSV conversion.
        android.graphics.Color.RGBToHSV((int) (color.r * 255f), (int) (color.g * 255f), (int) (color.b * 255f), hsv);
        return hsv;
    }

    /**
     * ratio is the weight of color1: blending red 200 with 100 at 0.25 gives 200*0.25 + 100*0.75 =
     * 125; the result is fully opaque.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;

        float r = android.graphics.Color.red(color1) * ratio + android.graphics.Color.red(color2) * inverseRatio;
        float g = android.graphics.Color.green(color1) * ratio + android.graphics.Color.green(color2) * inverseRatio;
        float b = android.graphics.Color.blue(color1) * ratio + android.graphics.Color.blue(color2) * inverseRatio;
        return android.graphics.Color.rgb((int) r, (int) g, (int) b);
    }

    public static int getTextColorForBackground(int int_color) {
        // Forcing alpha to FF makes both values share the top byte, so the signed comparison
        // amounts to comparing the RGB part against 0x999999: white (0xFFFFFF) gets black text,
        // 0x333333 gets white text.
        return ((int_color | 0xFF000000) > 0xFF999999) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
    }
}
