/*
 * Keeps one AndroidApplicationCompatible in step with a host's pause, resume and configuration
 * callbacks. On resume it asks the subclass to create the application and picks it up from
 * Gdx.app. A lifecycle listener reports the application's disposal back to dispose. That drops the
 * application and, if the host is still resumed, rebuilds it on the UI thread.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.app.Activity;
import android.content.res.Configuration;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;

public abstract class AndroidApplicationCompatibleController {
    private AndroidApplicationCompatible application = null;
    /**
     * Tracks the host's state, so a dispose during a pause does not rebuild the application until
     * the next onResume.
     */
    private boolean resumed = false;

    protected abstract Activity getActivity();

    /**
     * Expected to construct an AndroidApplicationCompatible, whose constructor sets Gdx.app, which
     * resumeApplication then adopts.
     */
    protected abstract void createApplication();

    /**
     * Hook called after the controller lets go of the application; empty by default.
     */
    protected void disposeApplication(AndroidApplicationCompatible application) {}

    public void onPause() {
        resumed = false;
        if (application != null) {
            application.onPause();
        }
    }

    public void onResume() {
        resumed = true;
        resumeApplication();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (application != null) {
            application.onConfigurationChanged(newConfig);
        }
    }

    public void dispose(AndroidApplicationCompatible application) {
        // Ignores null and any application other than the current one, so a stale dispose cannot
        // drop a newer instance.
        if (this.application != application || application == null) {
            return;
        }

        this.application = null;
        disposeApplication(application);

        Activity activity = getActivity();

        if (activity != null && resumed) {
            // Rebuilding is posted to the UI thread because this call can arrive from
            // lifecycleDispose during graphics teardown.
            activity.runOnUiThread(this::resumeApplication);
        }
    }

    private void resumeApplication() {
        if (!resumed) {
            return;
        }

        if (application == null) {
            createApplication();
            // If Gdx.app is not this type, nothing is adopted and application stays null, so
            // onResume is skipped.
            if (Gdx.app instanceof AndroidApplicationCompatible) {
                application = (AndroidApplicationCompatible) Gdx.app;
                // The listener holds the exact instance it was attached to, so its dispose passes
                // the identity check in dispose.
                application.addLifecycleListener(new LifecycleListener() {
                    private AndroidApplicationCompatible application = null;

                    private LifecycleListener setup(AndroidApplicationCompatible application) {
                        this.application = application;
                        return this;
                    }

                    @Override
                    public void resume() {

                    }

                    @Override
                    public void pause() {

                    }

                    @Override
                    public void dispose() {
                        AndroidApplicationCompatibleController.this.dispose(application);
                    }
                }.setup(application));
            }
        }
        if (application != null)
            application.onResume();
    }

}
