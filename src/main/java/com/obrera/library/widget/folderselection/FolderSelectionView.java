/*
 * A list row that shows a folder icon followed by two lines of text: the folder title, enlarged,
 * and its modification date. The row has a fixed height and fills the list's width. setFolder
 * keeps the folder so the adapter's click listener can read it back through getFolder.
 */
package com.obrera.library.widget.folderselection;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.Folder;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.drawable.Drawable;

public class FolderSelectionView extends TextView {
    private Folder model = null;

    public FolderSelectionView(Context context) {
        super(context);

        this.setCompoundDrawablesWithIntrinsicBounds(Drawable.vector(context, R.drawable.icon_folder, 0xFF616161), null, null, null);

        // The same padding is used for the row's left edge and for the gap between the icon and
        // the text.
        int padding = (int) context.getResources().getDimension(R.dimen.folder_selection_padding);
        this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        this.setPadding(padding, 0, 0, 0);
        this.setCompoundDrawablePadding(padding);
        this.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.folder_selection_view_height)));
        this.setBackgroundResource(R.drawable.folder_selection_view_background);
    }

    /**
     * The model is stored so getFolder returns the folder currently bound to this recycled view.
     * String.valueOf renders a null title as the text "null", and the second line shows the
     * localized label followed by the formatter's date.
     */
    public void setFolder(Folder folder, Formatter formatter) {
        model = folder;
        // The title is escaped so that it is shown as plain text inside the HTML markup
        this.setText(StringUtils.fromHtml("<big><font color=\"#444444\">" + TextUtils.htmlEncode(String.valueOf(folder.title)) + "</font></big><br />" +
                getResources().getString(R.string.modified) + ": " + formatter.dateForCurrentLanguage(getContext(), folder.getDateUpdatedForUser())));
    }

    public Folder getFolder() {
        return model;
    }
}
