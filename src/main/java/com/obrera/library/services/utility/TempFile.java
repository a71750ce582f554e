package com.obrera.library.services.utility;

import java.io.File;
import java.io.IOException;

public class TempFile {

    private TempFile() {
    }

    /**
     * Creates a new empty file named prefix + random digits + "." + suffix in the directory.
     */
    public static File create(String prefix, String suffix, File directory) throws IOException {
        // The dot is added here, so suffix is passed without one. File.createTempFile rejects a
        // prefix shorter than three characters.
        return File.createTempFile(prefix, "." + suffix, directory);
    }
}
