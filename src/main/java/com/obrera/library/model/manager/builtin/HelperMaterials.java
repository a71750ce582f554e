package com.obrera.library.model.manager.builtin;

import android.content.SharedPreferences;

import com.obrera.library.application.Application;
import com.obrera.library.model.Datafile;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.download.DownloadUri;
import com.obrera.library.services.download.DownloadUriManager;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;
import com.obrera.library.services.rx.RxUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

import rx.Observable;

/**
 * Keeps the materials datafile (version, hash and download addresses of the materials
 * description) that the server names, and brings the local copy up to date.
 */
@Singleton
public class HelperMaterials {

    private static final String KEY_MATERIALS_DATAFILE = "materials_datafile";
    private static final String FILE_MATERIALS = "materials.json";

    private final SharedPreferences preferences;
    private final Application context;
    private final BackgroundExecutorFileClient client;

    @Inject
    public HelperMaterials(SharedPreferences preferences, Application context, BackgroundExecutorFileClient client) {
        this.preferences = preferences;
        this.context = context;
        this.client = client;
    }

    /**
     * The local copy of the materials description.
     */
    public File getFile() {
        // Internal files directory, unlike the external cache used by DataManager.
        return new File(context.getFilesDir(), FILE_MATERIALS);
    }

    /**
     * Downloads the materials description the stored datafile names when the local copy is
     * missing or has another hash; completes at once when the server named none.
     */
    public Observable<Void> update() {
        return RxUtils.background(subscriber -> {
            try {
                final String stored = preferences.getString(KEY_MATERIALS_DATAFILE, null);
                // Nothing stored means nothing to download; malformed JSON throws and reaches
                // onError below.
                final Datafile datafile = stored == null ? null : new Datafile(new JSONObject(stored));
                final File file = getFile();
                // Download only when the datafile has a hash and the local copy is missing or
                // hashes differently.
                if (datafile != null && datafile.hash != null
                        && !(file.isFile() && datafile.hash.equals(Crypt.hash(file)))) {
                    final DownloadUri[] uris = DownloadUriManager.INSTANCE.get(datafile, FILE_MATERIALS);
                    // A null address list is passed on as an empty array.
                    client.load(uris == null ? new DownloadUri[0] : uris, file, datafile.hash, 10 * 60 * 1000);
                }
                // Reached only after client.load returns without throwing.
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    public void setMaterialsDatafile(JSONObject datafile) {
        // Only stores the datafile; nothing is downloaded until update() runs.
        preferences.edit().putString(KEY_MATERIALS_DATAFILE, datafile.toString()).apply();
    }
}
