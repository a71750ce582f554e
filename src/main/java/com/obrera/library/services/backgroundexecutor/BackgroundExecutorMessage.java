package com.obrera.library.services.backgroundexecutor;

import android.os.Parcel;

/**
 * Base of the messages passed to and from the background executor service; the id pairs an
 * answer with its request. Subclasses write their fields after the id and read them in the same
 * order in their Parcel constructor.
 */
public abstract class BackgroundExecutorMessage {

    public final long id;

    public BackgroundExecutorMessage(long id) {
        this.id = id;
    }

    public BackgroundExecutorMessage(Parcel parcel) {
        // Read first because writeToParcel writes the id before the subclass fields.
        this.id = parcel.readLong();
    }

    public void writeToParcel(Parcel parcel) {
        parcel.writeLong(id);
    }
}
