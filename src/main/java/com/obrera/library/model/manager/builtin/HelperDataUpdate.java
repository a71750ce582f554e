/*
 * Keeps the built-in database and its download addresses current by asking the server API for
 * update info and, when a new database version is offered, downloading and installing it. update
 * and updateBlocking both go through update(force), which runs updateInternal on a background
 * thread while the inProgress flag under lock allows one pass at a time. updateInternal stores the
 * new URIs, then either switches back to the built-in datafile, downloads a new database, or
 * reports that nothing was needed, installing results through setDatafile. updateDownloadUris
 * refreshes only the URIs, throttled separately under lockUpdateUris.
 */
package com.obrera.library.model.manager.builtin;

import android.content.Context;

import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.application.Application;
import com.obrera.library.model.Datafile;
import com.obrera.library.model.manager.managedfiles.ManagedFileManager;
import com.obrera.library.services.ContextCache;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.System;
import com.obrera.library.services.utility.TempFile;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

@Singleton
public
class HelperDataUpdate {
    private final Object lock = new Object();
    /**
     * Held across the whole updateDownloadUris request, so concurrent callers wait and then see
     * the fresh timestamp.
     */
    private final Object lockUpdateUris = new Object();
    private final String application;
    private final Lazy<ManagedFileManager> managedFileManager;
    private final Lazy<DatafileManager> datafileManager;
    private final BuiltInDataManager builtInDataManager;
    private final BackgroundExecutorFileClient client;
    private final ObreRa api;
    private final Context context;
    private final HelperMaterials helperMaterials;
    private boolean inProgress = false;
    /**
     * Time in ms of the last updateDownloadUris pass that ended without an exception; null until
     * then, which disables the throttle.
     */
    private Long lastUpdateUris = null;

    @Inject
    HelperDataUpdate(Application context, BackgroundExecutorFileClient client, ObreRa api, Lazy<DatafileManager> datafileManager, BuiltInDataManager builtInDataManager, HelperMaterials helperMaterials, Lazy<ManagedFileManager> managedFileManager) {
        this.datafileManager = datafileManager;
        this.builtInDataManager = builtInDataManager;
        this.client = client;
        this.api = api;
        this.context = context;
        this.application = context.getPackageName();
        this.helperMaterials = helperMaterials;
        this.managedFileManager = managedFileManager;
    }

    private
    File getDirectoryTemp() {
        return new File(ContextCache.Companion.get(context).getDirectoryExternalCache(), "temp");
    }

    public
    void updateBlocking() throws Throwable {
        // Two parties, this caller and the subscriber's terminal callback; the caller gets past
        // its await only once the background pass has finished.
        final CyclicBarrier cyclicBarrier = new CyclicBarrier(2);
        final Throwable error[] = new Throwable[]{null};
        update(true).subscribe(new Subscriber<Void>() {
            @Override
            public
            void onCompleted() {
                try {
                    cyclicBarrier.await();
                } catch (InterruptedException | BrokenBarrierException ignored) {
                }
            }

            @Override
            public
            void onError(final Throwable throwable) {
                error[0] = throwable;
                // Errors go through the same barrier wait, so the barrier is reached once per
                // terminal event whatever the outcome.
                onCompleted();
            }

            @Override
            public
            void onNext(final Void aVoid) {
            }
        });
        try {
            cyclicBarrier.await();
        } catch (InterruptedException | BrokenBarrierException ignored) {
        }
        if (error[0] != null) {
            // Rethrows on the caller's thread whatever updateInternal threw, including the
            // IOException that says no download was needed.
            throw error[0];
        }
    }

    void update() {
        // Non-forced: if a pass is already running, this request is dropped without waiting.
        update(false).subscribe(new RxSubscriberEmpty());
    }

    private
    Observable<Void> update(final boolean force) {
        return RxUtils.background(subscriber -> {
            // Forced callers spin, yielding between tries, until the running pass clears
            // inProgress, so a blocking update always runs its own pass.
            if (force) {
                while (true) {
                    synchronized (lock) {
                        if (!inProgress) {
                            inProgress = true;
                            break;
                        }
                    }
                    Thread.yield();
                }
            } else {
                synchronized (lock) {
                    if (inProgress) {
                        subscriber.onCompleted();
                        return;
                    }
                    inProgress = true;
                }
            }
            // The error is held so inProgress is cleared before the subscriber is told; a
            // non-forced update started on completion is then not turned away.
            Throwable error = null;
            try {
                updateInternal();
            } catch (final Throwable e) {
                error = e;
            }
            synchronized (lock) {
                inProgress = false;
            }
            if (error == null) {
                subscriber.onCompleted();
            } else {
                subscriber.onError(error);
            }
        });
    }

    private
    JSONObject getUpdates() {
        final Response response = api.data(application, AndroidApplication.getApplicationVersionCode(context), System.device(), System.android(), System.getCpuABI(), builtInDataManager.getDatabaseVersion(false));
        // Any API error becomes null, which callers treat as having no update info.
        return (response.hasError() ? null : response.object);
    }

    public
    void updateDownloadUris() {
        if (System.isOnline(context)) {
            synchronized (lockUpdateUris) {
                final long newTimeStamp = java.lang.System.currentTimeMillis();
                // Skips the request if the last recorded pass was under 5000 * 60 = 300000 ms,
                // five minutes, ago.
                if (lastUpdateUris != null && newTimeStamp - lastUpdateUris < 5000 * 60) {
                    return;
                }
                try {
                    final JSONObject info = getUpdates();
                    if (info != null && info.has("items")) {
                        datafileManager.get().update(new Datafile(info.getJSONObject("items")));
                    }
                    // Also reached when the API returned null or no items, so that case is
                    // throttled too; an exception skips this line and the next call retries at
                    // once.
                    lastUpdateUris = newTimeStamp;
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    private
    void updateInternal() throws Throwable {
        // The materials update runs on its own and its outcome is ignored.
        helperMaterials.update().subscribe(new RxSubscriberEmpty());
        final JSONObject info = getUpdates();
        if (info == null) {
            throw new IOException("Obtaining update info failed");
        }
        // items is required, since getJSONObject throws JSONException if it is missing; a missing
        // materials object is ignored just below.
        final JSONObject items = info.getJSONObject("items");
        try {
            helperMaterials.setMaterialsDatafile(info.getJSONObject("materials"));
        } catch (final Throwable ignored) {
        }
        final String newVersion = items.getString("version");
        final String currentVersion = builtInDataManager.getDatabaseVersion(false);
        if (currentVersion == null) {
            throw new IOException("Current database version is empty");
        }
        final String newHash = items.getString("hash");
        final String downloadedVersion = builtInDataManager.getDatabaseVersion(true);
        final Datafile newDatafileUris = new Datafile(items);
        // The new URIs are stored before any version check, so they are refreshed even when
        // nothing is downloaded.
        datafileManager.get().update(newDatafileUris);
        // The offered version is already downloaded, so nothing is fetched; if the current
        // datafile's version differs, ignoring case, the built-in datafile and the
        // getDatabaseFile(false) database are installed without saving a database file.
        if (newVersion.equals(downloadedVersion)) {
            final Datafile currentDatafile = datafileManager.get().getCurrentDatafile();
            if (currentDatafile != null && !currentDatafile.version.equalsIgnoreCase(newVersion)) {
                setDatafile(datafileManager.get().getBuiltInDatafile(), builtInDataManager.getDatabaseFile(false), false);
            }
            return;
        }
        final Datafile currentDatafile = datafileManager.get().getCurrentDatafile();
        // Downloads when the current version differs from the offered one or the current
        // datafile's downloaded file fails validation; e.g. current 12 and offered 13 downloads,
        // while current 13 with a valid file goes to the else branch.
        if (!currentVersion.equals(newVersion) || !builtInDataManager.isValidDownloadedDatabaseFile(currentDatafile)) {
            final File directory = getDirectoryTemp();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create directory: " + directory.getAbsolutePath());
            }
            final File database = TempFile.create("temp", "database", directory);
            final com.obrera.library.services.download.DownloadUri[] downloadUri = datafileManager.get().getUri(newDatafileUris, "database.sqlite");
            // A null result from client.load means the file could not be fetched and checked
            // against newHash.
            if (client.load(downloadUri, database, newHash, 10 * 60 * 1000) != null) {
                setDatafile(new Datafile(newVersion, newDatafileUris.uris, newHash), database, true);
            } else {
                throw new IOException("Download failed: database.sqlite, hash - " + newHash);
            }
        } else {
            throw new IOException("No need to download database #" + newVersion + " (" + (builtInDataManager.isConnectedToBuiltIn() ? "built-in" : "downloaded") + ")");
        }
    }

    private
    void setDatafile(final Datafile datafile, final File database, final boolean saveDatabase) throws Throwable {
        // Managed files are initialized first; the database file goes to BuiltInDataManager only
        // for a fresh download, then the datafile becomes current, and downloads restart last so
        // they use it.
        managedFileManager.get().initialize(datafile, database);
        if (saveDatabase) {
            builtInDataManager.updateDatabaseFile(database);
        }
        datafileManager.get().setCurrentDatafile(datafile);
        managedFileManager.get().restartDownload();
    }
}
