/*
 * Immutable gallery entry with counters, tags, a thumbnail base URI and the pixel widths available
 * for it. It round-trips through an Android Bundle, storing tags only as ids. getImageSize picks a
 * width under a limit, and getImageUri turns it into a file name whose pattern depends on type.
 */
package com.obrera.library.model;

import android.graphics.PointF;
import android.os.Bundle;

import com.obrera.library.model.manager.builtin.BuiltInDataManager;

public class GalleryRecord {
    public final String type;
    public final String id;
    public final String hash;
    public final String uri;
    public final String title;
    public final long   totalViews;
    public final long   totalLikes;
    public final long   totalComments;
    public final Tag[] tags;

    private final String imageUri;
    private final int[] imageSizes;

    public GalleryRecord(
            String type,
            String id,
            String hash,
            String uri,
            String imageUri,
            String title,
            long   totalViews,
            long   totalLikes,
            long   totalComments,
            Tag[] tags,
            int[] imageSizes
    ){
        this.type = type;
        this.id = id;
        this.hash = hash;
        this.uri = uri;
        this.totalViews = totalViews;
        this.totalLikes = totalLikes;
        this.totalComments = totalComments;
        this.tags = tags;
        this.imageUri = imageUri;
        this.imageSizes = imageSizes;
        this.title = title;
    }

    /**
     * Reverses toBundle; the tag ids are turned back into Tag objects by the data manager, so the
     * bundle never holds the tags themselves.
     */
    public GalleryRecord(Bundle data, BuiltInDataManager dataManager){
        this.type  = data.getString("type");
        this.id = data.getString("id");
        this.hash = data.getString("hash");
        this.uri = data.getString("uri");
        this.title = data.getString("title");
        this.totalViews = data.getLong("totalViews");
        this.totalLikes = data.getLong("totalLikes");
        this.totalComments = data.getLong("totalComments");
        this.tags = dataManager.getTags(data.getLongArray("tags"));
        this.imageUri = data.getString("imageUri");
        this.imageSizes = data.getIntArray("imageSizes");
    }

    /**
     * tags must be non-null; only each tag's id is stored.
     */
    public Bundle toBundle(){
        long[] tagIds = new long[tags.length];
        for (int i = 0; i < tagIds.length; i++) {
            tagIds[i] = tags[i].id;
        }

        Bundle data = new Bundle();

        data.putString("type", type);
        data.putString("id", id);
        data.putString("hash", hash);
        data.putString("uri", uri);
        data.putString("title", title);
        data.putLong("totalViews", totalViews);
        data.putLong("totalLikes", totalLikes);
        data.putLong("totalComments", totalComments);
        data.putLongArray("tags", tagIds);
        data.putString("imageUri", imageUri);
        data.putIntArray("imageSizes", imageSizes);

        return data;
    }

    /**
     * With sizes {300, 600, 900} and a limit of 700 this yields 600 by 600. A width of 300 gets
     * height 225, and a null limit or an empty size list falls back to 900 by 675.
     */
    public PointF getImageSize(Integer size) {
        Integer sizeFinal = getImageSizeInternal(size);
        if(sizeFinal == null){
            return new PointF(900, 675);
        }
        return new PointF(sizeFinal, sizeFinal == 300? 225 : sizeFinal);
    }

    /**
     * For type projects the width follows a dot and defaults to 200 when size is null. For other
     * types, width 900 or a null size adds nothing, so base "abc" with width 600 gives
     * "abc_600.jpg".
     */
    public String getImageUri(PointF size) {
        StringBuilder uri = new StringBuilder(imageUri);
        if("projects".equals(type)){
            uri.append(".").append(size == null? 200 : (int)size.x);
        }else if(size != null && size.x != 900) {
            uri.append("_").append((int)size.x);
        }
        uri.append(".jpg");
        return uri.toString();
    }

    /**
     * Starts from the first entry, so when every width exceeds maxSize the first width is returned
     * rather than null.
     */
    private Integer getImageSizeInternal(Integer maxSize){
        if(maxSize == null || imageSizes.length == 0) {
            return null;
        }
        int size = imageSizes[0];
        for (int imageSize : imageSizes) {
            if (imageSize <= maxSize) {
                size = Math.max(size, imageSize);
            }
        }
        return size;
    }

    /**
     * Builds the public gallery page address, using the path segment floorplans for type projects
     * and the type itself otherwise.
     */
    public String getUri() {
        return "https://obrera.com/gallery/" + ("projects".equals(type) ? "floorplans" : type) + "/" + uri;
    }
}
