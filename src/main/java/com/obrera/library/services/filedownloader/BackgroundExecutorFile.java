/*
 * Downloads one file described by a BackgroundExecutorFileMessage and installs it only when its
 * hash matches the expected one. Data streams from an HTTP connection into a temp file beside the
 * target. The temp file is hashed with Crypt and then renamed onto the target. Results come back
 * as a returned message rather than an exception: the same message on success, or a copy carrying
 * an error resource and its text.
 */
package com.obrera.library.services.filedownloader;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutor;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;
import com.obrera.library.services.utility.System;
import com.obrera.library.services.utility.TempFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class BackgroundExecutorFile implements BackgroundExecutor<BackgroundExecutorFileMessage> {
    @Override
    public void startup(Context context) {}

    @Override
    public boolean canConsume(BackgroundExecutorMessage message) {
        return message instanceof BackgroundExecutorFileMessage;
    }

    @Override
    public BackgroundExecutorFileMessage consume(Context context, BackgroundExecutorFileMessage message) {
        // Declared before the try so the finally block can close, disconnect and delete whatever
        // was opened, whichever step failed.
        InputStream        inputStream        = null;
        FileOutputStream   fileOutputStream   = null;
        HttpURLConnection  httpUrlConnection  = null;
        File               tempFile           = null;

        try {
            // A missing expected hash fails before any directory, connection or file is touched,
            // because the download could not be verified.
            if (message.fileHash == null) {
                throw new IOException("Empty file hash for file: " + message.file.getAbsolutePath());
            }


            File directory = message.file.getParentFile();
            // Failure only counts when the directory does not exist and mkdirs cannot create it
            // and its missing ancestors.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create directory: " + directory.getAbsolutePath());
            }

            // Failures of the free-space check itself are swallowed; a low-space result stops the download.
            try {
                if(!System.hasFreeSpaceToDownload(directory)) {
                    // This wording contains the phrase that ErrorMessageException.isOutOfFreeSpace
                    // searches for.
                    throw new IOException("Not enough free space for file: " + message.file.getAbsolutePath());
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception ignored) {
            }

            httpUrlConnection = System.openConnectionData(message.uri);

            try {
                // The temp file lives in the target's own directory, so the final renameTo moves
                // it within that directory.
                tempFile = TempFile.create("temp", "file", directory);
            } catch (Throwable e) {
                throw new IOException("Cannot create temp file: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }

            try {
                fileOutputStream = new FileOutputStream(tempFile);
            } catch (Throwable e) {
                throw new IOException("Cannot open temp file: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }

            try {
                // Failures opening or reading the stream return an error_network message instead
                // of throwing, so they are not reported as download failures.
                inputStream = httpUrlConnection.getInputStream();
            } catch (Throwable e) {
                return createErrorNetwork(message, httpUrlConnection, e, "open");
            }

            try {
                IOUtils.copy(inputStream, fileOutputStream);
            } catch (Throwable e) {
                return createErrorNetwork(message, httpUrlConnection, e, "read");
            }

            String hash;

            try {
                hash = Crypt.hash(tempFile);
            } catch (Throwable e) {
                throw new IOException("File check failed: " + e.getMessage());
            }

            // A mismatch throws, and the finally block then deletes the temp file, so a corrupted
            // download never replaces the target.
            if (!message.fileHash.equals(hash)) {
                throw new IOException("Downloaded file was corrupted: " + message.file.getAbsolutePath() + ", hash - " + hash + " (" + message.fileHash + ")");
            }

            if (message.file.isFile()) {
                //Delete file if already exists - cause renameTo not work with existing file
                if (!message.file.delete()) {
                    throw new IOException("Cannot rename to file: " + message.file.getAbsolutePath());
                }
            }
            if (tempFile.renameTo(message.file) == false) {
                throw new IOException("Cannot rename to file: " + message.file.getAbsolutePath());
            }
            return message;
        } catch (Throwable e) {
            // Every thrown failure, including the IOExceptions above, ends here as
            // error_file_download_failed with the exception text as its argument.
            return new BackgroundExecutorFileMessage(message, R.string.error_file_download_failed, e.getMessage());
        } finally {
            IOUtils.closeQuietly(inputStream, fileOutputStream);

            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }

            // Runs on success too; after a successful rename the temp path no longer exists, so
            // nothing is deleted.
            FileUtils.deleteQuietly(tempFile);
        }

    }

    /**
     * Builds the network-error argument. For example, a read failing with an IOException whose
     * text is "x", after a response of 503 Service Unavailable, gives "(read, 503 - Service
     * Unavailable, IOException, x)". If getResponseCode throws, the code part stays "no response".
     */
    private BackgroundExecutorFileMessage createErrorNetwork(BackgroundExecutorFileMessage message, HttpURLConnection httpUrlConnection, Throwable throwable, String on) {
        String responseCode = "no response";
        try {
            responseCode = String.valueOf(httpUrlConnection.getResponseCode());
            responseCode += " - " + httpUrlConnection.getResponseMessage();
        } catch (Throwable ignore) {
        }
        return new BackgroundExecutorFileMessage(
                message,
                R.string.error_network,
                "(" + on + ", " + responseCode + ", " + throwable.getClass().getSimpleName() + ", " + throwable.getMessage() + ")"
        );
    }

    @Override
    public void cleanup(BackgroundExecutorFileMessage message) {
    }
}
