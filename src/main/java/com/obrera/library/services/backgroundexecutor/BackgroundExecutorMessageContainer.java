/*
 * Wraps a background message so it can cross a Binder boundary as a Parcelable, writing an int
 * type tag before the message's own fields. CREATOR reads the tag back to choose the matching
 * message constructor, so the tag values and the write/read order must stay in step on both sides.
 */
package com.obrera.library.services.backgroundexecutor;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmapMessage;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileMessage;

public class BackgroundExecutorMessageContainer implements Parcelable {
    private static final int MESSAGE_BITMAP = 0;
    private static final int MESSAGE_FILE = 1;

    /**
     * response is not written to the parcel; the sending side fills it in locally when the reply
     * with the matching id arrives.
     */
    public BackgroundExecutorMessageContainer response = null;

    public static final Creator<BackgroundExecutorMessageContainer> CREATOR = new Creator<BackgroundExecutorMessageContainer>() {
        @Override
        public BackgroundExecutorMessageContainer createFromParcel(Parcel source) {
            BackgroundExecutorMessage message;

            // Any tag other than the bitmap or file tag aborts unmarshalling with a
            // RuntimeException.
            switch (source.readInt()) {
                case MESSAGE_BITMAP:
                    message = new BackgroundExecutorBitmapMessage(source);
                    break;
                case MESSAGE_FILE:
                    message = new BackgroundExecutorFileMessage(source);
                    break;
                default:
                    throw new RuntimeException("Invalid message");
            }

            return new BackgroundExecutorMessageContainer(message);
        }

        @Override
        public BackgroundExecutorMessageContainer[] newArray(int size) {
            return new BackgroundExecutorMessageContainer[size];
        }
    };
    public final BackgroundExecutorMessage message;

    public BackgroundExecutorMessageContainer(BackgroundExecutorMessage message) {
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int type;
        // Only these two concrete message types can be sent; any other type throws before anything
        // is written.
        if (this.message instanceof BackgroundExecutorBitmapMessage) {
            type = MESSAGE_BITMAP;
        } else if (this.message instanceof BackgroundExecutorFileMessage) {
            type = MESSAGE_FILE;
        } else {
            throw new RuntimeException("Invalid message");
        }

        dest.writeInt(type);

        this.message.writeToParcel(dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
