/*
 * Lets toolkit code build JSON without try/catch. Every typed tryPut funnels into the Object
 * overload, which returns true only when the value was actually stored. The list helpers build a
 * toolkit JSONArray first and then store it under the name.
 */
package com.ixnotec.dragon.toolkit.oem.api.json;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import org.json.JSONException;

import java.util.List;

/**
 * A JSON object whose put methods don't throw: a failed or null put is logged and skipped, and a JSONCompliant value
 * is stored as its JSON.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public boolean tryPut(String name, Object value) {
        // Returning before put leaves any existing value under the name unchanged instead of
        // removing or nulling it.
        if (value == null) {
            return false;
        }
        try {
            put(name, value instanceof JSONCompliant ? ((JSONCompliant) value).toJSON() : value);
            return true;
        } catch (JSONException e) {
            Logger.error(this, "Unable to put " + name, e);
            return false;
        }
    }

    public boolean tryPut(String name, JSONCompliant value) {
        // Converting here lets a null object reach the Object overload as null, so it is skipped.
        return tryPut(name, value == null ? null : value.toJSON());
    }

    public boolean tryPut(String name, String value) {
        return tryPut(name, (Object) value);
    }

    public boolean tryPut(String name, int value) {
        return tryPut(name, Integer.valueOf(value));
    }

    public boolean tryPut(String name, long value) {
        return tryPut(name, Long.valueOf(value));
    }

    public boolean tryPut(String name, boolean value) {
        return tryPut(name, Boolean.valueOf(value));
    }

    /**
     * The float is widened to Double, so 0.1f is stored as 0.10000000149011612.
     */
    public boolean tryPut(String name, float value) {
        return tryPut(name, Double.valueOf(value));
    }

    public boolean tryPut(String name, double value) {
        return tryPut(name, Double.valueOf(value));
    }

    /** Stores the list as an array of the elements' JSON; a null list is skipped. */
    public boolean tryPutList(String name, List<? extends JSONCompliant> list) {
        if (list == null) {
            return false;
        }
        JSONArray array = new JSONArray();
        for (JSONCompliant item : list) {
            // Each element goes through JSONArray.tryPut, so a null element becomes JSON null and
            // positions match the list.
            array.tryPut(item);
        }
        return tryPut(name, array);
    }

    public boolean tryPutStringList(String name, List<String> list) {
        if (list == null) {
            return false;
        }
        JSONArray array = new JSONArray();
        for (String item : list) {
            array.tryPut(item);
        }
        return tryPut(name, array);
    }
}
