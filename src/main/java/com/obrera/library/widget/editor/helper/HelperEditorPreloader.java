/*
 * Combines several editor loading flags into one state and reflects it in the preloader overlay,
 * the screen-on flag, the options menu, the catalog view and the mode switch. Each setter stores
 * its flag and calls reset, which recomputes the combined state from all flags and redraws. The
 * combined value is cached so the menu is only invalidated when it flips.
 */
package com.obrera.library.widget.editor.helper;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.catalog.CatalogViewHelper;
import com.obrera.library.widget.editor.editor3d.model.ItemProjectLoader;
import com.obrera.library.widget.editor.event.EditorProjectLoadedEvent;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;

public class HelperEditorPreloader {

    /**
     * Its view, catalog helper, saved catalog state and mode switch fields are read and written
     * directly.
     */
    private final HelperEditor helper;
    /**
     * Combined value cached by the last reset that had a view; returned by isLoadingInProgress.
     */
    private boolean loadingInProgress = false;
    private boolean loading = false;
    private boolean loadingProject = false;
    private boolean sceneLoading = false;
    private boolean executingLongAction = false;

    private final PreloaderContainer preloader = new PreloaderContainer();

    HelperEditorPreloader(HelperEditor helper) {
        this.helper = helper;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
        reset(0, false);
    }

    void reset(Editor.LoadingData data) {
        // The started flag is true only for project-loader data that has begun loading models.
        reset(data.progress, data instanceof ItemProjectLoader.LoadingData && ((ItemProjectLoader.LoadingData) data).startedLoadingModels);
    }

    private void reset(@Nullable Integer progress, boolean started) {
        View containerEditorView = helper.getView();
        // Without a view nothing is updated, not even the cached flag, so the menu refresh waits
        // for a later reset.
        if (containerEditorView == null) {
            return;
        }
        PreloaderViewAdapter preloaderView = preloader.get(containerEditorView);
        // loadingProject does not count on its own; setLoadingProject sets loading as well.
        boolean loadingInProgress = loading || sceneLoading || executingLongAction;
        if (loadingInProgress != this.loadingInProgress) {
            this.loadingInProgress = loadingInProgress;
            helper.invalidateOptionsMenu();
        }
        boolean progressTransparent = false;
        if (loadingInProgress) {
            containerEditorView.setKeepScreenOn(true);
            // A long action outside scene loading gets a transparent preloader with no message and
            // no progress.
            progressTransparent = executingLongAction && !sceneLoading;
            String message = progressTransparent ? null : containerEditorView.getContext().getString(R.string.loading_project);
            // In the 3D editor while a project loads, the overlay hides once models started
            // loading or progress reaches 100. Otherwise a transparent state or missing progress
            // shows an indeterminate preloader, and a number such as 40 shows determinate progress
            // with the loading message.
            if (helper.isEditor3D() && loadingProject && (started || (progress != null && progress == 100))) {
                preloaderView.hide();
            } else if (progressTransparent || progress == null) {
                preloaderView.show(message, false);
            } else {
                preloaderView.show(message, progress);
            }
        } else {
            containerEditorView.setKeepScreenOn(false);
            preloaderView.hide();
        }

        CatalogViewHelper catalogViewHelper = helper.catalogViewHelper;
        if (catalogViewHelper != null) {
            // The catalog also gets a transparent preloader when idle in read-only mode.
            catalogViewHelper.setPreloader(loadingInProgress, progressTransparent || (!loadingInProgress && helper.isReadOnly()));
            Bundle catalogViewHelperState = helper.catalogViewHelperState;
            // Saved catalog state is applied once loading ends and then cleared, so it is restored
            // only once.
            if (catalogViewHelperState != null && !loadingInProgress) {
                catalogViewHelper.setState(catalogViewHelperState);
                helper.catalogViewHelperState = null;
            }
        }

        if (helper.modeSwitch != null) {
            helper.modeSwitch.setLoading(loadingInProgress);
        }
    }

    void setExecutingLongAction(boolean executingLongAction) {
        this.executingLongAction = executingLongAction;
        // Both this and setLoadingProject overwrite the shared loading flag;
        // setLoadingProject(false) during a long action clears loading, while executingLongAction
        // keeps the combined state true.
        setLoading(executingLongAction);
    }

    void setLoadingProject(boolean loadingProject) {
        this.loadingProject = loadingProject;
        setLoading(loadingProject);
    }

    void setSceneLoading(boolean loading) {
        // Starting scene loading redraws at once; ending it only clears the flag, which takes
        // effect on the next reset.
        if (loading) {
            sceneLoading = true;
            reset(0, false);
        } else {
            sceneLoading = false;
        }
    }

    void postSceneLoading(ItemProject project, Bus eventPoster) {
        // The event carries whether scene loading is still under way at posting time.
        eventPoster.post(new EditorProjectLoadedEvent(project, sceneLoading));
    }

    boolean isLoadingInProgress() {
        return loadingInProgress;
    }
}
