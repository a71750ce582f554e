// Stand-in for WebPBackport (de.marcreichelt.webp_backport, a native WebP decoder for old Android
// releases, not served): the platform decodes WebP itself, so the library is never used and
// decoding goes through BitmapFactory.
package de.marcreichelt.webp_backport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WebPBackport {

    public static boolean isLibraryUsed() {
        return false;
    }

    public static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
