package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.content.Intent;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.share.PublicFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

/**
 * The snapshots and snapshot folders of the user, and what can be done with a snapshot: share,
 * move out of its folder, delete, load its image. onChanged runs after a change, so the screen can
 * reload.
 */
public class SnapshotListViewModel {

    private final ImageManager imageManager;
    private final UserManager userManager;
    private final FolderManager folderManager;
    private final Runnable onChanged;

    public SnapshotListViewModel(ImageManager imageManager, UserManager userManager, FolderManager folderManager, Runnable onChanged) {
        this.imageManager = imageManager;
        this.userManager = userManager;
        this.folderManager = folderManager;
        this.onChanged = onChanged;
    }

    /**
     * The snapshots of a folder, or of the top level for a null folder, newest first: those the
     * server rendered for the signed-in user (not marked deleted), titled after their projects, and
     * those rendered on the device.
     */
    public Observable<List<SnapshotItem>> getSnapshots(Folder folder) {
        // User and folder are read on the calling thread, before the background work starts.
        final User user = userManager.getLoggedIn();
        final long userId = UserManager.getUserId(user);
        // Folder id 0 stands for the top level, also for a folder not yet saved (null id).
        final long folderId = folder == null || folder.getId() == null ? 0 : folder.getId();

        return RxUtils.background(subscriber -> {
            try {
                final List<SnapshotItem> result = new ArrayList<>();
                // Rows marked deleted stay in the table until synchronization and are filtered out
                // here.
                final List<Snapshot> snapshots = new Select().from(Snapshot.class)
                        .where("user_id = ? AND folder = ? AND deleted = 0", userId, folderId)
                        .execute();
                for (Snapshot snapshot : snapshots) {
                    // The project is looked up for the same user. It stays null when no such
                    // project is stored, and the snapshot is still listed.
                    if (snapshot.projectUid != null) {
                        snapshot.project = new Select().from(Project.class)
                                .where("uid = ? AND user_id = ?", snapshot.projectUid, userId)
                                .executeSingle();
                    }
                    result.add(snapshot);
                }
                // Local snapshots have no deleted flag; delete removes their rows outright.
                result.addAll(new Select().from(SnapshotLocal.class)
                        .where("user_id = ? AND folder = ?", userId, folderId)
                        .<SnapshotLocal>execute());

                // Newest first. A missing date counts as 0 and sorts last. Long.compare avoids the
                // overflow of subtracting times.
                Collections.sort(result, (a, b) -> Long.compare(time(b), time(a)));

                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    private static long time(SnapshotItem item) {
        return item.getDateCreated() == null ? 0 : item.getDateCreated().getTime();
    }

    public List<Folder> getFolders() {
        return folderManager.getFolders(userManager.getLoggedIn(), Folder.TYPE_SNAPSHOTS);
    }

    /**
     * Null when the user has no such folder.
     */
    public Folder getFolder(long id) {
        return folderManager.get(userManager.getLoggedIn(), id);
    }

    /**
     * A rendered snapshot is shared as the address of its image, a local one as the image file.
     */
    public void share(Context context, SnapshotItem item) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        if (item instanceof SnapshotLocal) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, PublicFileProvider.getUri(context, new File(((SnapshotLocal) item).path)));
            // Lets the receiving app read the content URI of the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ((Snapshot) item).getImageUri());
        }

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_snapshot)));
    }

    /**
     * Moves the snapshot out of its folder to the top level.
     */
    public void move(SnapshotItem item) {
        // Folder id 0 is the top level, the same value getSnapshots uses. The item must be a Model
        // to be saved.
        item.setFolderId(0);
        ((Model) item).save();
        onChanged.run();
    }

    /**
     * A local snapshot loses its file at once; a rendered one is marked deleted for the next
     * synchronization.
     */
    public void delete(Context context, SnapshotItem item) {
        if (item instanceof SnapshotLocal) {
            final String path = ((SnapshotLocal) item).path;
            // The record is deleted even when there is no path or the file could not be deleted.
            if (path != null) {
                //noinspection ResultOfMethodCallIgnored
                new File(path).delete();
            }
            ((SnapshotLocal) item).delete();
        } else {
            final Snapshot snapshot = (Snapshot) item;
            // The row is kept and hidden by the deleted = 0 filter. modifiedLocally marks it for
            // the next synchronization.
            snapshot.deleted = true;
            snapshot.modifiedLocally = true;
            snapshot.save();
        }
        onChanged.run();
    }

    /**
     * Local snapshots load from their file, rendered ones from the server; a local snapshot without
     * a file loads nothing.
     */
    public BitmapLoader.LoadInfo getSnapshotImage(Context context, SnapshotItem item, int width, BitmapTarget target) {
        if (item instanceof SnapshotLocal) {
            final String path = ((SnapshotLocal) item).path;
            return path == null ? null : imageManager.load(1, path, width, 0, target, -3L, null);
        }
        return imageManager.load(0, ((Snapshot) item).getImageUri(), width, 0, target, -3L, null);
    }
}
