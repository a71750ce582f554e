/*
 * Keeps per-install state in SharedPreferences: a server-issued installation hash and id,
 * server-granted unlocks and how many were spent, the set of unlocked item ids, launch counters,
 * and a creation time kept in an external file. getInstallationHash is the central path. On a
 * background worker it returns the stored hash or registers the device through
 * api.createInstallation. It then refreshes the unlock total from the server, posts
 * InstallationUpdateEvent on the bus and sends the advertising id once through updateInstallation.
 * Preference values that belong together are read and written under lock, lockInstallHash keeps
 * concurrent callers from registering twice, and lockUpdateId serialises uploads of extra data.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.Migration;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;

@Singleton
public class InstallationManager {

    /**
     * Still read, so that unlocks granted under an earlier id are added to those of the current
     * id; nothing in this class writes this key.
     */
    private static final String KEY_INSTALLATION_ID_OLD = "installationId";
    private static final String KEY_INSTALLATION_ID = "installationIdCurrent";
    private static final String KEY_INSTALLATION_HASH = "installationHash";
    private static final String KEY_ADDITIONAL_DATA = "installationAdditionalData";
    private static final String KEY_UNLOCKS = "installationUnlocks";
    private static final String KEY_UNLOCKS_USED = "installationUnlocksUsed";
    private static final String KEY_UNLOCKS_ITEMS = "purchasesWithAds";
    private static final String KEY_LAUNCH_FIRST = "launch_first";
    private static final String KEY_LAUNCH_TOTAL = "launch_total";

    /**
     * lock guards the preference values that are read and written together. It is taken again
     * inside methods that already hold it, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    private final Object lockInstallHash = new Object();
    private final Object lockUpdateId = new Object();

    @Inject protected SharedPreferences preferences;
    @Inject protected ObreRa api;
    @Inject protected Application application;
    @Inject protected Bus bus;
    @Inject protected Lazy<UserManager> userManager;
    @Inject protected Formatter formatter;
    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected Lazy<StatisticsManager> statisticsManager;

    /**
     * Set after the first attempt to send the advertising id, whether or not the upload succeeded,
     * so later hash fetches skip it for the life of this singleton.
     */
    private boolean advertisingIdRecorded = false;

    public void initialize() {
        synchronized (lock) {
            // The counter starts from 0 when missing, so the first launch stores 1.
            // getLaunchTotal's default of 1 covers reads made before initialize has run.
            final long count = preferences.getLong(KEY_LAUNCH_TOTAL, 0);
            preferences.edit().putLong(KEY_LAUNCH_TOTAL, count + 1).apply();
        }
        getLaunchFirst();
        getExternalCacheCreateDate();
        // The empty subscriber starts the fetch and ignores its result and any error.
        getInstallationHash().subscribe(new RxSubscriberEmpty<>());
    }

    public Observable<Void> consumeInstallationCode(final String code) {
        // The code is sent only once a hash exists. The inner work runs on a background worker and
        // either completes or emits a single ErrorMessageException.
        return getInstallationHash().flatMap(hash -> RxUtils.background(subscriber -> {
            final int messageId;
            try  {
                final JSONObject data = new JSONObject();
                data.put("code", code);
                api.consumeInstallationCode(hash, data);

                // After a successful consume the hash pipeline runs again, so the unlock total is
                // fetched anew and InstallationUpdateEvent is posted before the caller sees
                // completion. A failure there still completes the caller.
                getInstallationHash().subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }
                    @Override
                    public void onError(final Throwable e) {
                        onCompleted();
                    }
                    @Override
                    public void onNext(final String s) {}
                });
                // Returning here skips the onError below. messageId is assigned only on the
                // failure path, which the compiler accepts because this branch leaves the lambda.
                return;
            } catch (final Throwable e) {
                final Response response = ResponseException.extractResponse(e);
                if (response != null && response.hasError()) {
                    // Server error codes map to messages: 2 gives the bad-code text, 3 the
                    // already-used text, and any other code the generic check-failed text.
                    switch (response.error) {
                        case 2:
                            messageId = R.string.error_installation_bad_code;
                            break;
                        case 3:
                            messageId = R.string.error_installation_already_used;
                            break;
                        default:
                            messageId = R.string.error_installation_check_failed;
                            break;
                    }
                } else {
                    // When there is no server error body, a Retrofit failure of kind NETWORK
                    // becomes the network message and every other throwable becomes the
                    // check-failed message.
                    messageId = (e instanceof RetrofitError && ((RetrofitError) e).getKind() == RetrofitError.Kind.NETWORK ? R.string.error_network : R.string.error_installation_check_failed);
                }
            }

            subscriber.onError(new ErrorMessageException(messageId));
        }));
    }

    public String getInstallationHashInstant() {
        // The one-element array lets the callback write the value. "?" is what comes back when the
        // fetch fails and onNext never runs.
        final String[] result = {"?"};
        // The barrier needs two parties, the calling thread and the subscriber's terminal
        // callback. The caller therefore blocks until the fetch on the thread pool has either
        // emitted and completed or failed.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        getInstallationHash()
                .subscribeOn(RxSchedulers.threadPool())
                .observeOn(RxSchedulers.threadPool())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        try {
                            barrier.await();
                        } catch (final Exception e) {}
                    }
                    @Override
                    public void onError(final Throwable e) {
                        // An error releases the barrier the same way, leaving the result at "?".
                        onCompleted();
                    }
                    @Override
                    public void onNext(final String s) {
                        result[0] = s;
                    }
                });
        try {
            barrier.await();
        } catch (final Exception e) {}
        return result[0];
    }

    public String getInstallationHashLocal() {
        // Returns null rather than a default when no hash has ever been stored.
        return preferences.contains(KEY_INSTALLATION_HASH) ? preferences.getString(KEY_INSTALLATION_HASH, null) : null;
    }

    /**
     * Ensures the installation exists first. The stored id may still be null. An id stored before
     * comes at once, ahead of the one read after the installation's refresh.
     */
    public Observable<String> getInstallationCode() {
        final Observable<String> code = getInstallationHash().map(hash -> {
            synchronized (lock) {
                return preferences.getString(KEY_INSTALLATION_ID, null);
            }
        });
        // Read once at subscription time; it only decides whether the cached id is emitted ahead
        // of the refreshed one.
        final String stored = preferences.getString(KEY_INSTALLATION_ID, null);
        return stored == null ? code : code.startWith(stored);
    }

    public Observable<String> getInstallationHash() {
        // The first stage runs under lockInstallHash, so two concurrent callers cannot both call
        // createInstallation. The second caller waits and then finds the stored hash.
        return RxUtils.<String>background(subscriber -> {
            try {
                synchronized (lockInstallHash) {
                    subscriber.onNext(createOrGetInstallationHash());
                }
                subscriber.onCompleted();
            } catch (final Throwable e) {
                // Throwables that are not Exceptions, such as Errors, are wrapped, so subscribers
                // always receive an Exception.
                subscriber.onError(e instanceof Exception ? (Exception) e : new Exception(e));
            }
        }).flatMap(hash -> RxUtils.background(subscriber -> {
            try {
                final String id0 = preferences.getString(KEY_INSTALLATION_ID, null);
                final String id1 = preferences.getString(KEY_INSTALLATION_ID_OLD, null);
                // The unlocks of the current id and the old id are summed. An id whose lookup
                // fails adds 0 to the total that is then stored.
                final int unlocks = getUnlocksForIds(id0, id1);
                synchronized (lock) {
                    preferences.edit().putInt(KEY_UNLOCKS, unlocks).apply();
                }
                bus.post(new InstallationUpdateEvent());
            } catch (final Throwable e) {}
            subscriber.onNext(hash);
            subscriber.onCompleted();
            // Runs after completion on the same worker; the upload itself starts on a new thread
            // in updateInstallation.
            updateInstallationWithAdvertisingId();
        }));
    }


    /**
     * The fast path holds lock only while reading the stored hash. The network registration below
     * runs outside lock, and lockInstallHash, taken by the caller, is what keeps a second
     * registration from starting.
     */
    private String createOrGetInstallationHash() throws Throwable {
        synchronized (lock) {
            final String hash = getInstallationHashLocal();
            if (hash != null) {
                return hash;
            }
        }
        /* Collect data */
        final JSONObject data = new JSONObject();
        final String app = application.getPackageName();
        // The registration payload holds ANDROID_ID, the package name, the version code, and the
        // operating-system and device strings from the System utility.
        data.put("id", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("application", app);
        data.put("application_version", AndroidApplication.getApplicationVersionCode(application));
        data.put("operating_system", com.obrera.library.services.utility.System.android());
        data.put("device", com.obrera.library.services.utility.System.device());
        /* Collect hash */
        String keyHash = "?";
        PackageInfo info;
        try {
            info = application.getPackageManager().getPackageInfo(app, PackageManager.GET_SIGNATURES);
            for (final Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (final Throwable t) {}

        data.put("key_hash", keyHash);
        /* Request data  */
        final Response response = api.createInstallation(data);
        // An error response throws before anything is stored, so the next call tries to register
        // again.
        if (response.hasError()) {
            throw new Exception("Failed to obtain installation");
        }
        final String installationHash = response.object.getString("installation_hash");
        if (installationHash == null) {
            throw new Exception("Failed to obtain installation");
        }
        // The hash and the id are written in one edit, so readers holding lock never see one
        // without the other.
        synchronized (lock) {
            preferences
                    .edit()
                    .putString(KEY_INSTALLATION_HASH, installationHash)
                    .putString(KEY_INSTALLATION_ID, response.object.getString("installation_id"))
                    .apply();
        }
        return installationHash;
    }

    private void updateInstallationWithAdvertisingId() {
        if (!advertisingIdRecorded) {
            // The provider defers the Play services lookup to the update thread, since
            // getAdvertisingIdInfo must not run on the main thread.
            updateInstallation("advertising_id", this::getAdvertisingId);
            advertisingIdRecorded = true;
        }
    }

    private String getAdvertisingId() {
        String id = null;
        try {
            // Any failure, such as Play services being unavailable, yields null, which
            // updateInstallation treats as nothing to send.
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(application);
            if (info != null) {
                id = info.getId();
            }
        } catch (final Throwable t) {}
        return id;
    }

    /**
     * Null and empty ids are skipped. Each remaining id costs one blocking api call, and an id
     * whose lookup throws adds nothing.
     */
    private int getUnlocksForIds(final String... ids) {
        int totalUnlocks = 0;
        for (final String id : ids) {
            if (id != null && !id.isEmpty()) {
                try {
                    totalUnlocks += api.getInstallationInfo(id).object.getInt("unlocks");
                } catch (final Throwable e) {}
            }
        }
        return totalUnlocks;
    }

    public int getUnlocksAvailable() {
        synchronized (lock) {
            // Example: a stored total of 5 with 7 recorded as used gives 5 - min(7, 5) = 0, so the
            // result is never negative.
            return getUnlocksTotal() - getUnlocksUsed();
        }
    }

    private int getUnlocksTotal() {
        // A negative stored total is clamped to 0.
        return Math.max(preferences.getInt(KEY_UNLOCKS, 0), 0);
    }

    private int getUnlocksUsed() {
        return Math.min(preferences.getInt(KEY_UNLOCKS_USED, 0), getUnlocksTotal());
    }

    public boolean unlockItem(final String itemId) {
        synchronized (lock) {
            // The availability check, tracking, recording of the item and the increment of the
            // used count all happen under lock, so two calls cannot spend the same unlock.
            if (getUnlocksAvailable() <= 0) {
                return false;
            }
            statisticsManager.get().trackPurchaseUnlock(itemId, "checkout");
            unlockItemWithAd(itemId);
            preferences.edit().putInt(KEY_UNLOCKS_USED, getUnlocksUsed() + 1).apply();
        }
        // The event is posted after lock is released, so bus subscribers that call back into this
        // manager do not run while it is held.
        bus.post(new InstallationUpdateEvent());
        return true;
    }

    public void unlockItemWithAd(final String itemId) {
        synchronized (lock) {
            // Only the item set changes here and the unlock counters stay untouched. The HashSet
            // drops duplicates, so unlocking the same item twice stores it once.
            final Set<String> unlocks = new HashSet<>();
            Collections.addAll(unlocks, getUnlocked());
            unlocks.add(itemId);
            // The set is stored as one ';'-joined string passed through Crypt.sign, which
            // getUnlocked reverses with Crypt.unsign. An item id containing ';' would therefore
            // read back as several ids.
            preferences.edit().putString(KEY_UNLOCKS_ITEMS, Crypt.sign(TextUtils.join(";", unlocks))).apply();
        }
    }

    public String[] getUnlocked() {
        synchronized (lock) {
            return TextUtils.split(Crypt.unsign(preferences.getString(KEY_UNLOCKS_ITEMS, "")), ";");
        }
    }

    public Date getLaunchFirst() {
        final long firstLaunch;
        synchronized (lock) {
            // The first call stores the current time, so every later call returns that same
            // moment.
            if (preferences.contains(KEY_LAUNCH_FIRST)) {
                firstLaunch = preferences.getLong(KEY_LAUNCH_FIRST, 0);
            } else {
                firstLaunch = new Date().getTime();
                preferences.edit().putLong(KEY_LAUNCH_FIRST, firstLaunch).apply();
            }
        }
        return new Date(firstLaunch);
    }

    public long getLaunchTotal() {
        synchronized (lock) {
            return preferences.getLong(KEY_LAUNCH_TOTAL, 1);
        }
    }

    public Date getExternalCacheCreateDate() {
        // The creation time lives in an external file rather than in preferences. With no external
        // location, the current time is returned and nothing is written.
        final File file = Migration.INSTANCE.externalFile(application, "__create__");
        if (file == null) {
            return new Date();
        }
        if (file.isFile()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                // The file holds milliseconds as decimal text. Unreadable, non-numeric or
                // non-positive content falls through, and the file is then overwritten with the
                // current time.
                final long time = Long.valueOf(IOUtils.toString(is, Charset.defaultCharset()));
                if (time > 0) {
                    return new Date(time);
                }
            } catch (final NumberFormatException | IOException e) {
            } finally {
                if (is != null) try {
                    is.close();
                } catch (final IOException e) {
                }
            }
        }
        final Date date = new Date();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            IOUtils.write(String.valueOf(date.getTime()), out, Charset.defaultCharset());
        } catch (final IOException e) {
        } finally {
            if (out != null) try {
                out.close();
            } catch (final IOException e) {
            }
        }
        return date;
    }

    public String getInstallationInformation() {
         // HTML summary whose positional arguments, in order, are the launch count, the first
         // launch, the cache date, the database versions from getDatabaseVersion(false) and
         // (true), and the app version.
         return String.format("<b>Installation information</b><br />\n" +
            "Launches: %1$s, %2$s<br />\n" +
            "Cache: %3$s<br />\n" +
            "Database: %4$s (%5$s)<br />\n" +
            "Version: %6$s",
            getLaunchTotal(), formatter.date(getLaunchFirst()),
            formatter.date(getExternalCacheCreateDate()),
            builtInDataManager.getDatabaseVersion(false), builtInDataManager.getDatabaseVersion(true),
            AndroidApplication.getApplicationVersionCodeAndName(application)
        );
    }

    public void updateInstallation(final String name, final Provider<Object> value) {
        // Merges one key into the extra-data JSON kept in preferences and uploads the whole object
        // only when its text changed. Example: if the saved data already holds the same
        // advertising id, no request is made. The stored copy is updated only after the server
        // accepts it, so a failed upload is sent again on the next call.
        RxUtils.backgroundNewThread(subscriber -> {
            try {
                // lockUpdateId serialises updates, so two keys written at the same time are not
                // lost when each merges into the same saved JSON.
                synchronized (lockUpdateId) {
                    final String savedValue = preferences.getString(KEY_ADDITIONAL_DATA, null);
                    final Object newValue = value.get();
                    if (newValue != null) {
                        final JSONObject data = savedValue == null || savedValue.isEmpty() ? new JSONObject() : new JSONObject(savedValue);
                        data.put(name, newValue);
                        final String newData = data.toString();
                        if (!newData.isEmpty() && !newData.equals(savedValue)) {
                            // getInstallationHashInstant blocks this new thread until the hash is
                            // available, which keeps the caller's thread free.
                            final Response response = api.updateInstallation(getInstallationHashInstant(), data);
                            if (!response.hasError()) {
                                preferences.edit().putString(KEY_ADDITIONAL_DATA, newData).apply();
                            }
                        }
                    }
                }
            } catch (final Throwable e) {}
            subscriber.onCompleted();
        }).subscribe();
    }

    /**
     * Posted after the unlock total has been refreshed and after an unlock was spent.
     */
    public static class InstallationUpdateEvent {}
}
