package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.model.manager.GalleryRecordManager;

/**
 * The public gallery of projects: the gallery grid with projects as its default records.
 */
public class GalleryProjects extends GallerySnapshots {

    /**
     * Only the default changes here; a "filter" argument still takes precedence over this list.
     */
    @Override
    protected GalleryRecordManager.ListFilter getDefaultListFilter() {
        return new GalleryRecordManager.ListFilter("projects", null, null, null);
    }
}
