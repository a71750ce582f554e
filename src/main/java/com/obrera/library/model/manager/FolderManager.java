package com.obrera.library.model.manager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.User;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's folders of projects and of snapshots in the local database. Every local change marks
 * the folder modified, so the next synchronization sends it to the server.
 */
@Singleton
public class FolderManager {

    @Inject
    public FolderManager() {
    }

    /**
     * The user's folders of one type (Folder.TYPE_PROJECTS or TYPE_SNAPSHOTS), by title.
     */
    public List<Folder> getFolders(User user, int type) {
        // Folders marked deleted but not yet synchronized are left out. NOCASE sorts "a" and "B"
        // alphabetically rather than by character code.
        return new Select().from(Folder.class)
                .where("user_id = ? AND type = ? AND deleted = 0", UserManager.getUserId(user), type)
                .orderBy("title COLLATE NOCASE")
                .execute();
    }

    /**
     * Null when the user has no such folder.
     */
    public Folder get(User user, long id) {
        return new Select().from(Folder.class)
                .where("id = ? AND user_id = ? AND deleted = 0", id, UserManager.getUserId(user))
                .executeSingle();
    }

    /**
     * Saves a new or changed folder as the user's.
     */
    public void save(User user, Folder folder) {
        // The owner is always reset here, so a folder saved for another user moves to that user.
        folder.userId = UserManager.getUserId(user);
        folder.dateUpdatedLocally = new Date();
        folder.modifiedLocally = true;
        folder.save();
    }

    /**
     * Removes the user's folder; what it held goes back to the top level. A folder the server
     * knows stays marked deleted until the next synchronization sends its deletion.
     */
    public void delete(User user, Folder folder) {
        final long userId = UserManager.getUserId(user);
        if (folder.type == Folder.TYPE_PROJECTS) {
            // Moved projects are marked modified with a fresh local date, so the next
            // synchronization sends their new folder 0.
            new Update(Project.class).set("folder = 0, modified_locally = 1, date_updated_locally = ?", new Date().getTime())
                    .where("user_id = ? AND folder = ?", userId, folder.getId()).execute();
        } else {
            // Server snapshots only flag the folder change. Local snapshots are never
            // synchronized, so resetting them is enough.
            new Update(Snapshot.class).set("folder = 0, folder_changed = 1").where("user_id = ? AND folder = ?", userId, folder.getId()).execute();
            new Update(SnapshotLocal.class).set("folder = 0").where("user_id = ? AND folder = ?", userId, folder.getId()).execute();
        }
        // A null uid means the server never saw the folder, so the row can go at once.
        if (folder.uid == null) {
            folder.delete();
        } else {
            folder.deleted = true;
            save(user, folder);
        }
    }

    /**
     * Removes every stored folder, of any user and type.
     */
    public void clear() {
        new Delete().from(Folder.class).execute();
    }
}
