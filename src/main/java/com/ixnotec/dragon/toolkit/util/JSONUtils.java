package com.ixnotec.dragon.toolkit.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes JSON objects as UTF-8 text.
 */
public final class JSONUtils {
    private JSONUtils() {
    }

    /** Reads the whole stream (it is not closed) and parses it as one JSON object. */
    public static JSONObject readFromStream(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
    }

    /** Writes the object to the stream (it is flushed, not closed). */
    public static void saveToStream(JSONObject json, OutputStream out) throws IOException {
        out.write(json.toString().getBytes("UTF-8"));
        out.flush();
    }
}
