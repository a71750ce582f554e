/*
 * Password reminder form: validate keeps the submit button enabled only for a present, well-formed
 * email, and submit calls UserManager.remind with it. Only the error and completion signals are
 * acted on; emitted values are ignored. Each stage is tracked as a forgot-password submit with its
 * form state, and completion goes back by posting the active request's previous one on the bus.
 */
package com.obrera.library.activity.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.services.Validator;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Asks the server to send a password reminder to an email address, then returns to the previous
 * screen.
 */
public class LoginRemind extends FragmentController implements HasUiState {

    @Inject protected Bus bus;
    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;

    private final PreloaderContainer preloader = new PreloaderContainer();
    private EditTextWithValidator inputEmail = null;
    private Button buttonSubmit = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_remind, container, false);

        // Binds the preloader to this layout; submit uses it later through get() without a view.
        preloader.get(view).hide();

        // Hooks validate into the field's validation; setValidated returns the field, so the
        // result can be kept directly.
        inputEmail = ((EditTextWithValidator) view.findViewById(R.id.email)).setValidated(this::validate);
        buttonSubmit = view.findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(v -> submit());
        // Sets the button state before the user has typed anything.
        validate();

        return view;
    }

    private boolean validate() {
        // The format check only runs when the field passes required.
        final boolean valid = Validator.INSTANCE.required(inputEmail) && Validator.INSTANCE.email(inputEmail);
        buttonSubmit.setEnabled(valid);
        return valid;
    }

    private void submit() {
        if (!validate()) {
            return;
        }

        StatisticsEventAuthentication.INSTANCE.authenticationForgotPasswordSubmit(StatisticsEvent.Factory.FormState.submit, null);
        preloader.get().show(R.string.sending_reminder, false);

        // The first callback is empty on purpose of this flow: only error and completion change
        // the screen.
        userManager.remind(inputEmail.getText().toString()).subscribe(v -> {
        }, error -> {
            preloader.get().hide();
            StatisticsEventAuthentication.INSTANCE.authenticationForgotPasswordSubmit(StatisticsEvent.Factory.FormState.error,
                    ErrorMessageException.isWithCode(error, R.string.error_network) ? StatisticsEvent.Factory.FormError.network : StatisticsEvent.Factory.FormError.other);
            HelperMessage.showManagerError(getActivity(), error);
        }, () -> {
            preloader.get().hide();
            StatisticsEventAuthentication.INSTANCE.authenticationForgotPasswordSubmit(StatisticsEvent.Factory.FormState.success, null);
            HelperMessage.show(getActivity(), R.string.reminder_sent);

            // Goes back only when there is a previous request; otherwise the screen stays, with
            // the reminder-sent message shown.
            final ContentRequest active = menuManager.getActiveEvent();
            if (active != null && active.previous != null) {
                bus.post(active.previous);
            }
        });
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }
}
