/*
 * Turns the plain message into a two-button question by wiring the frame's save and cancel buttons
 * in setup. Subclasses change the confirm label and the confirm action through the two hooks.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.services.utility.StringUtils;
import com.squareup.otto.Bus;

/**
 * Message with a confirm and a cancel button. The result is true for confirm and false for cancel;
 * closing it otherwise sends no result.
 */
public class ConfirmMessage extends Message {

	@Override
	protected void setup(final ViewGroup view) {
		final TextView buttonSave = view.findViewById(R.id.button_save);
		buttonSave.setVisibility(View.VISIBLE);
		buttonSave.setText(getConfirmTitle());
		// Goes through onConfirm so subclasses can replace the confirm action.
		buttonSave.setOnClickListener(v -> onConfirm());

		final TextView buttonCancel = view.findViewById(R.id.button_cancel);
		buttonCancel.setText(android.R.string.cancel);
		buttonCancel.setOnClickListener(v -> sendResultOnce(false));
	}

	protected CharSequence getConfirmTitle() {
		return getString(android.R.string.ok);
	}

	/**
	 * Overrides should still call sendResultOnce, as SnapshotSetupComplete does before its own
	 * work.
	 */
	protected void onConfirm() {
		sendResultOnce(true);
	}

	public static void show(final Bus bus, final String message, final OnDialogResultListener<Boolean> callback) {
		// The message string is parsed as HTML before it becomes the custom data.
		bus.post(new DialogEvent<>(ConfirmMessage.class, null, callback, StringUtils.fromHtml(message)));
	}
}
