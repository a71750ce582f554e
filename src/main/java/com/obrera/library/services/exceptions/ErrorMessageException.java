/*
 * Wraps a string-resource id and its format arguments in an exception, and turns it or any other
 * Throwable into localized text. The static get overloads find the first ErrorMessageException in
 * a cause chain and format its resource through getMessageRaw. They then wrap the result in the
 * error or warning format resource; other throwables fall back to their own getMessage. The
 * predicates classify failures by exception type or by searching that formatted text, so they
 * depend on the wording other code puts into messages.
 */
package com.obrera.library.services.exceptions;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.utility.System;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

public class ErrorMessageException extends Exception {
    protected final String[] parameters;
    /**
     * String resource id used as the message format; it is also the code that isWithCode compares.
     */
    protected final int message;

    public ErrorMessageException(int message, String... parameters) {
        this.message = message;
        // A network error built without arguments gets a one-element argument array so its format
        // has something to fill; every other message keeps the caller's array as passed.
        this.parameters = message == R.string.error_network && parameters.length == 0 ? new String[]{"", } : parameters;
    }

    /**
     * Returns null when the context is null or when getString throws, for example for an unknown
     * resource id.
     */
    public String getMessageRaw(Context context) {
        String messageRaw = null;
        if (context != null) {
            try {
                messageRaw = context.getString(message, (Object[]) parameters);
            } catch (Throwable ignore) {}
        }
        return messageRaw;
    }

    /**
     * True only when the throwable itself is an ErrorMessageException with this resource id;
     * unlike extract, causes are not searched.
     */
    public static boolean isWithCode(Throwable throwable, int code) {
        return throwable instanceof ErrorMessageException && ((ErrorMessageException)throwable).message == code;
    }

    public static boolean isOutOfFreeSpace(Context context, Throwable e) {
        String message = get(context, e);
        return message.contains("Not enough free space");
    }

    /**
     * A SocketTimeoutException counts directly; otherwise the formatted text is searched
     * case-insensitively for "timeout".
     */
    public static boolean isNetworkTimeout(Context context, Throwable e) {
        if (e == null) return false;
        if (e instanceof SocketTimeoutException) return true;
        String message = get(context, e);
        return message != null && message.toLowerCase(Locale.US).contains("timeout");
    }

    public static boolean isNetworkBehindGreatWall(Context context, Throwable e) {
        // When offline this always returns false, so plain loss of connectivity is never
        // classified here.
        if (System.isOnline(context) == false) return false;
        if ((e instanceof SocketException) || (e instanceof SocketTimeoutException) || (e instanceof UnknownHostException) || (e instanceof SSLHandshakeException))
            return true;
        String message = get(context, e);
        if (message == null) return false;
        // Falls back to searching the formatted text for the exception class names; a
        // ConnectException name also needs ECONNREFUSED or "failed to connect" next to it.
        if (
            (message.contains(SocketException     .class.getSimpleName())) ||
            (message.contains(SocketTimeoutException.class.getSimpleName())) ||
            (message.contains(UnknownHostException  .class.getSimpleName())) ||
            (message.contains(SSLHandshakeException .class.getSimpleName())) ||
            (message.contains(ConnectException      .class.getSimpleName()) && (message.contains("ECONNREFUSED") || message.toLowerCase().contains("failed to connect"))) ||
            (message.contains("Network is unreachable"))
        ) {
            return true;
        }

        return false;
    }

    /**
     * Walks the cause chain starting at the given throwable and returns the first
     * ErrorMessageException, or null when there is none.
     */
    public static ErrorMessageException extract(Throwable exception) {
        while (exception != null) {
            if (exception instanceof ErrorMessageException) {
                return (ErrorMessageException)exception;
            }
            exception = exception.getCause();
        }

        return null;
    }

    public static String get(Context context, Throwable exception) {
        ErrorMessageException exceptionMessage = extract(exception);
        if (exceptionMessage != null) return get(context, exceptionMessage);
        else return get(context, exception.getMessage());
    }

    public static String get(Context context, ErrorMessageException exception) {
        return get(context, exception.getMessageRaw(context));
    }

    public static String get(Context context, String message) {
        return get(context, message, R.string.error_message);
    }

    public static String getWarning(Context context, ErrorMessageException exception) {
        return getWarning(context, exception.getMessageRaw(context));
    }

    public static String getWarning(Context context, String message) {
        return get(context, message, R.string.warning_message);
    }

    /**
     * Wraps the text in the given format resource; returns null when the context is null.
     */
    private static String get(Context context, String message, int formatResId) {
        return context == null ? null : context.getString(formatResId, message);
    }
}
