/*
 * Base fragment for the email sign-in and sign-up forms. A subclass builds its view through setup,
 * which inflates the shared login layout and wires the email field, password field and submit
 * button to the subclass's submit method. While the fragment is resumed it listens on the bus for
 * external authentication events, and for each one it toggles a progress overlay, shows errors and
 * records statistics. Arguments carry the purchase to resume after login and the screen the user
 * came from. createArguments passes the source on, and track reads it back for sign-up statistics.
 */
package com.obrera.library.activity.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public abstract class Authentication extends FragmentController implements EditTextWithValidator.Validated, HasUiState {

    /**
     * Holds a ProductSkuType name that onActivityCreated reads. If the key is absent, no purchase
     * follows login.
     */
    public static final String ARGUMENT_AFTER_LOGIN = "afterLoginPurchaseType";
    public static final String ARGUMENT_SOURCE = "source";

    @Inject
    protected Bus bus;
    @Inject
    protected UserManager userManager;
    @Inject
    protected OpenLink openLink;

    private Button buttonSubmit = null;
    private EditTextWithValidator inputPassword = null;
    private EditTextWithValidator inputEmail = null;

    protected abstract void submit();

    private PreloaderContainer preloader = new PreloaderContainer();

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Injects only when the fields are still empty, so a fragment already injected elsewhere
        // is not injected a second time.
        if (bus == null) Application.inject(this);

        final Bundle arguments = getArguments();

        // The value is always set, so opening the form without this argument clears a purchase
        // left over from an earlier form.
        userManager.setAfterLoginPurchase(arguments != null && arguments.containsKey(ARGUMENT_AFTER_LOGIN) ?
                ProductSkuType.getByName(arguments.getString(ARGUMENT_AFTER_LOGIN)) : null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so bus events reach the fragment only while it is
        // resumed.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        bus.unregister(this);
    }

    @Subscribe
    public void subscribeAuthExternal(AuthExternalEvent event) {
        final PreloaderViewAdapter preloaderAdapter = preloader.get(getView());
        StatisticsEventAuthentication.Form form = this instanceof SignUp ? StatisticsEventAuthentication.Form.sign_up : StatisticsEventAuthentication.Form.sign_in;
        
        // Types 1 and 3 show the signing-in overlay; every other type hides it.
        if (event.type == 1 || event.type == 3) {
            preloaderAdapter.show(getString(R.string.signing_in), false);
        } else {
            preloaderAdapter.hide();
        }

        if (event.type == 4) {
            HelperMessage.showManagerError(getActivity(), new ErrorMessageException(R.string.error_login_failed));
        } else if (event.type == 5) {
            HelperMessage.showNetworkError(getActivity());
        }

        // track auth result
        if(event.type != 2) {
            // Every type except 2 is recorded: 1 as submit, 3 as success, and anything else as
            // error. The error cause is network only for type 5. For example, type 5 hides the
            // overlay, shows the network error, and is tracked as error with the network cause.
            StatisticsEvent.Factory.FormState state;
            StatisticsEvent.Factory.FormError error = null;
            switch(event.type) {
                case 1:
                    state = StatisticsEvent.Factory.FormState.submit;
                    break;
                case 3:
                    state = StatisticsEvent.Factory.FormState.success;
                    break;
                default:
                    state = StatisticsEvent.Factory.FormState.error;
                    error = event.type == 5
                            ? StatisticsEvent.Factory.FormError.network
                            : StatisticsEvent.Factory.FormError.other;
            }
            // The method comes from the event's service, whereas track always reports email.
            StatisticsEventAuthentication.INSTANCE.authenticationSubmit(
                    form,
                    state,
                    error,
                    event.getService().getMethod(),
                    userManager.hasNeverAuthenticated()
            );

        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }

    protected View setup(LayoutInflater inflater, ViewGroup container, int submit, int message, int signInCaption) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        ((TextView) view.findViewById(R.id.description)).setText(message);
        ((TextView) view.findViewById(R.id.title_sign_in_with)).setText(signInCaption);

        SpanUtils.setHtmlWithLinks(getActivity(), view.findViewById(R.id.message_privacy), openLink, R.string.login_privacy_message, true);

        // The overlay starts hidden each time the view is built.
        preloader.get(view).hide();

        inputEmail = ((EditTextWithValidator) view.findViewById(R.id.email)).setValidated(this);
        buttonSubmit = setupButton(view, R.id.button_submit, submit, buttonSubmitView -> submit());

        inputPassword = ((EditTextWithValidator) view.findViewById(R.id.password)).setValidated(this);

        inputPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false leaves the action unconsumed, so the default handling of the done
            // key still runs after submit.
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); }
            return false;
        });

        // These flags stop the keyboard from switching to fullscreen extract mode, so the form
        // stays visible while typing.
        inputPassword.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inputEmail.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        return view;
    }

    protected void setupButtonSecondary(View view, int caption, View.OnClickListener listener) {
        setupButton(view, R.id.button_secondary, caption, listener);
    }

    protected void setupButtonRemind(View view, int caption, View.OnClickListener listener) {
        setupButton(view, R.id.button_remind, caption, listener);

        // The container is made visible here; forms that skip this call leave it as the layout
        // defines it.
        view.findViewById(R.id.button_remind_container).setVisibility(View.VISIBLE);
    }

    private Button setupButton(View view, int id, int caption, View.OnClickListener listener) {
        final Button button = view.findViewById(id);

        button.setText(caption);
        button.setOnClickListener(listener);

        return button;
    }

    protected void showProgress(String message) {
        preloader.get(getView()).show(message, false);
    }

    protected void hideProgress() {
        preloader.get(getView()).hide();
    }

    protected void setButtonSubmitEnabled(boolean enabled) {
        // The button exists only after setup has run, so calls made before that are ignored.
        if (buttonSubmit != null) {
            buttonSubmit.setEnabled(enabled);
        }
    }

    public EditTextWithValidator getInputEmail() {
        return inputEmail;
    }

    protected EditTextWithValidator getInputPassword() {
        return inputPassword;
    }

    /**
     * Records an email form step. On a successful sign-up it also records a new sign-up, using the
     * source argument if one was given.
     */
    protected void track(StatisticsEvent.Factory.FormState state) {
        //track submit
        StatisticsEventAuthentication.INSTANCE.authenticationSubmit(
                this instanceof SignUp ? StatisticsEventAuthentication.Form.sign_up : StatisticsEventAuthentication.Form.sign_in,
                state,
                null,
                StatisticsEventAuthentication.Method.email,
                userManager.hasNeverAuthenticated()
        );

        // track signup new
        if((this instanceof SignUp && state == StatisticsEvent.Factory.FormState.success)) {
            Bundle args =  getArguments();
            StatisticsEventAuthentication.Source source = null;

            if (args.containsKey(ARGUMENT_SOURCE)) {
                // valueOf needs the exact name of a Source constant, which is what createArguments
                // writes.
                source = StatisticsEventAuthentication.Source.valueOf(args.getString(ARGUMENT_SOURCE));
            }
            StatisticsEventAuthentication.INSTANCE.authenticationSignUpNew(source);
        }
    }

    protected StatisticsEventAuthentication.Source getSource(Bundle state) {
        final Bundle arguments = getArguments();

        if (arguments.containsKey(ARGUMENT_SOURCE)) {
            return StatisticsEventAuthentication.Source.valueOf(arguments.getString(ARGUMENT_SOURCE));
        }

        return null;
    }

    protected Bundle createArguments(StatisticsEventAuthentication.Source source) {
        final Bundle arguments = getArguments();
        // Copies the current arguments so the new bundle keeps the after-login purchase and any
        // other keys while the source is added or replaced.
        final Bundle bundle = arguments == null ? new Bundle() : new Bundle(arguments);

        // source must be non-null, since its name is read here.
        bundle.putString(ARGUMENT_SOURCE, source.name());

        return bundle;
    }
}
