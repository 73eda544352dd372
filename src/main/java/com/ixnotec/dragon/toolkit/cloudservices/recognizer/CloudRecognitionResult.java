package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A result of a cloud recognition: the server's dictionary, its format (the dictionary's "result_format":
 * "rec_binary_results", "rec_text_results", or another kind the server names; "" if it names none), and whether it
 * is the last one.
 */
public class CloudRecognitionResult {
    public static final String KEY_FORMAT = "result_format";

    private final Data.Dictionary _dictionary;
    private final boolean _final;

    public CloudRecognitionResult(Data.Dictionary dictionary, boolean isFinal) {
        _dictionary = dictionary;
        _final = isFinal;
    }

    public Data.Dictionary getDictionary() {
        return _dictionary;
    }

    public boolean isFinal() {
        return _final;
    }

    public String getFormat() {
        Data.String format = _dictionary == null ? null : _dictionary.getString(KEY_FORMAT);
        return format == null ? "" : format.value;
    }
}
