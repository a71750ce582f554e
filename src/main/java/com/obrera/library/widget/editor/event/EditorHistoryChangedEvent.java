package com.obrera.library.widget.editor.event;

import com.obrera.library.widget.editor.editaction.EditAction;

/**
 * An edit made outside the editor (e.g. in a properties popup) that the history should record.
 * previousEvent is the event posted before by the same source, so consecutive changes can be merged
 * into one undo step.
 */
public class EditorHistoryChangedEvent {
    public final EditAction actionOld;
    public final EditAction actionNew;
    /**
     * Compared by identity with the last recorded event, so a null previousEvent always starts a
     * new undo step.
     */
    public final EditorHistoryChangedEvent previousEvent;

    public EditorHistoryChangedEvent(EditAction actionOld, EditAction actionNew, EditorHistoryChangedEvent previousEvent) {
        this.actionOld = actionOld;
        this.actionNew = actionNew;
        this.previousEvent = previousEvent;
    }
}
