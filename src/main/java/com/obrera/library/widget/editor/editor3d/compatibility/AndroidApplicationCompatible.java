/*
 * Hosts a libGDX application inside an ordinary Android View instead of an Activity, implementing
 * the Android backend's application interface. The constructor builds graphics through a factory,
 * then input bound to the graphics view, then files, and finally points the global Gdx fields at
 * them. onPause, onResume and dispose detach and reattach the view's touch, key and generic motion
 * listeners and claim or release the Gdx globals. Posted runnables sit in a locked queue that the
 * render loop drains through executeRunnables. Lifecycle listeners are called before the
 * ApplicationListener on resume, pause and dispose.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.obrera.library.services.exceptions.NotImplemented;

import java.lang.ref.WeakReference;

public class AndroidApplicationCompatible implements AndroidApplicationBase, Disposable {
    static {
        // Loads the libGDX native libraries once, when the class is first initialized.
        GdxNativesLoader.load();
    }

    /**
     * Empty on purpose; calling it only forces class initialization and so the native load.
     */
    public static void load() {
        // calling this triggers the static initializer, which loads the natives
    }

    private final AndroidGraphicsCompatible graphics;
    private final AndroidInputCompatible input;
    private final Files files;
    private final ApplicationListener listener;
    /**
     * Filled by postRunnable from any thread while holding its own monitor.
     */
    private final Array<Runnable> runnables = new Array<>();
    /**
     * Snapshot of the queue used only by executeRunnables, so runnables run without the queue lock
     * held.
     */
    private final Array<Runnable> runnablesTemp = new Array<>();
    private final Array<LifecycleListener> lifecycleListeners = new Array<>();
    /**
     * Weak, so this object does not keep the Context alive; once it is collected getContext
     * returns null and getWindowManager throws NullPointerException.
     */
    private WeakReference<Context> context = new WeakReference<>(null);
    /**
     * Shared by every instance to guard writes to the static Gdx fields.
     */
    public static final Object lock = new Object();

    public AndroidApplicationCompatible(Context context, ApplicationListener listener, AndroidApplicationConfiguration configuration) {
        this(context, listener, configuration, AndroidGraphicsCompatible::new);
    }

    public AndroidApplicationCompatible(Context context, ApplicationListener listener, AndroidApplicationConfiguration config, GraphicsFactory graphicsFactory) {
        this.context = new WeakReference<>(context);

        // Falls back to FillResolutionStrategy when the configuration sets none.
        this.graphics = graphicsFactory.create(this, config, config.resolutionStrategy == null ? new FillResolutionStrategy()
                : config.resolutionStrategy);
        // Input is built after graphics because it needs the view that graphics created.
        this.input = new AndroidInputCompatible(this, context, graphics.getView(), config);
        this.files = new AndroidFiles(context.getResources().getAssets(), context.getFilesDir().getAbsolutePath());
        this.listener = listener;

        // Runs last so the Gdx globals point at fully built graphics, input and files.
        setupGdx();
    }

    public View getView() {
        return graphics.getView();
    }

    public void onPause() {
        setInputListeners(false);
        // A NullPointerException from the input's pause is swallowed so the graphics still pause.
        try {
            input.onPause();
        } catch (final NullPointerException ignored) {
        }
        graphics.onPause();
    }

    private void setupGdx() {
        setInputListeners(true);
        synchronized (lock) {
            // The Gdx fields are global, so the instance set up most recently wins.
            Gdx.app = this;
            Gdx.input = input;
            Gdx.graphics = graphics;
            Gdx.files = files;
        }
    }

    private void setInputListeners(boolean enabled) {
        View view = graphics.getView();
        // Passing null detaches this input from all three listener slots.
        AndroidInputCompatible listener = enabled ? input : null;

        view.setOnTouchListener(listener);
        view.setOnKeyListener(listener);
        view.setOnGenericMotionListener(listener);
    }

    @Override
    public void dispose() {
        // Pending runnables are run before the globals are cleared, so posted work still sees this
        // instance.
        executeRunnables();

        setInputListeners(false);

        synchronized (lock) {
            // Clears the globals only while this instance still owns them, so disposing an older
            // instance leaves a newer one's setup untouched.
            if (Gdx.app == this) {
                Gdx.app = null;
                Gdx.input = null;
                Gdx.graphics = null;
                Gdx.files = null;
            }
        }
    }

    public void onResume() {
        setInputListeners(true);
        // Claims the Gdx globals again, since another instance may have taken them while this one
        // was paused.
        setupGdx();

        input.onResume();
        if (graphics != null) {
            graphics.onResumeGLSurfaceView();
        }

    }

    @Override
    public ApplicationListener getApplicationListener() {
        return listener;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public AndroidInputCompatible getInput() {
        return input;
    }

    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public Files getFiles() {
        return null;
    }

    @Override
    public void postRunnable(Runnable runnable) {
        synchronized (runnables) {
            runnables.add(runnable);
        }
        // Asks graphics for a frame so the queued runnable gets executed; graphics ignores the
        // request while paused.
        graphics.postedRunnable();
    }

    /**
     * Updates the hardware keyboard availability from the given configuration.
     *
     * @param config current {@link Configuration}
     */
    public void onConfigurationChanged(Configuration config) {
        if (input != null && config != null) {
            // Keyboard counts as available only when the hardware keyboard is reported as not
            // hidden.
            input.keyboardAvailable = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        }
    }

    @Override
    public Context getContext() {
        return context.get();
    }

    @Override
    public WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.removeValue(listener, true);
        }
    }

    @Override
    public Handler getHandler() {
        throw new NotImplemented();
    }

    @Override
    public void executeRunnables() {
        // Repeats until the queue is empty, so runnables posted by a running runnable are executed
        // in the same call.
        while(true) {
            synchronized(runnables) {
                if(runnables.size <= 0) return;;
                // The queue is swapped into the snapshot under the lock, so other threads can keep
                // posting while the batch runs.
                runnablesTemp.clear();
                runnablesTemp.addAll(runnables);
                runnables.clear();
            }
            for(Runnable runnable : runnablesTemp) {
                try {
                    // Any exception from a runnable is swallowed and the rest of the batch still
                    // runs.
                    runnable.run();
                } catch (Throwable t) {
                }
            }
        }
    }

    @Override
    public void lifecycleResume() {
        synchronized (lifecycleListeners) {
            // Registered lifecycle listeners resume before the application listener, and pause
            // likewise.
            for (LifecycleListener listener : lifecycleListeners) {
                listener.resume();
            }
        }
        listener.resume();
    }

    @Override
    public void lifecyclePause() {
        synchronized (lifecycleListeners) {
            for (LifecycleListener listener : lifecycleListeners) {
                listener.pause();
            }
        }
        listener.pause();
    }

    @Override
    public void lifecycleDispose() {
        // Each listener's dispose failure is swallowed so every listener and then the application
        // listener still get disposed.
        synchronized (lifecycleListeners) {
            for (LifecycleListener listener : lifecycleListeners) {
                try {
                    listener.dispose();
                } catch (Throwable t) {
                }
            }
            // The list is cleared so a later call disposes no listener twice.
            lifecycleListeners.clear();
        }
        try {
            listener.dispose();
        } catch (Throwable t) {
        }
    }

    /**
     * Lets callers supply their own AndroidGraphicsCompatible subclass; the default constructor
     * uses AndroidGraphicsCompatible::new.
     */
    public interface  GraphicsFactory {
        AndroidGraphicsCompatible create(
            AndroidApplicationCompatible applicationCompatible,
            AndroidApplicationConfiguration appConfigCompatible,
            ResolutionStrategy resolutionStrategy
        );
    }
}
