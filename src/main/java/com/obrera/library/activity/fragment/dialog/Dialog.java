/*
 * Base dialog fragment that shows a subclass's content inside a shared frame with a title, a close
 * button and a progress overlay, and reports a typed result to a listener at most once. A static
 * slot guarded by a shared lock holds the single registered active dialog. A second instance
 * created while the slot is taken dismisses itself in onCreate. setup must run before
 * onActivityCreated, or the dialog dismisses itself instead of building content. sendResultOnce,
 * onDismiss and onDestroy all pass through onDismissInternal, which frees the slot and dismisses
 * at most once.
 */
package com.obrera.library.activity.fragment.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.Application;
import com.obrera.library.services.Keyboard;
import com.obrera.library.widget.preloader.PreloaderContainer;

public abstract class Dialog<T> extends DialogFragment {

    /**
     * Shared by every subclass, so only one Dialog of any type holds the active slot at a time.
     */
    private final static Object lock = new Object();
    private static Dialog activeDialog = null;

    private Object data = null;
    private TextView viewTitle = null;

    private OnDialogResultListener<T> listener = null;
    private boolean resultSent = false;
    private boolean dismissed = false;
    private boolean setupComplete = false;

    private final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Auto-setup dialogs mark themselves set up at construction, so they pass the setupComplete
     * check without a caller invoking setup.
     */
    public Dialog() {
        if (this instanceof DialogWithAutoSetup) {
            setup(null, null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (lock) {
            // The read and write happen together under the lock, so two dialogs created at once
            // cannot both register as active.
            activeDialog = setupActiveDialog(activeDialog);
        }
    }

    /**
     * Returns the new value for the active slot: this instance when the slot is empty, otherwise
     * the existing dialog, after asking this one to dismiss itself.
     */
    protected Dialog setupActiveDialog(Dialog activeDialog) {
        if (activeDialog == null) {
            return this;
        } else {
            dismiss();
            return activeDialog;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the active slot even if onDismiss never ran. false means nothing more is dismissed
        // here.
        onDismissInternal(false);
    }


    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Back presses go to the fragment's onBackPressed first; the default cancel runs only when
        // that hook returns false.
        android.app.Dialog dialog = new android.app.Dialog(activity, getTheme()) {
            @Override
            public void onBackPressed() {
                if (!Dialog.this.onBackPressed()) {
                    super.onBackPressed();
                }
            }
        };
        // The window title is hidden because the layout provides its own title view, R.id.title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Keyboard.INSTANCE.setVisible(activity, false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);

        viewTitle = view.findViewById(R.id.title);

        View buttonClose = view.findViewById(R.id.button_cancel);
        if (buttonClose != null) {
            buttonClose.setOnClickListener(v -> {
                try {
                    dismiss();
                } catch (IllegalStateException e) {
                    //dismiss may fail in an inconsistent fragment state
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An instance whose setup never ran has no listener or data, for example one the fragment
        // manager re-creates with the no-argument constructor, so it is closed instead of shown.
        if (!setupComplete) {
            dismiss();
            return;
        }

        ViewGroup view = (ViewGroup) getView();
        if (view != null) {
            hideProgress();

            // The subclass builds its content against the outer frame; a null return leaves
            // R.id.content empty.
            View viewContent = createContentView(view, savedInstanceState);
            if (viewContent != null) {
                ViewGroup viewContentContainer = view.findViewById(R.id.content);
                viewContentContainer.addView(viewContent);
            }
        }
    }

    protected abstract View createContentView(ViewGroup viewParent, Bundle savedInstanceState);

    protected void setTitle(CharSequence title, @DrawableRes Integer icon, @ColorInt Integer iconTint) {
        setTitle(title, icon, iconTint, false);
    }

    /**
     * When iconRight is true the drawable is passed as the first drawable argument, otherwise as
     * the third; the other two are null, and a null icon clears all of them.
     */
    protected void setTitle(CharSequence title, @DrawableRes Integer icon, @ColorInt Integer iconTint, boolean iconRight) {
        Drawable drawable = icon != null ? com.obrera.library.widget.drawable.Drawable.vector(getActivity(), icon, iconTint) : null;
        viewTitle.setText(title);
        com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(viewTitle, iconRight ? drawable : null, null, iconRight ? null : drawable, null);
    }

    protected PreloaderContainer getPreloader() {
        return preloader;
    }

    /**
     * The overlay is looked up from the current root view, so this works only once the view
     * exists.
     */
    protected void setProgress(String type) {
        preloader.get(getView()).show(type, false);
    }

    protected void hideProgress() {
        preloader.get(getView()).hide();
    }

    protected int getLayout() {
        return R.layout.dialog_layout;
    }

    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Non-null args replace the fragment arguments. Auto-setup dialogs accept only null listener
     * and data and otherwise throw. Injection runs only on the first call, so a later call swaps
     * listener and data without injecting again.
     */
    public void setup(Bundle args, @Nullable OnDialogResultListener<T> listener, @Nullable Object data) {
        if (args != null) {
            setArguments(args);
        }

        if (this instanceof DialogWithAutoSetup) {
            if (listener != null || data != null) {
                throw new RuntimeException("AutoSetup dialog cannot have data or listener");
            }
        } else {
            this.listener = listener;
            this.data = data;
        }

        if (!setupComplete) {
            Application.inject(this);
        }

        setupComplete = true;
    }

    @Nullable
    protected Object getCustomData() {
        return data;
    }

    /**
     * The listener fires at most once per instance. Every call still goes through
     * onDismissInternal(true), which dismisses allowing state loss the first time.
     */
    protected void sendResultOnce(T result) {
        if (!resultSent) {
            resultSent = true;
            onResult(result);
        }
        // Example: an OK click calls sendResultOnce(true), the listener gets true and
        // dismissAllowingStateLoss runs; the onDismiss that follows calls
        // onDismissInternal(false), which returns early because dismissed is already set.
        onDismissInternal(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDismissInternal(false);

        super.onDismiss(dialog);
    }

    /**
     * Clears the slot only if this instance holds it, using the same lock as onCreate. The
     * dismissed flag makes the state-loss dismissal run at most once, and only for callers passing
     * true.
     */
    private void onDismissInternal(boolean forceAllowStateLoss) {

        synchronized (lock) {
            if (activeDialog == this) {
                activeDialog = null;
            }
        }

        if (dismissed) {
            return;
        }

        dismissed = true;

        if (forceAllowStateLoss) {
            dismissAllowingStateLoss();
        }
    }

    protected void onResult(T result) {
        if (listener != null) {
            listener.onDialogResult(result);
        }
    }

    /**
     * The event builds the fragment, which is shown under the fixed tag "dialog".
     */
    public static void show(FragmentManager fm, DialogEvent event) throws IllegalAccessException, InstantiationException {
        event
                .createDialogFragment()
                .show(fm, "dialog");
    }

    public interface OnDialogResultListener<T> {
        void onDialogResult(T result);
    }
}
