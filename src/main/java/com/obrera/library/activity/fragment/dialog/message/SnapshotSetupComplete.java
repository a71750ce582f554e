/*
 * Overrides the message, the confirm label and the confirm action of ConfirmMessage. Confirming
 * sends true and then requests the SnapshotList screen.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.manager.MenuManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Shown after a snapshot was sent for rendering; confirming opens the snapshot list. The result is
 * true when the list was opened.
 */
public class SnapshotSetupComplete extends ConfirmMessage {

	@Inject protected MenuManager menuManager;

	@Override
	protected CharSequence getMessage(final ViewGroup view) {
		return getString(R.string.snapshot_setup_complete);
	}

	@Override
	protected CharSequence getConfirmTitle() {
		return getString(R.string.open_snapshots);
	}

	@Override
	protected void onConfirm() {
		// The result goes out before the new screen is requested.
		sendResultOnce(true);
		// The menu manager is passed so the request can carry the active screen as its previous
		// one.
		new ContentRequestBuilder(SnapshotList.class, null).setPreviousActive(menuManager).request();
	}

	public static void show(final Bus bus, final OnDialogResultListener<Boolean> callback) {
		// Takes no arguments or custom data, because the text is fixed.
		bus.post(new DialogEvent<>(SnapshotSetupComplete.class, null, callback, null));
	}
}
