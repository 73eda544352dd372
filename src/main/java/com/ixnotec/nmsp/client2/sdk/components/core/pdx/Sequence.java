/*
 * Declares an ordered list of typed PDX values: the add methods append one value each, and the
 * typed getters read a value back by its index.
 */
package com.ixnotec.nmsp.client2.sdk.components.core.pdx;

/**
 * A PDX sequence: values in order, each with its PDX type code (see {@link Dictionary}).
 */
public interface Sequence {
    void addDictionary(Dictionary value);

    void addSequence(Sequence value);

    void addUTF8String(String value);

    void addAsciiString(String value);

    void addInteger(int value);

    void addDouble(double value);

    void addBoolean(boolean value);

    void addByteString(byte[] value);

    int size();

    /**
     * Gives the PDX type code stored with the value at index, which tells which typed getter fits
     * that value.
     */
    short getType(int index);

    String getAsciiString(int index);

    String getUTF8String(int index);

    boolean getBoolean(int index);

    byte[] getByteString(int index);

    Dictionary getDictionary(int index);

    double getDouble(int index);

    int getInteger(int index);

    Sequence getSequence(int index);
}
