/*
 * Carries a parsed error Response through Retrofit's conversion-failure path so that callers can
 * recover it from the exception's cause.
 */
package com.obrera.library.api;

import retrofit.converter.ConversionException;

public class ResponseException extends ConversionException {
    public final Response response;

    public ResponseException(Response response) {
        super("[R]:" + response.errorMessage);
        this.response = response;
    }

    public static Response extractResponse(Throwable throwable) {
        // Checks only the immediate cause; otherwise it returns null.
        return throwable != null && throwable.getCause() instanceof ResponseException ? ((ResponseException) throwable.getCause()).response : null;
    }
}
