package com.obrera.library.activity.fragment.dialog;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.model.Folder;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Creates or renames a folder and saves it. The folder to rename is the custom data or the one
 * with the "id" argument; without either a new folder of the "folder_type" argument is made. The
 * result is the saved folder.
 */
public class FolderEdit extends TitleEdit<Folder, Folder> {

    @Inject protected FolderManager folderManager;
    @Inject protected UserManager userManager;
    @Inject protected Bus bus;

    @Nullable
    @Override
    protected Folder getModel() {
        final Object data = getCustomData();
        // Custom data that is not a Folder counts as none, so a folder is looked up by id or a new
        // one is made.
        return data instanceof Folder ? (Folder) data : null;
    }

    @Override
    protected Folder getModel(long id) {
        // Looked up for the logged-in user only.
        return folderManager.get(userManager.getLoggedIn(), id);
    }

    @Override
    protected String getModelTitle(Folder model) {
        return model.title;
    }

    @Override
    protected String getModelTitle() {
        return getString(R.string.new_folder);
    }

    @Override
    protected String getTitle(@Nullable Folder model) {
        return getString(model == null ? R.string.create_folder : R.string.rename_folder);
    }

    @Override
    protected void save(@Nullable Folder model, String text) {
        if (model == null) {
            model = new Folder();
            // With no arguments the type is TYPE_UNKNOWN. With arguments that lack "folder_type",
            // Bundle.getInt returns 0.
            model.type = getArguments() == null ? Folder.TYPE_UNKNOWN : getArguments().getInt("folder_type");
        }

        // The title is set before saving, so the stored folder and the result both carry the new
        // text.
        model.title = text;
        saveFolder(model);

        sendResultOnce(model);
    }

    /**
     * The projects list shows project folders, so it reloads.
     */
    private void saveFolder(Folder folder) {
        folderManager.save(userManager.getLoggedIn(), folder);
        // Only project folders post an event. Other folder types reload nothing.
        if (folder.type == Folder.TYPE_PROJECTS) {
            bus.post(new ProjectManager.ProjectChangeEvent());
        }
    }
}
