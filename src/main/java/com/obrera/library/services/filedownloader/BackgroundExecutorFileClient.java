package com.obrera.library.services.filedownloader;

import android.app.Application;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient;
import com.obrera.library.services.download.DownloadUri;
import com.obrera.library.services.download.DownloadUriManager;
import com.obrera.library.services.exceptions.ErrorMessageException;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Downloads files through the background executor service, trying the mirrors in order.
 */
@Singleton
public class BackgroundExecutorFileClient extends BackgroundExecutorClient<BackgroundExecutorFileMessage, BackgroundExecutorFileMessage> {

    private final Application context;

    @Inject
    public BackgroundExecutorFileClient(Application context) {
        super(context);
        this.context = context;
    }

    /**
     * Downloads to the file and checks its hash; returns the file, or throws the download error
     * (an ErrorMessageException carrying the service's message, or an IOException on no answer
     * within the timeout).
     */
    public File load(DownloadUri[] uris, File file, String hash, long timeout) throws Throwable {
        // The lambda runs once for each mirror it is given.
        return DownloadUriManager.INSTANCE.load(context, uris, uri -> {
            final long id = getNextMessageId();
            // A negative id means the service is not connected, and the mirror is not tried.
            if (id < 0) {
                throw new IOException("Background service not available");
            }

            final BackgroundExecutorFileMessage response = load(new BackgroundExecutorFileMessage(id, uri.getUri(), file, hash), timeout);
            // Null means no answer within the timeout.
            if (response == null) {
                throw new IOException("Download timeout: " + uri.getUri());
            }
            // A nonzero error is the service's failure; a null message becomes empty text.
            if (response.error != 0) {
                throw new ErrorMessageException(response.error, response.errorMessage == null ? "" : response.errorMessage);
            }
            return file;
        });
    }

    @Override
    protected BackgroundExecutorFileMessage loadResponse(BackgroundExecutorFileMessage message) {
        // The answer is the message itself, handed back as it is.
        return message;
    }
}
