/*
 * Dialog explaining a permission. Its text comes from the string resource whose id is in the
 * "explanation" argument, formatted with the app's full name. A true "required" argument makes it
 * non-cancelable and hides Cancel. The result is true for OK and false for Cancel, for any other
 * dismissal, or when arguments are missing.
 */
package com.obrera.library.activity.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.services.utility.StringUtils;

public class PermissionExplanation extends Dialog<Boolean> {

    @Override
    protected boolean onBackPressed() {

        // For a required explanation, back closes the dialog and finishes the host activity; the
        // activity is read before dismiss, and returning true skips the default back handling.
        if (!isCancelable()) {
            Activity activity = getActivity();

            dismiss();

            activity.finish();

            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_permission_explanation, viewParent, false);
        Bundle args = getArguments();

        // With no arguments the dialog reports false at once, which also dismisses it; the
        // unfilled view is still returned.
        if (args == null) {
            sendResultOnce(false);
            return view;
        }

        // The buttons belong to the outer frame layout, so they are looked up on viewParent rather
        // than on the inflated content.
        TextView buttonSave = viewParent.findViewById(R.id.button_save);
        TextView buttonCancel = viewParent.findViewById(R.id.button_cancel);

        ((TextView) view.findViewById(R.id.text)).setText(StringUtils.fromHtml(getString(args.getInt("explanation"), getString(R.string.app_name_full))));

        viewParent.findViewById(R.id.title).setVisibility(View.GONE);

        if (args.getBoolean("required")) {
            setCancelable(false);
            buttonCancel.setVisibility(View.GONE);
        } else {
            buttonCancel.setOnClickListener(view1 -> sendResultOnce(false));
        }

        buttonSave.setText(android.R.string.ok);
        buttonSave.setOnClickListener(view12 -> sendResultOnce(true));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reports false after any dismissal that came before an answer. If OK already sent true,
        // this call sends nothing and onDismissInternal returns early.
        sendResultOnce(false);
    }
}
