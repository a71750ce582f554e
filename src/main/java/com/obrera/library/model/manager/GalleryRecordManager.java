package com.obrera.library.model.manager;

import android.os.Bundle;

import com.obrera.library.api.ObreRa;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.rx.RxUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * Records of the public gallery, read from the server's feed.
 */
@Singleton
public class GalleryRecordManager {

    @Inject Lazy<ObreRa> api;
    @Inject Lazy<BuiltInDataManager> builtInDataManager;

    @Inject
    public GalleryRecordManager() {
    }

    /**
     * The record of the given type whose page address is url; emits null when there is none.
     */
    public Observable<GalleryRecord> get(String type, String url) {
        // The request runs on a background thread. A missing "items" array or any failure reaches
        // the subscriber through onError.
        return RxUtils.background(subscriber -> {
            try {
                final GalleryRecord[] records = convert(api.get().galleryByUrl(type, url).object.getJSONArray("items"));
                // Only the first matching record is used; an empty result emits null rather than
                // an error.
                subscriber.onNext(records.length == 0 ? null : records[0]);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The page of records of the filter that follows the record with id last (the first page for
     * a null last); an empty page is the end of the list.
     */
    public Observable<GalleryRecord[]> get(ListFilter filter, String last) {
        return RxUtils.background(subscriber -> {
            try {
                subscriber.onNext(convert(api.get().gallery(filter.type, last, filter.list, filter.tag, filter.sortBy).object.getJSONArray("items")));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    private GalleryRecord[] convert(JSONArray items) throws JSONException {
        final GalleryRecord[] records = new GalleryRecord[items.length()];
        for (int i = 0; i < records.length; i++) {
            final JSONObject item = items.getJSONObject(i);
            final JSONArray tags = item.optJSONArray("tags");
            // A record without tags gets an empty id array rather than null.
            final long[] tagIds = new long[tags == null ? 0 : tags.length()];
            for (int j = 0; j < tagIds.length; j++) {
                tagIds[j] = tags.getLong(j);
            }
            final JSONArray sizes = item.optJSONArray("imageSizes");
            final int[] imageSizes = new int[sizes == null ? 0 : sizes.length()];
            for (int j = 0; j < imageSizes.length; j++) {
                imageSizes[j] = sizes.getInt(j);
            }
            // The required fields use getString, so one record without them fails the whole page.
            // Missing counts read as 0 and a missing title as "".
            records[i] = new GalleryRecord(item.getString("type"), item.getString("id"), item.getString("hash"),
                    item.getString("uri"), item.getString("imageUri"), item.optString("title"),
                    item.optLong("totalViews"), item.optLong("totalLikes"), item.optLong("totalComments"),
                    builtInDataManager.get().getTags(tagIds), imageSizes);
        }
        return records;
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
            // The tag is read only when its key is present, because getLong would give 0 for a
            // missing key instead of null.
            this(bundle.getString("type"), bundle.getString("sort_by"), bundle.getString("list"),
                    bundle.containsKey("tag") ? bundle.getLong("tag") : null);
        }

        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("sort_by", sortBy);
            bundle.putString("list", list);
            // A null tag writes no key, so rebuilding from the bundle gives null again.
            if (tag != null) {
                bundle.putLong("tag", tag);
            }
            return bundle;
        }
    }
}
