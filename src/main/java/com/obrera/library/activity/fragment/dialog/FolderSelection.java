/*
 * Lists the logged-in user's folders of one type. When the save button is pressed, it moves the
 * model given by the arguments into the selected folder. Projects are loaded and saved through the
 * project manager and announced with a ProjectChangeEvent. Snapshots are looked up by their class
 * name and saved directly. The chosen folder is sent as the result right after the move is
 * started, whether or not the model was found.
 */
package com.obrera.library.activity.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.folderselection.FolderSelectionAdapter;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;

/**
 * Moves a project or a snapshot into a folder. Arguments: "id" of the model, "folder_type"
 * (Folder.TYPE_PROJECTS or Folder.TYPE_SNAPSHOTS) and, for snapshots, "class" (the snapshot's
 * class name). The result is the chosen folder.
 */
public class FolderSelection extends Dialog<Folder> {

    @Inject protected Formatter formatter;
    @Inject protected Bus bus;
    @Inject protected UserManager userManager;
    @Inject protected ProjectManager projectManager;
    @Inject protected FolderManager folderManager;

    /**
     * Set in createContentView. submit reads the selection from it.
     */
    private FolderSelectionAdapter adapter = null;

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        // Missing arguments become an empty Bundle, whose getInt and getLong return 0 and whose
        // getString returns null.
        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_folder_selection, viewParent, false);

        setTitle(StringUtils.fromHtml("<big>" + getString(R.string.move_to_folder) + "</big>"), R.drawable.icon_moveto, -10395295);

        adapter = new FolderSelectionAdapter(getFolders(args.getInt("folder_type")), formatter);
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);

        // The save button belongs to the dialog frame in viewParent, not to the inflated content.
        viewParent.findViewById(R.id.button_save).setOnClickListener(v -> submit(args));

        return view;
    }

    /**
     * Without a chosen folder the dialog stays open and asks for one.
     */
    private void submit(Bundle args) {
        final Folder folder = adapter.getSelected();

        if (folder == null) {
            HelperMessage.show(getActivity(), R.string.select_one_item);
            return;
        }

        if (args.getInt("folder_type") == Folder.TYPE_PROJECTS) {
            // The application context stays valid for the error message even if the activity is
            // gone when the asynchronous lookup fails.
            moveProject(getActivity().getApplicationContext(), args.getLong("id"), folder);
        } else {
            moveSnapshot(args.getString("class"), args.getLong("id"), folder);
        }

        sendResultOnce(folder);
    }

    private void moveProject(Context context, long id, Folder folder) {
        final User user = userManager.getLoggedIn();

        projectManager.get(user, id).subscribe(project -> {
            if (project == null) {
                return;
            }
            project.folderId = folder.getId();
            // The save's outcome goes to an empty subscriber. The change event is posted without
            // depending on it, so the projects list reloads either way.
            projectManager.save(user, project).subscribe(new RxSubscriberEmpty<>());
            bus.post(new ProjectManager.ProjectChangeEvent());
        }, error -> HelperMessage.showManagerError(context, error));
    }

    /**
     * The class name tells a rendered snapshot (Snapshot) from a local one (SnapshotLocal).
     */
    @SuppressWarnings("unchecked")
    private void moveSnapshot(String className, long id, Folder folder) {
        final Class<? extends Model> type;
        try {
            // A null class name makes Class.forName throw NullPointerException, and an unknown one
            // makes it throw ClassNotFoundException. Both end the move silently.
            type = (Class<? extends Model>) Class.forName(className);
        } catch (ClassNotFoundException | NullPointerException e) {
            return;
        }

        // executeSingle gives null when no row has this Id, and the instanceof check below then
        // skips it.
        final Model snapshot = new Select().from(type).where("Id = ?", id).executeSingle();
        if (snapshot instanceof SnapshotItem) {
            ((SnapshotItem) snapshot).setFolderId(folder.getId());
            snapshot.save();
        }
    }

    private List<Folder> getFolders(int type) {
        return folderManager.getFolders(userManager.getLoggedIn(), type);
    }
}
