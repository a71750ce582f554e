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
import com.obrera.library.services.renderrealistic.RenderProgress;
import com.obrera.library.services.utility.Formatter;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Renders a realistic snapshot on the device and shows its progress; the render set up by
 * SnapshotSetup is given by the arguments.
 */
public class SnapshotRender extends FragmentController implements HasUiState {

    @Inject protected Formatter formatter;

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

        subscription = render(getArguments())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> viewProgress.setText(getString(R.string.rendering_progress, formatter.number(progress.getPercent()))),
                        error -> viewProgress.setText(R.string.error_snapshot_failed));
    }

    private Observable<RenderProgress> render(Bundle arguments) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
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
