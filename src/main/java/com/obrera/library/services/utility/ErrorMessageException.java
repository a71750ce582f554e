/*
 * Carries a string resource id and its format arguments as an exception, so the text is only built
 * once a Context is available. Static helpers find such an exception anywhere in a cause chain,
 * compare its id, wrap text in an error or warning template, and classify a throwable as a network
 * failure by its type or by searching its rendered text. Any helper given a null Context yields
 * null text.
 */
package com.obrera.library.services.utility;

import android.content.Context;
import android.support.annotation.StringRes;

import com.obrera.library.R;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class ErrorMessageException extends Exception {

    private final @StringRes int message;
    private final String[] parameters;

    public ErrorMessageException(@StringRes int message, String ...parameters) {
        this.message = message;
        // For error_network with no arguments, a single empty string is supplied so getString
        // still receives one format argument; other messages keep their arguments as given.
        this.parameters = message == R.string.error_network && parameters.length == 0 ? new String[] { "" } : parameters;
    }

    public String getMessageRaw(Context context) {
        try {
            // Null context gives null, and the catch also turns any lookup or formatting failure
            // into null, so callers must handle null.
            return context == null ? null : context.getString(message, (Object[]) parameters);
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isWithCode(Throwable throwable, int code) {
        // Checks only this throwable, not its causes, unlike extract.
        return throwable instanceof ErrorMessageException && ((ErrorMessageException) throwable).message == code;
    }

    public static ErrorMessageException extract(Throwable throwable) {
        // Walks outward to inward through the cause chain and returns the first match, or null
        // when the chain ends.
        while (throwable != null) {
            if (throwable instanceof ErrorMessageException) {
                return (ErrorMessageException) throwable;
            }
            throwable = throwable.getCause();
        }
        return null;
    }

    public static String get(Context context, Throwable throwable) {
        ErrorMessageException e = extract(throwable);
        if (e != null) {
            return get(context, e);
        }
        return get(context, throwable.getMessage());
    }

    public static boolean isNetworkBehindGreatWall(Context context, Throwable throwable) {
        // Offline devices are never classified this way, whatever the exception.
        if (!System.isOnline(context)) { return false; }
        if       (throwable instanceof SocketException)       { return true; }
        else if  (throwable instanceof SocketTimeoutException){ return true; }
        else if  (throwable instanceof UnknownHostException)  { return true; }
        else if  (throwable instanceof SSLHandshakeException) { return true; }
        else {
            // Type checks above see only the outer throwable; for wrapped failures the rendered
            // text is searched for the class names instead, and ConnectException counts only
            // together with ECONNREFUSED.
            String message = get(context, throwable);
            if        (message == null) {                                                                                     return false;
            } else if (message.contains(SocketException.class.getSimpleName()))        { return true;
            } else if (message.contains(SocketTimeoutException.class.getSimpleName())) { return true;
            } else if (message.contains(UnknownHostException.class.getSimpleName()))   { return true;
            } else if (message.contains(SSLHandshakeException.class.getSimpleName()))  { return true;
            } else if (message.contains(ConnectException.class.getSimpleName()) && message.contains("ECONNREFUSED")) { return true;
            } else if (message.contains("Network is unreachable")) { return true;
            }
        }
        return false;
    }

    public static String get(Context context, ErrorMessageException e) {
        return get(context, e.getMessageRaw(context));
    }

    public static String get(Context context, String message) {
        return get(context, message, R.string.error_message);
    }

    public static String getWarning(Context context, ErrorMessageException e) {
        return getWarning(context, e.getMessageRaw(context));
    }

    public static String getWarning(Context context, String message) {
        return get(context, message, R.string.warning_message);
    }

    /**
     * The message is the template's single format argument.
     */
    private static String get(Context context, String message, @StringRes int template) {
        return context == null ? null : context.getString(template, message);
    }
}
