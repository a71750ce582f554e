package com.obrera.library.activity.fragment.dialog.message;

import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.squareup.otto.Bus;

/**
 * Asks whether to delete something; the custom data names what, in lower case (for example "project").
 */
public class ConfirmDeleteMessage extends ConfirmMessage {

	@Override
	protected CharSequence getMessage(final ViewGroup view) {
		final Object what = getCustomData();
		// With no custom data the message is null.
		return what == null ? null : getString(R.string.confirm_delete_x, what.toString());
	}

	@Override
	protected CharSequence getConfirmTitle() {
		return getString(R.string.button_delete);
	}

	public static void show(final Bus bus, final String what, final OnDialogResultListener<Boolean> callback) {
		// The name of the thing to delete goes as custom data. No arguments are passed.
		bus.post(new DialogEvent<>(ConfirmDeleteMessage.class, null, callback, what));
	}
}
