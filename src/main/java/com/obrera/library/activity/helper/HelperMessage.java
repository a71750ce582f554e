/*
 * Turns a string resource, a thrown error or a network failure into text and shows it as a long
 * toast. Every public method ends in the private show, which posts the toast to the main looper.
 */
package com.obrera.library.activity.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obrera.library.R;
import com.obrera.library.services.exceptions.ErrorMessageException;

/**
 * Short messages to the user as toasts, shown on the main thread whatever thread asks.
 */
public class HelperMessage {

    public static void show(Context context, int message, Object... arguments) {
        show(context, context.getString(message, arguments));
    }

    public static void showManagerError(Context context, Throwable throwable) {
        show(context, ErrorMessageException.get(context, throwable));
    }

    public static void showNetworkError(Context context) {
        showManagerError(context, new ErrorMessageException(R.string.error_network));
    }

    private static void show(Context context, String text) {
        // The application context is held, not the caller's, because the toast is built later in a
        // posted task.
        final Context application = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(application, text, Toast.LENGTH_LONG).show());
    }
}
