package com.obrera.library.activity.helper.event;

/**
 * Asks the toolbar to show a new title for the current screen.
 */
public class TitleChangeEvent {

    /**
     * Plain text, not a string resource id.
     */
    public final String title;

    public TitleChangeEvent(String title) {
        this.title = title;
    }
}
