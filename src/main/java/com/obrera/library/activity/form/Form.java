/*
 * Base class for single-action forms: subclasses supply the request, validation and result
 * handlers, while this class wires an edit text's Done action and a submit button to one
 * submission flow. That flow shows the preloader, validates, and subscribes to the request one
 * second later. On the main thread it then hides the preloader before calling the success or
 * failure handler. isValid also runs after every text change and after a failure, so subclasses
 * use it to refresh error and button state.
 */
package com.obrera.library.activity.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.StringRes;

import com.obrera.library.R;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.preloader.PreloaderContainer;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public abstract class Form {
    private final PreloaderContainer preloader;
    private final int submitMessage;

    Form(PreloaderContainer preloader) {
        this(preloader, R.string.submitting_form);
    }

    Form(PreloaderContainer preloader, int submitMessage) {
        // A null container is replaced by a new one so preloader.get() never meets a null field.
        this.preloader = preloader == null ? new PreloaderContainer() : preloader;
        this.submitMessage = submitMessage;
    }

    abstract Observable<?> submit();

    abstract boolean isValid();

    abstract void handleSubmitSuccess();

    abstract void handleSubmitFailed(Throwable ex);

    private void submitStart() {
        handleSubmitProgress(true);

        // Failed validation flows through the same path as an error, so handleSubmitFailed
        // receives the "Form is invalid" exception; observing on the main thread lets the handlers
        // touch views.
        submitInternal()
                .observeOn(AndroidSchedulers.mainThread())
                .delaySubscription(1, TimeUnit.SECONDS)
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        handleSubmitProgress(false);
                        handleSubmitSuccess();
                    }

                    @Override
                    public void onError(Throwable ex) {
                        handleSubmitProgress(false);
                        handleSubmitFailed(ex);
                        // Re-validates after the failure handler, so state it just changed, such
                        // as a remembered rejected code, is reflected in the input and button.
                        isValid();
                    }

                    @Override
                    public void onNext(Object result) {

                    }
                });
    }

    private Observable<?> submitInternal() {
        return isValid() ? submit() : Observable.error(new Exception("Form is invalid"));
    }

    private void handleSubmitProgress(boolean started) {
        if (started) {
            preloader.get().show(submitMessage, true);
        } else {
            preloader.get().hide();
        }
    }

    void setupEditText(EditTextWithValidator editText) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitStart();
                return true;
            }

            return false;
        });

        editText.setValidated(this::isValid);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isValid();
            }
        });
    }

    void setupButtonSubmit(View button) {
        button.setOnClickListener(v -> submitStart());
    }

    void showSuccessMessage(@StringRes int message) {
        // Shows the message with a subscriber that ignores every countdown event.
        showSuccessMessage(message, new Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    void showSuccessMessage(@StringRes int message, Subscriber<Void> o) {
        // The given subscriber is told when the preloader's countdown message emits, completes or
        // fails.
        preloader.get().showWithCountdown(message, false).subscribe(o);
    }

}
