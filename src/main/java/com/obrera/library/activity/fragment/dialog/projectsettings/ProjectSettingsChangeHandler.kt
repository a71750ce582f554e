/*
 * Maps each editor view option to three things: its current flag in a ViewOptions, a builder copy
 * with that one flag changed, and the statistics setting used to report it. The three functions
 * list the same options in separate when blocks, so a new option has to be added to each of them.
 * Options that are not listed get a neutral result in each function: false, an unchanged builder,
 * or the other setting.
 */
package com.obrera.library.activity.fragment.dialog.projectsettings

import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor
import com.obrera.library.widget.editor.Editor
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions

object ProjectSettingsChangeHandler {
    /**
     * An option that is not listed reads as unchecked (false) rather than throwing.
     */
    fun isChecked(viewOptions: ViewOptions, option: Editor.ViewOption): Boolean {
        return when (option) {
            Editor.VIEW_OPTION_OBJECTS -> viewOptions.objects
            Editor.VIEW_OPTION_MEASUREMENTS -> viewOptions.measurements
            Editor.VIEW_OPTION_TARGET_LINES -> viewOptions.targetLines
            Editor.VIEW_OPTION_SNAP_TO_POINTS -> viewOptions.snapToPoints
            Editor.VIEW_OPTION_SNAP_TO_RULERS -> viewOptions.snapToRulers
            Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION -> viewOptions.moveWallsOnOneDimension
            Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR -> viewOptions.positionIn3dFirstFloor
            Editor.VIEW_OPTION_TRANSPARENT_WALLS -> viewOptions.transparentWalls
            Editor.VIEW_OPTION_VIRTUAL_JOYSTICK -> viewOptions.virtualJoystick
            Editor.VIEW_OPTION_LOCK_WALLS -> viewOptions.lockWalls
            else -> false
        }
    }

    /**
     * Starts from a builder seeded with old and sets at most one flag; an unlisted option returns
     * the copy unchanged. The result is still a builder, so the caller has to build it to get a
     * ViewOptions.
     */
    fun onChanged(old: ViewOptions, option: Editor.ViewOption, checked: Boolean): ViewOptions.Builder = ViewOptions.Builder(old).apply {
        when (option) {
            Editor.VIEW_OPTION_OBJECTS -> setObjects(checked)
            Editor.VIEW_OPTION_MEASUREMENTS -> setMeasurements(checked)
            Editor.VIEW_OPTION_TARGET_LINES -> setTargetLines(checked)
            Editor.VIEW_OPTION_SNAP_TO_POINTS -> setSnapToPoints(checked)
            Editor.VIEW_OPTION_SNAP_TO_RULERS -> setSnapToRulers(checked)
            Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION -> setMoveWallsOnOneDimension(checked)
            Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR -> setPositionIn3DFirstFloor(checked)
            Editor.VIEW_OPTION_TRANSPARENT_WALLS -> setTransparentWalls(checked)
            Editor.VIEW_OPTION_VIRTUAL_JOYSTICK -> setVirtualJoystick(checked)
            Editor.VIEW_OPTION_LOCK_WALLS -> setLockWalls(checked)
        }
    }

    /**
     * Both snapping options report the same snapping setting, so the statistics cannot tell them
     * apart. Transparent walls is not listed here, so it falls to other like any other unlisted
     * option.
     */
    fun getSetting(option: Editor.ViewOption): StatisticsEventEditor.Setting = when (option) {
        Editor.VIEW_OPTION_OBJECTS -> StatisticsEventEditor.Setting.toggle_objects
        Editor.VIEW_OPTION_MEASUREMENTS -> StatisticsEventEditor.Setting.toggle_measurements
        Editor.VIEW_OPTION_TARGET_LINES -> StatisticsEventEditor.Setting.toggle_target_lines
        Editor.VIEW_OPTION_SNAP_TO_POINTS, Editor.VIEW_OPTION_SNAP_TO_RULERS -> StatisticsEventEditor.Setting.snapping
        Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION -> StatisticsEventEditor.Setting.move_walls_one_direction
        Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR -> StatisticsEventEditor.Setting.camera_on_ground
        Editor.VIEW_OPTION_VIRTUAL_JOYSTICK -> StatisticsEventEditor.Setting.joystick
        Editor.VIEW_OPTION_LOCK_WALLS -> StatisticsEventEditor.Setting.lock_walls
        else -> StatisticsEventEditor.Setting.other
    }
}
