/*
 * Runs the profile settings screen: it fills the name and email inputs from a user, loads the
 * current profile icon, validates the inputs, and saves the name, the email, an optional password
 * change and an optional new icon through the user manager. The constructor looks up every view,
 * fills the inputs, starts a user refresh and an icon load, then validates once. The old password
 * that the last save rejected is kept in invalidPassword so that isValid can block sending it
 * again. A chosen image waits in bitmapNew until submit passes it on.
 */
package com.obrera.library.activity.form;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperImageChooser;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Keyboard;
import com.obrera.library.services.Validator;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.ProfileIconView;
import com.obrera.library.widget.preloader.PreloaderContainer;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FormSettings extends Form {

    // Lets the image chooser callbacks reach the current form without keeping it alive
    private static WeakReference<FormSettings> instance = new WeakReference<>(null);

    private final UserManager userManager;
    private final HelperImageChooser helperImageChooser;

    private final EditTextWithValidator inputName;
    private final EditTextWithValidator inputEmail;
    private final EditTextWithValidator inputPassword;
    private final EditTextWithValidator inputPasswordOld;
    private final View labelPasswordOld;
    private final View buttonSave;
    private final ProfileIconView profileIconView;

    private final PreloaderContainer preloaderProfileIcon = new PreloaderContainer();
    private final FragmentController fragment;
    private final User user;

    /**
     * Old password text from a save that failed with the invalid-password error; null when no such
     * failure is pending.
     */
    private String invalidPassword = null;
    /**
     * Image picked by the user and prepared for the profile; it stays null until an image is
     * chosen, and submit sends it as is.
     */
    private Bitmap bitmapNew = null;

    /**
     * Derived in updateData: the email is required only if the user already had a non-empty email.
     */
    private boolean emailRequired = true;

    /**
     * Pending target for the initial icon load; it is set back to null once that load succeeds or
     * fails.
     */
    private BitmapTarget initialImageTarget;

    public FormSettings(
            View view,
            PreloaderContainer preloader,
            FragmentController fragment,
            HelperImageChooser helperImageChooser,
            BitmapTargetManager bitmapTargetManager,
            UserManager userManager,
            User user
    ) {
        super(preloader, R.string.saving_profile);

        // Each new form replaces the static reference, so image chooser results go to the most
        // recently constructed form, not necessarily the one that asked.
        instance = new WeakReference<>(this);

        this.fragment = fragment;
        this.userManager = userManager;
        this.user = user;
        this.helperImageChooser = helperImageChooser;

        inputName = view.findViewById(R.id.input_name);
        setupEditText(inputName);

        inputEmail = view.findViewById(R.id.input_email);
        setupEditText(inputEmail);

        inputPassword = view.findViewById(R.id.input_password);
        setupEditText(inputPassword);

        inputPasswordOld = view.findViewById(R.id.input_password_old);
        setupEditText(inputPasswordOld);

        profileIconView = view.findViewById(R.id.icon_profile);

        preloaderProfileIcon
                .get(view.findViewById(R.id.preloader_icon_profile));

        labelPasswordOld = view.findViewById(R.id.label_password_old);
        buttonSave = view.findViewById(R.id.button_save);
        setupButtonSubmit(buttonSave);

        // Fills the inputs right away from the user passed in, before the refresh below completes.
        updateData();

        final int profileImageSize = (int) view.getResources().getDimension(R.dimen.profile_icon_image_size_settings);

        profileIconView.setOnClickListener(view12 -> requestImageChooser());
        view.findViewById(R.id.profile_icon_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.profile_name_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.profile_buttons_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.button_icon_profile).setOnClickListener(view1 -> requestImageChooser());

        preloaderProfileIcon.get().show(R.string.loading_profile_icon, false);
        preloader.get().show(R.string.loading_info, false);

        // onNext ignores its argument, and updateData reads the user field again.
        userManager
                .refreshUser(user)
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        preloader.get().hide();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure takes the same path as completion, so the main preloader is
                        // hidden either way.
                        onCompleted();
                    }

                    @Override
                    public void onNext(User user) {
                        updateData();
                    }
                });

        initialImageTarget = bitmapTargetManager
                .register(
                        new BitmapTarget() {

                            @Override
                            public void onLoadSuccess(Bitmap bitmap) {
                                setProfileImage(bitmap);
                                // Reuses the failure path for cleanup: it hides the icon preloader
                                // and clears the target field.
                                onLoadFailed(null);
                            }

                            @Override
                            public void onLoadFailed(Throwable throwable) {
                                preloaderProfileIcon.get().hide();
                                initialImageTarget = null;
                            }
                        }
                );

        // The icon is loaded for the logged-in user from the manager, not for the user field.
        userManager.getIcon(userManager.getLoggedIn(), profileImageSize, initialImageTarget);

        // Runs validation once so the old password field and the error styles match the initial
        // input.
        isValid();
    }

    private void updateData() {
        inputName.setText(user.name);
        inputEmail.setText(user.email);
        emailRequired = user.email != null && !user.email.isEmpty();
    }

    @Override
    protected Observable<?> submit() {

        // Hides the soft keyboard before saving.
        Keyboard.INSTANCE.setVisible(fragment.getActivity(), false);

        String password = inputPassword.getText().toString();
        // An empty old password, like an empty new password below, is sent as null.
        String passwordOld = inputPasswordOld.getText().length() <= 0 ? null : inputPasswordOld.getText().toString();

        if (password.isEmpty()) {
            password = null;
        }

        // Cleared before saving so a retry with the same old password is allowed until a new
        // rejection sets it again.
        invalidPassword = null;

        // bitmapNew is null when no image was chosen.
        return userManager.save(inputName.getText().toString(), inputEmail.getText().toString(), password, passwordOld, bitmapNew, fragment.getActivity());
    }

    @Override
    protected boolean isValid() {

        String password = inputPassword.getText().toString();
        String passwordOld = inputPasswordOld.getText().toString();

        // The old password field and its label are shown only while a new password is typed.
        inputPasswordOld.setVisibility(password.isEmpty() ? View.GONE : View.VISIBLE);
        labelPasswordOld.setVisibility(inputPasswordOld.getVisibility());

        boolean password_valid = true;
        // An empty new password counts as valid; otherwise the old password must be present and
        // pass notEquals against the last rejected value. Example: the save rejects "abc", so the
        // field stays flagged until the text changes.
        if (!password.isEmpty()) {
            password_valid = false;
            if (Validator.INSTANCE.required(passwordOld))
                if (Validator.INSTANCE.notEquals(inputPasswordOld, invalidPassword)) {
                    password_valid = true;
                }
        }

        boolean name_valid = Validator.INSTANCE.required(inputName);
        boolean email_valid = true;

        if (emailRequired) {
            email_valid = Validator.INSTANCE.required(inputEmail);
        }
        // The email format check also runs when the email is not required.
        if (email_valid) {
            email_valid = Validator.INSTANCE.email(inputEmail);
        }

        // Save button visibility depends only on the password and the name; email validity affects
        // the error style and the returned value.
        buttonSave.setVisibility(password_valid && name_valid
                ? View.VISIBLE
                : View.GONE);

        setError(inputPassword, !password_valid);
        setError(inputPasswordOld, !password_valid);
        setError(inputName, !name_valid);
        setError(inputEmail, !email_valid);

        return password_valid && name_valid && email_valid;
    }

    @Override
    protected void handleSubmitSuccess() {

        updateData();

        showSuccessMessage(R.string.settings_form_success);
    }

    @Override
    protected void handleSubmitFailed(Throwable throwable) {

        // Cleared first so that only an invalid-password failure blocks the old password text.
        invalidPassword = null;

        if (throwable instanceof ErrorMessageException) {
            // Stores the rejected old password so isValid flags it until the user changes it.
            if (ErrorMessageException.isWithCode(throwable, R.string.error_invalid_password)) {
                invalidPassword = inputPasswordOld.getText().toString();
            }
            HelperMessage.showManagerError(fragment.getActivity(), throwable);
        }
    }

    private void setProfileImage(Bitmap bitmap) {

        final Activity activity = fragment.getActivity();
        // No activity means the dimension resource can't be read, so the image is not set.
        if (activity == null) return;
        final int profileImageSize = (int) activity.getResources().getDimension(R.dimen.profile_icon_image_size_settings);

        // A null bitmap shows the placeholder drawable at the same square size.
        if (bitmap == null) {
            profileIconView.setImageBitmap(R.drawable.placeholder_profile_big_rectangle, profileImageSize, profileImageSize);
        } else {
            profileIconView.setImageBitmap(bitmap, profileImageSize, profileImageSize);
        }
    }

    private void requestImageChooser() {

        // Picking an image is offered only when the form is hosted by the Main activity.
        if (!(fragment.getActivity() instanceof Main)) return;

        preloaderProfileIcon
                .get()
                .show(R.string.preparing_image, false);

        // The chosen image is prepared by the user manager, and results come back on the main
        // thread because the callbacks touch views.
        helperImageChooser
                .request()
                .flatMap(userManager::prepareImageForProfile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {
                        FormSettings formSettings = instance.get();
                        if (formSettings == null) return;
                        formSettings.preloaderProfileIcon.get().hide();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error also just hides the icon preloader, so no image is applied.
                        onCompleted();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        FormSettings formSettings = instance.get();
                        if (formSettings == null) return;
                        formSettings.onImageChosen(bitmap);
                    }
                });
    }

    private void onImageChosen(Bitmap bitmap) {

        setProfileImage(bitmap);

        this.bitmapNew = bitmap;

        // Non-null only while the initial icon load has not yet reported; it is disposed once the
        // user picks an image.
        if (initialImageTarget != null) {
            initialImageTarget.dispose();
        }
    }

    /**
     * Sets the error flag and swaps in the matching background drawable.
     */
    private void setError(EditTextWithValidator editTextWithValidator, boolean error) {
        editTextWithValidator.setError(error);
        editTextWithValidator.setBackgroundResource(
                error ?
                        R.drawable.edittext_background_error :
                        R.drawable.edittext_background
        );

    }
}
