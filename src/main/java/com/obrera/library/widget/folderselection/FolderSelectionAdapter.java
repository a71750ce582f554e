/*
 * Backs a single-choice folder list. Position 0 is a header row, and positions 1 to n show folders
 * from a private copy of the given list. Clicking a folder row marks its view selected and records
 * the folder it shows, which getSelected returns. Because views are recycled, getView re-applies
 * the selection by comparing each bound folder with the recorded one.
 */
package com.obrera.library.widget.folderselection;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.Folder;
import com.obrera.library.services.utility.Formatter;

import java.util.ArrayList;
import java.util.List;

public class FolderSelectionAdapter extends BaseAdapter {

    /**
     * A copy taken at construction, so later changes to the caller's list are not reflected.
     */
    private final List<Folder> list = new ArrayList<>();
    private final Formatter formatter;
    /**
     * The view currently drawn as selected, kept so the next click can clear its state.
     */
    private View selected = null;
    private Folder selectedFolder = null;

    public FolderSelectionAdapter(List<Folder> list, Formatter formatter) {
        this.formatter = formatter;
        this.list.addAll(list);
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep header and folder views from being recycled into each other.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // An empty list shows no header either. Three folders give four rows.
        return list.size() > 0 ? list.size() + 1 : 0;
    }

    @Override
    public Folder getItem(int position) {
        // Shifted by one for the header, so position 1 is the first folder and position 0 yields
        // null.
        return position > 0 ? list.get(position - 1) : null;
    }

    public Folder getSelected() {
        // Returns the folder that was shown by the clicked row at the time of the click.
        return selectedFolder;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        boolean folderView = viewType == 1;
        if (convertView == null) {
            if (folderView) {
                convertView = new FolderSelectionView(parent.getContext());
                // The listener is attached only when a view is created. A recycled view keeps it,
                // and it reads the folder bound at click time.
                convertView.setOnClickListener((View v) -> {
                    if (selected != null)
                        selected.setSelected(false);
                    v.setSelected(true);
                    selected = v;
                    selectedFolder = ((FolderSelectionView) v).getFolder();
                });
            } else {
                convertView = new TextView(parent.getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        (int) parent.getResources().getDimension(R.dimen.folder_selection_header_height)));
                ((TextView) convertView).setTextColor(0xFF747474);
                ((TextView) convertView).setText(parent.getContext().getText(R.string.folders));
                ((TextView) convertView).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                convertView.setBackgroundColor(0xFFEDEDED);
                convertView.setBackgroundResource(R.drawable.folder_selection_header_background);
                convertView.setPadding(
                        (int) parent.getResources().getDimension(R.dimen.folder_selection_padding),
                        0, 0, 0);
            }
        }
        if (folderView) {
            Folder folder = getItem(position);
            ((FolderSelectionView) convertView).setFolder(folder, formatter);
            // The comparison is by identity, so an equal but distinct Folder object is not treated
            // as selected.
            convertView.setSelected(folder == selectedFolder);
            // When the selected folder scrolls into a recycled view, that view becomes the one the
            // next click deselects.
            if (folder == selectedFolder)
                selected = convertView;
        }

        return convertView;
    }
}
