package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This special data class is used to filter data structures when persisting
 * data. Use it to instruct which data needs to be kept or discarded
 */
public class DataSpec implements JSONCompliant {

    /**
     * Type 16 is handled as a Sequence and 224 as a Dictionary throughout; any other type is
     * treated as a leaf value.
     */
    private final short _type;
    private final String _alias;
    private final boolean _keep;
    /**
     * Created only for dictionary specs (224); stays null otherwise.
     */
    private Map<String, DataSpec> _dictContent;
    /**
     * Set only for sequence specs (16); stays null otherwise.
     */
    private DataSpec _sequenceContent;

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject me = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        me.tryPut(KEY_TYPE, Integer.valueOf(_type));
        if (_alias != null) {
            me.tryPut(KEY_ALIAS, _alias);
        }
        me.tryPut(KEY_KEEP, _keep);
        // Each dictionary entry is wrapped in an object under KEY_DATA; createFromJSON reads it
        // back the same way.
        if (_type == Data.TYPE_SEQUENCE) {
            me.tryPut(KEY_CONTENT, _sequenceContent.toJSON());
        } else if (_type == Data.TYPE_DICTIONARY) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject d = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            for (Entry<String, DataSpec> e : _dictContent.entrySet()) {
                com.ixnotec.dragon.toolkit.oem.api.json.JSONObject entry = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
                entry.tryPut(KEY_DATA, e.getValue().toJSON());
                d.tryPut(e.getKey(), entry);
            }
            me.tryPut(KEY_CONTENT, d);
        }
        return me;

    }

    /**
     * A spec written without a keep flag keeps its data.
     */
    public static DataSpec createFromJSON(JSONObject source) throws JSONException {
        // create the empty object
        short type = (short) source.getInt(KEY_TYPE);
        String alias = source.optString(KEY_ALIAS, null);
        DataSpec out = new DataSpec(type, alias, source.optBoolean(KEY_KEEP, true));
        // fill content info
        if (type == Data.TYPE_SEQUENCE) {
            // Recurses into the nested content; a sequence without KEY_CONTENT makes getJSONObject
            // throw a JSONException.
            out.setSequenceContent(createFromJSON(source.getJSONObject(KEY_CONTENT)));
        } else if (type == Data.TYPE_DICTIONARY) {
            JSONObject dict = source.getJSONObject(KEY_CONTENT);
            Iterator<?> iter = dict.keys();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                JSONObject entry = dict.getJSONObject(key);
                out.addDictContent(key, createFromJSON(entry.getJSONObject(KEY_DATA)));
            }
        }
        return out;
    }

    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_DATA = "data";
    private static final String KEY_KEEP = "keep";

    /**
     * Creates a new data spec
     * 
     * @param type
     *            the type of the data
     * @param keep
     *            flag indicating that this data needs to be kept
     * @param alias
     *            the alias expected for this data, or null to keep the original
     *            name or index
     */
    public DataSpec(short type, String alias, boolean keep) {
        _type = type;
        _alias = alias;
        _keep = keep;
        if (type == Data.TYPE_DICTIONARY) {
            _dictContent = new HashMap<String, DataSpec>();
        } else if (type == Data.TYPE_SEQUENCE) {
            // Placeholder content that does not keep anything, so a sequence spec whose content
            // was never set produces an empty sequence.
            _sequenceContent = new DataSpec(Data.TYPE_NULL, null, false);
        }
    }

    /**
     * Returns the type of this data
     * 
     * @return one of {@link Data}
     */
    public short getType() {
        return _type;
    }

    /**
     * Sets the specs for the content of this sequence. Should be called for sequence
     * DataSpecs only
     * 
     * @param type
     *            the type for this entry
     * @param alias
     *            the alias expected for the entries of this sequence
     * @return the Data Spec of the added content
     * @see Assert
     */
    public DataSpec setSequenceContent(short type, String alias) {
        DataSpec content = new DataSpec(type, alias, true);
        setSequenceContent(content);
        return content;
    }

    /**
     * Sets the specs for the content of this sequence. Should be called for sequence
     * DataSpecs only
     * 
     * @param spec
     *            the data spec for this sequence's entries
     * @see Assert
     */
    public void setSequenceContent(DataSpec spec) {
        // Fails with an AssertionFailedError when this spec is not a sequence.
        Assert.assertEquals(_type, Data.TYPE_SEQUENCE);
        _sequenceContent = spec;
    }

    /**
     * Adds a dictionary entry that needs to be kept. This is only valid for a
     * dictionary DataSpec.
     * 
     * @param name
     *            the data name
     * @param type
     *            the data type
     * @param alias
     *            the alias to use for the data name. If null, the name is kept
     *            unchanged
     * @return the Data Spec of the added entry
     * @see Assert
     */
    public DataSpec addDictContent(String name, short type, String alias) {
        DataSpec entry = new DataSpec(type, alias, true);
        addDictContent(name, entry);
        return entry;
    }

    /**
     * Adds a dictionary entry that needs to be discarded. This is only valid for a
     * dictionary DataSpec.
     * 
     * @param name
     *            the data name
     * @param type
     *            the data type
     * @return the Data Spec of the added entry
     * @see Assert
     */
    public DataSpec addDictContentToDiscard(String name, short type) {
        DataSpec entry = new DataSpec(type, null, false);
        addDictContent(name, entry);
        return entry;
    }

    /**
     * Adds a dictionary entry that needs to be processed. This is only valid for a
     * dictionary DataSpec.
     * 
     * @param name
     *            - the data name
     * @param entry
     *            - the data spec
     * @see Assert
     */
    public void addDictContent(String name, DataSpec entry) {
        // Fails with an AssertionFailedError when this spec is not a dictionary; the map only
        // exists for that type. Reusing a name replaces the earlier spec.
        Assert.assertEquals(_type, Data.TYPE_DICTIONARY);
        _dictContent.put(name, entry);
    }

    /**
     * Processes a data structure according to this spec and returns the
     * result
     * 
     * @param in
     *            the data to process
     * @return the processed data structure, or null if this whole data
     *         structure has been discarded
     * @see Assert
     */
    public Data process(Data in) {
        // With alias "a", a result R comes back as the dictionary {"a": R}. A null result is
        // returned as null, not wrapped.
        Data data = processInternal(in);
        if (data != null && _alias != null) {
            Dictionary newData = new Dictionary();
            newData.put(_alias, data);
            data = newData;
        }
        return data;
    }

    /**
     * Returns null when the input is null, when its type differs from this spec's type, or when
     * nothing is kept.
     */
    private Data processInternal(Data in) {
        Data result = null;
        if (in != null && in.getType() == _type) {
            switch (_type) {
                case Data.TYPE_DICTIONARY: {
                    Assert.assertNotNull(_dictContent);
                    if (_keep) {
                        result = new Dictionary();
                    }
                    Dictionary indict = (Dictionary) in;
                    // Only names listed in the spec are visited; input entries without a spec are
                    // dropped.
                    for (Entry<String, DataSpec> entry : _dictContent.entrySet()) {
                        String key = entry.getKey();
                        DataSpec spec = entry.getValue();
                        Data value = indict.get(key);
                        if (value == null) {
                            continue;
                        }
                        value = spec.processInternal(value);
                        if (value == null) {
                            continue;
                        }
                        // A dictionary spec that does not keep has no result dictionary. The first
                        // surviving child is then returned as is, without the child's alias. With
                        // several children, HashMap order decides which one that is.
                        if (result != null) {
                            // Use alias as the key, or if there's none, use the
                            // one from where the entry is.
                            String k = spec._alias != null ? spec._alias : key;
                            // Two specs aliased to the same key end up here with a value already
                            // stored.
                            Data existing = ((Dictionary) result).get(k);
                            if (existing == null) {
                                ((Dictionary) result).put(k, value);
                            } else {
                                Logger.debug(this, "Attempting to merge into '" + k + "'");
                                /* Take care of duplicate keys */
                                if (value.getType() == Data.TYPE_SEQUENCE && existing.getType() == Data.TYPE_SEQUENCE) {
                                    /* Sequence case: try merging elements */
                                    Sequence source = (Sequence) existing;
                                    Sequence extra = (Sequence) value;
                                    // Sequences of different lengths are not merged, and the
                                    // existing one is kept unchanged.
                                    if (source.size() == extra.size()) {
                                        for (int i = 0, size = source.size(); i < size; ++i) {
                                            Data extra_data = extra.get(i);
                                            Data real_data = source.get(i);
                                            if (extra_data.getType() == Data.TYPE_DICTIONARY
                                                    && real_data.getType() == Data.TYPE_DICTIONARY) {
                                                ((Dictionary) real_data).putAll((Dictionary) extra_data);
                                            } else {
                                                Logger.error(this,
                                                        "Unable to merge sequence elements of '" + k
                                                                + "' due to non-dictionary types");
                                            }
                                        }
                                    }
                                } else if (value.getType() == Data.TYPE_DICTIONARY && existing.getType() == Data.TYPE_DICTIONARY) {
                                    /* Dictionary case: merge the two together */
                                    ((Dictionary) existing).putAll((Dictionary) value);
                                } else {
                                    /* Mismatch case: keep the existing one */
                                    Logger.error(this, "Unable to merge multiple data with key '" + k
                                            + "' due to different types");
                                }
                            }
                        } else {
                            // Leaves the loop at once, so the remaining entries are not processed.
                            return value;
                        }
                    }
                }
                    break;
                case Data.TYPE_SEQUENCE: {
                    Assert.assertNotNull(_sequenceContent);
                    if (_keep) {
                        // A sequence spec that does not keep returns null, so the whole sequence
                        // is discarded.
                        result = new Sequence();
                        for (Data indata : ((Sequence) in).getValues()) {
                            Data value = _sequenceContent.processInternal(indata);
                            if (value != null) {
                                /* If the sequence content has an alias, force that into a dictionary */
                                if (_sequenceContent._alias == null) {
                                    ((Sequence) result).add(value);
                                } else {
                                    // Each element is wrapped on its own: with alias "v", the
                                    // elements [1, 2] become [{"v": 1}, {"v": 2}].
                                    Dictionary d = new Dictionary();
                                    d.put(_sequenceContent._alias, value);
                                    ((Sequence) result).add(d);
                                }
                            }
                        }
                    }
                }
                    break;
                default: {
                    if (_keep) {
                        // The input object itself is returned, not a copy.
                        result = in;
                    }
                }
                    break;

            }
        }
        return result;
    }
}
