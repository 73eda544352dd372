package com.ixnotec.speechkit;

import android.util.Base64;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Reads the service's answer out of a result: a result for a service holds "appserver_results", a dictionary with
 * the service's "context_tag", "language", "literal" and the "appserver_data" it was handed. Results without it
 * (plain recognitions) hold neither an interpretation nor a service response.
 */
class ResultParser {
    private static final String KEY_APPSERVER_RESULTS = "appserver_results";
    private static final String[] INTERPRETATION_KEYS = {"context_tag", "language", "literal"};

    ResultParser() {
    }

    /**
     * @return the interpretation, or null if the result holds no service answer
     * @throws InterpretationFailureException if the service answer is not a dictionary or lacks one of its texts
     */
    Interpretation createInterpretationFromResult(Data.Dictionary result) throws InterpretationFailureException {
        Data answer = result == null ? null : result.get(KEY_APPSERVER_RESULTS);
        if (answer == null) {
            return null;
        }
        if (!(answer instanceof Data.Dictionary)) {
            throw new InterpretationFailureException("The service results are not a dictionary");
        }
        String[] values = new String[INTERPRETATION_KEYS.length];
        for (int i = 0; i < values.length; i++) {
            Data.String value = ((Data.Dictionary) answer).getString(INTERPRETATION_KEYS[i]);
            if (value == null) {
                throw new InterpretationFailureException("The service results hold no " + INTERPRETATION_KEYS[i]);
            }
            values[i] = value.value;
        }
        return new Interpretation(values[0], values[1], values[2]);
    }

    /** @return the service answer as plain JSON, or null if the result holds none */
    JSONObject createServiceResponse(Data.Dictionary result) {
        Data.Dictionary answer = result == null ? null : result.getDictionary(KEY_APPSERVER_RESULTS);
        return answer == null ? null : (JSONObject) toJSON(answer);
    }

    private static Object toJSON(Data data) {
        if (data instanceof Data.Dictionary) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Data> e : ((Data.Dictionary) data).getEntries()) {
                try {
                    json.put(e.getKey(), toJSON(e.getValue()));
                } catch (JSONException ignored) {
                    // a number JSON can't hold (NaN, infinite) stays out
                }
            }
            return json;
        } else if (data instanceof Data.Sequence) {
            JSONArray json = new JSONArray();
            for (Data d : ((Data.Sequence) data).getValues()) {
                json.put(toJSON(d));
            }
            return json;
        } else if (data instanceof Data.String) {
            return ((Data.String) data).value;
        } else if (data instanceof Data.Integer) {
            return ((Data.Integer) data).value;
        } else if (data instanceof Data.Double) {
            return ((Data.Double) data).value;
        } else if (data instanceof Data.Boolean) {
            return ((Data.Boolean) data).value;
        } else if (data instanceof Data.Bytes) {
            return Base64.encodeToString(((Data.Bytes) data).value, Base64.NO_WRAP);
        }
        return JSONObject.NULL;
    }
}
