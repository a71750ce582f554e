package com.obrera.library.activity.helper.event;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obrera.library.activity.fragment.dialog.Dialog;

/**
 * Asks the main screen to show a dialog of the given class, set up with arguments, a result
 * listener and custom data.
 */
public class DialogEvent<T> {

    private final Class<? extends Dialog> dialogClass;
    private final Bundle arguments;
    private final Dialog.OnDialogResultListener<T> listener;
    private final Object data;

    /**
     * No arguments, listener or data.
     */
    public DialogEvent(Class<? extends Dialog> dialogClass) {
        this(dialogClass, null);
    }

    public DialogEvent(Class<? extends Dialog> dialogClass, Bundle arguments) {
        this.dialogClass = dialogClass;
        this.arguments = arguments;
        this.listener = null;
        this.data = null;
    }

    /**
     * Only this form takes a listener, so the dialog's result type has to match T.
     */
    public DialogEvent(Class<? extends Dialog<T>> dialogClass, Bundle arguments, Dialog.OnDialogResultListener<T> listener, Object data) {
        this.dialogClass = dialogClass;
        this.arguments = arguments;
        this.listener = listener;
        this.data = data;
    }

    /**
     * A dialog class that cannot be instantiated throws Fragment.InstantiationException, the one
     * Dialog.show declares.
     */
    @SuppressWarnings("unchecked")
    public Dialog<T> createDialogFragment() throws IllegalAccessException {
        final Dialog<T> dialog;
        try {
            // Needs an accessible no-argument constructor; an inaccessible one surfaces as
            // IllegalAccessException.
            dialog = (Dialog<T>) dialogClass.newInstance();
        } catch (InstantiationException e) {
            throw new Fragment.InstantiationException("Unable to instantiate " + dialogClass.getName(), e);
        }
        // setup runs before the dialog is returned, so arguments, listener and data are in place
        // before it is shown.
        dialog.setup(arguments, listener, data);
        return dialog;
    }
}
