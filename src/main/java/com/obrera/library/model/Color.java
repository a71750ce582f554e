/*
 * Immutable wrapper holding a single packed int color value.
 */
package com.obrera.library.model;

public class Color {
    public final int color;

    public Color(int color){
        this.color = color;
    }
}
