/*
 * Starts a render on the device as soon as the view exists and writes each progress report into
 * one text view as a percentage. render reads the arguments, picks the statistics type from the
 * variant and returns the RenderOnDevice observable with statistics attached to failure and
 * completion. On completion it also requests the snapshot list. The subscription is kept in a
 * field so onDestroyView can cancel it.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventSnapshots;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderOnDevice;
import com.obrera.library.services.renderrealistic.RenderProgress;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.squareup.otto.Bus;
import com.obrera.library.services.utility.Formatter;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Renders a realistic snapshot on the device and shows its progress; the render set up by
 * SnapshotSetup is given by the arguments ("id", "camera", "variant"). Leaving the screen stops
 * the render.
 */
public class SnapshotRender extends FragmentController implements HasUiState {

    @Inject protected Formatter formatter;
    @Inject protected UserManager userManager;
    @Inject protected ProjectManager projectManager;
    @Inject protected DataManager dataManager;
    @Inject protected MenuManager menuManager;
    @Inject protected Bus bus;

    private Subscription subscription = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snapshot_render, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view == null) {
            return;
        }

        final TextView viewProgress = view.findViewById(R.id.text);

        // Progress and errors share one text view, and an error replaces the percentage with a
        // fixed failure message.
        subscription = render(getArguments())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> viewProgress.setText(getString(R.string.rendering_progress, formatter.number(progress.getPercent()))),
                        error -> viewProgress.setText(R.string.error_snapshot_failed));
    }

    /**
     * The project "id" seen through "camera" at the quality "variant"; once done the snapshots
     * open.
     */
    private Observable<RenderProgress> render(Bundle arguments) {
        // Missing arguments act like an empty bundle: no "id" passes -1 and no "variant" gives
        // DRAFT.
        final Bundle args = arguments == null ? new Bundle() : arguments;
        final String id = args.getString("id");
        // A "variant" string must name a RenderVariant constant, or valueOf throws here, before
        // any observable exists.
        final RenderVariant variant = RenderVariant.valueOf(args.getString("variant", RenderVariant.DRAFT.name()));
        // Any variant other than DRAFT counts as hd in the statistics.
        final StatisticsEventSnapshots.Type type = variant == RenderVariant.DRAFT ? StatisticsEventSnapshots.Type.draft : StatisticsEventSnapshots.Type.hd;

        // "id" arrives as a string and is parsed here, so a non-numeric id throws
        // NumberFormatException before the render starts.
        return new RenderOnDevice(getActivity(), userManager, projectManager, dataManager, bus)
                .render(id == null ? -1 : Long.parseLong(id), RenderCamera.fromArray(args.getFloatArray("camera")), variant)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotFinished(type, StatisticsEvent.Factory.FormState.error))
                .doOnCompleted(() -> {
                    // Completion records a success, then opens SnapshotList with no arguments, so
                    // it shows the top level.
                    StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotFinished(type, StatisticsEvent.Factory.FormState.success);
                    new ContentRequestBuilder(SnapshotList.class, null).setPreviousActive(menuManager).request();
                });
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing stops the progress and error callbacks from writing to the text view of a
        // destroyed view.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }
}
