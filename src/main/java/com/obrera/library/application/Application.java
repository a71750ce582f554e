/*
 * Android entry point that lazily builds a Dagger object graph and opens the ActiveAndroid
 * database, exposing both through static methods. onCreate records the instance that inject and
 * get resolve against, and setup must run before code relies on the database. A static flag
 * guarded by one lock makes setup happen at most once, until onTerminate disposes the database and
 * clears the flag.
 */
package com.obrera.library.application;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.model.Folder;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.ManagedFile;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.SupportRequest;
import com.obrera.library.model.payments.Payment;
import com.obrera.library.services.Fonts;

import dagger.ObjectGraph;

public class Application extends android.app.Application {

    private static Application instance;
    private static final Object lock = new Object();
    private static final Object lockGraph = new Object();
    private ObjectGraph graph;
    private static boolean setupComplete = false;

    @Override
    public void onCreate() {
        // Set before anything else so the static accessors and setupActiveAndroid can find this
        // instance.
        instance = this;
        super.onCreate();
        // Fonts are initialised only in the process whose name equals the package name, so other
        // processes of the app skip it.
        if (getIsMainApplicationProcess()) {
            Fonts.INSTANCE.init();
        }
    }

    public static SQLiteDatabase getDatabase() {
        return ActiveAndroid.getDatabase();
    }

    private static void setupActiveAndroid() {
        synchronized (lock) {
            if (!setupComplete) {

                // Depends on instance, set in onCreate, to build the configuration from this
                // application's context.
                Configuration configuration = instance.createActiveAndroidConfiguration().create();

                boolean success = false;
                // Allows up to 60 attempts one second apart, so initialisation can wait about a
                // minute for the database to open. Only SQLiteException triggers a retry.
                int attempts = 60;

                while (!success && attempts > 0) {
                    try {
                        ActiveAndroid.initialize(configuration);
                        success = true;
                    } catch (SQLiteException ex) {
                        attempts--;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ey) {
                            // ignore
                        }
                    }
                }

                setupComplete = true;

            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The database is closed, so an Application made later in this process sets it up and runs
        // the startup again.
        synchronized (lock) {
            ActiveAndroid.dispose();
            setupComplete = false;
        }
        HelperActivityMainStartup.clear();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed before classes from secondary dex files are loaded, which
        // is why it runs here and not in onCreate.
        MultiDex.install(this);
    }

    protected Configuration.Builder createActiveAndroidConfiguration() {
        Configuration.Builder builder = new Configuration.Builder(this);
        builder.setDatabaseName("ObreRa.sqlite");
        // Schema version handed to ActiveAndroid together with the model classes registered below,
        // which are the tables it manages.
        builder.setDatabaseVersion(12);
        builder.addModelClass(Folder.class);
        builder.addModelClass(Project.class);
        builder.addModelClass(Snapshot.class);

        builder.addModelClass(SnapshotLocal.class);
        builder.addModelClass(SupportRequest.class);
        builder.addModelClass(LogRecord.class);
        builder.addModelClass(Payment.class);

        builder.addModelClass(ManagedFile.class);

        return builder;
    }

    private boolean getIsMainApplicationProcess() {

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getSystemService can return null, and the process is then treated as not the main one.
        if (activityManager == null) {
            return false;
        }

        int currentPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo running : activityManager.getRunningAppProcesses()) {
            if (currentPid == running.pid && getApplicationInfo().packageName.equals(running.processName)) {
                return true;
            }
        }

        return false;
    }

    public ApplicationConfiguration createConfigurationApplication() {
        return null;
    }

    protected Object[] createConfigurationDependencies() {
        // DaggerConfiguration receives whatever createConfigurationApplication returns, which is
        // null here unless a subclass overrides it.
        return new Object[]{new DaggerConfiguration(this, createConfigurationApplication())};
    }

    private ObjectGraph getGraph() {
        synchronized (lockGraph) {
            // Built on first use under its own lock, then reused for every later get and inject on
            // this instance.
            if (graph == null) {
                graph = ObjectGraph.create(createConfigurationDependencies());
            }
            return graph;
        }
    }

    public static void setup(Application application) {
        synchronized (lock) {
            if (!setupComplete) {
                // The graph is built before the database. setupActiveAndroid takes the same
                // monitor again, which Java allows for the holding thread. Its own flag check
                // still passes because setupComplete is set only afterwards.
                application.getGraph();
                setupActiveAndroid();
                setupComplete = true;
            }
        }
    }

    public static <T> T inject(T object) {
        return getApplicationGraph().inject(object);
    }

    public static <T> T get(Class<T> cls) {
        return getApplicationGraph().get(cls);
    }

    private static ObjectGraph getApplicationGraph() {
        // Fails with a RuntimeException if called before onCreate has set the instance.
        if (instance == null) {
            throw new RuntimeException("Application not set");
        }
        return instance.getGraph();
    }
}
