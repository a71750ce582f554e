/*
 * Form for redeeming a promo code for the logged-in user through UserManager.consumePromoCode. Any
 * non-empty input is valid except the exact text last rejected as invalid or expired, which keeps
 * the submit button disabled until the text changes.
 */
package com.obrera.library.activity.form;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.preloader.PreloaderContainer;

import rx.Observable;

public class FormPromoCodes extends Form {
    private final UserManager userManager;
    private final EditTextWithValidator input;
    private final Button buttonSubmit;

    /**
     * Text of the last code a submission reported as invalid or expired; null when none is
     * remembered.
     */
    private String invalidCode = null;

    public FormPromoCodes(View view, final PreloaderContainer preloaderContainer, UserManager userManager) {
        super(preloaderContainer);
        this.userManager = userManager;

        input = view.findViewById(R.id.input_promo_code);
        setupEditText(input);

        buttonSubmit = view.findViewById(R.id.button_save_promo_code);
        setupButtonSubmit(buttonSubmit);

        view.findViewById(R.id.promo_input_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.promo_buttons_container).setVisibility(View.VISIBLE);

        isValid();
    }

    @Override
    protected Observable<?> submit() {
        return userManager.consumePromoCode(userManager.getLoggedIn(), input.getText().toString());
    }

    @Override
    protected boolean isValid() {
        boolean result = input.getText().length() > 0;

        if (invalidCode != null && !invalidCode.isEmpty()) {
            // Example: after "ABC" is rejected as expired, typing "ABC" again stays invalid while
            // "ABCD" is valid; the comparison is exact and untrimmed.
            if (invalidCode.equals(input.getText().toString())) {
                result = false;
            }
        }

        input.setError(!result);

        buttonSubmit.setEnabled(result);
        buttonSubmit.setTextColor(ContextCompat.getColor(
                buttonSubmit.getContext(),
                result ? R.color.main_theme_color : R.color.button_disabled));
        // The button is made visible on every validation, not only enabled or disabled.
        buttonSubmit.setVisibility(View.VISIBLE);

        return result;
    }

    @Override
    protected void handleSubmitSuccess() {
        input.setText("");
        showSuccessMessage(R.string.promo_code_success);
    }

    @Override
    protected void handleSubmitFailed(Throwable ex) {
        // Cleared first so that any other kind of failure lifts the block on the previous code.
        invalidCode = null;

        if (ErrorMessageException.isWithCode(ex, R.string.error_promo_code_invalid) || ErrorMessageException.isWithCode(ex, R.string.error_promo_code_expired)) {
            invalidCode = input.getText().toString();
        }

        HelperMessage.showManagerError(buttonSubmit.getContext(), ex);
    }
}
