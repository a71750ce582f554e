/*
 * Turns a list of settings rows into ListView views; headers, link rows, link buttons and
 * checkboxes are told apart by which interface each row implements. The constructor copies the
 * rows once and puts a separator between neighbouring link or checkbox rows, so the row set stays
 * fixed for the adapter's life. getItemViewType and getView route each row to one of four view
 * builders. Recycled views are reused only for rows of the same type. Checkbox changes are written
 * back into the row object, and the whole list is then redrawn.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.widget.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ProjectSettingsAdapter extends BaseAdapter {

    private final ProjectSetting[] list;

    public ProjectSettingsAdapter(ProjectSetting[] list) {

        final List<ProjectSetting> items = new ArrayList<>();
        // One separator instance is shared by every gap; it carries no state.
        final ProjectSettingSeparator separator = new ProjectSettingSeparator();

        ProjectSetting last = null;

        for (ProjectSetting item : list) {
            // A separator goes only between two consecutive link or checkbox rows, link buttons
            // included. Example: header, link, checkbox, header, link becomes header, link,
            // separator, checkbox, header, link.
            if ((item instanceof ProjectSettingLink || item instanceof ProjectSettingCheckbox) &&
                    (last instanceof ProjectSettingLink || last instanceof ProjectSettingCheckbox)) {
                items.add(separator);
            }

            items.add(item);
            last = item;
        }

        this.list = items.toArray(new ProjectSetting[0]);
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public ProjectSetting getItem(int i) {
        return list[i];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the distinct values getItemViewType returns, 0 through 4.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {

        final ProjectSetting item = getItem(position);

        // Link button is tested before link because it extends it. Reversed, buttons would share
        // recycled link views and could show the arrow icon.
        if (item instanceof ProjectSettingLinkButton) {
            return 4;
        }

        if (item instanceof ProjectSettingCheckbox) {
            return 3;
        }

        if (item instanceof ProjectSettingLink) {
            return 2;
        }

        if (item instanceof ProjectSettingSeparator) {
            return 1;
        }

        // Rows that implement none of the sub-interfaces are headers.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ProjectSetting item = getItem(i);

        // Link buttons fall through to getViewLink; any row not matched here is drawn as a header.
        if (item instanceof ProjectSettingCheckbox) {
            return getViewCheckbox((ProjectSettingCheckbox) item, view, viewGroup);
        }

        if (item instanceof ProjectSettingLink) {
            return getViewLink((ProjectSettingLink) item, view, viewGroup);
        }

        if (item instanceof ProjectSettingSeparator) {
            return getViewSeparator(view, viewGroup);
        }

        return getViewHeader(item, view, viewGroup);
    }

    private View getViewSeparator(View view, ViewGroup viewGroup) {
        // The separator layout holds no data, so a recycled view is returned unchanged.
        return view == null ? LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_list_item_project_setting_separator, viewGroup, false) : view;
    }

    private View getViewHeader(ProjectSetting item, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_list_item_project_setting_header, viewGroup, false);
        }

        ((TextView) view).setText(item.getTitle());

        return view;
    }

    private View getViewLink(ProjectSettingLink item, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_list_item_project_setting_link, viewGroup, false);

            // The arrow icon is added only when the view is first inflated. It stays correct
            // because link and link button rows have separate view types and never swap views.
            if (!(item instanceof ProjectSettingLinkButton)) {
                com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds((TextView) view.findViewById(R.id.value), null, null,
                        Drawable.vector(viewGroup.getContext(), R.drawable.icon_forward, R.drawable.icon_back, 0xFF838384), null);
            }
        }

        ((TextView) view.findViewById(R.id.value)).setText(item.getValue());
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());

        // Replaced on every bind so a recycled view calls the row it now shows.
        view.setOnClickListener(v -> item.onClick());

        return view;
    }

    private View getViewCheckbox(ProjectSettingCheckbox item, View view, ViewGroup viewGroup) {

        final ProjectSettingCheckboxView projectSettingCheckboxView;

        if (view == null) {
            projectSettingCheckboxView = new ProjectSettingCheckboxView(viewGroup.getContext());
            // The listener is attached once per new view and finds its row through the tag,
            // because a recycled view is rebound to other rows.
            projectSettingCheckboxView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ((ProjectSettingCheckbox) projectSettingCheckboxView.getTag()).setChecked(isChecked);
                // Rebinds all rows so anything shown for this setting is redrawn.
                notifyDataSetChanged();
            });
        } else {
            projectSettingCheckboxView = (ProjectSettingCheckboxView) view;
        }

        // Set before the checked state so the listener always resolves to the row being bound.
        projectSettingCheckboxView.setTag(item);

        projectSettingCheckboxView.setTitle(item.getTitle());
        projectSettingCheckboxView.setChecked(item.isChecked());

        return projectSettingCheckboxView;
    }

    public interface ProjectSetting {
        String getTitle();
    }

    public interface ProjectSettingLink extends ProjectSetting {
        void onClick();

        String getValue();
    }

    public interface ProjectSettingLinkButton extends ProjectSettingLink {

    }

    public interface ProjectSettingCheckbox extends ProjectSetting {
        boolean isChecked();

        void setChecked(boolean value);
    }

    /**
     * Inserted only by the constructor; it is drawn with the separator layout, so its null title
     * is never shown.
     */
    private static class ProjectSettingSeparator implements ProjectSetting {

        @Override
        public String getTitle() {
            return null;
        }
    }
}
