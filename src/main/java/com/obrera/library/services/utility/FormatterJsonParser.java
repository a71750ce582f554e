/*
 * Reads a JSON document from a stream with Android's JsonReader and builds it as org.json objects,
 * arrays and values. convertAutomatic dispatches on the next token and recurses through arrays and
 * objects. Only a top-level object is returned; any other top level gives null. If the reader
 * reports that the document is a JSON string, the string's content is parsed once more as JSON.
 */
package com.obrera.library.services.utility;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatterJsonParser {

    public JSONObject convert(InputStream inputStream) throws IOException, JSONException {
        return convertInternal(inputStream, true);
    }

    /**
     * retry allows one round of unwrapping a document sent as a JSON string; the nested call
     * passes false so it cannot recurse again.
     */
    private JSONObject convertInternal(InputStream inputStream, boolean retry) throws IOException, JSONException {
        JSONObject jsonObject = null;
        JsonReader reader = null;
        Reader buffer = null;

        try {
            // Decodes with the platform default charset, the same one used to re-encode an
            // unwrapped string.
            buffer = new InputStreamReader(inputStream, Charset.defaultCharset());
            reader = new JsonReader(buffer);
            Object object = convertAutomatic(reader);
            if (object instanceof JSONObject) {
                jsonObject = (JSONObject) object;
            }
        } catch (MalformedJsonException e1) {
            throw new JSONException(e1.getMessage());
        } catch (IOException e2) {
            // The string is read in this catch block, before the finally closes the buffer.
            if (retry && e2.getMessage() != null && e2.getMessage().contains("Expected JSON document to start with '[' or '{' but was STRING")) {
                jsonObject = convertInternalFromString(reader);
            } else {
                throw e2;
            }
        } finally {
            IOUtils.closeQuietly(buffer);
        }

        return jsonObject;
    }

    private JSONObject convertInternalFromString(JsonReader reader) throws IOException, JSONException {
        // it is returned as string
        String str = reader.nextString();
        // getBytes uses the default charset, matching the decoding in convertInternal.
        InputStream stream = new ByteArrayInputStream(str.getBytes());
        try {
            return convertInternal(stream, false);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * BEGIN tokens recurse, scalars are read directly; any other token, such as a name or an end
     * marker, falls through to the exception below.
     */
    private Object convertAutomatic(JsonReader reader) throws IOException, JSONException {
        try {
            JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return convertToJsonObject(reader);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return convertToJsonArray(reader);
            } else if (token == JsonToken.BOOLEAN) {
                return reader.nextBoolean();
            } else if (token == JsonToken.STRING) {
                return reader.nextString();
            } else if (token == JsonToken.NUMBER) {
                // Numbers are read as text so their written form decides between int, long and
                // double.
                return convertToNumber(reader.nextString());
            } else if (token == JsonToken.NULL) {
                reader.nextNull();
                // JSONObject.NULL keeps the entry in the parent, where a plain null put would
                // remove the key.
                return JSONObject.NULL;
            }
        } catch (EOFException e) {
            throw new JSONException(e.getMessage());
        }
        throw new JSONException("Invalid JsonToken"); // this shouldn't ever happen
    }

    private JSONArray convertToJsonArray(JsonReader reader) throws IOException, JSONException {
        reader.beginArray();
        JSONArray array = new JSONArray();
        while (reader.hasNext()) {
            array.put(convertAutomatic(reader));
        }
        reader.endArray();
        return array;
    }

    /**
     * parses hex, octal and decimal integers, falling back to double
     */
    private Object convertToNumber(String value) throws NumberFormatException {
        // Examples: "0x1F" gives 31 in base 16, "017" gives 15 in base 8, "3000000000" is too big
        // for int and stays long, "1e5" and "08" fail parseLong and become doubles 100000.0 and
        // 8.0.
        if (value.indexOf('.') == -1) {
            int radix = 10;
            String str = value;
            if (str.startsWith("0x") || str.startsWith("0X")) {
                str = str.substring(2);
                radix = 16;
            } else if (str.startsWith("0") && str.length() > 1) {
                str = str.substring(1);
                radix = 8;
            }

            try {
                long longValue = Long.parseLong(str, radix);
                if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
                    return (int) longValue;
                }
                return longValue;
            } catch (NumberFormatException e) {}
        }
        return Double.valueOf(value);
    }

    private JSONObject convertToJsonObject(JsonReader reader) throws IOException, JSONException {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            // A repeated name replaces the earlier value.
            object.put(reader.nextName(), convertAutomatic(reader));
        }
        reader.endObject();
        return object;
    }
}
