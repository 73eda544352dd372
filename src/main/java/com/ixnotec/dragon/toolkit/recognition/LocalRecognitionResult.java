package com.ixnotec.dragon.toolkit.recognition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result of a local (on-device) recognizer, kept as the engine's raw JSON. Subclasses parse the fields they need
 * from {@link #_rawResult}.
 */
public abstract class LocalRecognitionResult {
    /** The engine's raw result; an empty object when the engine gave none or it could not be parsed. */
    protected JSONObject _rawResult;

    protected LocalRecognitionResult(String rawJson) {
        JSONObject raw;
        try {
            raw = rawJson == null ? new JSONObject() : new JSONObject(rawJson);
        } catch (JSONException e) {
            raw = new JSONObject();
        }
        _rawResult = raw;
    }

    protected LocalRecognitionResult(JSONObject rawResult) {
        _rawResult = rawResult != null ? rawResult : new JSONObject();
    }

    @Override
    public String toString() {
        return _rawResult.toString();
    }
}
