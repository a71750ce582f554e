/*
 * Stands in for an activity's content helper while process-wide setup runs, then creates that
 * helper and replays the events it missed. If an earlier setup completed, onCreate creates the
 * helper at once. Otherwise it shows a preloader, runs local setup in the background and asks for
 * privacy consent; on consent it runs server setup lasting at least 3 seconds. The complete,
 * inProgress and errorMessage fields are static and guarded by lock, so all instances share one
 * setup run until clear resets it. Until the helper exists, get returns this object, which records
 * lifecycle calls for onFinished to replay.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.RemovePersonalData;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Subscriber;

public class HelperActivityMainStartup implements HelperActivityMain, Provider<HelperActivityMain> {
    @Inject protected SharedPreferences sharedPreferences;
    @Inject protected Lazy<UserManager> userManager;
    @Inject protected Lazy<BuiltInDataManager> builtInDataManager;
    @Inject protected Lazy<ImageManager> imageManager;
    @Inject protected Lazy<TextureManager> textureManager;
    @Inject protected Lazy<MetricUnitManager> metricUnitManager;
    @Inject protected Lazy<StatisticsManager> statisticsManager;
    @Inject protected Lazy<Bus> bus;
    @Inject protected Lazy<ApplicationConfiguration> configuration;
    @Inject protected Lazy<HelperActivityMainContent> helperProvider;
    @Inject protected Lazy<HelperActivityMainContentCardboard> helperProviderProject3DCardboard;

    private boolean resumed = false, postCreateComplete = false;
    private HelperActivityMain helper = null;
    /**
     * Held weakly, so pending callbacks do not keep a destroyed activity reachable; onFinished and
     * onResume skip work once it is collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Bundle savedInstanceState = null;
    private PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Serializes initializeInternal across instances, so two activities starting together never
     * run local setup at once.
     */
    private static final Object lockInitialization = new Object();

    private static final Object lock = new Object();
    /**
     * Shared by every instance in the process. complete survives activity recreation, so a later
     * onCreate skips setup, and inProgress lets only one caller of start run server setup while
     * the others wait.
     */
    private static boolean complete = false, inProgress = false;
    private static String errorMessage = null;
    private static boolean libGdxInitialized = false;

    /**
     * Only the most recent activity result and permission result are kept, each as its three
     * arguments in call order; onFinished casts them back when replaying.
     */
    private Object[] rememberResult = null, rememberRequestPermissionsResult = null;
    private boolean callOnStart = false;
    private Intent rememberNewIntent = null;

    private boolean requestShowPrivacyMessage = false;

    /**
     * Callers that route lifecycle calls through this provider reach the startup helper until
     * create assigns helper, and reach the content helper after that.
     */
    @Override public HelperActivityMain get() {
        HelperActivityMain helper = this.helper;
        return helper != null ? helper : this;
    }

    @Override
    public void onCreate(Activity _activity, Bundle savedInstanceState) {
        activity = new WeakReference<>(_activity);
        this.savedInstanceState = savedInstanceState;

        HelperDrawer.lockDrawer(_activity);
        setupStatusBar(_activity);

        // errorMessage is reset so that a failure from an earlier run is not shown to this
        // activity. If setup already completed, the content helper is created right away and no
        // preloader appears.
        synchronized (lock) {
            errorMessage = null;
            if (complete) {
                create(_activity);
                return;
            }
        }

        preloader.get(_activity.findViewById(R.id.preloader_main_content)).show(R.string.starting_up, true);
        initialize(_activity);
    }

    private void initialize(Activity activity) {
        // Errors such as OutOfMemoryError are wrapped in an Exception before reaching onError.
        // Success leads to the privacy prompt, and any failure becomes the displayed setup error.
        RxUtils.background(subscriber -> {
            try {
                synchronized (lockInitialization) {
                    initializeInternal((Application) activity.getApplication());
                }
                subscriber.onCompleted();
            } catch (Throwable e) {
                if(!(e instanceof Exception))
                    e = new Exception(e);
                subscriber.onError(e);
            }
        }).subscribe(v -> {}, error ->
            setSetupErrorMessage((Application)activity.getApplication(), error), () -> showPrivacyMessage(activity));
    }

    private void initializeInternal(Application application) throws Throwable {
        Application.setup(application);

        // Calling get on the Lazy forces the image manager to be created here, during setup,
        // rather than on first use elsewhere.
        imageManager.get();

        final AtomicReference<Throwable> error = new AtomicReference<>(null);
        final AtomicBoolean completed = new AtomicBoolean(false);

        // The result arrives through callbacks, so the error and the completion flag are stored in
        // atomics that the loop below polls.
        builtInDataManager.get().initialize().subscribe(v -> {}, setError -> {
            synchronized (completed) {
                error.set(setError);
                completed.set(true);
            }
        }, () -> completed.set(true));

        // wait until the built-in data initialization has finished
        while (true) {
            // Spins with Thread.yield until a callback sets completed. A stored error is rethrown
            // so initialize reports it; otherwise the method returns normally.
            synchronized (completed) {
                if(completed.get()) {
                    synchronized (completed) {
                        Throwable throwable = error.get();

                        if(throwable != null)
                            throw throwable;
                    }

                    break;
                }
            }

            Thread.yield();
        }
    }

    private void start(final Application application) {
        RxUtils.<Void>background(subscriber -> {
            long timeStart = System.currentTimeMillis();
            boolean inProgressSelf;
            synchronized (lock) {
                if(complete) {
                    subscriber.onCompleted();
                    return;
                }

                // Only the caller that finds inProgress false runs server setup. A second caller,
                // for example from another activity, waits for that run instead of repeating it.
                inProgressSelf = !inProgress;
                inProgress = true;
            }

            Throwable exception = null;
            if(inProgressSelf) {
                try {
                    // Any step may throw. The failure is kept and complete stays false, so a later
                    // start runs the whole setup again.
                    builtInDataManager.get().initializeWithServer();

                    userManager.get().initialize();

                    textureManager.get();
                    metricUnitManager.get();
                } catch (Throwable e) {
                    exception = e;
                }
            } else {
                // inProgress is read here under the lock; a setup that ended without completing is
                // reported as an error.
                while (true) {
                    synchronized (lock) {
                        if(!inProgress) {
                            if(!complete)
                                exception = new Exception("Setup did not complete");
                            break;
                        }
                    }
                    Thread.yield();
                }
            }

            // Only the running caller clears inProgress, which releases any waiting callers; it
            // sets complete only when no step failed.
            synchronized (lock) {
                if(inProgressSelf) {
                    inProgress = false;

                    if(exception == null)
                        complete = true;
                }
            }

            // wait until at least 3 seconds have passed since the start
            while (true) {
                // Example: if setup took 1200 ms, the loop keeps yielding for about 1800 ms more;
                // a 5000 ms setup passes straight through. Failures wait too, but a start that
                // finds setup already complete returns before this.
                if(System.currentTimeMillis() - timeStart >= 3000)
                    break;
                Thread.yield();
            }

            if(exception == null)
                subscriber.onCompleted();
            else
                subscriber.onError(exception);
        }).subscribe(new Subscriber<Void>() {
            // Success creates the content helper only if the activity is resumed at this moment;
            // otherwise the next onResume does it.
            @Override
            public void onCompleted() {
                onFinished();
            }

            @Override
            public void onError(Throwable e) {
                setSetupErrorMessage(application, e);
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    private void showPrivacyMessage(final Activity activity) {
        // Any failure, including a host that is not an AppCompatActivity, ends with the start-up
        // error shown on the preloader.
        try {
            if(!(activity instanceof AppCompatActivity))
                throw new Exception("Activity not instance of AppCompatActivity");
            // The prompt is deferred while paused; onResume calls back here once
            // requestShowPrivacyMessage is set.
            if(!resumed) {
                requestShowPrivacyMessage = true;
                return;
            }
            AppCompatActivity appCompatActivity = (AppCompatActivity)activity;
            PrivacyMessage.show(appCompatActivity.getSupportFragmentManager(), allow -> {
                // A null answer opens the remove-personal-data dialog and asks again after it
                // closes or fails to open. True runs server setup, and false closes the activity.
                if(allow == null) {
                    try {
                        RemovePersonalData.show(appCompatActivity.getSupportFragmentManager(), notUsed -> showPrivacyMessage(activity));
                    } catch (Exception e) {
                        showPrivacyMessage(activity);
                    }
                } else {
                    if(allow) {
                        start((Application)activity.getApplicationContext());
                    } else {
                        activity.finish();
                    }
                }
            });
        } catch (Exception ignored) {
            preloader.get().show(R.string.error_app_start, false);
        }
    }

    private void setSetupErrorMessage(Application application, Throwable error) {
        synchronized (lock) {
            // ErrnoException exists only from Lollipop, hence the version check before its type
            // test. Example: an IOException caused by an ErrnoException with errno ENOSPC shows
            // the not-enough-space text; any other error shows its toString, a dash and its
            // message.
            if(error instanceof IOException && error.getCause() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    error.getCause() instanceof ErrnoException && ((ErrnoException)error.getCause()).errno == OsConstants.ENOSPC) {
                errorMessage = ErrorMessageException.get(application, application.getString(R.string.error_not_enough_space));
            } else {
                errorMessage = ErrorMessageException.get(application, error.toString()+" - "+error.getMessage());
            }
            // While the activity is paused the message is only stored, and onResume shows it.
            if(resumed)
                preloader.get().show(errorMessage, false);
        }
    }

    private void setupStatusBar(Activity _activity) {
        SystemBarTintManager tintManager = new SystemBarTintManager(_activity);
        tintManager.setTintColor(0x20000000);
        tintManager.setStatusBarTintEnabled(true);
    }

    private void onFinished() {
        Activity activity = this.activity.get();
        synchronized (lock) {
            // Returns unless setup completed, no content helper exists yet, and the activity is
            // resumed and still alive. The helper check keeps repeated onResume calls from
            // creating a second helper.
            if(!complete || helper != null || !resumed || activity == null)
                return;
        }

        preloader.get().hide();

        create(activity);

        // Replay follows lifecycle order. onStart runs only if the activity started and was not
        // stopped since; then come onResume, the stored intent, activity result and permission
        // result, each cleared before delivery. onPostCreate runs last, if it already happened.
        if(callOnStart) {
            helper.onStart();
            callOnStart = false;
        }
        helper.onResume();

        Intent rememberNewIntent = this.rememberNewIntent;
        this.rememberNewIntent = null;
        if(rememberNewIntent != null)
            helper.onNewIntent(rememberNewIntent);

        Object[] rememberResult = this.rememberResult;
        this.rememberResult = null;
        if(rememberResult != null)
            helper.onActivityResult((int) rememberResult[0], (int) rememberResult[1], (Intent) rememberResult[2]);

        Object[] rememberRequestPermissionsResult = this.rememberRequestPermissionsResult;
        this.rememberRequestPermissionsResult = null;
        if(rememberRequestPermissionsResult != null)
            helper.onRequestPermissionsResult((int) rememberRequestPermissionsResult[0], (String[])rememberRequestPermissionsResult[1], (int[])rememberRequestPermissionsResult[2]);

        if(postCreateComplete)
            helper.onPostCreate(savedInstanceState);
    }

    private void create(Activity activity) {
        synchronized (lock) {
            // Native libraries load once per process; if AndroidApplicationCompatible.load throws
            // ExceptionInInitializerError, GdxNativesLoader is used instead.
            if(!libGdxInitialized) {
                try {
                    AndroidApplicationCompatible.load();
                } catch (ExceptionInInitializerError e) {
                    GdxNativesLoader.load();
                }

                libGdxInitialized = true;
            }
        }
        // A Main host gets the standard content helper and any other host the cardboard one.
        // helper is assigned only after the chosen helper's onCreate returns, so get keeps
        // returning this until then.
        HelperActivityMain main = (activity instanceof Main ? helperProvider : helperProviderProject3DCardboard).get();
        main.onCreate(activity, savedInstanceState);
        helper = main;
    }

    @Override public void onResume() {
        // Set before onFinished runs, so that a completed setup can create the content helper
        // during this resume.
        resumed = true;

        Activity activity = this.activity.get();

        if(activity != null) {
            synchronized (lock) {
                // A stored setup error takes precedence over a deferred privacy prompt.
                if (errorMessage != null) {
                    preloader.get().show(errorMessage, false);
                } else {
                    if (requestShowPrivacyMessage) {
                        showPrivacyMessage(activity);
                        requestShowPrivacyMessage = false;
                    }
                }
            }
        }

        onFinished();
    }
    @Override public void onPause() {
        resumed = false;
    }

    @Override public void onPostCreate(Bundle savedInstanceState) {
        postCreateComplete = true;
    }
    @Override public void onDestroy() {}
    @Override public void onConfigurationChanged(Configuration configuration) {}
    @Override public void onStart() {
        // Only recorded here: onFinished calls the content helper's onStart if this is still set,
        // and onStop clears it.
        callOnStart = true;
    }
    @Override public void onStop() {
        callOnStart = false;
    }
    @Override public void onSaveInstanceState(Bundle outState) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        rememberResult = new Object[]{requestCode, resultCode, data};
    }
    @Override public boolean onBackPressed() { return true; }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override public void onNewIntent(Intent intent) {
        rememberNewIntent = intent;
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        rememberRequestPermissionsResult = new Object[] {requestCode, permissions, grantResults};
    }

    /**
     * Resets the shared setup state, so the next onCreate runs the full setup again.
     * libGdxInitialized is kept, so native libraries are not reloaded.
     */
    public static void clear() {
        synchronized (lock) {
            inProgress = false;
            complete = false;
            errorMessage = null;
        }
    }
}
