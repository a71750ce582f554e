/*
 * Wraps a Retrofit response body. The first constructor reads the bytes and parses them as JSON
 * through the formatter; the second pairs an already built Response with the body's bytes. Either
 * way the body is kept in memory, so in can be called any number of times and length reports the
 * byte count.
 */
package com.obrera.library.api.support;

import com.obrera.library.api.Response;
import com.obrera.library.services.utility.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.mime.TypedInput;

/**
 * A response body read once and parsed into a Response; the raw bytes stay readable. A body that
 * cannot be read or parsed gives a Response holding the failure.
 */
class TypedInputParsed implements TypedInput {

    final Response response;
    private final String mimeType;
    private final byte[] data;

    TypedInputParsed(Formatter formatter, TypedInput input) {
        // Starts empty so a failed read still leaves length 0 and an empty stream.
        byte[] data = new byte[0];
        Response response;
        try {
            if (input == null) {
                throw new IOException("Empty response");
            }
            data = read(input);
            response = new Response(formatter.json(new String(data, "UTF-8")));
        } catch (Throwable e) {
            response = new Response(e);
        }
        this.mimeType = input == null ? null : input.mimeType();
        this.data = data;
        this.response = response;
    }

    TypedInputParsed(TypedInput input, Response response) {
        byte[] data = new byte[0];
        if (input instanceof TypedInputParsed) {
            // A parsed input already holds its bytes, so they are shared instead of read again.
            data = ((TypedInputParsed) input).data;
        } else if (input != null) {
            try {
                data = read(input);
            } catch (IOException e) {
                // the parsed response is what counts
            }
        }
        this.mimeType = input == null ? null : input.mimeType();
        this.data = data;
        this.response = response;
    }

    private static byte[] read(TypedInput input) throws IOException {
        try (InputStream stream = input.in()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1; try-with-resources closes the stream
            // even when reading fails.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public InputStream in() {
        return new ByteArrayInputStream(data);
    }
}
