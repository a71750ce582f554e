/*
 * Large dialog hosting a FormDataRemoval form for the logged-in user. The form is wired to the
 * injected UserManager and OpenLink, the shared progress overlay and the outer frame's buttons and
 * title. Every result this class sends is false: from the form's callback, from back, and from any
 * dismissal.
 */
package com.obrera.library.activity.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obrera.library.R;
import com.obrera.library.activity.form.FormDataRemoval;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;

import javax.inject.Inject;

public class RemovePersonalData extends Dialog<Boolean> {

    @Inject
    protected OpenLink openLink;
    @Inject
    protected UserManager userManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Touching outside does not close the dialog; this works here because the window dialog
        // already exists by this point.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_remove_personal_data, viewParent, false);

        Button buttonSave = viewParent.findViewById(R.id.button_save);
        Button buttonCancel = viewParent.findViewById(R.id.button_cancel);
        TextView textTitle = viewParent.findViewById(R.id.title);

        // The form receives the outer frame's save, cancel and title views. Its final callback
        // reports false, which also dismisses the dialog.
        new FormDataRemoval(getActivity(), view, getPreloader(), userManager, userManager.getLoggedIn(), openLink, buttonSave, buttonCancel, textTitle, () -> {
            sendResultOnce(false);
        });

        // The extra button is hidden by default and is used here as a second close control; a
        // failed dismiss is ignored, as with the base close button.
        viewParent.findViewById(R.id.button_additional).setVisibility(View.VISIBLE);
        viewParent.findViewById(R.id.button_additional).setOnClickListener(v -> {
            try {
                dismiss();
            } catch (IllegalStateException e) {
                //dismiss may fail in an inconsistent fragment state
            }
        });

        return view;
    }

    @Override
    protected int getLayout() {
        // This layout must still provide the ids the base class and this class look up: title,
        // content, button_save, button_cancel and button_additional.
        return R.layout.dialog_layout_large;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The result is sent before the framework dismissal runs, so the listener hears false
        // before the base cleanup.
        sendResultOnce(false);
        super.onDismiss(dialog);
    }

    @Override
    protected boolean onBackPressed() {
        // The back press is consumed; sendResultOnce dismisses the dialog itself.
        sendResultOnce(false);
        return true;
    }

    public static void show(FragmentManager fm, Dialog.OnDialogResultListener<Boolean> listener) throws Exception {
        // The event carries the dialog class and the listener; the base show creates and displays
        // the fragment.
        show(fm, new DialogEvent(RemovePersonalData.class, null, listener, null));
    }
}
