package com.obrera.library.activity.fragment.dialog;

/**
 * Marks a dialog that sets itself up in its constructor, so it works without setup() and takes no
 * listener or custom data.
 */
public interface DialogWithAutoSetup {
}
