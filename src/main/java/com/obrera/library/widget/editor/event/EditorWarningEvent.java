package com.obrera.library.widget.editor.event;

import com.obrera.library.services.exceptions.ErrorMessageException;

/**
 * A problem the editor can work around but the user should be told about.
 */
public class EditorWarningEvent {
    public final ErrorMessageException exception;

    public EditorWarningEvent(ErrorMessageException exception) {
        // Never thrown here; it only carries the message for the user.
        this.exception = exception;
    }
}
