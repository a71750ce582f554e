/*
 * Sign-in screen built on the shared Authentication form: onCreateView sets its texts plus links
 * to sign-up and to the password reminder, validate enables the submit button, and submit calls
 * UserManager.login while tracking submit, success or error. Success, from the form or from an
 * external service event, goes through showNext, which SignUp also uses to leave the sign-in
 * screens.
 */
package com.obrera.library.activity.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.services.Validator;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Sign-in with email and password, or with an external service; links to sign-up and to the
 * password reminder.
 */
public class Login extends Authentication {

    @Inject protected MenuManager menuManager;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = setup(inflater, container, R.string.sign_in, R.string.login_description, R.string.sign_in_with);

        // setPreviousActive makes the current request the new screen's previous one, so back
        // returns here and showNext can skip it.
        setupButtonSecondary(view, R.string.sign_up, v -> new ContentRequestBuilder(SignUp.class, createArguments(StatisticsEventAuthentication.Source.sign_in))
                .setPreviousActive(menuManager)
                .request());
        setupButtonRemind(view, R.string.remind_password, v -> {
            // The reminder link is tracked when tapped; the reminder screen tracks its own submit
            // stages.
            StatisticsEventAuthentication.INSTANCE.authenticationForgotPassword();
            new ContentRequestBuilder(LoginRemind.class, null)
                    .setPreviousActive(menuManager)
                    .request();
        });

        return view;
    }

    @Override
    public boolean validate() {
        // Short-circuits: an email that fails required is not checked for format, and the password
        // only has to be present. The button state follows the result on every call.
        final boolean valid = Validator.INSTANCE.required(getInputEmail()) && Validator.INSTANCE.email(getInputEmail()) && Validator.INSTANCE.required(getInputPassword());
        setButtonSubmitEnabled(valid);
        return valid;
    }

    @Override
    protected void submit() {
        // submit checks again on its own, so nothing is sent unless the input is valid.
        if (!validate()) {
            return;
        }

        track(StatisticsEvent.Factory.FormState.submit);
        showProgress(getString(R.string.signing_in));

        userManager.login(getInputEmail().getText().toString(), getInputPassword().getText().toString()).subscribe(user -> {
            hideProgress();
            track(StatisticsEvent.Factory.FormState.success);
            showNext(bus, menuManager);
        }, error -> {
            hideProgress();
            track(StatisticsEvent.Factory.FormState.error);
            // A sign-in refusal is replaced by the generic login-failed message; any other error
            // is shown as it came.
            HelperMessage.showManagerError(getActivity(), error instanceof UserManager.UserSignInFailedException ?
                    new ErrorMessageException(R.string.error_login_failed) : error);
        });
    }

    /**
     * Otto only finds subscriber methods declared on the registered class itself.
     */
    @Subscribe
    @Override
    public void subscribeAuthExternal(AuthExternalEvent event) {
        super.subscribeAuthExternal(event);

        // The base handling runs for every event first; only type 3 then leaves the screen.
        if (event.type == 3) {
            showNext(bus, menuManager);
        }
    }

    /**
     * After signing in, goes back to the screen that asked for it, or to the projects. The other
     * sign-in screens passed on the way are skipped.
     */
    static void showNext(Bus bus, MenuManager menuManager) {
        final ContentRequest active = menuManager.getActiveEvent();
        ContentRequest previous = active == null ? null : active.previous;
        // Walks back over each request whose screen is an Authentication subclass. Example:
        // Projects, then Login, then SignUp active: SignUp's previous is Login, which is skipped,
        // so Projects is posted. A request with no content stops the walk and is posted itself.
        while (previous != null && previous.content != null && Authentication.class.isAssignableFrom(previous.content.fragmentClass)) {
            previous = previous.previous;
        }
        if (previous != null) {
            bus.post(previous);
        } else {
            // With no earlier screen left in the chain, the projects screen is opened.
            new ContentRequestBuilder(Projects.class, null).request();
        }
    }
}
