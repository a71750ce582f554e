/*
 * Renders a project realistically and reports sample progress through an Observable. render loads
 * the project, records a SnapshotLocal as in progress, and writes the Cycles scene and models into
 * the cache. CyclesRenderer then writes the JPEG to the snapshot's path. The inner State supplies
 * material info, texture files and model data to the scene converter. The snapshot ends as
 * finished, as error when anything throws, or is deleted together with its image when the renderer
 * does not finish.
 */
package com.obrera.library.services.renderrealistic;

import android.content.Context;

import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.obrera.cycles.CyclesRenderer;
import com.obrera.library.application.Application;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.Texture;
import com.obrera.library.model.User;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.squareup.otto.Bus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;

import rx.Observable;

/**
 * A realistic render made on the device: the project is exported as a Cycles scene, rendered into
 * an image in the app's files, and kept as a SnapshotLocal of the user, in progress while the
 * render runs. Leaving the render (unsubscribing) drops the snapshot.
 */
public class RenderOnDevice {

    /**
     * Subdirectory of the app's files directory for the rendered images; unlike the cache, the
     * system does not clear it.
     */
    private static final String DIRECTORY_SNAPSHOTS = "snapshots";
    /**
     * Subdirectory of the cache directory that each render reuses, with fixed names: scene.xml and
     * models/.
     */
    private static final String DIRECTORY_SCENE = "render";

    private final Context context;
    private final UserManager userManager;
    private final ProjectManager projectManager;
    private final DataManager dataManager;
    private final Bus bus;

    public RenderOnDevice(Context context, UserManager userManager, ProjectManager projectManager, DataManager dataManager, Bus bus) {
        // Only the application context is kept, so the long render holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.dataManager = dataManager;
        this.bus = bus;
    }

    /**
     * Emits a RenderProgress for each progress report, then completes when the image is finished.
     * Errors arrive through onError. If the render stops after an unsubscribe, the stream ends
     * with no terminal event.
     */
    public Observable<RenderProgress> render(long projectId, RenderCamera camera, RenderVariant variant) {
        return RxUtils.background(subscriber -> {
            // Declared outside the try so the catch can mark an already saved snapshot as failed;
            // while it is still null, an early failure saves nothing.
            SnapshotLocal snapshot = null;
            try {
                final User user = userManager.getLoggedIn();
                // Blocks for the first project emitted; a missing project or camera fails before
                // any snapshot record exists.
                final Project project = projectManager.get(user, projectId).toBlocking().first();
                if (project == null || camera == null) {
                    throw new ErrorMessageException(com.obrera.library.R.string.error_snapshot_failed);
                }
                final ItemProject itemProject = projectManager.getProjectItem(project).toBlocking().first();

                // One timestamp serves as both the creation date and the file name, snapshot_
                // followed by its milliseconds and .jpg.
                final Date created = new Date();
                snapshot = new SnapshotLocal();
                snapshot.userId = UserManager.getUserId(user);
                snapshot.projectUid = project.uid;
                snapshot.title = project.title;
                snapshot.width = variant.width;
                // Only DRAFT counts as a draft; the stored width is the variant's, e.g. 960 for
                // DRAFT.
                snapshot.draft = variant == RenderVariant.DRAFT;
                snapshot.status = Snapshot.STATUS_IN_PROGRESS;
                snapshot.dateCreated = created;
                // The output path is chosen and saved with the record before rendering, and the
                // renderer writes to exactly this file.
                snapshot.path = new File(new File(context.getFilesDir(), DIRECTORY_SNAPSHOTS), "snapshot_" + created.getTime() + ".jpg").getAbsolutePath();
                // Saved as in progress before the long render, so the record exists while it runs.
                snapshot.save();

                final File directory = new File(context.getCacheDir(), DIRECTORY_SCENE);
                // Creation is attempted only when the directory is missing; a failure there is
                // reported as the same snapshot error.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new ErrorMessageException(com.obrera.library.R.string.error_snapshot_failed);
                }
                // The converter writes the scene and exported models under the cache directory,
                // asking State for materials, textures and models, at the variant's size, e.g.
                // 1920 x 1440 for HD. It returns the scene file passed to the renderer.
                final File scene = new ToCyclesProject().convert(new ToCyclesProject.ProjectConverterData(
                        new State(itemProject, new File(directory, "models")), camera, variant, variant.width, variant.getHeight(),
                        new File(directory, "scene.xml")));

                // The callback reports each sample count as progress and answers whether to go on:
                // false as soon as the subscriber has unsubscribed.
                final boolean finished = CyclesRenderer.render(scene, new File(snapshot.path), (samples, samplesTotal) -> {
                    subscriber.onNext(new RenderProgress(samples, samplesTotal));
                    return !subscriber.isUnsubscribed();
                });

                // An unfinished render leaves nothing behind: the partial image and the record are
                // deleted, and no completion or error is sent.
                if (!finished) {
                    drop(snapshot);
                    return;
                }
                // Only a finished render is marked finished and completes the stream.
                snapshot.status = Snapshot.STATUS_FINISHED;
                snapshot.save();
                subscriber.onCompleted();
            } catch (Throwable e) {
                if (snapshot != null) {
                    snapshot.status = Snapshot.STATUS_ERROR;
                    snapshot.save();
                }
                subscriber.onError(e);
            }
        });
    }

    /**
     * Deletes the image file first, whether or not it exists, then the snapshot record.
     */
    private static void drop(SnapshotLocal snapshot) {
        //noinspection ResultOfMethodCallIgnored
        new File(snapshot.path).delete();
        snapshot.delete();
    }

    /**
     * A catalog texture's images are the files of the built-in data that its material info names
     * for each map (the base image is the base map's, else the diffuse one's), any other texture
     * is the user's own, by its address; catalog models come from the built-in data as the 3D
     * view reads them, and a model that cannot be read is left out.
     */
    private class State extends ToCyclesProject.ConvertState {
        /**
         * Where the converter exports model files: models/ inside the render cache directory.
         */
        private final File directoryModels;
        /**
         * Built on the first model request only, then reused for every later model of the same
         * render.
         */
        private AssetManager3D assets = null;

        State(ItemProject itemProject, File directoryModels) {
            super(itemProject);
            this.directoryModels = directoryModels;
        }

        @Override
        public MaterialInfo getMaterialInfo(Texture texture) {
            // Only a named texture that the built-in data has material info for gets one; all
            // others yield null.
            final String info = texture == null || texture.name == null ? null : Application.get(BuiltInDataManager.class).getMaterialInfo(texture.name);
            try {
                // Malformed JSON from the built-in data is rethrown unchecked, which fails the
                // whole render through the catch in render.
                return info == null ? null : new MaterialInfo(texture.name, new JSONObject(info), new JSONObject(), Application.get(Formatter.class));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getTexturePathBase(Texture texture, ToCyclesProject.ItemConverterData<?> data) {
            if (texture == null || texture.name == null) {
                return null;
            }
            // A name that TextureManager does not know is returned unchanged as the path.
            if (TextureManager.getInstance().get(texture.name) == null) {
                return texture.name;
            }
            final String base = getTexturePath(texture, MaterialInfo.Field.base, data);
            return base != null ? base : getTexturePath(texture, MaterialInfo.Field.diffuse, data);
        }

        @Override
        public String getTexturePath(Texture texture, MaterialInfo.Field field, ToCyclesProject.ItemConverterData<?> data) {
            final MaterialInfo info = getMaterialInfo(texture);
            // A missing step, whether no info, no image for the field or no file in the data,
            // gives null rather than an error.
            final String path = info == null ? null : info.getImagePath(info.getField(field), null);
            // Image paths in material info are relative to the materials folder of the built-in
            // data.
            final File file = path == null ? null : dataManager.getFile("materials/" + path);
            return file == null ? null : file.getAbsolutePath();
        }

        @Override
        public ModelData getModelData(ItemNs item) {
            if (assets == null) {
                assets = new AssetManager3D(context, bus);
            }
            try {
                // Only Exceptions are caught; Errors such as OutOfMemoryError still propagate to
                // render.
                return assets.loadModelData(item);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public File getModelDirectory() {
            return directoryModels;
        }
    }
}
