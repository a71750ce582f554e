package com.obrera.library.activity.fragment.dialog.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.manager.PrivacyManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.textspan.UrlSpanWithListener;
import com.obrera.library.widget.openlink.OpenLink;

import javax.inject.Inject;

public class PrivacyMessage extends Message {

	private static final String KEY_AGREED = "__PRIVACY_AGREED__";

	@Inject protected PrivacyManager privacyManager;
	@Inject protected OpenLink openLink;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog cannot be closed by touching outside it.
		getDialog().setCanceledOnTouchOutside(false);
	}

	@Override
	protected int getLayoutMessage() {
		return R.layout.dialog_message_large;
	}

	@Override
    protected int getLayout() {
        return R.layout.dialog_layout_large;
    }

	@Override
	protected CharSequence getMessage(final ViewGroup view) {
		// An empty but non-null text keeps Message from dismissing and lets it call setup; the
		// real text is set in createContentView.
		return "";
	}

	@Override
	protected void setup(final ViewGroup view) {
		// The parent hides the save button and labels the cancel button OK; here that button is
		// relabelled and made to record agreement.
		super.setup(view);

		final Button cancel = (Button) view.findViewById(R.id.button_cancel);
		cancel.setText(R.string.i_agree);
		cancel.setOnClickListener(v -> {
			privacyManager.setAgreed(true);
			sendResultOnce(true);
		});

		// Agreement already stored: report true and close without waiting for the user.
		if (privacyManager.getAgreed()) {
			sendResultOnce(true);
			dismiss();
		}

		// Message hides the title; it is shown again here, with padding for the icon.
		view.findViewById(R.id.title).setVisibility(View.VISIBLE);
		final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_title_with_icon_padding);
		view.findViewById(R.id.title).setPadding(padding, 0, padding, 0);
		setTitle(getString(R.string.privacy_message_title), R.drawable.icon_privacy, null, true);
    }

	@Override
	protected View createContentView(final ViewGroup container, final Bundle savedInstanceState) {

		// The parent injects, inflates the layout and calls setup before the links are attached.
		final View view = super.createContentView(container, savedInstanceState);

		final UrlSpanWithListener.OnClickListener clickListener = url -> {
			// This link reports a null result and closes the dialog instead of opening a URL; any
			// other link is opened through openLink.
			if (url.equalsIgnoreCase("p5d://delete_my_data")) {
				try {
					sendResultOnce(null);
					dismiss();
				} catch (final Exception ex) { /* ignore */ }
			} else {
				openLink.open(getActivity(), url);
			}
		};

		// Both privacy texts are shown in the one text view, and every link in them goes to the
		// same click listener.
		SpanUtils.setTextWithLinks((TextView) view.findViewById(R.id.text),
				SpanUtils.setClickListenersOnLinks(getString(R.string.privacy_message_short),   clickListener, null, false),
        		SpanUtils.setClickListenersOnLinks(getString(R.string.privacy_message_short_2), clickListener, null, false, true)
		);

		return view;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Reports false when the dialog is dismissed.
		sendResultOnce(false);
		super.onDismiss(dialog);
	}

	@Override
	protected boolean onBackPressed() {
		// Reports false on back press; returning true marks the press as handled.
		sendResultOnce(false);
		return true;
	}

	public static void show(
			final FragmentManager fragmentManager,
            final OnDialogResultListener<Boolean> callback
    ) throws Exception {
		// The custom data is null here because getMessage does not read it.
		show(fragmentManager, new DialogEvent<>(PrivacyMessage.class, null, callback, null));
	}
}
