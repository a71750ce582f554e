/*
 * Form that requests removal of personal data. Without a user the input must equal the phrase
 * DELETE MY DATA after trimming; with a user any non-empty text is accepted and entered as a
 * password. Submitting passes the trimmed text to UserManager.clearPrivateData. On success a
 * countdown message is shown and the listener runs once, either when the countdown ends or on an
 * earlier back press, while failures are shown as error messages.
 */
package com.obrera.library.activity.form;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;

import rx.Observable;
import rx.Subscriber;

public class FormDataRemoval extends Form {
    private static final String DELETE_MY_DATA = "DELETE MY DATA";

    private final Activity activity;
    private final UserManager userManager;
    private final User user;
    private final Runnable listener;
    private final EditTextWithValidator input;
    private final Button buttonSubmit;
    private boolean shouldFinish = false;

    public FormDataRemoval(final Activity activity, final View view, final PreloaderContainer preloaderContainer,
                           UserManager userManager, User user, OpenLink openLink,
                           Button buttonSubmit,
                           Button buttonAction,
                           TextView title,
                           final Runnable listener) {
        super(preloaderContainer);

        this.activity = activity;
        this.listener = listener;
        this.userManager = userManager;

        input = view.findViewById(R.id.input_personal_data_removal);
        setupEditText(input);

        this.buttonSubmit = buttonSubmit;
        setupButtonSubmit(buttonSubmit);

        buttonAction.setVisibility(View.VISIBLE);
        buttonAction.setText(R.string.download);
        // The extra action button opens an external page through openLink.
        buttonAction.setOnClickListener(v -> openLink.open(activity, "https://homeplans.example/pages/withdraw"));

        buttonSubmit.setText(R.string.request_personal_data_removal_button);
        title.setText(R.string.request_personal_data_removal_title);
        title.setVisibility(View.VISIBLE);

        SpanUtils.setHtmlWithLinks(
                activity,
                view.findViewById(R.id.request_personal_data_removal),
                openLink,
                R.string.request_personal_data_removal_summary
        );

        this.user = user;

        // With no user the label and hint quote the phrase itself, so it appears wrapped in
        // quotation marks; otherwise they name the password.
        String confirmationString = (this.user == null) ? ("\"" + DELETE_MY_DATA + "\"") : activity.getString(R.string.input_personal_data_removal_password);

        ((TextView) view.findViewById(R.id.input_personal_data_removal_label)).setText(
                activity.getString(R.string.input_personal_data_removal_label, confirmationString));

        input.setHint(activity.getString(R.string.input_personal_data_removal_hint, confirmationString));
        if (this.user != null) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Starts unclickable; the isValid call below sets the real state from the current text.
        this.buttonSubmit.setClickable(false);

        isValid();
    }

    @Override
    protected Observable<?> submit() {
        return userManager.clearPrivateData(activity, user, input.getText().toString().trim());
    }

    @Override
    protected boolean isValid() {
        // Example without a user: " DELETE MY DATA " passes after trim, while "delete my data"
        // fails since the match is case-sensitive. With a user the length test is on untrimmed
        // text, so spaces alone pass.
        boolean result = input.getText().length() > 0
                && (user != null || DELETE_MY_DATA.equals(input.getText().toString().trim()));
        input.setError(!result);

        buttonSubmit.setClickable(result);
        buttonSubmit.setTextColor(ContextCompat.getColor(
                buttonSubmit.getContext(),
                result ? R.color.main_theme_color : R.color.button_disabled));

        return result;
    }

    @Override
    protected void handleSubmitSuccess() {
        // Set before the message appears so that a back press during the countdown can already
        // finish the flow.
        shouldFinish = true;
        input.setText("");

        showSuccessMessage(R.string.data_removal_success, new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                finishSuccess();
            }

            @Override
            public void onError(Throwable e) {
                finishSuccess();
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    public boolean onBackPressed() {
        return finishSuccess();
    }

    /**
     * Runs the listener at most once per success: the flag is cleared first, so the second caller,
     * back press or countdown end, gets false.
     */
    private boolean finishSuccess() {
        if (!shouldFinish) return false;

        shouldFinish = false;

        listener.run();

        return true;
    }

    @Override
    protected void handleSubmitFailed(Throwable ex) {
        // Errors that are not ErrorMessageException are wrapped with the generic data-removal
        // message together with the original exception message.
        HelperMessage.showManagerError(buttonSubmit.getContext(), !(ex instanceof ErrorMessageException) ?
                new ErrorMessageException(R.string.error_data_removal_unknown, ex.getMessage()) : ex);
    }

}
