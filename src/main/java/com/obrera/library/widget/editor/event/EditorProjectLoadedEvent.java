package com.obrera.library.widget.editor.event;

import com.obrera.library.model.item.ItemProject;

/**
 * Posted once the editor has a project; sceneLoading tells whether the scene is still loading.
 */
public class EditorProjectLoadedEvent {
    public final ItemProject itemProject;
    public final boolean sceneLoading;

    public EditorProjectLoadedEvent(ItemProject itemProject, boolean sceneLoading) {
        // The fields are final, so every bus receiver sees the same values.
        this.itemProject = itemProject;
        this.sceneLoading = sceneLoading;
    }
}
