package com.obrera.library.activity.fragment.dialog.message;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Shows a message from the server (model.UserMessage, the custom data). A message with a link gets
 * a button that opens it; a message that is not closeable cannot be dismissed. The message counts
 * as shown once it is shown (the user manager keeps sticky ones coming back).
 */
public class UserMessage extends Message {

	@Inject protected LanguageManager languageManager;
	@Inject protected UserManager userManager;
	@Inject protected OpenLink openLink;

	private com.obrera.library.model.UserMessage getModel() {
		final Object data = getCustomData();
		return data instanceof com.obrera.library.model.UserMessage ? (com.obrera.library.model.UserMessage) data : null;
	}

	@Override
	protected CharSequence getMessage(final ViewGroup view) {
		final com.obrera.library.model.UserMessage message = getModel();
		return message == null ? null : message.getContent(getActivity(), languageManager);
	}

	@Override
	protected void setup(final ViewGroup view) {
		super.setup(view);

		final com.obrera.library.model.UserMessage message = getModel();
		// setup needs a UserMessage as custom data.
		final Uri uri = message.getUri(getActivity());

		if (uri != null) {
			final TextView buttonSave = view.findViewById(R.id.button_save);
			buttonSave.setVisibility(View.VISIBLE);
			// Update messages label the link button "update" instead of "open link".
			buttonSave.setText(message.isUpdate() ? R.string.button_update : R.string.button_open_link);
			buttonSave.setOnClickListener(v -> openLink.open(getActivity(), uri.toString()));
		}

		if (!message.isCloseable()) {
			// Not cancelable means back and touches outside do nothing, and the cancel button is
			// hidden. Only the link button is left, and only when a link exists.
			setCancelable(false);
			view.findViewById(R.id.button_cancel).setVisibility(View.GONE);
		}
		// Marked as shown when it is set up, not when it is closed.
		userManager.setUserMessageShown(message);
	}

	public static void show(final Bus bus, final com.obrera.library.model.UserMessage message) {
		// No callback is passed, so no one receives a result.
		bus.post(new DialogEvent<>(UserMessage.class, null, null, message));
	}
}
