package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A grammar a recognition request names in its grammar list: its type and id.
 */
public class GrammarDefinition {
    private final String _type;
    private final String _id;

    public GrammarDefinition(String type, String id) {
        _type = type;
        _id = id;
    }

    /** The grammar as an entry of the request's grammar list. */
    public Data.Dictionary getDictionary() {
        Data.Dictionary dictionary = new Data.Dictionary();
        dictionary.put("type", _type);
        dictionary.put("id", _id);
        return dictionary;
    }
}
