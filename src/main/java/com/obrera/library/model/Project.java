/*
 * Persisted project row in the projects table, holding a title, a folder id, serialized data bytes
 * and both server and local update dates. Its JSON uid is read from "hash" rather than the default
 * "id".
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "projects")
public class Project extends SynchronizedModel implements SynchronizedModelWithUpdateDate {

    @Column(name = "title") public String title = null;
    @Column(name = "folder") public long folderId = 0;
    @Column(name = "date_updated") public Date dateUpdated = null;
    @Column(name = "date_updated_locally") public Date dateUpdatedLocally = null;
    @Column(name = "data") public byte[] data = null;
    @Column(name = "modified_locally_data") public boolean modifiedLocallyData = false;

    public Project(){
    }

    /**
     * Deep copy: the dates and the data array are duplicated, so edits to the copy leave the
     * source untouched. source.data must be non-null, and uid, modifiedLocally and deleted come
     * from the superclass copy.
     */
    public Project(Project source){
        super(source);
        this.title = source.title;
        this.folderId = source.folderId;
        this.dateUpdated = source.dateUpdated == null ? null : new Date(source.dateUpdated.getTime());
        this.dateUpdatedLocally = source.dateUpdatedLocally == null ? null : new Date(source.dateUpdatedLocally.getTime());
        this.data = source.data.clone();
        this.modifiedLocallyData = source.modifiedLocallyData;
    }

    /**
     * The local edit date wins over the synchronized one when it is present.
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

    @Override
    public String getJSONUidField() {
        return "hash";
    }
}
