/*
 * Builds the support-request form inside the About dialog: a spinner of request types with a
 * placeholder at position 0, plus description and email fields. validate() is called by both text
 * fields (through the Validated interface), by spinner changes and before sending, and it enables
 * the send button only when every input is acceptable. send() builds a SupportRequest from the
 * current inputs inside RxUtils.background, posts it, and on the main thread dismisses the About
 * dialog and shows a success or error Message through the bus.
 */
package com.obrera.library.activity.fragment.dialog.about;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.SupportRequest;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.SupportRequestManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventGeneric;
import com.obrera.library.services.Validator;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.SpinnerAdapter;
import com.squareup.otto.Bus;

import java.util.LinkedList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SupportView extends LinearLayout implements EditTextWithValidator.Validated {

	private EditTextWithValidator inputEmail, inputDescription;
	private Spinner inputType;
	private Button buttonSend;
	private SpinnerAdapter inputTypeAdapter;

	/**
	 * Last spinner position handled by the listener; starting at 0 matches the placeholder, so the
	 * first selection event for position 0 does not trigger validation.
	 */
	private int selectedTypeCache = 0;

	public SupportView(final About about, final UserManager userManager, final SupportRequestManager supportRequestManager, final LogRecordManager logRecordManager,
	                   final InstallationManager installationManager, final Bus bus) {
		super(about.getContext());

		final Context context = getContext();
		setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.dialog_about_support, this);

		inputType = (Spinner) findViewById(R.id.dropdown);

		final SupportRequest.Type[] types = supportRequestManager.getTypes();
		final List<String> typesArray = new LinkedList<>();

		// The placeholder occupies index 0, so every real type sits one position later than in the
		// types array; validate treats position 0 as no topic chosen, and send subtracts one.
		typesArray.add("[" + context.getString(R.string.support_topic) + "]");

		for (final SupportRequest.Type type : types) {
			typesArray.add(type.getTitle(context));
		}

		inputTypeAdapter = new SpinnerAdapter<String>(context, typesArray.toArray(new String[0]), false);
		inputType.setAdapter(inputTypeAdapter);
		inputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Re-selecting the same position does nothing, which keeps the placeholder from
				// being flagged red before the user has made any choice.
				if (selectedTypeCache == position) {
					return;
				}
				validate();
				selectedTypeCache = position;
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		inputDescription = (EditTextWithValidator) findViewById(R.id.description);
		inputDescription.setValidated(this);
		inputEmail = (EditTextWithValidator) findViewById(R.id.email);
		inputEmail.setValidated(this);
		buttonSend = (Button) findViewById(R.id.button_send);
		buttonSend.setOnClickListener(v -> send(context, about, types, supportRequestManager, logRecordManager, installationManager, bus));

		// A logged-in user's email is prefilled; otherwise the field stays empty and validation
		// keeps the button disabled.
		final User user = userManager.getLoggedIn();

		if (user != null) {
			inputEmail.setText(user.email);
		}

		// Sets the initial button state; this call also colours the placeholder red because
		// position 0 fails the type check.
		validate();

		inputType.setFocusable(true);
		inputType.setFocusableInTouchMode(true);
		inputType.requestFocus();

		// Clears the red placeholder colour set by the validate call above, so the form opens
		// without showing an error on the topic.
		inputTypeAdapter.setTextColor(0, null);
        inputTypeAdapter.notifyDataSetChanged();
    }

	private void send(final Context context, final About about, final SupportRequest.Type[] types, final SupportRequestManager supportRequestManager, final LogRecordManager logRecordManager, final InstallationManager installationManager, final Bus bus) {

        // Repeats the checks at click time so no request is built from incomplete input.
        if (!validate()) {
	        return;
        }

        StatisticsEventGeneric.INSTANCE.supportFormSubmit(StatisticsEvent.Factory.FormState.submit, null);

        about.setProgress(context.getString(R.string.sending_support_request));

        RxUtils.background(subscriber -> {

	        final SupportRequest supportRequest = new SupportRequest();
	        supportRequest.description = inputDescription.getText().toString();
	        supportRequest.notes = installationManager.getInstallationInformation();
	        // Maps the spinner position back to the types array, for example position 2 gives
	        // types[1]; validate has already ensured the position is above 0.
	        supportRequest.type = types[inputType.getSelectedItemPosition() - 1].id;
	        supportRequest.email = inputEmail.getText().toString();

	        // Callbacks are moved to the main thread because they dismiss the dialog and show a
	        // message.
	        supportRequestManager.saveAndPost(supportRequest).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {

	            @Override
	            public void onError(Throwable e) {

	                StatisticsEventGeneric.INSTANCE.supportFormSubmit(StatisticsEvent.Factory.FormState.error, StatisticsEvent.Factory.FormError.other);

	                // The failure is recorded as a log record, and its outcome is ignored through
	                // the empty subscriber.
	                logRecordManager.saveAndPost(new LogRecord("support_request", null, e)).subscribe(new RxSubscriberEmpty());

	                about.dismiss();

	                // The message is only shown when a context is still available after the dialog
	                // was dismissed.
	                final Context context = getContext();

	                if (context != null) {
		                final String message = ErrorMessageException.get(context, new ErrorMessageException(R.string.error_support_request));
		                Message.show(bus, message, null);
	                }
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onNext(Void result) {

                    StatisticsEventGeneric.INSTANCE.supportFormSubmit(StatisticsEvent.Factory.FormState.success, null);

                    about.dismiss();

	                final Context context = getContext();

	                if (context != null) {
		                Message.show(bus, context.getString(R.string.support_request_sent, "https://obrera.com/forum/faq"), null);
	                }
                }
            });
	    }).subscribe();
    }

	@Override
	public boolean validate() {

		// The button requires all three: a topic past the placeholder, a non-empty email that
		// passes the email validator, and a non-empty description.
		boolean
			typeMatch       = inputType.getSelectedItemPosition() > 0,
			emailMatch      = inputEmail.getText().length() > 0 && Validator.INSTANCE.email(inputEmail),
			buttonEnabled   = inputDescription.getText().length() > 0 && emailMatch && typeMatch;

		// Shows the email error state whenever the email is empty or fails the validator.
		inputEmail.setError(!emailMatch, ContextCompat.getColor(getContext(), R.color.settings_edit_text));

		buttonSend.setEnabled(buttonEnabled);
		buttonSend.setTextColor(ContextCompat.getColor(getContext(), buttonEnabled ?
				R.color.button_active : R.color.button_disabled
		));

		// The placeholder turns red while no topic is chosen and goes back to its normal colour
		// once one is.
		inputTypeAdapter.setTextColor(0, typeMatch ? null : Color.RED);
        inputTypeAdapter.notifyDataSetChanged();

        return buttonEnabled;
    }
}
