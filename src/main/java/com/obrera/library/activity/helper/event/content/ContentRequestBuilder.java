package com.obrera.library.activity.helper.event.content;

import android.os.Bundle;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.gallery.GalleryPager;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.application.Application;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects;
import com.squareup.otto.Bus;

/**
 * Builds a ContentRequest and posts it on the bus.
 */
public class ContentRequestBuilder {

    private final Class<? extends FragmentController> fragmentClass;
    private final Bundle arguments;
    private ContentRequest previous = null;

    public ContentRequestBuilder(Class<? extends FragmentController> fragmentClass, Bundle arguments) {
        this.fragmentClass = fragmentClass;
        // A null bundle becomes an empty one, so the setters below can always write into it.
        this.arguments = arguments == null ? new Bundle() : arguments;
    }

    /**
     * Opens a project in the 2D or 3D editor; a gallery record, when given, is passed along, and a
     * project that is not editable opens read-only.
     */
    public ContentRequestBuilder(Project project, boolean mode3D, GalleryRecord galleryRecord, boolean editable) {
        // The project id travels as a string, and read_only is the inverse of editable.
        this(mode3D ? Project3D.class : Project2D.class, new Bundle());
        arguments.putString("id", String.valueOf(project.getId()));
        arguments.putString("project_title", project.title);
        arguments.putBoolean("read_only", !editable);
        if (galleryRecord != null) {
            arguments.putBundle("gallery_record", galleryRecord.toBundle());
        }
    }

    /**
     * Opens the gallery pager on a record, listing the records of the filter starting at
     * recordFirst.
     */
    public ContentRequestBuilder(GalleryRecord record, GalleryRecordManager.ListFilter filter, GalleryRecord recordFirst) {
        // All three records are required, because each one's toBundle is called directly.
        this(GalleryPager.class, new Bundle());
        arguments.putBundle("record", record.toBundle());
        arguments.putBundle("filter", filter.toBundle());
        arguments.putBundle("record_first", recordFirst.toBundle());
    }

    public ContentRequestBuilder setPrevious(ContentRequest previous) {
        this.previous = previous;
        return this;
    }

    public ContentRequestBuilder setPrevious(ContentRequestBuilder previous) {
        // The builder is built now, so later changes to it are not seen here.
        return setPrevious(previous == null ? null : previous.build());
    }

    /**
     * Back from the new screen returns to the screen shown now.
     */
    public ContentRequestBuilder setPreviousActive(MenuManager menuManager) {
        // The active request is read at call time.
        return setPrevious(menuManager.getActiveEvent());
    }

    public ContentRequestBuilder setProjectOpenData(StatisticsEventProjects.ProjectOpenedSource source, boolean created) {
        // A null source is stored as null rather than failing.
        arguments.putString("source", source == null ? null : source.name());
        arguments.putBoolean("created", created);
        return this;
    }

    /**
     * Every build shares the same argument bundle, so setters called afterwards also change
     * requests built earlier.
     */
    public ContentRequest build() {
        return new ContentRequest(new ContentRequest.Content(fragmentClass, arguments), previous);
    }

    public void request() {
        // Builds a fresh request on each call.
        Application.get(Bus.class).post(build());
    }
}
