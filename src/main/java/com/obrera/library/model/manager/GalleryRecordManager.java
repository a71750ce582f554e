package com.obrera.library.model.manager;

import android.os.Bundle;

import com.obrera.library.model.GalleryRecord;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * Records of the public gallery, read from the server's feed.
 */
@Singleton
public class GalleryRecordManager {

    @Inject
    public GalleryRecordManager() {
    }

    /**
     * The record of the given type whose page address is url; emits null when there is none.
     */
    public Observable<GalleryRecord> get(String type, String url) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Which records a gallery list shows: the feed type, its sort order, an optional list name and
     * an optional tag.
     */
    public static class ListFilter {

        public final String type;
        public final String sortBy;
        public final String list;
        public final Long tag;

        public ListFilter(String type, String sortBy, String list, Long tag) {
            this.type = type;
            this.sortBy = sortBy;
            this.list = list;
            this.tag = tag;
        }

        public ListFilter(Bundle bundle) {
            this(bundle.getString("type"), bundle.getString("sort_by"), bundle.getString("list"),
                    bundle.containsKey("tag") ? bundle.getLong("tag") : null);
        }

        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("sort_by", sortBy);
            bundle.putString("list", list);
            if (tag != null) {
                bundle.putLong("tag", tag);
            }
            return bundle;
        }
    }
}
