/*
 * Request and result message for a single file download, passed through the background executor as
 * a parcel. A request holds an id, a source URI, a target file and an expected hash, with error 0;
 * a result copies those and adds an error resource id and text.
 */
package com.obrera.library.services.filedownloader;

import android.os.Parcel;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;

import java.io.File;

public class BackgroundExecutorFileMessage extends BackgroundExecutorMessage {
    public final String uri;
    public final File file;
    public final String fileHash;
    public final int error;
    public final String errorMessage;

    @SuppressWarnings("WeakerAccess")
    public BackgroundExecutorFileMessage(Parcel parcel) {
        super(parcel);
        this.uri = parcel.readString();
        this.file = new File(parcel.readString());
        this.fileHash = parcel.readString();
        this.error = parcel.readInt();
        this.errorMessage = parcel.readString();
    }

    /**
     * Builds a result under the same id, keeping uri, file and hash and replacing only the error
     * fields.
     */
    public BackgroundExecutorFileMessage(BackgroundExecutorFileMessage message, int error, String errorMessage) {
        super(message.id);
        this.uri = message.uri;
        this.file = message.file;
        this.fileHash = message.fileHash;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public BackgroundExecutorFileMessage(long id, String uri, File file, String fileHash) {
        super(id);

        this.uri = uri;
        this.file = file;
        this.fileHash = fileHash;
        // Zero means no error.
        this.error = 0;
        this.errorMessage = null;
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        super.writeToParcel(parcel);
        parcel.writeString(uri);
        // The file is stored as its absolute path and rebuilt with new File when read back.
        parcel.writeString(file.getAbsolutePath());
        parcel.writeString(fileHash);
        parcel.writeInt(error);
        parcel.writeString(errorMessage);
    }
}
