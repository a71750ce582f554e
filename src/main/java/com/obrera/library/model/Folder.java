/*
 * Persisted folder row in the folders table, synchronized like the other models and typed by the
 * TYPE_ constants as holding projects or snapshots.
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "folders")
public class Folder extends SynchronizedModel implements SynchronizedModelWithUpdateDate {
    
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PROJECTS = 1;
    public static final int TYPE_SNAPSHOTS = 2;

    @Column(name = "title") public String title = null;
    @Column(name = "parent_id") public long parentId;
    /**
     * Holds one of the TYPE_ constants; TYPE_UNKNOWN is 0, the int default.
     */
    @Column(name = "type") public int type;
    @Column(name = "date_updated") public Date dateUpdated = null;
    @Column(name = "date_updated_locally") public Date dateUpdatedLocally = null;

    /**
     * Shows the local edit date when one is recorded, otherwise the date from synchronization.
     */
    public Date getDateUpdatedForUser(){
        return dateUpdatedLocally == null ? dateUpdated : dateUpdatedLocally;
    }

    @Override
    public Date getDateUpdated() {
        return dateUpdated;
    }

    @Override
    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
