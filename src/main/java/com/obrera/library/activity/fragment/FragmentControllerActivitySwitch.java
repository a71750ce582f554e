/*
 * Starts the activity named in its arguments once its host activity is created. It then posts the
 * previous content request of the active menu event on the bus, so the prior screen comes back.
 * With no active event, or no previous request, nothing is posted.
 */
package com.obrera.library.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.services.utility.AndroidApplication;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Screen that starts another activity of this app, named by the argument ARGUMENT_ACTIVITY (the
 * arguments go along as extras), and then returns to the screen shown before it.
 */
public class FragmentControllerActivitySwitch extends FragmentController {

    /**
     * Argument key of the string that names the activity to start.
     */
    public static final String ARGUMENT_ACTIVITY = "activity";

    @Inject protected Bus bus;
    @Inject protected MenuManager menuManager;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An empty frame, because this screen has nothing of its own to show.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();
        AndroidApplication.startActivity(getActivity(), arguments.getString(ARGUMENT_ACTIVITY), arguments);

        final ContentRequest active = menuManager.getActiveEvent();
        if (active != null && active.previous != null) {
            bus.post(active.previous);
        }
    }
}
