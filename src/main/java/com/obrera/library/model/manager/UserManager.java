/*
 * Keeps the app's signed-in user and decides whether that user, the device, or a license has paid,
 * which controls which catalog items may be used. Login, sign-up, logout, profile and payment
 * calls run off the main thread through RxUtils.background. They reach the server through
 * executeApi and executeApiWithUser, which serialize calls on lockApi and refuse a call made for a
 * user who is no longer the logged-in one. The current user lives in loggedIn under lock and is
 * mirrored to SharedPreferences by flushToPreferences, together with a digest of the paid fields.
 * initialize restores that saved user on startup and discards any paid state whose digest does not
 * match. Purchases made on the device are tracked per SKU type by UserPaymentProviderHelper
 * instances. Server messages for the user are cached in preferences, and clearPrivateData wipes
 * server, account and device data in a fixed order.
 */
package com.obrera.library.model.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.activity.helper.auth.HelperAuth;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.User;
import com.obrera.library.model.UserMessage;
import com.obrera.library.model.converter.json.from.ToUser;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.managedfiles.ManagedFileManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.Order;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.model.payments.paymentmethod.PaymentMethod;
import com.obrera.library.services.ContextCache;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.bitmaploader.background.BitmapLoaderCache;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.image.Image;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.TempFile;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * One shared instance, so loggedIn, the license flag and the payment helpers are global to the
 * app.
 */
@Singleton
public class UserManager extends Manager {

    /**
     * Used both as the preferences key for the stored user id and as the installation field name
     * sent in loginComplete.
     */
    public final static String FIELD_USER = "user_id";
    public final static long ANONYMOUS_USER_ID = 0;
    /**
     * paidDays strictly above 720 counts as paid forever for server-side payment. The device
     * catalog purchase uses >= against the same value.
     */
    public final static int UNLIMITED_DAYS = 720;

    private final static String KEY_REQUEST_MODELS_DOWNLOAD = "RequestModelsDownload";
    private final static String KEY_USER_MESSAGES_REQUEST = "UserMessagesRequest";
    private final static String KEY_USER_MESSAGES = "UserMessages";
    /**
     * Counts completed logins and sign-ups. hasNeverAuthenticated reads this counter.
     */
    private final static String KEY_AUTHENTICATIONS = "authentications";

    /**
     * Posted on the bus after every setLoggedIn, once the paid refresh has finished or failed. The
     * private constructor means only this class can create it.
     */
    public class UserLoginEvent {

        private UserLoginEvent() {
        }
    }

    /**
     * Posted whenever the paid status of the current user has been applied.
     */
    public static class UserPaidEvent {

    }

    /**
     * Reported by login when the server's error message contains "forbidden" or "already".
     */
    public static class UserSignInFailedException extends Exception {

    }

    private final ToUser parserUser = new ToUser();
    /**
     * lock guards loggedIn, the preferences mirror and helpersUserPayment. lockApi serializes
     * server calls and the login state changes made inside them.
     */
    private final Object lock = new Object();
    private final Object lockApi = new Object();

    @Inject protected Bus bus;
    @Inject protected ObreRa api;
    @Inject protected SharedPreferences preferences;
    @Inject protected Lazy<FolderManager> folderManager;
    @Inject protected Lazy<ProjectManager> projectManager;
    @Inject protected Lazy<SnapshotManager> snapshotManager;
    @Inject protected Synchronization synchronization;
    @Inject protected ImageManager imageManager;
    @Inject protected InstallationManager installationManager;
    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected Lazy<LogRecordManager> logRecordManager;
    @Inject protected Lazy<PaymentManager> paymentManager;
    @Inject protected Formatter formatter;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected Lazy<DatabaseManager> databaseManager;
    @Inject protected Lazy<StatisticsManager> statisticsManager;
    @Inject protected Lazy<ManagedFileManager> managedFileManager;
    @Inject protected Lazy<Application> application;

    /**
     * Product to buy once login completes. It is posted as a PurchaseEvent only once, then
     * cleared.
     */
    private ProductSkuType purchaseAfterLoginProduct = null;
    /**
     * Filled lazily by getUserPaymentProvider, with one helper per SKU type.
     */
    private Map<ProductSkuType, UserPaymentProviderHelper> helpersUserPayment;
    private User loggedIn = null;
    /**
     * Set only through setPaidByLicense, and read by getIsPaidByLicense when licensing is enabled.
     */
    private boolean licensed = false;
    /**
     * Makes initialize a one-shot call, since later calls return at once.
     */
    private boolean initialized = false;

    public UserManager() {
        super();
        helpersUserPayment = new HashMap<>();
    }

    /**
     * Builds {service, data:{id, token, name}, from, package} for an external sign-in, leaving
     * name out when it is null. A JSONException from building this object becomes an error
     * Observable, so the server is never called.
     */
    public Observable<User> login(final String service, final String id, final String token, final String name) {
        try {
            final JSONObject parameters = new JSONObject();
            final JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("token", token);
            if (name != null) data.put("name", name);
            parameters.put("service", service);
            parameters.put("data", data);
            parameters.put("from", "android");
            parameters.put("package", application.get().getPackageName());
            return login(parameters, true);
        } catch (JSONException exception) {
            return Observable.error(exception);
        }
    }

    /**
     * Email and password sign-in. The payload carries email, pass and from, and is sent to the
     * plain signIn endpoint.
     */
    public Observable<User> login(final String username, final String password) {
        try {
            final JSONObject parameters = new JSONObject();
            parameters.put("email", username);
            parameters.put("pass", password);
            parameters.put("from", "android");
            return login(parameters, false);
        } catch (JSONException exception) {
            return Observable.error(exception);
        }
    }

    /**
     * Wraps one server call so that executeApi can run it while holding lockApi.
     */
    public interface ApiUserRequest {

        public Response execute() throws Throwable;
    }

    public static long getUserId(final User user) {
        // A null user maps to 0, the same value as ANONYMOUS_USER_ID.
        return user == null ? 0 : user.id;
    }

    /**
     * The previous user is captured before switching threads. If the server's uid equals that
     * user's id, the parser updates the existing User object, so fields the response lacks keep
     * their values. Otherwise a fresh User is built.
     */
    private Observable<User> login(final JSONObject parameters, final boolean external) {
        final User pastUser;
        synchronized (lock) {
            pastUser = loggedIn;
        }
        return RxUtils.background(subscriber -> {
            try {
                final Response response = executeApi(() -> external ? api.signInExternal(parameters) : api.signIn(parameters));
                long userId = response.object.getLong("uid");
                final User user = parserUser.convert(Pair.create(response.object, pastUser != null && pastUser.id == userId ? pastUser : null));
                // A parsed id of 0 is logged together with the raw response, then treated as a
                // failure.
                if (user.id == 0) {
                    Exception exception = new Exception("Invalid user id");
                    logRecordManager.get().saveAndPost(new LogRecord("login", response.object.toString(), exception)).subscribe();
                    throw exception;
                }
                // Projects are moved to the new account only when nobody was logged in before,
                // that is, when anonymous projects exist.
                loginComplete(user, false, pastUser == null).subscribe(subscriber);
            } catch (Throwable e) {
                // The message is lowercased before matching. For example, "Forbidden: bad token"
                // becomes UserSignInFailedException, while any other failure is wrapped in a plain
                // Exception.
                String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.US);
                subscriber.onError(message.contains("forbidden") || message.contains("already") ? new UserSignInFailedException() : new Exception(e));
            }
        });
    }

    /**
     * With nobody logged in, this emits null and completes without calling the server.
     */
    public Observable<Void> logout() {
        return RxUtils.background(subscriber -> {
            User user = getLoggedIn();
            if (user == null) {
                subscriber.onNext(null);
                subscriber.onCompleted();
                return;
            }
            try {
                // Local state is cleared inside the same locked call, right after signOut returns.
                // If signOut throws, the user stays logged in and the error is passed on.
                executeApiWithUser(user, () -> {
                    Response response = api.signOut();
                    setLoggedIn(null, false, false);
                    return response;
                });
                subscriber.onNext(null);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
         });
    }

    public User getLoggedIn() {
        synchronized (lock) {
            return loggedIn;
        }
    }

    public long getLoggedInId() {
        return getUserId(getLoggedIn());
    }

    public boolean getIsLoggedIn() {
        return getLoggedIn() != null;
    }

    /**
     * Restores the saved user from preferences. When none is saved, it creates demo projects
     * instead. Later calls do nothing.
     */
    public void initialize() {
        if (initialized) return;
        installationManager.initialize();
        // An id of 0 (or less) means no saved user.
        long id = preferences.getLong(FIELD_USER, 0);
        if (id > 0) {
            User user = new User(id);
            user.hash = preferences.getString("user_hash", null);
            user.name = preferences.getString("user_name", null);
            user.email = preferences.getString("user_email", null);
            user.image = preferences.getString("user_image", null);
            user.paidSnapshots = preferences.getInt("user_paid_snapshots", 0);
            user.paidDays = preferences.getInt("user_paid_days", 0);
            // A missing set becomes an empty array, so freeModels is never null after a restore.
            Set<String> freeModels = preferences.getStringSet("user_free_models", new HashSet<String>());
            user.freeModels = freeModels == null ? new String[0] : freeModels.toArray(new String[0]);
            final long paidFrom = preferences.getLong("user_paid_from", 0);
            user.paidFrom = paidFrom == 0 ? null : new Date(paidFrom);
            // The digest is recomputed from the restored fields. On a mismatch, only paidDays and
            // paidFrom are reset; paidSnapshots and free models are kept.
            boolean valid = getUserPaidHash(user).equals(preferences.getString("user_paid_hash", null));
            if (!valid) {
                user.paidDays = 0;
                user.paidFrom = null;
            }
            setLoggedIn(user, false, false);
            // Asks the server for the current paid state, so a reset above can be restored if the
            // account really is paid.
            refreshPaid(user).subscribe();
        } else {
            projectManager.get().createDemoProjects();
        }
        initialized = true;
    }

    /**
     * Stores the new user and writes it to preferences under lock. It then moves projects if
     * asked, clears folders and projects on logout or starts synchronization on login, resyncs
     * textures, and refreshes the paid state.
     */
    private void setLoggedIn(final User user, final boolean applyPreviousUserId, boolean updatePreviousUserId) {
        synchronized (lock) {
            loggedIn = user;
            flushToPreferences(user);
        }
        // The second argument is the inverse of applyPreviousUserId. Sign-up passes true for
        // applyPreviousUserId, so it passes false here; login passes the opposite.
        if (updatePreviousUserId) projectManager.get().moveProjectsToUser(user.id, !applyPreviousUserId);
        if (user == null) {
            folderManager.get().clear();
            projectManager.get().clear();
        } else {
            synchronization.synchronize();
        }
        // Texture sync errors are ignored.
        TextureManager.synchronizeTexturesUser().subscribe(new Subscriber<Void>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { }
            @Override public void onNext(Void aVoid) { }
        });
        // Results are delivered on the main thread. onError calls onCompleted, so downloads, the
        // login event and any pending purchase event happen even when the paid refresh fails.
        refreshPaid(user).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {
                managedFileManager.get().startDownload(true);
                bus.post(new UserLoginEvent());
                if (purchaseAfterLoginProduct != null) {
                    bus.post(new PurchaseEvent(purchaseAfterLoginProduct, null));
                    purchaseAfterLoginProduct = null;
                }
            }
            @Override public void onNext(User user) { }
            @Override public void onError(Throwable e) {
                onCompleted();
            }
        });
    }

    /**
     * Writes only when the given object is the current loggedIn, so a User object from an earlier
     * session cannot overwrite the stored profile. When both are null, the id, strings and
     * counters are written as 0 or null and the model set is written empty, which clears the saved
     * profile.
     */
    private void flushToPreferences(User user) {
        synchronized (lock) {
            if (user != loggedIn) return;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(FIELD_USER, this.loggedIn == null ? 0 : this.loggedIn.id);
            editor.putString("user_hash", this.loggedIn == null ? null : this.loggedIn.hash);
            editor.putString("user_name", this.loggedIn == null ? null : this.loggedIn.name);
            editor.putString("user_email", this.loggedIn == null ? null : this.loggedIn.email);
            editor.putString("user_image", this.loggedIn == null ? null : this.loggedIn.image);
            editor.putInt("user_paid_snapshots", this.loggedIn == null ? 0 : this.loggedIn.paidSnapshots);
            editor.putInt("user_paid_days", this.loggedIn == null ? 0 : this.loggedIn.paidDays);
            editor.putLong("user_paid_from", this.loggedIn == null || this.loggedIn.paidFrom == null ? 0 : this.loggedIn.paidFrom.getTime());
            // The stored digest is what initialize compares against. Every write of paid fields
            // must therefore go through this method, or the next restore drops them.
            editor.putString("user_paid_hash", this.loggedIn == null ? null : getUserPaidHash(this.loggedIn));
            Set<String> freeModels = new HashSet<>();
            if (this.loggedIn != null) Collections.addAll(freeModels, this.loggedIn.freeModels);
            editor.putStringSet("user_free_models", freeModels);
            editor.apply();
        }
    }

    /**
     * A nested digest of paidFrom milliseconds, paidDays, the user hash, id and email. For
     * paidFrom null and paidDays 30, the innermost input is "0_30". Changing any of these fields
     * changes the result.
     */
    private String getUserPaidHash(User user) {
        return Crypt.hash(Crypt.hash((Crypt.hash(
                (user.paidFrom == null ? 0 : user.paidFrom.getTime()) + "_" + user.paidDays, "MD5")
        + "_" + user.hash + "_roomapp"), "SHA1") + "_" + user.id + "_" + user.email, "MD5");
    }

    /**
     * Sends a forgot-password request. A failure whose message contains "Not found" keeps
     * error_remind_not_found; other failures are mapped by subscriberOnError.
     */
    public Observable<Void> remind(final String email) {
        return RxUtils.background(subscriber -> {
            try {
                executeApi(() -> {
                    JSONObject parameters = new JSONObject();
                    parameters.put("action", "forgot");
                    parameters.put("email", email);
                    return api.remind(parameters);
                });
                subscriber.onNext(null);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriberOnError(subscriber, e, R.string.error_remind_not_found);
            }
        });
    }

    /**
     * The new account is parsed with no previous user. It is then completed as a login that moves
     * existing projects to the new account.
     */
    public Observable<User> signUp(final String email, final String password) {
        return RxUtils.background(subscriber -> {
            try {
                final Response response = executeApi(() -> {
                    JSONObject parameters = new JSONObject();
                    parameters.put("email", email);
                    parameters.put("pass", password);
                    parameters.put("from", "android");
                    return api.signUp(parameters);
                });
                final User user = parserUser.convert(Pair.create(response.object, null));
                loginComplete(user, true, true).subscribe(subscriber);
            } catch (Throwable e) {
                subscriberOnError(subscriber, e, R.string.error_network);
            }
        });
    }

    /**
     * Sets the user and fetches the paid state under lockApi, so no other API call can run in
     * between. On success it increments the login counter, applies the paid data, resets the
     * models-download prompt, posts UserPaidEvent and records the user id on the installation.
     */
    private Observable<User> loginComplete(final User user, final boolean applyPreviousUserId, final boolean updatePreviousUserId) {
        return RxUtils.background(subscriber -> {
            try {
                Response response;
                synchronized (lockApi) {
                    setLoggedIn(user, applyPreviousUserId, updatePreviousUserId);
                    response = executeApiWithUser(user, () -> {
                        return api.userPaid();
                    });
                }
                // Read-modify-write of the counter. hasNeverAuthenticated becomes false after the
                // first success.
                preferences.edit().putInt(KEY_AUTHENTICATIONS, preferences.getInt(KEY_AUTHENTICATIONS, 0) + 1).apply();
                setupUserPaid(user, response);
                setRequestModelsDownloadShown(false);
                bus.post(new UserPaidEvent());
                installationManager.updateInstallation(FIELD_USER, () -> user.id);
                subscriber.onNext(user);
                subscriber.onCompleted();
            } catch (Throwable e) {
                // On failure the user is still set as logged in before the error is emitted. A
                // failed paid fetch therefore leaves the session active.
                synchronized (lockApi) {
                    setLoggedIn(user, applyPreviousUserId, updatePreviousUserId);
                }
                subscriber.onError(e);
            }
        });
    }

    public void getIcon(final User user, final int size, final BitmapTarget callback) {
        // No image, an empty string, or a path ending in userpic.svg gives the callback a null
        // result without loading anything.
        if (user == null || user.image == null || user.image.isEmpty() || user.image.endsWith("userpic.svg")) {
            callback.setResult(null, null);
            return;
        }

        imageManager.getFromUri(getIconUri(user.image), size, size, callback, 2L);
    }

    /**
     * Values without a scheme are treated as server file names. A trailing "_<digits>.jpg" is
     * replaced with "_128.jpg", so "abc_512.jpg" becomes "abc_128.jpg". A name without that
     * suffix, such as "abc.png", becomes "abc.png_128.jpg".
     */
    private String getIconUri(String uri) {
        if (!uri.contains("://")) {
            uri = com.obrera.library.api.ServerAddress.file(uri.split("_[0-9]+\\.jpg$")[0] + "_128.jpg");
        }
        return uri;
    }

    /**
     * Uses whoever is logged in at call time. With an image, it uploads the image, refreshes the
     * user, and then saves the profile. Failures in the first two steps are replaced by fixed
     * error messages.
     */
    public Observable<User> save(final String name, final String email, final String passwordNew, final String passwordOld, Bitmap image, final Context context) {
        final User user = getLoggedIn();
        if (image != null) {
            return Observable.create(subscriber -> {
                setUserImage(user, context, image).subscribe(response -> {
                    refreshUser(user).subscribe(refreshedUser -> {
                        save(user, name, email, passwordNew, passwordOld).subscribe(subscriber);
                    }, throwable -> {
                        subscriber.onError(new ErrorMessageException(R.string.error_updating_user_profile));
                    });
                }, throwable -> {
                    subscriber.onError(new ErrorMessageException(R.string.error_saving_user_image));
                });
            });
        } else {
            return save(user, name, email, passwordNew, passwordOld);
        }
    }

    /**
     * Reads the current profile first, so about and location are sent back unchanged. Email is
     * sent only when it differs from the current one, ignoring case.
     */
    private Observable<User> save(final User user, final String name, final String email, final String passwordNew, final String passwordOld) {
        return RxUtils.background(subscriber -> {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("name", name);
                // Password fields are sent only when both the old and the new password are given.
                if (passwordOld != null && passwordNew != null) {
                    parameters.put("passnew", passwordNew);
                    parameters.put("passold", passwordOld);
                }
                final Response currentUserProfile = executeApiWithUser(user, () -> {
                    return api.accountInfo();
                });
                String emailCurrent = currentUserProfile.object.getString("email");
                if (email != null && !email.isEmpty() && (emailCurrent == null || !emailCurrent.equalsIgnoreCase(email))) {
                    parameters.put("email", email);
                }
                parameters.put("about", currentUserProfile.object.getString("about"));
                parameters.put("location", currentUserProfile.object.getString("location"));
                Response response = executeApiWithUser(user, () -> api.accountSave(parameters));
                // A server error or a null user becomes a JSONException. Its message, "Response
                // error", matches none of the patterns in subscriberOnError, so the user sees
                // error_network.
                if (response.hasError() || user == null) throw new JSONException("Response error");
                user.name = response.object.getString("name");
                if (response.object.has("email")) {
                    user.email = response.object.getString("email");
                }
                // Writes to preferences only if this user is still the one logged in.
                flushToPreferences(user);
                subscriber.onNext(user);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriberOnError(subscriber, e, R.string.error_invalid_password);
            }
        });
    }

    /**
     * Maps a server message to a string resource. The caller's messageId survives only when the
     * message contains "Not found". "Your current password..." gives invalid password, "Already
     * exist" gives email exists, "Invalid email address" gives invalid email, and anything else or
     * a null message gives error_network.
     */
    private void subscriberOnError(final Subscriber subscriber, Throwable throwable, int messageId) {
        String message = throwable != null ? throwable.getMessage() : null;
        final int error = R.string.error_network;
        if (message != null) {
            if (message.contains("Your current password is missing or incorrect")) {
                messageId = R.string.error_invalid_password;
            } else if (!message.contains("Not found")) {
                if (message.contains("Already exist")) {
                    messageId = R.string.error_sign_up_email_exists;
                } else if (message.contains("Invalid email address")) {
                    messageId = R.string.error_invalid_email;
                } else {
                    messageId = error;
                }
            }
        } else {
            messageId = error;
        }
        subscriber.onError(new ErrorMessageException(messageId));
    }

    private long getDaysSinceLastCheck(final User user) {
        // Whole days since paidFrom, rounded down; 36 hours gives 1. paidFrom must not be null.
        return (new Date().getTime() - user.paidFrom.getTime()) / 1000 / 60 / 60 / 24;
    }

    public boolean getHasPaidSnapshotsOnServer(final User user) {
        return getPaidSnapshotsOnServer(user) > 0;
    }

    public boolean getHasPaidSnapshots(final User user) {
        return getHasPaidSnapshotsOnDevice() || getHasPaidSnapshotsOnServer(user);
    }

    public boolean getHasPaidSnapshotsOnDevice() {
        return getUserPaymentProvider(ProductSkuType.TYPE_SNAPSHOT).isPaid();
    }

    public String getOrdersOnDeviceAsString() {
        return getUserPaymentProvider(ProductSkuType.TYPE_CATALOG).getOrderAsString() + ", " + getUserPaymentProvider(ProductSkuType.TYPE_SNAPSHOT).getOrderAsString();
    }

    public int getPaidSnapshotsOnServer(final User user) {
        return user == null ? 0 : user.paidSnapshots;
    }

    /**
     * Not paid when paidDays is 0 or less. Otherwise the user is paid forever above 720 days, or
     * while the days since paidFrom are at most paidDays. For example, paidDays 30 with paidFrom
     * 30.5 days ago gives 30 <= 30, which is paid.
     */
    public boolean getIsPaid(final User user) {
        //noinspection SimplifiableIfStatement
        if (user == null || user.paidDays <= 0) return false;
        return getIsPaidForever(user) || getDaysSinceLastCheck(user) <= user.paidDays;
    }

    /**
     * The user's own free models come first, followed by those unlocked on the installation.
     * Duplicates are not removed.
     */
    public String[] getUserFreeModels(final User user) {
        String[] models = installationManager.getUnlocked();
        List<String> result = new ArrayList<>();
        if (user != null) {
            Collections.addAll(result, user.freeModels);
        }
        Collections.addAll(result, models);
        return result.toArray(new String[0]);
    }

    /**
     * Built-in item ids that are not free for this user.
     */
    public String[] getUserPaidModels(final User user) {
        final List<String> freeModels = Arrays.asList(getUserFreeModels(user));
        final List<String> result = new ArrayList<>();
        for (String model : builtInDataManager.getItemIds(false, null)) {
            if (!freeModels.contains(model)) result.add(model);
        }
        return result.toArray(new String[0]);
    }

    public int getDaysRemaining(final User user) {
        // Negative paidDays is reported as 0.
        return user == null ? 0 : Math.max(user.paidDays, 0);
    }

    public boolean getIsPaidForever(final User user) {
        return user != null && user.paidDays > UNLIMITED_DAYS;
    }

    public boolean getIsPaidForeverFromAnySource(final User user) {
        return getIsPaidForever(user) || isPaidOnUserPaymentProviderForCatalogForever();
    }

    /**
     * Fetches user info and profile info one after the other. The info is merged into the given
     * user, and the profile is merged into that result. The merged user is written to preferences
     * only if it is still the logged-in object.
     */
    public Observable<User> refreshUser(User user) {
        return RxUtils.background(subscriber -> {
            try {
                User userNew = null;
                Response responseUserInfo = executeApiWithUser(user, () -> api.userInfo());
                Response responseProfileInfo = executeApiWithUser(user, () -> api.userProfileInfo());
                synchronized (lock) {
                    userNew = parserUser.convert(Pair.create(responseUserInfo.object.getJSONObject("info"), user));
                    parserUser.convert(Pair.create(responseProfileInfo.object, userNew));
                    flushToPreferences(userNew);
                }
                subscriber.onNext(userNew);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Errors are swallowed, and the given user is always emitted and completed. The paid data is
     * applied only if the user is still the same object as loggedIn, so a result for an old
     * session is dropped.
     */
    public Observable<User> refreshPaid(final User user) {
        return RxUtils.background(subscriber -> {
            try {
                Response response = executeApiWithUser(user, () -> api.userPaid());
                if (response != null) {
                    synchronized (lock) {
                        if (loggedIn == user) {
                            setupUserPaid(user, response);
                            managedFileManager.get().startDownload(true);
                            bus.post(new UserPaidEvent());
                        }
                    }
                }
            } catch (Throwable e) {
                //Intentionally ignore
            }
            subscriber.onNext(user);
            subscriber.onCompleted();
        });
    }

    /**
     * An error response or a parse failure leaves the user's paid fields as they were.
     */
    private void setupUserPaid(final User user, final Response response) {
        if (!response.hasError()) {
            try {
                synchronized (lock) {
                    parserUser.convertUserPaid(response.object, user);
                    flushToPreferences(user);
                }
            } catch (JSONException exception) {
                //Intentionally ignore
            }
        }
    }

    public void setAfterLoginPurchase(ProductSkuType product) {
        this.purchaseAfterLoginProduct = product;
    }

    /**
     * Compresses the bitmap to JPEG at quality 98 in a temp file under the external cache's "temp"
     * folder. It uploads that file with the user hash and emits the server response. The file is
     * deleted in finally, whether the upload succeeds or fails.
     */
    public Observable<Response> setUserImage(final User user, final Context context, final Bitmap bitmap) {
        return RxUtils.background(subscriber -> {
            File directory = new File(ContextCache.Companion.get(context).getDirectoryExternalCache(), "temp");
            if (!directory.exists() && !directory.mkdirs()) {
                subscriber.onError(new Exception("Could not create file"));
                return;
            }
            File file = null;
            try {
                file = TempFile.create("temp_set_user_image", "jpg", directory);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, new FileOutputStream(file));
                final File fileForUpload = file;
                subscriber.onNext(executeApiWithUser(user, () -> api.userImage(new TypedFile("image/jpeg", fileForUpload), new TypedString(user.hash))));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            } finally {
                if (file != null && file.isFile()) file.delete();
            }
        });
    }

    /**
     * Crops the centre square on the thread pool. For 400x300, the size is 300 and the crop starts
     * at x 50, y 0. A null bitmap emits null.
     */
    public Observable<Bitmap> prepareImageForProfile(final Bitmap bitmap) {
        return Observable.<Bitmap>create(subscriber -> {
            try {
                if (bitmap == null) {
                    subscriber.onNext(null);
                } else {
                    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap bitmapSquare = Image.INSTANCE.createBitmap(bitmap, bitmap.getWidth() / 2 - size / 2, bitmap.getHeight() / 2 - size / 2, size, size, null);
                    subscriber.onNext(bitmapSquare);
                }
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new Exception(e));
            }
        }).subscribeOn(RxSchedulers.threadPool());
    }

    /**
     * True if the account is paid, a device catalog purchase is recorded, or a license applies.
     */
    public boolean getIsPaidFromAnySource(final User user) {
        return getIsPaid(user) || isPaidOnUserPaymentProviderForCatalog() || getIsPaidByLicense();
    }

    /**
     * Returns the validated value from PaymentManager. On a network error only, it falls back to
     * the order stored on the device, and only if that order's SKU name matches this order. Every
     * other failure returns null.
     */
    public Long validateOrderForUser(final Activity activity, Order order, long timeLastSynced) {
        try {
            return paymentManager.get().validateOrder(activity, order, timeLastSynced);
        } catch (RetrofitError exception) {
            if (exception.getKind() == RetrofitError.Kind.NETWORK) {
                try {
                    Pair<String, Long> productOrderId = getUserPaymentProvider(order).getOrder();
                    if (productOrderId != null && productOrderId.first.equals(order.getSku().name)) {
                        return productOrderId.second;
                    }
                } catch (ProductSku.MissingSkuException exception2) {
                    //Intentionally ignored
                }
            }
        } catch (Throwable exception) {
            //Intentionally ignored
        }
        return null;
    }

    /**
     * Redeems the code, then refreshes the paid state. It completes whether or not that refresh
     * succeeds.
     */
    public Observable<Void> consumePromoCode(final User user, final String code) {
        return RxUtils.background(subscriber -> {
            try {
                executeApiWithUser(user, () -> {
                    JSONObject parameters = new JSONObject();
                    parameters.put("code", code);
                    return api.consumePromoCode(parameters);
                });
                refreshPaid(user).subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(User user) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onCompleted();
                    }
                });
            } catch (RetrofitError e) {
                // With no parsed server error, the message is error_network. With one, the default
                // is invalid code. "Already used" gives expired, otherwise a code longer than 8
                // characters gets the alternative invalid message; a rejected 12-character code
                // takes that path.
                int errorMessage = R.string.error_network;
                Response response = ResponseException.extractResponse(e);
                if (response != null && response.hasError()) {
                    errorMessage = R.string.error_promo_code_invalid;
                    if (response.errorMessage != null && response.errorMessage.contains("Already used")) {
                        errorMessage = R.string.error_promo_code_expired;
                    } else if (code.length() > 8) {
                        errorMessage = R.string.error_promo_code_invalid_possibly_google;
                    }
                }
                subscriber.onError(new ErrorMessageException(errorMessage));
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    public boolean canUseAllCatalogItems(final User user) {
        // Everything is usable when the user has paid from any source, or when the configuration
        // says purchases do not unlock items.
        return getIsPaidFromAnySource(user) || !configuration.purchaseUnlocksItems();
    }

    public boolean getCanUseItem(final User user, final Item item) {
        // Only ItemNs items can be locked. A null model id, a catalog item marked free, or a model
        // in the user's free list keeps the item usable.
        if (configuration.purchaseUnlocksItems() && item instanceof ItemNs && !getIsPaidFromAnySource(user)) {
            String model = ((ItemNs) item).getModelId();
            if (model == null) return true;
            final CatalogItem catalog = builtInDataManager.getCatalogItem(model);
            if (catalog != null && catalog.free) return true;
            for (String modelFree : getUserFreeModels(user)) {
                if (model.equals(modelFree)) return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches messages and caches the items array in preferences. It then returns the cached copy,
     * which is either fresh or from an earlier run, or an empty array when nothing was ever cached
     * or the cache cannot be parsed. Network failures therefore fall back to the last saved list.
     */
    private JSONArray getUserMessageResponse(final String packageName, final long versionCode) {
        try {
            Response response;
            response = api.messagesToUser(packageName, versionCode,
                    com.obrera.library.services.utility.System.device(),
                    com.obrera.library.services.utility.System.android());
            if (!response.hasError()) {
                if (response.object.has("items")) {
                    JSONArray items = response.object.getJSONArray("items");
                    preferences.edit().putString(KEY_USER_MESSAGES_REQUEST, items.toString()).apply();
                }
            }
        } catch (Throwable e) {
            //Intentionally ignored
        }
        if (preferences.contains(KEY_USER_MESSAGES_REQUEST)) {
            try {
                return new JSONArray(preferences.getString(KEY_USER_MESSAGES_REQUEST, "[]"));
            } catch (Throwable e) {
                //Intentionally ignored
            }
        }
        return new JSONArray();
    }

    /**
     * Turns each cached message into a UserMessage. request_update "1" gives an update message;
     * otherwise it is a normal message with its uri. closeable defaults to true. Only the first
     * message whose id is not recorded as shown is emitted. A parse error stops at that entry but
     * keeps the messages already parsed.
     */
    public Observable<UserMessage> getUserMessage(final Context context) {
        final String packageName = context.getPackageName();
        final long versionCode = AndroidApplication.getApplicationVersionCode(context);
        return RxUtils.background(subscriber -> {
            List<UserMessage> list = new ArrayList<>();
            try {
                JSONArray array = getUserMessageResponse(packageName, versionCode);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    JSONObject content = object.getJSONObject("content");
                    long id = Long.valueOf(object.getString("id"));
                    String uri = content.getString("uri");
                    Iterator<String> keys = content.keys();
                    Map<String, String> params = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Every content field except uri becomes a parameter.
                        if (!"uri".equals(key)) params.put(key, content.getString(key));
                    }
                    boolean closeable = !object.has("closeable") || object.getBoolean("closeable");
                    if ("1".equals(object.getString("request_update"))) {
                        if (params.isEmpty()) {
                            list.add(UserMessage.update(id, closeable));
                        } else {
                            list.add(UserMessage.update(id, closeable, params));
                        }
                    } else {
                        list.add(UserMessage.message(id, closeable, params, uri));
                    }
                }
            } catch (Throwable e) {
                //Intentionally ignored
            }
            Set<String> shown = preferences.getStringSet(KEY_USER_MESSAGES, new HashSet<>());
            for (UserMessage message : list) {
                if (!shown.contains(String.valueOf(message.id))) {
                    subscriber.onNext(message);
                    break;
                }
            }
            subscriber.onCompleted();
        });
    }

    public void setUserMessageShown(final UserMessage message) {
        // Sticky messages are never recorded, so they can be emitted again.
        if (message.isSticky()) return;
        String idString = String.valueOf(message.id);
        Set<String> userMessages = preferences.getStringSet(KEY_USER_MESSAGES, new HashSet<>());
        if (!userMessages.contains(idString)) {
            // The set is copied before adding, because the set returned by getStringSet must not
            // be modified in place.
            Set<String> userMessagesNew = new HashSet<>(userMessages);
            userMessagesNew.add(idString);
            preferences.edit().putStringSet(KEY_USER_MESSAGES, userMessagesNew).apply();
        }
    }

    /**
     * Get whether the "request models download" was shown.
     */
    public boolean getRequestModelsDownloadShown() {
        return preferences.getBoolean(KEY_REQUEST_MODELS_DOWNLOAD, false);
    }

    /**
     * Set whether the "request models download" was shown.
     */
    public void setRequestModelsDownloadShown(boolean shown) {
        preferences.edit().putBoolean(KEY_REQUEST_MODELS_DOWNLOAD, shown).apply();
    }

    /**
     * Runs the request while holding lockApi. The monitor is reentrant, so the nested call from
     * executeApiWithUser does not block.
     */
    private Response executeApi(ApiUserRequest handler) throws Throwable {
        synchronized (lockApi) {
            return handler.execute();
        }
    }

    public Response executeApiWithUser(final User user, ApiUserRequest handler) throws Throwable {
        synchronized (lockApi) {
            // Throws unless the given user is non-null and is the current loggedIn. Because the
            // check and the call share lockApi, state changes made through loginComplete and
            // logout cannot slip in between.
            if (loggedIn != user || user == null) {
                throw new Exception("Other user is logged in");
            }
            return executeApi(handler);
        }
    }

    public void setPaidByLicense(boolean paid) {
        licensed = paid;
    }

    public boolean getIsPaidByLicense() {
        int licensingType = configuration.licensingType();
        // When licensingType is 0 and no payment provider is configured, this is always true. When
        // licensingType is non-zero, the flag from setPaidByLicense decides.
        return licensingType == 0 && configuration.paymentProvider() == PaymentMethod.Id.None
                || licensingType != 0 && licensed;
    }

    private UserPaymentProviderHelper getUserPaymentProvider(ProductSkuType type) {
        synchronized (lock) {
            if (!helpersUserPayment.containsKey(type)) {
                // Snapshot purchases use the "anonymous_purchase_snapshot" prefix and every other
                // type uses "anonymous_purchase", so types other than snapshot share one stored
                // record.
                helpersUserPayment.put(type, new UserPaymentProviderHelper(preferences, "anonymous_purchase" + (type == ProductSkuType.TYPE_SNAPSHOT ? "_snapshot" : "")));
            }
            return helpersUserPayment.get(type);
        }
    }

    private UserPaymentProviderHelper getUserPaymentProvider(Order order) throws ProductSku.MissingSkuException {
        return getUserPaymentProvider(order.getSku().type);
    }

    public void setNotPaidOnUserPaymentProvider() {
        synchronized (lock) {
            // Clears only the helpers already created. Types never queried are left as they are.
            for (ProductSkuType type : helpersUserPayment.keySet()) {
                setNotPaidOnUserPaymentProvider(type);
            }
        }
    }

    public void setNotPaidOnUserPaymentProvider(ProductSkuType type) {
        synchronized (lock) {
            getUserPaymentProvider(type).setPaid(null, null);
        }
    }

    public boolean setPaidOnUserPaymentProvider(Order order, Long orderId) {
        try {
            UserPaymentProviderHelper helper = getUserPaymentProvider(order);
            // The order is recorded only if the helper reports it as not expired. A missing SKU
            // returns false.
            if (helper.isPaymentNotExpired(order.getSku().name, orderId)) {
                helper.setPaid(order, orderId);
                return true;
            }
        } catch (ProductSku.MissingSkuException exception) {
            //Intentionally ignored
        }
        return false;
    }

    public boolean isPaidOnUserPaymentProviderForCatalog() {
        return getUserPaymentProvider(ProductSkuType.TYPE_CATALOG).isPaid();
    }

    public boolean isPaidOnUserPaymentProviderForCatalogForever() {
        return getDaysRemainingOnUserPaymentProviderForCatalog() >= UNLIMITED_DAYS;
    }

    /**
     * A forever SKU returns its number as is. Otherwise the order time plus the SKU's days in
     * milliseconds, minus now, gives the time left in whole days, at least 1 while any time is
     * left. A 30-day SKU bought 10.5 days ago gives 19; 0.3 days left gives 1; an expired order
     * gives 0.
     */
    public int getDaysRemainingOnUserPaymentProviderForCatalog() {
        Pair<String, Long> productOrderId = getUserPaymentProvider(ProductSkuType.TYPE_CATALOG).getOrder();
        int daysRemaining = 0;
        if (productOrderId != null && productOrderId.first != null && productOrderId.second != null) {
            ProductSku sku = null;
            try {
                sku = ProductSku.get(productOrderId.first);
            } catch (ProductSku.MissingSkuException exception) {
                //Intentionally ignored
            }
            if (sku != null) {
                Integer days = sku.getNumber();
                if (days == null) return 0;
                if (sku.isCatalogForever()) return days;
                long timeRemaining = productOrderId.second + (1000L * 60 * 60 * 24) * days - (new Date()).getTime();
                if (timeRemaining > 0) {
                    daysRemaining = (int)Math.max(1, timeRemaining / (1000 * 60 * 60 * 24));
                }
            }
        }
        return daysRemaining;
    }

    /**
     * Return a random model from the models the user has not got for free, or null if there are none.
     */
    public String getUserPaidRandomModel(final User user) {
        String[] models = getUserPaidModels(user);
        String model = null;
        if (models.length > 0) {
            // Math.random is below 1, so the index is always within 0 to length-1.
            model = models[(int) (models.length * Math.random())];
        }
        return model;
    }

    public Observable<Void> clearPrivateData(final Activity activity, final User user, final String userPassword) {
        // concat runs the steps one after another: external sign-in, server data, logout, device
        // data. An error in one step stops the steps after it.
        return Observable.concat(clearPrivateExternalSignIn(activity), clearPrivateDataOnServer(user, userPassword), logout(), clearPrivateDataOnDevice());
    }

    private Observable<Void> clearPrivateDataOnServer(final User user, final String userPassword) {
        return RxUtils.background(subscriber -> {
            try {
                String installationHash = installationManager.getInstallationHashLocal();
                // Fails only when there is neither an installation hash nor a user. Anonymous
                // installs can still request deletion with the hash alone.
                if (((installationHash == null || installationHash.isEmpty()) && user == null) ) {
                    subscriber.onError(new Exception("No data to delete"));
                    return;
                }
                JSONObject parameters = new JSONObject();
                parameters.put("installation_hash", installationHash);
                if (user != null) {
                    parameters.put("user_id", user.id);
                    parameters.put("user_password", userPassword);
                }
                Response response = api.deletePrivateData(parameters);
                if (!response.hasError()) {
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception(response.error + ": " + response.errorMessage));
                }
            } catch (Throwable e) {
                subscriber.onError(!(e instanceof Exception) ? new Exception(e) : (Exception)e);
            }
        });
    }

    private Observable<Void> clearPrivateDataOnDevice() {
        return RxUtils.background(subscriber -> {
            try {
                statisticsManager.get().clear();
                databaseManager.get().clear();
                projectManager.get().clear();
                // Removes every preference, including the stored user, the message cache and the
                // login counter.
                preferences.edit().clear().apply();
                HelperActivityMainStartup.clear();
                File dateFolder = application.get().getFilesDir();
                if (dateFolder != null) {
                    // Skips the two built-in databases and the bitmap cache database. Every other
                    // top-level entry in the files directory is deleted, folders included.
                    List<File> protect = Arrays.asList(
                            builtInDataManager.getDatabaseFile(true),
                            builtInDataManager.getDatabaseFile(false),
                            BitmapLoaderCache.getDatabaseFile(application.get()));
                    for (File file : dateFolder.listFiles())  {
                        if (!protect.contains(file)) FileUtils.deleteQuietly(file);
                    }
                }
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new Exception(e));
            }
        });
    }

    private Observable<Void> clearPrivateExternalSignIn(Activity activity) {
        return RxUtils.background(subscriber -> {
            try {
                new HelperAuth(activity, bus, this, configuration).clear();
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(new Exception(e));
            }
        });
    }

    public boolean hasNeverAuthenticated() {
        return preferences.getInt(KEY_AUTHENTICATIONS, 0) == 0;
    }

    /**
     * Tries the SIM country first. If that is not a two-letter code and the phone is not CDMA, it
     * tries the network country, and finally the default locale's country. The result is
     * upper-cased, so "de" gives "DE", and a locale without a country gives an empty string.
     */
    public String getUserCountry(Context context) {
        String countryUser = null;
        try {
            TelephonyManager telephonyManager = ContextCompat.getSystemService(context, TelephonyManager.class);
            if (telephonyManager != null) {
                String countrySim = telephonyManager.getSimCountryIso();
                if (countrySim != null && countrySim.length() == 2) {
                    countryUser = countrySim.toLowerCase(Locale.US);
                } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String countryNetwork = telephonyManager.getNetworkCountryIso();
                    if (countryNetwork != null && countryNetwork.length() == 2) {
                        countryUser = countryNetwork.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Throwable e) {
            //Intentionally ignored
        }
        if (countryUser == null) {
            countryUser = Locale.getDefault().getCountry();
        }
        return countryUser == null ? "" : countryUser.toUpperCase();
    }
}
