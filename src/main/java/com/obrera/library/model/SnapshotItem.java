package com.obrera.library.model;

import com.obrera.library.services.renderrealistic.RenderVariant;

import java.util.Date;

/**
 * A snapshot in the list, either rendered on the server (Snapshot) or kept on the device
 * (SnapshotLocal); the status uses the Snapshot.STATUS_ constants.
 */
public interface SnapshotItem {
    /**
     * SnapshotLocal takes this from ActiveAndroid's Model, which gives null before the first save.
     */
    Long getId();

    int getStatus();

    String getTitle();

    Date getDateCreated();

    RenderVariant getRenderVariant();

    /**
     * SnapshotLocal keeps this in its folder column, where 0 is the default.
     */
    void setFolderId(long folderId);
}
