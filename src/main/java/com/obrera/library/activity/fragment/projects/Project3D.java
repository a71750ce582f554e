/*
 * Builds the 3D editor screen in onCreateView and starts the project load in onActivityCreated.
 * The HelperEditor handles state, menu, back and disposal. Saved editor state is given to the
 * helper before the load starts, and the editor view follows the fragment's resume and pause. The
 * load subscription lives until onDestroy, while onStopping returns the helper's disposal to the
 * caller.
 */
package com.obrera.library.activity.fragment.projects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editor3d.Editor3D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.event.directional.DirectionalEventHandlers;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;

/**
 * The project in 3D: an Editor3D driven by a HelperEditor, which loads the project named by the
 * arguments (read-only when "read_only" is set) and handles the menu, back and saving; the
 * navigation mode switch, keys and the joystick move the view.
 */
public class Project3D extends FragmentController {
    /**
     * Key of the helper's state bundle in the saved instance state.
     */
    private static final String KEY_EDITOR = "editor";

    @Inject protected GlobalSettingsManager globalSettingsManager;
    @Inject protected LogRecordManager logRecordManager;
    @Inject protected Bus bus;

    /**
     * Created in onCreateView and kept so that resume and pause can be forwarded to it.
     */
    private Editor3D editor = null;
    private HelperEditor helper = null;
    private Subscription loading = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_project_3d, container, false);
        final Bundle arguments = getArguments();

        // This editor is built with the global settings, the log record manager and the bus.
        editor = new Editor3D(getActivity(), globalSettingsManager, logRecordManager, bus);
        ((ViewGroup) view.findViewById(R.id.editor_3d_container)).addView(editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        helper = new HelperEditor(getActivity(), view, editor, HelperEditor.MODE_3D, arguments != null && arguments.getBoolean("read_only", false));
        // The mode switch button and its holder come from this screen's layout.
        helper.setModeSwitch(view.findViewById(R.id.button_mode_switch), view.findViewById(R.id.mode_switch_holder));

        // Keys, game pads and the on-screen joystick (shown as the view options say) move the view.
        final DirectionalEventHandlers handlers = new DirectionalEventHandlers(editor);
        // The editor must be focusable for the key listener to receive key events.
        editor.setFocusable(true);
        editor.setOnKeyListener(handlers);
        editor.setOnGenericMotionListener(handlers);
        // The same joystick view is wired to both the input handlers and the helper.
        handlers.setVirtualJoystick(0, view.findViewById(R.id.virtual_joystick));
        helper.setVirtualJoystick(view.findViewById(R.id.virtual_joystick));
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // The saved state reaches the helper before the load begins.
            helper.setState(savedInstanceState.getBundle(KEY_EDITOR));
        }
        // Load errors are only logged through the helper under "project_3d_load"; no message is
        // shown to the user.
        loading = helper.load(getArguments()).subscribe(new RxSubscriberEmpty<Editor.LoadingData>() {
            @Override
            public void onError(Throwable e) {
                helper.log("project_3d_load", String.valueOf(e));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor resumes after the fragment and pauses before it.
        editor.onResume();
    }

    @Override
    protected void onPause() {
        editor.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (helper != null) {
            outState.putBundle(KEY_EDITOR, helper.getState());
        }
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        helper.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        return helper != null && helper.onBackPressed();
    }

    @Override
    public Observable<Void> onStopping() {
        // Without a helper the base behaviour applies; otherwise the caller waits on the helper's
        // disposal as it stands.
        return helper == null ? super.onStopping() : helper.dispose();
    }

    @Override
    protected void onDestroy() {
        // The load is ended here, so its callbacks stop along with the fragment.
        if (loading != null) {
            loading.unsubscribe();
            loading = null;
        }
        super.onDestroy();
    }
}
