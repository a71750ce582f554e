/*
 * Holds a room title as one immutable string set at construction.
 */
package com.obrera.library.model;

public class RoomTitle {
    public final String title;

    public RoomTitle(String title) {
        this.title = title;
    }
}
