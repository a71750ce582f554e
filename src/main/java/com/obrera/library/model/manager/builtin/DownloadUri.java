/*
 * Builds download addresses by joining a relative path onto each mirror root, then passes them in
 * order to a loader until one succeeds. If the network check in ErrorMessageException accepts a
 * root's failure, that root is disabled for fifteen minutes in a static map shared across calls,
 * and later calls skip it. Any other failure is rethrown at once.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.application.Application;
import com.obrera.library.services.utility.ErrorMessageException;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class DownloadUri {

    public static class DownloadUriError extends Exception {
        private DownloadUriError(Throwable e) {
            super(e);
        }
    }

    public static class DownloadUriErrorEmpty extends Exception {
    }

    public static class DownloadUriErrorNoValidMirrors extends Exception {
    }

    public interface DownloadUriLoader<T> {
        T load(final DownloadUri downloadUri) throws Throwable;
    }

    /**
     * Maps each root to the time, in milliseconds, when it was disabled. Access is guarded by
     * synchronizing on the map itself.
     */
    private final static Map<String, Long> disabledMirrors = new HashMap<>();

    public final String root;
    public final String uri;

    private DownloadUri(String root, String uri) {
        this.root = root;
        // A slash is inserted only when the root lacks one: root "a" with path "b" gives "a/b",
        // and root "a/" gives the same.
        this.uri = root + (root.endsWith("/") ? "" : "/") + uri;
    }

    public static DownloadUri[] get(Datafile datafile, String uri) {
        return get(datafile, uri, new String[0]);
    }

    public static DownloadUri[] get(Datafile datafile, String uri, String[] defaultRoots) {
        // A null datafile falls back to defaultRoots. The two-argument form passes no roots,
        // producing an empty array that load rejects.
        return get(datafile != null ? datafile.uris : defaultRoots, uri);
    }

    private static DownloadUri[] get(String[] roots, String uri) {

        // A null path yields null rather than an array, and load rejects that with
        // DownloadUriErrorEmpty as well.
        if (uri == null) return null;

        final DownloadUri[] result = new DownloadUri[roots.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DownloadUri(roots[i], uri);
        }
        return result;
    }

    private static void setDisabled(DownloadUri downloadUri) {
        synchronized (disabledMirrors) {
            disabledMirrors.put(downloadUri.root, System.currentTimeMillis());
        }
    }

    private static boolean isDisabled(DownloadUri downloadUri) {
        // 1000 × 60 × 15 = 900000 ms, counted from when the root was disabled.
        long timeout = 1000 * 60 * 15;

        synchronized (disabledMirrors) {
            return disabledMirrors.containsKey(downloadUri.root) && (System.currentTimeMillis() - disabledMirrors.get(downloadUri.root)) < timeout;
        }
    }

    public static JSONObject loadJSON(Application application, DownloadUri[] downloadUris) throws Throwable {
        return load(application, downloadUris, downloadUri -> {

            // The name is qualified to reach the project's own System class instead of
            // java.lang.System.
            HttpURLConnection connection = com.obrera.library.services.utility.System.openConnectionApi(downloadUri.uri);

            try {
                return new JSONObject(IOUtils.toString(
                        connection.getInputStream(),
                        Charset.defaultCharset()
                ));
            } finally {
                // The connection is released whether reading and parsing succeed or fail.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    public static <T> T load(Application application, DownloadUri[] downloadUris, DownloadUriLoader<T> loader) throws Throwable {

        if (downloadUris == null || downloadUris.length == 0) throw new DownloadUriErrorEmpty();

        Throwable fallbackError = null;

        for (DownloadUri downloadUri : downloadUris) {
            try {
                if (!isDisabled(downloadUri)) {
                    return loader.load(downloadUri);
                }
            } catch (Throwable e) {
                fallbackError = e;

                if (!ErrorMessageException.isNetworkBehindGreatWall(application, fallbackError)) {
                    throw fallbackError;
                }
                setDisabled(downloadUri);
            }
        }

        // If no error was recorded, every root was skipped as disabled.
        if (fallbackError == null) {
            throw new DownloadUriErrorNoValidMirrors();
        }

        // Otherwise the last failure, from a root that has now been disabled, is wrapped and
        // thrown.
        throw new DownloadUriError(fallbackError);
    }
}
