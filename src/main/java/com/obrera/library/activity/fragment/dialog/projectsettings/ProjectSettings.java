/*
 * Builds the editor's settings dialog from the HelperEditor passed as custom data. It turns that
 * data into a list of rows: an optional title link, heading rows, view-option checkboxes and, in
 * 2D, a unit link. ProjectSettingsAdapter shows the rows, and a footer of backgrounds is added
 * when the project has an earth. Checkbox and unit changes go through helper.addHistoryAction as a
 * do/undo pair, so they can be undone; a background change is applied directly. The dialog keeps
 * its own current ViewOptions, which every checkbox reads. The helper is set when the content is
 * built and cleared on dismiss, and statistics record the opening, each change and the closing.
 */
package com.obrera.library.activity.fragment.dialog.projectsettings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.model.metricunit.MetricUnitFoot;
import com.obrera.library.model.metricunit.MetricUnitMeter;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.MetricUnitChangeAction;
import com.obrera.library.widget.editor.editaction.ViewOptionChangeAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorStatistics;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.obrera.library.widget.editor.projectsettings.ListBackgrounds;
import com.obrera.library.widget.editor.projectsettings.ProjectSettingsAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The project's title (not in a read-only editor), the editor's view options as a list of
 * checkboxes and in 2D the unit of the measurements, each change a step in the editor history,
 * and the project's background (the earth's material). The custom data is the HelperEditor; the
 * arguments carry the editor mode for statistics (HelperEditorStatistics.setMode).
 */
public class ProjectSettings extends Dialog<Void> {

    /**
     * View options offered in the 2D editor; the array order is the order of the checkbox rows.
     */
    private static final Editor.ViewOption[] OPTIONS_2D = {
            Editor.VIEW_OPTION_OBJECTS,
            Editor.VIEW_OPTION_MEASUREMENTS,
            Editor.VIEW_OPTION_TARGET_LINES,
            Editor.VIEW_OPTION_SNAP_TO_POINTS,
            Editor.VIEW_OPTION_SNAP_TO_RULERS,
            Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION,
            Editor.VIEW_OPTION_LOCK_WALLS
    };

    /**
     * The 3D set has no measurement, snapping or wall-locking rows, and adds options that only
     * apply in 3D.
     */
    private static final Editor.ViewOption[] OPTIONS_3D = {
            Editor.VIEW_OPTION_OBJECTS,
            Editor.VIEW_OPTION_TARGET_LINES,
            Editor.VIEW_OPTION_TRANSPARENT_WALLS,
            Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR,
            Editor.VIEW_OPTION_VIRTUAL_JOYSTICK
    };

    @Inject protected MetricUnitManager metricUnitManager;
    @Inject protected Formatter formatter;
    @Inject protected Bus bus;

    /**
     * Set in createContentView and cleared in onDismiss; the row handlers that check it for null
     * ignore input once it is cleared.
     */
    private HelperEditor helper = null;
    /**
     * Replaced on each toggle rather than changed in place, so the previous object can still serve
     * as the undo state of that step.
     */
    private ViewOptions viewOptions = null;
    private ProjectSettingsAdapter adapter = null;
    /**
     * Owns the background thumbnail requests and is destroyed in onDismiss.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        final Object data = getCustomData();

        // Without a HelperEditor there is nothing to edit, so the dialog closes and builds no
        // content.
        if (!(data instanceof HelperEditor)) {
            dismiss();
            return null;
        }

        helper = (HelperEditor) data;
        viewOptions = helper.getViewOptions();

        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_project_settings, viewParent, false);

        setTitle(StringUtils.fromHtml("<big>" + getString(R.string.project_settings_title) + "</big>"), R.drawable.icon_settings, -10395295);
        // Changes apply at once, so the shared save button is hidden.
        viewParent.findViewById(R.id.button_save).setVisibility(View.GONE);

        final List<ProjectSettingsAdapter.ProjectSetting> settings = new ArrayList<>();
        // The title row is only added for an editable, saved project, because its click reads the
        // project id to open the rename.
        if (!helper.isReadOnly() && helper.getProject() != null && helper.getProject().getId() != null) {
            settings.add(new ProjectTitleSetting());
        }
        // A row with only a title, used as the heading before the checkboxes.
        settings.add(() -> getString(R.string.project_settings_view_options));
        for (Editor.ViewOption option : helper.isEditor3D() ? OPTIONS_3D : OPTIONS_2D) {
            settings.add(new ViewOptionSetting(option));
        }

        // Only the 2D editor offers measurements, so only there can the unit be switched.
        if (!helper.isEditor3D()) {
            settings.add(new MetricUnitSetting());
        }

        settings.add(() -> getString(R.string.project_settings_background));

        final ListView list = view.findViewById(R.id.list);
        // With no item project or no earth, the background footer is left out.
        final ItemEarth earth = helper.getItemProject() == null ? null : helper.getItemProject().getEarth();
        if (earth != null) {
            final ListBackgrounds backgrounds = new ListBackgrounds(requireContext()).setBitmapTargetManager(bitmapTargetManager);
            // Marks the current material so the list opens on it.
            backgrounds.setSelected(earth.getMaterial());
            backgrounds.changed().subscribe(material -> {
                // The earth, a grid, has no uid for an edit action to find: it takes the material as is.
                earth.setMaterial(material);
                helper.repaint();
                HelperEditorStatistics.Companion.editorSettingsChanged(ProjectSettings.this, StatisticsEventEditor.Setting.project_background);
            });
            list.addFooterView(backgrounds);
        }
        // The adapter is kept in a field so MetricUnitSetting can refresh the unit text after a
        // switch.
        list.setAdapter(adapter = new ProjectSettingsAdapter(settings.toArray(new ProjectSettingsAdapter.ProjectSetting[0])));

        HelperEditorStatistics.Companion.editorSettingsOpened(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs even when the content was never built, releasing any pending thumbnail loads.
        bitmapTargetManager.destroy();
        // The helper is null when the dialog closed itself for bad data, so a close event is only
        // logged after an open event was.
        if (helper != null) {
            HelperEditorStatistics.Companion.editorSettingsClosed(this);
            helper = null;
        }
        super.onDismiss(dialog);
    }

    /**
     * One checkbox row bound to one view option.
     */
    private class ViewOptionSetting implements ProjectSettingsAdapter.ProjectSettingCheckbox {

        private final Editor.ViewOption option;

        private ViewOptionSetting(Editor.ViewOption option) {
            this.option = option;
        }

        @Override
        public String getTitle() {
            return getString(option.title);
        }

        @Override
        public boolean isChecked() {
            // Reads the dialog's field rather than the helper's options, so it reflects toggles
            // made in this dialog.
            return ProjectSettingsChangeHandler.INSTANCE.isChecked(viewOptions, option);
        }

        /**
         * Binding a row sets its current value again; only a real change reaches the editor.
         */
        @Override
        public void setChecked(boolean value) {
            if (helper == null || value == isChecked()) {
                return;
            }

            // Example: unticking measurements keeps the old options, where it is on, as the undo
            // state, and builds new ones where it is off.
            final ViewOptions old = viewOptions;
            viewOptions = ProjectSettingsChangeHandler.INSTANCE.onChanged(old, option, value).build();

            // The new options are the do action and the old options the undo action.
            helper.addHistoryAction(new ViewOptionChangeAction(viewOptions), new ViewOptionChangeAction(old), true);
            HelperEditorStatistics.Companion.editorSettingsChanged(ProjectSettings.this, ProjectSettingsChangeHandler.INSTANCE.getSetting(option));
        }
    }

    /**
     * The project's title; a click opens its rename in place of the settings, the new title being
     * a step in the editor history.
     */
    private class ProjectTitleSetting implements ProjectSettingsAdapter.ProjectSettingLink {

        @Override
        public String getTitle() {
            return getString(R.string.project_settings_project_title);
        }

        @Override
        public String getValue() {
            return helper == null ? null : helper.getProject().title;
        }

        @Override
        public void onClick() {
            // Copied to a local because dismiss() below runs onDismiss, which clears the field,
            // and the rename callback still needs the helper.
            final HelperEditor helper = ProjectSettings.this.helper;
            if (helper == null) {
                return;
            }

            // The rename takes the place of the settings (one dialog shows at a time).
            final Bundle args = new Bundle();
            // The id is non-null here, since this row is only added when the project has one.
            args.putLong("id", helper.getProject().getId());
            dismiss();
            // Runs after the rename finishes and applies the new title through the helper.
            bus.post(new DialogEvent<>(ProjectRename.class, args, project -> {
                helper.setProjectTitle(project.title);
                HelperEditorStatistics.Companion.editorSettingsChanged(ProjectSettings.this, StatisticsEventEditor.Setting.project_title);
            }, null));
        }
    }

    /**
     * The unit of the plan's measurements; a click switches between metres and feet, as a step in
     * the editor history.
     */
    private class MetricUnitSetting implements ProjectSettingsAdapter.ProjectSettingLink {

        @Override
        public String getTitle() {
            return getString(R.string.metric_unit);
        }

        @Override
        public String getValue() {
            // Any unit other than feet is shown as metres.
            return getString(metricUnitManager.get() instanceof MetricUnitFoot ? R.string.metric_unit_feet : R.string.metric_unit_meters);
        }

        @Override
        public void onClick() {
            if (helper == null) {
                return;
            }

            final MetricUnit old = metricUnitManager.get();
            // Toggles between the two units: feet becomes metres, and anything else becomes feet.
            final MetricUnit unit = old instanceof MetricUnitFoot ? new MetricUnitMeter(requireContext(), formatter) : new MetricUnitFoot(requireContext(), formatter);

            // The new unit is the do action and the old unit the undo action, both applied through
            // the shared MetricUnitManager.
            helper.addHistoryAction(new MetricUnitChangeAction(null, unit, metricUnitManager), new MetricUnitChangeAction(null, old, metricUnitManager), true);
            // Rebinds the rows so the unit row calls getValue again and shows the new unit.
            adapter.notifyDataSetChanged();
            HelperEditorStatistics.Companion.editorSettingsChanged(ProjectSettings.this, StatisticsEventEditor.Setting.metric_unit);
        }
    }
}
