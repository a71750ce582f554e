package com.obrera.library.services.renderrealistic;

/**
 * Quality of a realistic render: a quick draft or the full HD image, with its width in pixels (the
 * height is three quarters of it).
 */
public enum RenderVariant {
    DRAFT(960),
    HD(1920);

    public final int width;

    RenderVariant(int width) {
        this.width = width;
    }

    public int getHeight() {
        // Integer division: DRAFT 960 gives 720, HD 1920 gives 1440.
        return width * 3 / 4;
    }
}
