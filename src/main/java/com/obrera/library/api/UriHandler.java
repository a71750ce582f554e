/*
 * Classifies an incoming Uri by its path against gallery and editor patterns and extracts
 * identifiers from it. The gallery patterns accept an optional leading segment of one to three
 * lowercase letters. getProjectHash tries, in order, a "key" query on an editor or view path, a
 * floor-plan gallery path resolved through GalleryRecordManager, and an "/api/project/" path. It
 * always emits one value, which is null when nothing matches.
 */
package com.obrera.library.api;

import android.content.Context;
import android.net.Uri;

import com.obrera.library.R;
import com.obrera.library.model.manager.GalleryRecordManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

public class UriHandler {

    /**
     * Matches "/gallery" or "/en/gallery/", for example, but not "/gallery/ideas".
     */
    private static final Pattern PATTERN_GALLERY = Pattern.compile("^(/[a-z]{1,3}|)/gallery/?$");
    private static final Pattern PATTERN_GALLERY_SNAPSHOTS = Pattern.compile("^(/[a-z]{1,3}|)/gallery/ideas/(.+)$");
    private static final Pattern PATTERN_GALLERY_FLOOR_PLANS = Pattern.compile("^(/[a-z]{1,3}|)/gallery/floorplans/(.+)$");

    private Pattern patternEditor = null;

    private final Uri uri;

    public UriHandler(Uri uri) {
        this.uri = uri;
    }

    public boolean isGalleryUri() {
        String path = uri.getPath();
        return path != null && PATTERN_GALLERY.matcher(path).find();
    }

    public boolean isGalleryTypeUri(String type) {
        String path = uri.getPath();
        // The "projects" type is served under the "floorplans" path segment; the type text becomes
        // part of the regex.
        String pattern = "projects".equals(type) ? "floorplans" : type;
        return path != null && Pattern.compile("^(/[a-z]{1,3}|)/gallery/" + pattern + "/?$").matcher(path).find();
    }

    public String getSnapshotUri() {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        Matcher matcher = PATTERN_GALLERY_SNAPSHOTS.matcher(path);
        if (!matcher.find()) {
            return null;
        }
        // Only the first segment after "ideas/" is used, so "/gallery/ideas/abc/def" yields "abc".
        String[] parts = matcher.group(2).split("/");
        return parts.length > 0 ? parts[0] : null;
    }

    /**
     * Compiled on first use and cached for this handler. An empty b2b id allows the optional short
     * prefix; otherwise the path must start with "/app/" followed by that id.
     */
    private Pattern getPatternEditor(Context context) {
        if (patternEditor == null) {
            String b2bId = context.getString(R.string.obrera_b2b_id);
            patternEditor = Pattern.compile("^" + (b2bId.isEmpty() ? "(/[a-z]{1,3}|)" : "/app/" + b2bId) + "/(editor|view)/?$");
        }
        return patternEditor;
    }

    public Observable<String> getProjectHash(Context context, GalleryRecordManager galleryRecordManager) {

        String projectParam = uri.getQueryParameter("key");
        // A non-empty key on an editor or view path is returned directly, with no lookup.
        if (projectParam != null && !projectParam.isEmpty() && getPatternEditor(context).matcher(uri.getPath()).find()) {
            return Observable.just(projectParam);
        }

        String path = uri.getPath();
        if (path == null) {
            return Observable.just(null);
        }

        Matcher matcher = PATTERN_GALLERY_FLOOR_PLANS.matcher(path);
        if (matcher.find()) {
            String[] parts = matcher.group(2).split("/");
            if (parts.length < 1) {
                return Observable.just(null);
            }
            // The first segment names a gallery record under "projects"; its hash is emitted, or
            // null if there is no record.
            return galleryRecordManager.get("projects", parts[0]).flatMap(record -> Observable.just(record == null ? null : record.hash));
        }

        // Everything after the prefix is returned, including any further slashes.
        if (path.startsWith("/api/project/")) {
            // the hash follows the "/api/project/" prefix (13 characters)
            return Observable.just(path.substring(13));
        }

        // A null item is emitted, not an empty stream, so subscribers always receive exactly one
        // value.
        return Observable.just(null);
    }
}
