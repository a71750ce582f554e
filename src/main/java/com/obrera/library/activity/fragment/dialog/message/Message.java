/*
 * Shows a one-button dialog whose text comes from the dialog's custom data, with the save button
 * hidden and the cancel button labelled OK. show() posts a DialogEvent on the bus carrying the
 * message after HTML conversion. Subclasses change the text source, the button setup and the
 * layout through getMessage, setup and getLayoutMessage.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.Application;
import com.obrera.library.services.utility.StringUtils;
import com.squareup.otto.Bus;

public class Message extends Dialog<Boolean> {

	/**
	 * Anything other than a CharSequence yields null, which makes createContentView dismiss the
	 * dialog.
	 */
	protected CharSequence getMessage(final ViewGroup view) {
		final Object message = getCustomData();
		return message instanceof CharSequence ? (CharSequence) message : null;
	}

	protected void setup(final ViewGroup view) {
		view.findViewById(R.id.button_save).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.button_cancel)).setText(android.R.string.ok);
	}

	@Override
	protected View createContentView(final ViewGroup container, final Bundle savedInstanceState) {

		inject();

		final View view = LayoutInflater.from(container.getContext()).inflate(getLayoutMessage(), container, false);
		final CharSequence message = getMessage(container);

		if (message != null) {
			// The title and buttons live in the surrounding container, not in the inflated content
			// view, so they are looked up there.
			container.findViewById(R.id.title).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.text)).setText(message);
			setup(container);
		} else {
			// Without a message the dialog closes at once, but a view is still returned.
			dismiss();
		}

		return view;
	}

	protected int getLayoutMessage() {
		return R.layout.dialog_message;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {

		// Injection can be needed here before createContentView has run, for example when the
		// dialog is dismissed early.
		inject();

		super.onDismiss(dialog);
	}

	/**
	 * Keeps Application.inject from running more than once for the same instance.
	 */
	private boolean injected = false;
	private void inject() {

		if (!injected) {
			Application.inject(this);
			injected = true;
		}
	}

	public static void show(final Bus bus, final String message, final OnDialogResultListener<Boolean> callback) {
		bus.post(new DialogEvent<>(Message.class, null, callback, StringUtils.fromHtml(message)));
	}
}
