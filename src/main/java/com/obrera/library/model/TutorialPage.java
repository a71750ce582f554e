package com.obrera.library.model;

/**
 * One page of a tutorial; an image of 0 or less means the page has no picture.
 */
public class TutorialPage {
    public final CharSequence title;
    public final CharSequence content;
    public final int image;
    public final int color;

    /**
     * All fields are final, so a page does not change once built.
     */
    public TutorialPage(CharSequence title, CharSequence content, int image, int color) {
        this.title = title;
        this.content = content;
        this.image = image;
        this.color = color;
    }
}
