/*
 * Converts between Retrofit bodies and the library's response objects. fromBody accepts only a
 * body already parsed into a TypedInputParsed, either directly or held in a field named delegate
 * of a wrapping object, and turns a parsed error into a ResponseException. toBody encodes any
 * object's toString text as UTF-8 and labels it as JSON.
 */
package com.obrera.library.api.support;

import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

class Converter implements retrofit.converter.Converter {

    @Override
    public com.obrera.library.api.Response fromBody(TypedInput body, Type type) throws ConversionException {
        final com.obrera.library.api.Response response;
        TypedInputParsed parsed = null;

        if (body instanceof TypedInputParsed) {
            parsed = (TypedInputParsed) body;
        }

        try {
            // getDeclaredField looks only at the body's own class, not its superclasses. If the
            // field is absent, inaccessible or not a TypedInput, the exception is ignored and the
            // result of the direct check above stands.
            Field field = body.getClass().getDeclaredField("delegate");
            field.setAccessible(true);

            TypedInput delegate = (TypedInput) field.get(body);
            if (delegate instanceof TypedInputParsed) {
                parsed = (TypedInputParsed) delegate;
            }

        } catch (Exception e) {
            //ignore
        }

        if (parsed == null) {
            throw new ConversionException("Invalid response - null");
        }

        response = parsed.response;

        // A parsed response that carries an error is thrown rather than returned, so callers get
        // either a response without an error or a ResponseException.
        if (response.hasError()) {
            throw new ResponseException(response);
        }

        return response;
    }

    @Override
    public TypedOutput toBody(Object object) {
        return new TypedOutput() {

            private final String CHARSET = "UTF-8";
            private IOException exception = null;
            private byte[] value = null;

            // Encodes once, when toBody builds the body. An encoding failure is stored and
            // rethrown from writeTo, because toBody cannot throw a checked exception.
            private TypedOutput set(Object object) {
                try {
                    this.value = object.toString().getBytes(CHARSET);
                } catch (UnsupportedEncodingException e) {
                    this.exception = e;
                }
                return this;
            }

            @Override
            public String fileName() {
                return null;
            }

            @Override
            public String mimeType() {
                return "application/json; charset=" + CHARSET;
            }

            @Override
            public long length() {
                // Reports 0 when encoding failed, which matches writeTo throwing instead of
                // writing.
                return value == null ? 0 : value.length;
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                if (exception != null) {
                    throw exception;
                }
                out.write(value);
            }
        }.set(object);
    }
}
