/*
 * Carries one bitmap job across a Parcel. A request holds source, uri, target size, cache expiry
 * and post-process data, and a reply holds either an error text or the loaded width, height and
 * byte count. The post-process object travels as a Bundle of its class name and its getData
 * result. BackgroundExecutorBitmap rebuilds it from that Bundle by reflection.
 */
package com.obrera.library.services.bitmaploader.background;

import android.os.Bundle;
import android.os.Parcel;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;

public class BackgroundExecutorBitmapMessage extends BackgroundExecutorMessage {

    final static int STATE_LOADING = 1;
    final static int STATE_LOADED = 2;
    final static int STATE_CLEANED = 3;

    public final long cacheExpire;
    public final int width, height, source, size;
    public final String uri, error;
    public final Bundle postProcessData;

    public BackgroundExecutorBitmapMessage(long id, String error) {
        // Reply messages set source to 0, uri to null and cacheExpire to 1.
        this(id, 0, null, 0, 0, 1L, error, 0, null);
    }

    public BackgroundExecutorBitmapMessage(long id, int width, int height, int size) {
        this(id, 0, null, width, height, 1L, null, size, null);
    }

    public BackgroundExecutorBitmapMessage(long id, int source, String uri, int width, int height, long cacheExpire, PostProcess postProcess) {
        this(id, source, uri, width, height, cacheExpire, null, 0, createPostProcessData(postProcess));
    }

    private BackgroundExecutorBitmapMessage(long id, int source, String uri, int width, int height, long cacheExpire, String error, int size, Bundle postProcessData) {
        super(id);
        this.source = source;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.cacheExpire = cacheExpire;
        this.error = error;
        this.size = size;
        this.postProcessData = postProcessData;
    }

    public BackgroundExecutorBitmapMessage(Parcel data) {
        super(data);
        // Fields are read in exactly the order writeToParcel writes them after the superclass
        // fields. Changing one side without the other misreads every later field.
        source = data.readInt();
        uri = data.readString();
        width = data.readInt();
        height = data.readInt();
        cacheExpire = data.readLong();
        error = data.readString();
        size = data.readInt();
        postProcessData = data.readBundle();
    }

    @Override
    public void writeToParcel(Parcel data) {
        super.writeToParcel(data);
        data.writeInt(source);
        data.writeString(uri);
        data.writeInt(width);
        data.writeInt(height);
        data.writeLong(cacheExpire);
        data.writeString(error);
        data.writeInt(size);
        data.writeBundle(postProcessData);
    }

    private static Bundle createPostProcessData(PostProcess postProcess) {
        if (postProcess == null) return null;

        final Bundle bundle = new Bundle();
        // The class is stored by name, so it needs a public constructor taking a Bundle, which
        // receives the getData result.
        bundle.putString("class", postProcess.getClass().getName());
        bundle.putBundle("data", postProcess.getData());
        return bundle;
    }
}
