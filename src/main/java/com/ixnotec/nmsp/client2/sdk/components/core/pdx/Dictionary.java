package com.ixnotec.nmsp.client2.sdk.components.core.pdx;

import java.util.Enumeration;

/**
 * A PDX dictionary: named values, each with its PDX type code (4 bytes, 5 null, 6 double, 7 boolean, 16 sequence,
 * 22 ASCII, 192 integer, 193 UTF-8, 224 dictionary).
 */
public interface Dictionary {
    void addDictionary(String key, Dictionary value);

    void addSequence(String key, Sequence value);

    void addUTF8String(String key, String value);

    void addAsciiString(String key, String value);

    void addInteger(String key, int value);

    void addDouble(String key, double value);

    void addBoolean(String key, boolean value);

    void addByteString(String key, byte[] value);

    /** The keys, in the order they were added. */
    Enumeration keys();

    /** The type code of the value, or 0 if there is none of that name. */
    short getType(String key);

    String getAsciiString(String key);

    String getUTF8String(String key);

    boolean getBoolean(String key);

    byte[] getByteString(String key);

    Dictionary getDictionary(String key);

    double getDouble(String key);

    int getInteger(String key);

    Sequence getSequence(String key);
}
