/*
 * Sign-up form built on the same Authentication base as Login and with the same input rules;
 * submit calls UserManager.signUp and tracks submit, success or error. A successful sign-up and an
 * external sign-in event of type 3 both leave through Login.showNext, which skips every sign-in
 * screen in the back chain.
 */
package com.obrera.library.activity.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.services.Validator;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Account creation with email and password, or sign-in with an external service; links to
 * sign-in.
 */
public class SignUp extends Authentication {

    @Inject protected MenuManager menuManager;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = setup(inflater, container, R.string.sign_up, R.string.sign_up_description, R.string.sign_up_with);

        // The sign-in link records this screen as its previous one, so back from sign-in returns
        // here.
        setupButtonSecondary(view, R.string.sign_in, v -> new ContentRequestBuilder(Login.class, createArguments(StatisticsEventAuthentication.Source.sign_up))
                .setPreviousActive(menuManager)
                .request());

        return view;
    }

    @Override
    public boolean validate() {
        // Same rules as sign-in: a present, well-formed email and a present password.
        final boolean valid = Validator.INSTANCE.required(getInputEmail()) && Validator.INSTANCE.email(getInputEmail()) && Validator.INSTANCE.required(getInputPassword());
        setButtonSubmitEnabled(valid);
        return valid;
    }

    @Override
    protected void submit() {
        // Checked again on submit, so an invalid form is not sent.
        if (!validate()) {
            return;
        }

        track(StatisticsEvent.Factory.FormState.submit);
        showProgress(getString(R.string.signing_up));

        userManager.signUp(getInputEmail().getText().toString(), getInputPassword().getText().toString()).subscribe(user -> {
            hideProgress();
            track(StatisticsEvent.Factory.FormState.success);
            Login.showNext(bus, menuManager);
        }, error -> {
            hideProgress();
            track(StatisticsEvent.Factory.FormState.error);
            // Unlike sign-in, errors are shown as they come, without a substitute message.
            HelperMessage.showManagerError(getActivity(), error);
        });
    }

    /**
     * Otto only finds subscriber methods declared on the registered class itself.
     */
    @Subscribe
    @Override
    public void subscribeAuthExternal(AuthExternalEvent event) {
        super.subscribeAuthExternal(event);

        // Runs after the base handling; only type 3 leaves the screen.
        if (event.type == 3) {
            Login.showNext(bus, menuManager);
        }
    }
}
