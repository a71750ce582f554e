package com.obrera.library.services.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Gives other apps read access to files this app shares (exported projects, images). Its
 * authority is the package name + ".publicfileprovider"; the shared directories are listed in
 * res/xml/public_file_paths.xml.
 */
public class PublicFileProvider extends FileProvider {

    /**
     * Must match the authority declared for this provider in the manifest.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".publicfileprovider";
    }

    public static Uri getUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException for a file outside the configured
        // directories.
        return getUriForFile(context, getAuthority(context), file);
    }
}
