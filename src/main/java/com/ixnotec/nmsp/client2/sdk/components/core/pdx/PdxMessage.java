/*
 * Serializes PDX dictionaries and sequences to bytes and back. RESOURCE hands out Dict and Seq,
 * which store each added value beside its type code and keep insertion order. encode walks that
 * tree depth first through write; decode checks the leading type byte and rebuilds the same tree
 * through read. Getters cast the stored object and never look at the type code, so reading a value
 * with the wrong getter throws ClassCastException.
 */
package com.ixnotec.nmsp.client2.sdk.components.core.pdx;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The PDX values of a gateway connection and their wire form. Each value is written as its type code (one unsigned
 * byte) and its content: a dictionary as its entry count and, per entry, the key and the value; a sequence as its
 * count and values; strings and byte strings as their length and bytes (strings in UTF-8); an integer in 4 bytes, a
 * double in 8, a boolean in 1, null as nothing. All numbers are big-endian.
 */
public final class PdxMessage {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Makes the PDX values of this implementation. */
    public static final NMASResource RESOURCE = new NMASResource() {
        // encode accepts only these two classes, because write casts every dictionary and sequence
        // it meets to Dict or Seq.
        @Override
        public Sequence createPDXSequence() {
            return new Seq();
        }

        @Override
        public Dictionary createPDXDictionary() {
            return new Dict();
        }
    };

    private PdxMessage() {
    }

    /** The wire form of a dictionary made by {@link #RESOURCE}. */
    public static byte[] encode(Dictionary dictionary) {
        // DataOutputStream writes numbers big-endian; ByteArrayOutputStream does not throw on
        // write, so the IOException is rewrapped unchecked instead of being declared.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The top level gets its own type byte: an empty dictionary encodes as that byte plus
            // a 4-byte count of zero, five bytes in all.
            write(new DataOutputStream(bytes), Data.TYPE_DICTIONARY, dictionary);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads a dictionary written by {@link #encode(Dictionary)}. */
    public static Dictionary decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // readUnsignedByte keeps codes above 127 positive so they compare with the constants; an
        // empty array throws EOFException here.
        if (in.readUnsignedByte() != Data.TYPE_DICTIONARY) {
            throw new IOException("not a PDX dictionary");
        }
        // Any bytes after the dictionary are left unread.
        return (Dictionary) read(in, Data.TYPE_DICTIONARY);
    }

    private static void write(DataOutputStream out, short type, Object value) throws IOException {
        // writeByte keeps the low 8 bits, so a code such as 224 goes out as 0xE0, and read gets
        // 224 back through readUnsignedByte.
        out.writeByte(type);
        switch (type) {
            case Data.TYPE_DICTIONARY: {
                Dict dict = (Dict) value;
                // Entries follow map order, which is the order they were added.
                out.writeInt(dict._values.size());
                for (Map.Entry<String, Value> e : dict._values.entrySet()) {
                    // Each key is a length-prefixed UTF-8 string with no type byte of its own.
                    writeBytes(out, e.getKey().getBytes(UTF8));
                    // The recursive call writes the nested value's own type byte before its
                    // content, so nesting needs no extra framing.
                    write(out, e.getValue().type, e.getValue().value);
                }
                break;
            }
            case Data.TYPE_SEQUENCE: {
                Seq seq = (Seq) value;
                out.writeInt(seq._values.size());
                for (Value v : seq._values) {
                    write(out, v.type, v.value);
                }
                break;
            }
            // ASCII and UTF-8 values share one encoding; for pure ASCII text the UTF-8 bytes are
            // the same.
            case Data.TYPE_ASCII:
            case Data.TYPE_UTF8:
                writeBytes(out, ((String) value).getBytes(UTF8));
                break;
            case Data.TYPE_BYTES:
                writeBytes(out, (byte[]) value);
                break;
            // The add methods box primitives, so these casts unbox Integer, Double and Boolean.
            case Data.TYPE_INTEGER:
                out.writeInt((Integer) value);
                break;
            case Data.TYPE_DOUBLE:
                out.writeDouble((Double) value);
                break;
            case Data.TYPE_BOOLEAN:
                out.writeBoolean((Boolean) value);
                break;
            // Null and any unlisted code write only the type byte; read accepts null but throws
            // IOException for codes it does not list.
            default:
                break;
        }
    }

    /**
     * Example: "hé" is 3 UTF-8 bytes, written as 00 00 00 03 followed by those 3 bytes.
     */
    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        // available() on a ByteArrayInputStream is the exact count of bytes left, so a length of
        // 10 with 4 bytes left fails here before any array is allocated.
        if (n < 0 || n > in.available()) {
            throw new IOException("bad PDX length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * The caller has already read the type byte, so only the content is consumed here.
     */
    private static Object read(DataInputStream in, short type) throws IOException {
        switch (type) {
            case Data.TYPE_DICTIONARY: {
                Dict dict = new Dict();
                // A count of zero or below gives an empty dictionary; the same holds for sequences
                // below.
                for (int n = in.readInt(); n > 0; n--) {
                    String key = new String(readBytes(in), UTF8);
                    short t = (short) in.readUnsignedByte();
                    // A repeated key replaces the earlier value but keeps its first position, as
                    // LinkedHashMap does.
                    dict._values.put(key, new Value(t, read(in, t)));
                }
                return dict;
            }
            case Data.TYPE_SEQUENCE: {
                Seq seq = new Seq();
                for (int n = in.readInt(); n > 0; n--) {
                    short t = (short) in.readUnsignedByte();
                    seq._values.add(new Value(t, read(in, t)));
                }
                return seq;
            }
            case Data.TYPE_ASCII:
            case Data.TYPE_UTF8:
                return new String(readBytes(in), UTF8);
            case Data.TYPE_BYTES:
                return readBytes(in);
            case Data.TYPE_INTEGER:
                return in.readInt();
            case Data.TYPE_DOUBLE:
                return in.readDouble();
            case Data.TYPE_BOOLEAN:
                return in.readBoolean();
            // The Value still records the null type, so getType reports it; object getters return
            // null, and primitive getters throw NullPointerException on unboxing.
            case Data.TYPE_NULL:
                return null;
            default:
                throw new IOException("unknown PDX type " + type);
        }
    }

    /**
     * Pairs a stored object with the type code it was added or read under; write uses that code to
     * choose the wire form.
     */
    private static final class Value {
        final short type;
        final Object value;

        Value(short type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    private static final class Dict implements Dictionary {
        /**
         * Insertion order here drives both keys() and the entry order that encode writes.
         */
        final Map<String, Value> _values = new LinkedHashMap<String, Value>();

        private void add(String key, int type, Object value) {
            _values.put(key, new Value((short) type, value));
        }

        /**
         * A missing key gives null, which the object getters pass on and the primitive getters
         * turn into a NullPointerException when unboxing.
         */
        private Object get(String key) {
            Value v = _values.get(key);
            return v == null ? null : v.value;
        }

        public void addDictionary(String key, Dictionary value) {
            add(key, Data.TYPE_DICTIONARY, value);
        }

        public void addSequence(String key, Sequence value) {
            add(key, Data.TYPE_SEQUENCE, value);
        }

        public void addUTF8String(String key, String value) {
            add(key, Data.TYPE_UTF8, value);
        }

        public void addAsciiString(String key, String value) {
            add(key, Data.TYPE_ASCII, value);
        }

        public void addInteger(String key, int value) {
            add(key, Data.TYPE_INTEGER, value);
        }

        public void addDouble(String key, double value) {
            add(key, Data.TYPE_DOUBLE, value);
        }

        public void addBoolean(String key, boolean value) {
            add(key, Data.TYPE_BOOLEAN, value);
        }

        public void addByteString(String key, byte[] value) {
            add(key, Data.TYPE_BYTES, value);
        }

        /**
         * Enumerates a copy of the keys, so adding while enumerating does not disturb the
         * enumeration.
         */
        public Enumeration keys() {
            return Collections.enumeration(new ArrayList<String>(_values.keySet()));
        }

        public short getType(String key) {
            Value v = _values.get(key);
            return v == null ? 0 : v.type;
        }

        public String getAsciiString(String key) {
            return (String) get(key);
        }

        /**
         * Uses the same cast as getAsciiString, so either getter reads a value added as ASCII or
         * as UTF-8.
         */
        public String getUTF8String(String key) {
            return (String) get(key);
        }

        public boolean getBoolean(String key) {
            return (Boolean) get(key);
        }

        public byte[] getByteString(String key) {
            return (byte[]) get(key);
        }

        public Dictionary getDictionary(String key) {
            return (Dictionary) get(key);
        }

        public double getDouble(String key) {
            return (Double) get(key);
        }

        public int getInteger(String key) {
            return (Integer) get(key);
        }

        public Sequence getSequence(String key) {
            return (Sequence) get(key);
        }
    }

    private static final class Seq implements Sequence {
        /**
         * Values in add order: index i holds the i-th value added or read.
         */
        final List<Value> _values = new ArrayList<Value>();

        private void add(int type, Object value) {
            _values.add(new Value((short) type, value));
        }

        public void addDictionary(Dictionary value) {
            add(Data.TYPE_DICTIONARY, value);
        }

        public void addSequence(Sequence value) {
            add(Data.TYPE_SEQUENCE, value);
        }

        public void addUTF8String(String value) {
            add(Data.TYPE_UTF8, value);
        }

        public void addAsciiString(String value) {
            add(Data.TYPE_ASCII, value);
        }

        public void addInteger(int value) {
            add(Data.TYPE_INTEGER, value);
        }

        public void addDouble(double value) {
            add(Data.TYPE_DOUBLE, value);
        }

        public void addBoolean(boolean value) {
            add(Data.TYPE_BOOLEAN, value);
        }

        public void addByteString(byte[] value) {
            add(Data.TYPE_BYTES, value);
        }

        public int size() {
            return _values.size();
        }

        /**
         * An index outside 0..size()-1 throws IndexOutOfBoundsException from the list.
         */
        public short getType(int index) {
            return _values.get(index).type;
        }

        public String getAsciiString(int index) {
            return (String) _values.get(index).value;
        }

        public String getUTF8String(int index) {
            return (String) _values.get(index).value;
        }

        /**
         * A null value, which decode stores for the null type, throws NullPointerException on
         * unboxing here.
         */
        public boolean getBoolean(int index) {
            return (Boolean) _values.get(index).value;
        }

        public byte[] getByteString(int index) {
            return (byte[]) _values.get(index).value;
        }

        public Dictionary getDictionary(int index) {
            return (Dictionary) _values.get(index).value;
        }

        public double getDouble(int index) {
            return (Double) _values.get(index).value;
        }

        public int getInteger(int index) {
            return (Integer) _values.get(index).value;
        }

        public Sequence getSequence(int index) {
            return (Sequence) _values.get(index).value;
        }
    }
}
