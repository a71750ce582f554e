/*
 * Describes a failed 3D model load caused by a missing file. The missing file's name and a hint
 * that depends on connectivity are filled into the message format.
 */
package com.obrera.library.services.exceptions;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.utility.System;

public class ErrorMessage3DModelMissingException extends ErrorMessageException {

    public ErrorMessage3DModelMissingException(String file) {
        super(R.string.error_load_model_failed_missing_file, file);
    }

    @Override
    public String getMessageRaw(Context context) {
        // Overrides the base formatting to add a second argument: the app-settings hint when
        // online, otherwise the go-online hint.
        return context.getString(message, parameters[0],
                context.getString(System.isOnline(context) ?
                        R.string.error_explanation_go_to_app_settings :
                        R.string.error_explanation_go_online
                )
        );
    }
}
