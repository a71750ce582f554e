/*
 * Stores a device-only snapshot as an ActiveAndroid row and exposes it through SnapshotItem, with
 * the render variant derived from the draft flag and the status.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.obrera.library.services.renderrealistic.RenderVariant;

import java.util.Date;

/**
 * Snapshot kept only on the device; the image is the file at path.
 */
public class SnapshotLocal extends Model implements SnapshotItem {

    @Column(name = "user_id") public long userId;
    /**
     * Stays 0 until setFolderId assigns a folder.
     */
    @Column(name = "folder") public long folderId = 0;
    @Column(name = "project_uid") public String projectUid = null;
    @Column(name = "title") public String title = null;
    @Column(name = "path") public String path = null;
    @Column(name = "width") public int width = 0;
    @Column(name = "draft") public boolean draft = false;
    /**
     * A new row starts as STATUS_UNKNOWN, so it reports no render variant until the status or the
     * draft flag is set.
     */
    @Column(name = "status") public int status = Snapshot.STATUS_UNKNOWN;
    @Column(name = "date_created") public Date dateCreated = null;

    public SnapshotLocal() {
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public RenderVariant getRenderVariant() {
        // The draft flag is checked first, so a draft row with STATUS_FINISHED still gives DRAFT;
        // a non-draft row that is not finished gives null.
        return draft ? RenderVariant.DRAFT : status == Snapshot.STATUS_FINISHED ? RenderVariant.HD : null;
    }

    @Override
    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }
}
