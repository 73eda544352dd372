package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Reads the binary dictation results of the server: the UTF-8 text of the result's JSON (see
 * {@link DictationResultImpl}).
 */
public final class DictationResultManager {
    private DictationResultManager() {
    }

    /** @return the result, or null if the data hold none */
    public static DictationResult createDictationResult(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return DictationResultImpl.createFromJSON(new JSONObject(new String(data, Charset.forName("UTF-8"))));
        } catch (JSONException e) {
            Logger.error(DictationResultManager.class, "Bad dictation result", e);
            return null;
        }
    }
}
