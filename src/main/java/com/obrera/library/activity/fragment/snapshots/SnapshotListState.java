/*
 * Immutable loading state for a folder's snapshot list. The first constructor starts a load with
 * an empty list, and the second derives the next state from it. An error ends loading with an
 * empty list, while a null list without an error means loading is still in progress.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;

import java.util.List;

class SnapshotListState {

    final Folder folder;
    final SnapshotItem[] list;
    final boolean inProgress;

    SnapshotListState(Folder folder) {
        this.folder = folder;
        this.list = new SnapshotItem[0];
        this.inProgress = true;
    }

    SnapshotListState(SnapshotListState state, List<SnapshotItem> list, Throwable error) {
        this.folder = state.folder;

        if (error != null) {
            this.inProgress = false;
            this.list = new SnapshotItem[0];
        } else {
            this.inProgress = list == null;
            this.list = this.inProgress ? new SnapshotItem[0] : list.toArray(new SnapshotItem[0]);
        }
    }
}
