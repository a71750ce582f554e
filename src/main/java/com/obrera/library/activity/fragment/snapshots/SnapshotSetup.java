package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.renderrealistic.RenderVariant;

import javax.inject.Inject;

/**
 * Sets up a realistic snapshot of the project in the arguments: the quality (draft or HD) is
 * chosen here and the render is started, on the server or on the device (SnapshotRender, with
 * these arguments and "variant").
 */
public class SnapshotSetup extends FragmentController implements HasUiState {

    @Inject protected SnapshotManager snapshotManager;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snapshot_setup, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view == null) {
            return;
        }

        view.findViewById(R.id.button_draft).setOnClickListener(v -> start(RenderVariant.DRAFT));
        view.findViewById(R.id.button_hd).setOnClickListener(v -> start(RenderVariant.HD));
    }

    private void start(RenderVariant variant) {
        if (snapshotManager.canRenderOnServer()) {
            startOnServer(variant);
            return;
        }

        final Bundle arguments = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        arguments.putString("variant", variant.name());
        new ContentRequestBuilder(SnapshotRender.class, arguments)
                .setPrevious(new ContentRequestBuilder(SnapshotSetup.class, getArguments()))
                .request();
    }

    private void startOnServer(RenderVariant variant) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }
}
