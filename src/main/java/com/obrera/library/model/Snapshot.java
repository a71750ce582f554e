/*
 * Synchronized record of one rendered project snapshot, with render status, a draft flag, dates
 * and an optional in-memory Project used only for its title. getImageUri builds the image address
 * from projectUid and number and caches it, rebuilding it when status, draft or update date differ
 * from those seen at the last build.
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.obrera.library.services.renderrealistic.RenderVariant;

import java.util.Date;

public class Snapshot extends SynchronizedModel implements SnapshotItem{
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_STORED = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_IN_PROGRESS = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_ERROR = 5;

    @Column(name = "task") public long taskId = 0;
    @Column(name = "folder") public long folderId = 0;
    @Column(name = "folder_changed") public boolean folderChanged = false;
    @Column(name = "number") public long number = 0;
    @Column(name = "width") public int width = 0;
    @Column(name = "draft") public boolean draft = false;
    @Column(name = "status") public int status = STATUS_UNKNOWN;
    @Column(name = "project_uid") public String projectUid = null;
    @Column(name = "date_created") public Date dateCreated = null;
    @Column(name = "date_updated") public Date dateUpdated = null;

    public Project project = null;

    /**
     * Cache for getImageUri, plus the status, draft and date it was built from; these fields are
     * neither persisted nor copied.
     */
    private String snapshotImageUri = null;
    private int    statusOld = STATUS_UNKNOWN;
    private boolean draftOld = false;
    private long   dateUpdatedOld = 0;

    public Snapshot(){
    }

    /**
     * Copies the persisted fields except folderChanged and leaves project and the image cache
     * unset, so the copy builds its URI on first use.
     */
    public Snapshot(Snapshot source){
        super(source);
        this.taskId = source.taskId;
        this.folderId = source.folderId;
        this.number = source.number;
        this.width = source.width;
        this.draft = source.draft;
        this.status = source.status;
        this.projectUid = source.projectUid;
        this.dateCreated = source.dateCreated;
        this.dateUpdated = source.dateUpdated;
    }

    public String getImageUri(){
        // A null update date counts as 0, which selects query parameters from draft, finished
        // state and creation time instead of a version stamp.
        long dateUpdated = this.dateUpdated == null ? 0 : this.dateUpdated.getTime();
        if(snapshotImageUri == null || statusOld != status || draftOld != draft || dateUpdated != dateUpdatedOld){
            String params;
            if(dateUpdated == 0){
                params = "draft=" + (draft ? 1 : 0) + "&finished=" + (status == STATUS_FINISHED ? 1 : 0) + "&cdate=" + (dateCreated == null ? 0 : dateCreated.getTime());
                dateUpdatedOld = 0;
            }else{
                params = "v=" + dateUpdated;
            }
            // projectUid must have at least 10 characters; uid abcdefghijkl with number 3 and
            // update time 1000 ends in abcde/fghij/abcdefghijkl_3.jpg?v=1000.
            snapshotImageUri = com.obrera.library.api.ServerAddress.file("files/s/") +
                    projectUid.substring(0, 5) + "/" + projectUid.substring(5, 10) + "/" +
                    projectUid + "_" + number + ".jpg" + "?" + params;
            statusOld = status;
            draftOld = draft;
        }
        return snapshotImageUri;
    }

    /**
     * Only this setter raises folderChanged; assigning folderId directly leaves the flag as it
     * was.
     */
    @Override
    public void setFolderId(long folderId) {
        this.folderId = folderId;
        this.folderChanged = true;
    }

    /**
     * Draft takes precedence; a snapshot that is neither draft nor finished has no variant.
     */
    @Override
    public RenderVariant getRenderVariant() {
        return draft ? RenderVariant.DRAFT : status == STATUS_FINISHED ? RenderVariant.HD : null;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getTitle() {
        return project != null ? project.title : null;
    }
}
