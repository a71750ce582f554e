/*
 * Declares what a project view offers its editor helper: a fixed set of on/off view options,
 * selection, vertical moves and stepped rotations, conversion between PointF and Vector3
 * positions, executing edit actions, loading a project with progress, saving and restoring state,
 * rendering to an image, and handling directional input. Selection, loading, disposal and
 * rendering report their results through rx Observables. LoadingData carries a load percentage.
 * ViewOption instances act as identity keys for the options.
 */
package com.obrera.library.widget.editor;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;

import androidx.annotation.StringRes;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.event.directional.OnDirectionalEventListener;

import rx.Observable;

/**
 * A 2D or 3D view of a project that the editor helper drives: selection, item moves and
 * rotations, executing edit actions and loading a project.
 */
public interface Editor extends OnDirectionalEventListener {

    /**
     * Each option is its own instance, and ViewOption does not override equals, so options are
     * compared by reference. Two options are never equal, even if their titles were the same.
     */
    ViewOption VIEW_OPTION_OBJECTS = new ViewOption(R.string.view_option_objects);
    ViewOption VIEW_OPTION_MEASUREMENTS = new ViewOption(R.string.view_option_measurements);
    ViewOption VIEW_OPTION_TARGET_LINES = new ViewOption(R.string.view_option_target_lines);
    ViewOption VIEW_OPTION_SNAP_TO_POINTS = new ViewOption(R.string.view_option_snap_to_points);
    ViewOption VIEW_OPTION_SNAP_TO_RULERS = new ViewOption(R.string.view_option_snap_to_rulers);
    ViewOption VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION = new ViewOption(R.string.view_option_move_walls_on_one_dimension);
    ViewOption VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR = new ViewOption(R.string.view_option_position_in_3d_first_floor);
    ViewOption VIEW_OPTION_TRANSPARENT_WALLS = new ViewOption(R.string.view_option_transparent_walls);
    ViewOption VIEW_OPTION_VIRTUAL_JOYSTICK = new ViewOption(R.string.view_option_virtual_joystick);
    ViewOption VIEW_OPTION_LOCK_WALLS = new ViewOption(R.string.view_option_lock_walls);

    Observable<Void> setSelected(Item item);

    Item getSelectedItem();

    /**
     * Moves are declared as start, step and end calls, and rotations the same way (rotateStart,
     * rotate, rotateEnd). This interface does not enforce any order between them.
     */
    void moveStart();

    void moveUpDown(float value);

    void moveEnd();

    void rotateStart(float step, boolean add);

    void rotate(float step, boolean add);

    void rotateEnd(Item item);

    /**
     * project takes a PointF and unproject takes a Vector3; both return a PointF, so only
     * unproject accepts a third component.
     */
    PointF project(PointF position);

    PointF unproject(Vector3 position);

    void setHelper(HelperEditor helper);

    void execute(EditAction action, ItemProject itemProject, BuiltInDataManager builtInDataManager);

    Observable<LoadingData> setItemProject(ItemProject itemProject);

    Bundle getState();

    void setState(Bundle state);

    Observable<Void> disposeObserve();

    Observable<Bitmap> renderToImage();

    RenderCamera getRenderCamera();

    /**
     * Redeclared from OnDirectionalEventListener, so every editor must handle the current
     * direction and velocity vectors.
     */
    @Override
    void onDirectionalEvent(Vector2 directionNow, Vector2 velocity);

    /**
     * Loading progress in percent; 100 means the editor is ready.
     */
    class LoadingData {
        /**
         * A plain value with no check; nothing here keeps it within 0 to 100.
         */
        public final int progress;

        public LoadingData(int progress) {
            this.progress = progress;
        }
    }

    /**
     * One on/off view option, compared by identity; title names it in the settings.
     */
    final class ViewOption {
        @StringRes
        public final int title;

        /**
         * The constructor is private, so the ten constants above are the only options there can
         * be.
         */
        private ViewOption(@StringRes int title) {
            this.title = title;
        }
    }
}
