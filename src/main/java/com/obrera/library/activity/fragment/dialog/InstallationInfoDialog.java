/*
 * Builds the text from two sources. One is the installation code, fetched asynchronously and kept
 * in a field. The other is the unlock count, read from the manager each time the text is drawn.
 * The text is drawn once with a placeholder, again when the code arrives or fails, and again after
 * an entered code is accepted. Both asynchronous results are observed on the main thread because
 * they touch views.
 */
package com.obrera.library.activity.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.services.utility.StringUtils;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Shows this installation's code and its free item unlocks, and takes a code that adds unlocks.
 */
public class InstallationInfoDialog extends Dialog<Void> implements DialogWithAutoSetup {

    @Inject protected InstallationManager installationManager;

    /**
     * Null until the installation code arrives; until then showInfo prints "?" in its place.
     */
    private String code = null;

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_installation_info, viewParent, false);
        final TextView viewText = view.findViewById(R.id.text);
        final EditText input = view.findViewById(R.id.input_code);

        setTitle(StringUtils.fromHtml("<big>" + getString(R.string.installation_info_title) + "</big>"), R.drawable.icon_info, -10395295);

        showInfo(viewText);

        installationManager.getInstallationCode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> {
                    this.code = code;
                    showInfo(viewText);
                }, error -> showInfo(viewText));

        // The dialog frame's save button is relabelled to apply the entered code.
        final TextView buttonSave = viewParent.findViewById(R.id.button_save);
        buttonSave.setText(R.string.installation_code_apply);
        buttonSave.setOnClickListener(v -> apply(input, viewText));

        return view;
    }

    private void showInfo(TextView viewText) {
        // Results can arrive after the dialog was detached, when getString would fail, so nothing
        // is drawn then.
        if (!isAdded()) {
            return;
        }
        viewText.setText(StringUtils.fromHtml(getString(R.string.installation_info_text, code == null ? "?" : code, installationManager.getUnlocksAvailable())));
    }

    /**
     * An empty code is ignored. The unlocks shown are refreshed once the server accepted the code.
     */
    private void apply(EditText input, TextView viewText) {
        // Trimming makes a code of only spaces count as empty.
        final String value = input.getText().toString().trim();

        if (value.isEmpty()) {
            return;
        }

        // The progress stays until onCompleted or onError hides it.
        setProgress(getString(R.string.updating));

        installationManager.consumeInstallationCode(value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                        // The field is cleared only on success, so a rejected code stays in place
                        // for correcting.
                        input.setText("");
                        showInfo(viewText);
                        HelperMessage.show(getActivity(), R.string.installation_code_applied);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                        HelperMessage.showManagerError(getActivity(), e);
                    }

                    @Override
                    public void onNext(Void v) {
                    }
                });
    }
}
