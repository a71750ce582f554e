/*
 * Dialog with one text field for entering a title. Subclasses supply the model lookup, the prefill
 * text, the heading and save. The model comes from the "id" argument when present, otherwise from
 * getModel(), and null means "create new". The save button shows only while the field is
 * non-empty. Submitting by button or the keyboard's Done key calls save and then dismisses.
 */
package com.obrera.library.activity.fragment.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.services.Keyboard;
import com.obrera.library.services.utility.StringUtils;

public abstract class TitleEdit<T, Result> extends Dialog<Result> {

    private EditText input = null;
    private View buttonSave = null;
    private T model = null;

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Example: arguments holding "id" = 5 call getModel(5); no arguments or no "id" call
        // getModel().
        model = args != null && args.containsKey("id") ? getModel(args.getLong("id")) : getModel();

        View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_title_edit, viewParent, false);

        CharSequence title = StringUtils.fromHtml("<big>" + getTitle(model) + "</big>");
        // The icon shows whether a new item is being added or an existing one renamed; the tint is
        // a fixed color int.
        setTitle(title, model == null ? R.drawable.icon_folder_plus : R.drawable.icon_rename, -10395295);

        input = view.findViewById(R.id.input_title);
        // Returns true (event consumed) only when Done is pressed and submit fails, so the
        // keyboard stays open on empty input.
        input.setOnEditorActionListener((v, actionId, event) -> (actionId == EditorInfo.IME_ACTION_DONE) && !submit());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        });

        // Must be assigned before setText below, because the watcher's validate call uses
        // buttonSave.
        buttonSave = viewParent.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(view1 -> submit());

        input.setText(model == null ? getModelTitle() : getModelTitle(model));
        input.selectAll();

        // Sets the initial button visibility directly, without relying on the watcher having
        // fired.
        validate();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting waits until the field is attached before the keyboard is shown.
        input.post(() -> Keyboard.INSTANCE.setVisible(input, true));
    }

    protected abstract T getModel(long id);

    protected abstract String getModelTitle(T model);

    protected String getModelTitle() {
        return null;
    }

    protected T getModel() {
        return null;
    }

    protected abstract String getTitle(@Nullable T model);

    protected abstract void save(@Nullable T model, String text);

    private boolean validate() {
        // Only an empty string fails, so whitespace counts as a valid title.
        boolean valid = !input.getText().toString().isEmpty();
        buttonSave.setVisibility(valid ? View.VISIBLE : View.GONE);
        return valid;
    }


    /**
     * Returns false and leaves the dialog open when the field is empty.
     */
    protected boolean submit() {

        if (!validate()) {
            return false;
        }

        save(model, input.getText().toString());

        dismiss();

        return true;
    }
}
