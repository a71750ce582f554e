package com.obrera.library.model.manager;

import com.activeandroid.query.Delete;
import com.obrera.library.model.Folder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolderManager {

    @Inject
    public FolderManager() {
    }

    /**
     * Removes every stored folder, of any user and type.
     */
    public void clear() {
        new Delete().from(Folder.class).execute();
    }
}
