package com.ixnotec.dragon.toolkit.oem.api.json;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

/**
 * A JSON array that stores a JSONCompliant value as its JSON and a null as JSON null.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public void tryPut(Object value) {
        if (value == null) {
            put(org.json.JSONObject.NULL);
        } else {
            put(value instanceof JSONCompliant ? ((JSONCompliant) value).toJSON() : value);
        }
    }
}
