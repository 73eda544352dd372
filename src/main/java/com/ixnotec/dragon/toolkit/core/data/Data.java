/*
 * Models the typed values that cloud requests and results carry: a tree of dictionaries and
 * sequences over string, integer, double, boolean, byte and null leaves. Each subclass fixes its
 * type code in its constructor and supplies jsonValue. toJSON wraps that content as {"type",
 * "value"}, so containers nest their children's full typed objects. createFromJSON switches on the
 * code and recurses into containers, so values round-trip through JSON with their types. The typed
 * getters on containers return null, rather than throwing, when a value is absent or of another
 * type.
 */
package com.ixnotec.dragon.toolkit.core.data;

import android.util.Base64;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A typed value of a request or result: a dictionary, a sequence or a leaf. The type codes are those of the PDX
 * protocol. As JSON each value is an object {"type": code, "value": content}, with a dictionary's or sequence's
 * content made of the children's JSON, so a value reads back with its types.
 */
public abstract class Data implements JSONCompliant {
    /**
     * createFromJSON accepts exactly these codes, mapping both TYPE_ASCII and TYPE_UTF8 to
     * Data.String.
     */
    public static final short TYPE_BYTES = 4;
    public static final short TYPE_NULL = 5;
    public static final short TYPE_DOUBLE = 6;
    public static final short TYPE_BOOLEAN = 7;
    public static final short TYPE_SEQUENCE = 16;
    public static final short TYPE_ASCII = 22;
    public static final short TYPE_INTEGER = 192;
    public static final short TYPE_UTF8 = 193;
    public static final short TYPE_DICTIONARY = 224;

    private static final java.lang.String KEY_TYPE = "type";
    private static final java.lang.String KEY_VALUE = "value";

    private final short _type;

    Data(short type) {
        _type = type;
    }

    public short getType() {
        return _type;
    }

    /** The content as stored in JSON, or null for none. */
    abstract Object jsonValue();

    @Override
    public JSONObject toJSON() {
        // The value key holds jsonValue's content, which for containers already holds each child's
        // typed object.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_TYPE, _type);
        json.tryPut(KEY_VALUE, jsonValue());
        return json;
    }

    /** Reads a value written by {@link #toJSON()}. */
    public static Data createFromJSON(JSONObject json) throws JSONException {
        // getInt throws a JSONException when the type key is missing or not a number, before any
        // value is read.
        int type = json.getInt(KEY_TYPE);
        switch (type) {
            case TYPE_BYTES:
                // The bytes are decoded from single-line Base64, the form Bytes.jsonValue writes.
                return new Bytes(Base64.decode(json.getString(KEY_VALUE), Base64.NO_WRAP));
            // A null value is rebuilt from its type alone; the value key is not read.
            case TYPE_NULL:
                return new Null();
            case TYPE_DOUBLE:
                return new Double(json.getDouble(KEY_VALUE));
            case TYPE_BOOLEAN:
                return new Boolean(json.getBoolean(KEY_VALUE));
            // Both string codes produce a Data.String, whose type is TYPE_UTF8, so an ASCII-typed
            // value comes back typed as UTF-8.
            case TYPE_ASCII:
            case TYPE_UTF8:
                return new String(json.getString(KEY_VALUE));
            case TYPE_INTEGER:
                return new Integer(json.getInt(KEY_VALUE));
            case TYPE_SEQUENCE: {
                Sequence seq = new Sequence();
                JSONArray values = json.getJSONArray(KEY_VALUE);
                // Children are read in array order, so a sequence keeps its order through JSON.
                for (int i = 0; i < values.length(); i++) {
                    seq.add(createFromJSON(values.getJSONObject(i)));
                }
                return seq;
            }
            case TYPE_DICTIONARY: {
                Dictionary dict = new Dictionary();
                JSONObject values = json.getJSONObject(KEY_VALUE);
                Iterator<java.lang.String> keys = values.keys();
                while (keys.hasNext()) {
                    java.lang.String key = keys.next();
                    // Each entry's value must itself be a full typed object; a bare string or
                    // number makes getJSONObject throw.
                    dict.put(key, createFromJSON(values.getJSONObject(key)));
                }
                return dict;
            }
            default:
                // Any other code aborts the whole read, including the reads of any enclosing
                // containers.
                throw new JSONException("Unknown data type " + type);
        }
    }

    @Override
    public java.lang.String toString() {
        // Leaves print their raw content; Null has none, so it prints "null".
        Object v = jsonValue();
        return v == null ? "null" : v.toString();
    }

    /** Named values, kept in the order they were put. */
    public static class Dictionary extends Data {
        /**
         * Insertion order is kept; putting an existing key again changes its value but not its
         * position, as LinkedHashMap does.
         */
        private final LinkedHashMap<java.lang.String, Data> _entries = new LinkedHashMap<java.lang.String, Data>();

        public Dictionary() {
            super(TYPE_DICTIONARY);
        }

        /** Replaces any value of the same name; a null value is stored as {@link Null}. */
        public void put(java.lang.String key, Data value) {
            // Storing Null instead of null means get returns null only for a missing key, and
            // jsonValue can call toJSON on every entry.
            _entries.put(key, value == null ? new Null() : value);
        }

        public void put(java.lang.String key, java.lang.String value) {
            // A null string is passed on as a null Data, so it is also stored as Null.
            put(key, value == null ? null : new String(value));
        }

        public void put(java.lang.String key, int value) {
            put(key, new Integer(value));
        }

        public void putAll(Dictionary other) {
            // Entries of other replace same-named entries here; the Data values themselves are
            // shared, not copied.
            _entries.putAll(other._entries);
        }

        /** @return the value, or null if there is none of that name */
        public Data get(java.lang.String key) {
            return _entries.get(key);
        }

        public Iterable<Map.Entry<java.lang.String, Data>> getEntries() {
            // This is the map's own entry view, so Map.Entry.setValue through it changes this
            // dictionary.
            return _entries.entrySet();
        }

        /** @return the value if it is a dictionary, else null */
        public Dictionary getDictionary(java.lang.String key) {
            Data d = get(key);
            // A key holding Null or another type gives null, the same as a missing key.
            return d instanceof Dictionary ? (Dictionary) d : null;
        }

        public Sequence getSequence(java.lang.String key) {
            Data d = get(key);
            return d instanceof Sequence ? (Sequence) d : null;
        }

        public String getString(java.lang.String key) {
            Data d = get(key);
            return d instanceof String ? (String) d : null;
        }

        public Integer getInt(java.lang.String key) {
            Data d = get(key);
            return d instanceof Integer ? (Integer) d : null;
        }

        public static Dictionary createFromJSON(JSONObject json) throws JSONException {
            // Reads any typed value first, then requires that the top-level value is a dictionary.
            Data d = Data.createFromJSON(json);
            if (!(d instanceof Dictionary)) {
                throw new JSONException("Not a dictionary: " + json);
            }
            return (Dictionary) d;
        }

        @Override
        Object jsonValue() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            for (Map.Entry<java.lang.String, Data> e : _entries.entrySet()) {
                // Each entry is written under its key as its value's full typed object.
                json.tryPut(e.getKey(), e.getValue().toJSON());
            }
            return json;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dictionary && _entries.equals(((Dictionary) o)._entries);
        }

        @Override
        public int hashCode() {
            return _entries.hashCode();
        }

        @Override
        public java.lang.String toString() {
            return _entries.toString();
        }
    }

    /** Values in order. */
    public static class Sequence extends Data {
        /**
         * Never holds null, because add stores Null instead.
         */
        private final List<Data> _values = new ArrayList<Data>();

        public Sequence() {
            super(TYPE_SEQUENCE);
        }

        /** A null value is stored as {@link Null}. */
        public void add(Data value) {
            _values.add(value == null ? new Null() : value);
        }

        public int size() {
            return _values.size();
        }

        public Data get(int index) {
            // Unlike the dictionary getters, an index outside 0 to size-1 throws
            // IndexOutOfBoundsException from the list.
            return _values.get(index);
        }

        public Iterable<Data> getValues() {
            // Returns the live list, so adding while iterating over it throws
            // ConcurrentModificationException.
            return _values;
        }

        /** @return the value if it is a dictionary, else null */
        public Dictionary getDictionary(int index) {
            Data d = get(index);
            return d instanceof Dictionary ? (Dictionary) d : null;
        }

        public Sequence getSequence(int index) {
            Data d = get(index);
            return d instanceof Sequence ? (Sequence) d : null;
        }

        public String getString(int index) {
            Data d = get(index);
            return d instanceof String ? (String) d : null;
        }

        public Integer getInt(int index) {
            Data d = get(index);
            return d instanceof Integer ? (Integer) d : null;
        }

        @Override
        Object jsonValue() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONArray json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONArray();
            for (Data d : _values) {
                // Values go into the array in order as full typed objects, which createFromJSON
                // reads back by index.
                json.tryPut(d.toJSON());
            }
            return json;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Sequence && _values.equals(((Sequence) o)._values);
        }

        @Override
        public int hashCode() {
            return _values.hashCode();
        }

        @Override
        public java.lang.String toString() {
            return _values.toString();
        }
    }

    /** A text, of type UTF-8 string. */
    public static class String extends Data {
        public final java.lang.String value;

        public String(java.lang.String value) {
            super(TYPE_UTF8);
            this.value = value;
        }

        @Override
        Object jsonValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof String && value.equals(((String) o).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    public static class Integer extends Data {
        public final int value;

        public Integer(int value) {
            super(TYPE_INTEGER);
            this.value = value;
        }

        @Override
        Object jsonValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Integer && value == ((Integer) o).value;
        }

        @Override
        public int hashCode() {
            // The int itself is the hash, so equal integers hash equally.
            return value;
        }
    }

    public static class Double extends Data {
        public final double value;

        public Double(double value) {
            super(TYPE_DOUBLE);
            this.value = value;
        }

        @Override
        Object jsonValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which keeps equals
            // consistent with the hashCode below.
            return o instanceof Double && java.lang.Double.compare(value, ((Double) o).value) == 0;
        }

        @Override
        public int hashCode() {
            return java.lang.Double.valueOf(value).hashCode();
        }
    }

    public static class Boolean extends Data {
        public final boolean value;

        public Boolean(boolean value) {
            super(TYPE_BOOLEAN);
            this.value = value;
        }

        @Override
        Object jsonValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Boolean && value == ((Boolean) o).value;
        }

        @Override
        public int hashCode() {
            return value ? 1 : 0;
        }
    }

    public static class Bytes extends Data {
        public final byte[] value;

        public Bytes(byte[] value) {
            super(TYPE_BYTES);
            this.value = value;
        }

        @Override
        Object jsonValue() {
            // NO_WRAP keeps the Base64 on one line, the form createFromJSON decodes.
            return Base64.encodeToString(value, Base64.NO_WRAP);
        }

        @Override
        public boolean equals(Object o) {
            // Compares the contents, not the array identity, so two values holding the same bytes
            // are equal.
            return o instanceof Bytes && Arrays.equals(value, ((Bytes) o).value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }
    }

    public static class Null extends Data {
        public Null() {
            super(TYPE_NULL);
        }

        @Override
        Object jsonValue() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            // All Null values are equal to one another, so they share one fixed hash.
            return o instanceof Null;
        }

        @Override
        public int hashCode() {
            return 5;
        }
    }
}
