/*
 * Hosts the 2D project editor. onCreateView builds the Editor2D, its input handlers and the
 * HelperEditor that owns loading, saving, menus and back handling, and onActivityCreated starts
 * the load. Editor state saved under "editor" is read in onCreate and held until the load
 * completes, then applied once. onPause saves the project. onStopping hands the helper's disposal
 * to the caller and clears the field, which is why every other callback checks helper for null;
 * onDestroyView also runs onStopping.
 */
package com.obrera.library.activity.fragment.projects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.catalog.CatalogViewHelper;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.propertiesbar.PropertiesBarView;
import com.obrera.library.widget.event.directional.DirectionalEventHandlers;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;

/**
 * The project editor screen in 2D. The editor view, the helper that drives it, the catalog button
 * and the popups share one container.
 */
public class Project2D extends FragmentController implements HasUiState {

    @Inject protected Bus bus;

    /**
     * Null before onCreateView and again after onStopping.
     */
    protected HelperEditor helper = null;
    /**
     * Non-null once a load has started. It keeps onActivityCreated from loading twice and is
     * unsubscribed in onStopping.
     */
    private Subscription loading = null;
    /**
     * Saved editor state waiting for the project to load; cleared once it has been applied.
     */
    private Bundle state = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state is only kept here, because the editor is created later and gets its content
        // from the load.
        state = savedInstanceState == null ? null : savedInstanceState.getBundle("editor");
        setHasOptionsMenu(true);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_project, container, false);
        // The inflater's context is cast to the hosting FragmentActivity, which the editor and the
        // helper take.
        final FragmentActivity activity = (FragmentActivity) inflater.getContext();
        final FrameLayout viewEditorContainer = view.findViewById(R.id.editor_container);
        final Bundle arguments = getArguments();

        final Editor2D editor = new Editor2D(activity);
        // The scene is filled when the project loads.
        editor.setScene(new Scene2D());
        // Index 0 puts the editor first in the container, so the container's other children, such
        // as the catalog button, are drawn above it.
        viewEditorContainer.addView(editor, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Keys, game pads and joysticks move the view.
        final DirectionalEventHandlers handlers = new DirectionalEventHandlers(editor);
        // The editor must be focusable for the key listener to receive key events.
        editor.setFocusable(true);
        editor.setOnKeyListener(handlers);
        editor.setOnGenericMotionListener(handlers);

        // Read-only comes from the "read_only" argument and is false when there are no arguments.
        helper = new HelperEditor(activity, viewEditorContainer, editor, HelperEditor.MODE_2D, arguments != null && arguments.getBoolean("read_only", false));
        helper.setPropertiesBar((PropertiesBarView) view.findViewById(R.id.properties_bar));
        helper.catalogViewHelper = new CatalogViewHelper(helper, (FloatingActionButton) view.findViewById(R.id.button_catalog));

        return view;
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A local copy is taken because onStopping may clear the field before the load finishes;
        // the callbacks keep using the helper that loaded.
        final HelperEditor helper = this.helper;
        if (helper == null || loading != null) return;

        loading = helper.load(getArguments()).subscribe(new RxSubscriberEmpty<Editor.LoadingData>() {
            @Override
            public void onCompleted() {
                // The saved state is applied on top of the loaded project, and only once.
                if (state != null) {
                    helper.setState(state);
                    state = null;
                }
                // The title bar shows the project's title once the project is known.
                if (helper.getProject() != null) {
                    bus.post(new TitleChangeEvent(helper.getProject().title));
                }
            }

            @Override
            public void onError(Throwable e) {
                // The fragment may be detached by the time the error arrives; then no message is
                // shown.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    HelperMessage.showManagerError(activity, e);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (helper != null) {
            outState.putBundle("editor", helper.getState());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (helper != null) {
            helper.save(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        return helper != null && helper.onBackPressed();
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (helper != null) {
            helper.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper != null && helper.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen waits until the project is saved and the editor has let go of its
     * resources.
     */
    @Override
    public Observable<Void> onStopping() {
        // The field is cleared before disposing, so a second call (such as the one in
        // onDestroyView) finds no helper and returns a single null instead of disposing again.
        final HelperEditor helper = this.helper;
        this.helper = null;
        if (loading != null) {
            loading.unsubscribe();
        }
        // lastOrDefault turns whatever dispose emits into one value after it completes, or null if
        // it emits nothing.
        return helper == null ? Observable.just(null) : helper.dispose().lastOrDefault(null);
    }

    @Override
    protected void onDestroyView() {
        // Disposal is started here as well, and its result is not waited for.
        onStopping().subscribe(new RxSubscriberEmpty<>());
        super.onDestroyView();
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 1);
    }
}
