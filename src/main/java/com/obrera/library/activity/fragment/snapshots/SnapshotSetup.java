/*
 * Offers two buttons, draft and HD, and both lead to start, which checks the HD purchase first and
 * then chooses where to render. The server path runs createSnapshot and then startTask in the
 * background. It is tracked in a field that also ignores further presses while a request is in
 * flight, and it reports the outcome with a dialog and statistics. The device path records
 * statistics and hands a copy of the arguments, plus "variant", to SnapshotRender, with this
 * screen as the way back. onDestroyView cancels a server request that is still running.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventSnapshots;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.squareup.otto.Bus;

import org.json.JSONObject;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Sets up a realistic snapshot of the project in the arguments ("id", and "camera", the editor's
 * RenderCamera as an array): the quality (draft or HD) is chosen here and the render is started,
 * on the server for a signed-in user when the app renders there, else on the device
 * (SnapshotRender, with these arguments and "variant"). An HD render needs paid snapshots.
 */
public class SnapshotSetup extends FragmentController implements HasUiState {

    @Inject protected SnapshotManager snapshotManager;
    @Inject protected UserManager userManager;
    @Inject protected ProjectManager projectManager;
    @Inject protected Synchronization synchronization;
    @Inject protected ObreRa api;
    @Inject protected Bus bus;

    private Subscription subscription = null;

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
        final User user = userManager.getLoggedIn();

        // HD is refused before the render place is chosen, so it needs paid snapshots whether the
        // server or the device would render.
        if (variant == RenderVariant.HD && !userManager.getHasPaidSnapshots(user)) {
            PurchaseRequiredMessage.show(bus, ProductSkuType.TYPE_SNAPSHOT, null, null);
            return;
        }

        // The server path needs a signed-in user because its API calls run as that user. Without
        // one, or when the server cannot render, the device renders.
        if (snapshotManager.canRenderOnServer() && user != null) {
            startOnServer(user, variant);
            return;
        }

        // Creation is recorded as a success as soon as the device render is requested;
        // SnapshotRender records how it finishes.
        StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotCreate(getType(variant), StatisticsEventSnapshots.Target.device, StatisticsEvent.Factory.FormState.success);

        // The arguments are copied, so adding "variant" leaves this screen's own arguments
        // unchanged for the back entry below, which reuses them.
        final Bundle arguments = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        arguments.putString("variant", variant.name());
        new ContentRequestBuilder(SnapshotRender.class, arguments)
                .setPrevious(new ContentRequestBuilder(SnapshotSetup.class, getArguments()))
                .request();
    }

    /**
     * The server renders a project it holds: the snapshot is made for the project's server copy,
     * its render task started, and the snapshots come to the device with the next synchronization.
     */
    private void startOnServer(User user, RenderVariant variant) {
        // A press while a server request is running does nothing; the field is cleared again on
        // completion or error.
        if (subscription != null) {
            return;
        }

        final Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        final RenderCamera camera = RenderCamera.fromArray(arguments.getFloatArray("camera"));
        final String id = arguments.getString("id");
        // The application context is taken here on the main thread and is then used by the
        // background work and both callbacks.
        final Context context = getActivity().getApplicationContext();

        subscription = RxUtils.<Void>background(subscriber -> {
            try {
                // The project is fetched synchronously on the background thread by blocking on the
                // first item from projectManager.get.
                final Project project = id == null ? null : projectManager.get(user, Long.valueOf(id)).toBlocking().first();
                // Without a project, its server uid or a camera, the server cannot be asked, so
                // the error callback gets the generic snapshot failure.
                if (project == null || project.uid == null || camera == null) {
                    throw new ErrorMessageException(R.string.error_snapshot_failed);
                }

                final JSONObject request = new JSONObject();
                // The request carries the variant's width, draft as 1 or 0, folder "0" and camera
                // vectors as "x y z" strings; a position of (1, 2.5, -3) is sent as "1.0 2.5
                // -3.0".
                request.put("width", variant.width);
                request.put("draft", variant == RenderVariant.DRAFT ? 1 : 0);
                request.put("folder", "0");
                request.put("camera", new JSONObject()
                        .put("position", camera.position.x + " " + camera.position.y + " " + camera.position.z)
                        .put("direction", camera.direction.x + " " + camera.direction.y + " " + camera.direction.z)
                        .put("fov", camera.fov));

                // The task id from createSnapshot's response is what the next call uses to start
                // the render.
                final long task = userManager.executeApiWithUser(user, () -> api.createSnapshot(project.uid, request)).object.getLong("task");
                // startTask gets 0 for draft and 1 for HD, along with the app's package name and
                // version code.
                userManager.executeApiWithUser(user, () -> api.startTask(task, variant == RenderVariant.DRAFT ? 0 : 1, "android",
                        context.getPackageName(), AndroidApplication.getApplicationVersionCode(context)));

                // The synchronization call returns before completion is signalled, so the
                // completion dialog only shows after it.
                synchronization.synchronize();
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(ignored -> {
        }, error -> {
            // Clearing the field after a failure lets the user press again.
            subscription = null;
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotCreate(getType(variant), StatisticsEventSnapshots.Target.cloud, StatisticsEvent.Factory.FormState.error);
            HelperMessage.showManagerError(context, error);
        }, () -> {
            // Success also clears the field, so another snapshot can be started from the same
            // screen.
            subscription = null;
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotCreate(getType(variant), StatisticsEventSnapshots.Target.cloud, StatisticsEvent.Factory.FormState.success);
            SnapshotSetupComplete.show(bus, null);
        });
    }

    private static StatisticsEventSnapshots.Type getType(RenderVariant variant) {
        // Any variant other than DRAFT counts as hd.
        return variant == RenderVariant.DRAFT ? StatisticsEventSnapshots.Type.draft : StatisticsEventSnapshots.Type.hd;
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Cancels a server request still running, so its callbacks do not show a dialog or message
        // for a destroyed view.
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
