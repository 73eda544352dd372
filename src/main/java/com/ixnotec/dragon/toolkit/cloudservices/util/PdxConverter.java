/*
 * Converts between the toolkit's Data trees and PDX Sequence and Dictionary objects, once for the
 * NMASResource client SDK and once, with the same logic, for the client2 SDK. Outbound,
 * sequenceToPdx and dictionaryToPdx walk a Data tree depth first, asking the given resource to
 * create each PDX container and calling each other for nested containers. Inbound, sequenceFromPdx
 * and dictionaryFromPdx read each element's type code and hand it to an addFromPdx overload, which
 * builds the matching Data value and recurses back into them for nested containers. Both
 * directions compare the PDX getType results against the Data.TYPE_* constants, so those numbers
 * must match. No state is kept between calls.
 */
package com.ixnotec.dragon.toolkit.cloudservices.util;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;

import java.util.Enumeration;
import java.util.Map;

/**
 * Holds only static methods; Java overload resolution on the PDX and NMASResource parameter types
 * decides which SDK a call targets, so the two halves never call each other.
 */
public final class PdxConverter {

    /**
     * Builds a new PDX sequence in element order, passing the resource down so every nested
     * container comes from the same factory. Elements whose type code is not listed add nothing,
     * just like nulls, so for example [Integer 1, Null, Integer 2] becomes a PDX sequence of size
     * 2 whose index 1 holds 2, and later indices shift down.
     */
    public static Sequence sequenceToPdx(Data.Sequence sequence, NMASResource nmasRes) {
        Sequence pdxSequence = nmasRes.createPDXSequence();

        for (Data d : sequence.getValues()) {
            switch(d.getType()) {
                case Data.TYPE_DICTIONARY:
                    // Recursion depth follows the nesting depth of the Data tree; each nested PDX
                    // object is fully built before it is added to its parent.
                    pdxSequence.addDictionary(dictionaryToPdx((Data.Dictionary) d, nmasRes));
                    break;
                case Data.TYPE_SEQUENCE:
                    pdxSequence.addSequence(sequenceToPdx((Data.Sequence) d, nmasRes));
                    break;
                // UTF8 and ASCII entries are both Data.String; only the type code from getType
                // chooses which PDX add method is used, so the same Java string can be sent either
                // way.
                case Data.TYPE_UTF8:
                    pdxSequence.addUTF8String(((Data.String) d).value);
                    break;
                case Data.TYPE_ASCII:
                    pdxSequence.addAsciiString(((Data.String) d).value);
                    break;
                case Data.TYPE_INTEGER:
                    pdxSequence.addInteger(((Data.Integer) d).value);
                    break;
                case Data.TYPE_DOUBLE:
                    pdxSequence.addDouble(((Data.Double) d).value);
                    break;
                case Data.TYPE_BOOLEAN:
                    pdxSequence.addBoolean(((Data.Boolean) d).value);
                    break;
                case Data.TYPE_BYTES:
                    pdxSequence.addByteString(((Data.Bytes) d).value);
                    break;
                case Data.TYPE_NULL: // null values are skipped
                    break;
            }
        }
        return pdxSequence;
    }

    /**
     * Copies each entry into a new PDX dictionary under the same key, in the order getEntries
     * yields them. Null values and unlisted type codes leave the key out entirely, so {a: Null, b:
     * Integer 3} becomes a PDX dictionary holding only b; read back with dictionaryFromPdx it
     * gives {b: 3}, not the original two keys.
     */
    public static Dictionary dictionaryToPdx(Data.Dictionary dictionary, NMASResource nmasRes) {
        Dictionary pdxDictionary = nmasRes.createPDXDictionary();

        for (Map.Entry<String, Data> entry : dictionary.getEntries()) {
            String key = entry.getKey();
            Data value = entry.getValue();
            // value is dereferenced directly, so the entry map must hold Data objects, with
            // Data.Null rather than a Java null standing for an absent value; a Java null would
            // throw NullPointerException here.
            switch(value.getType()) {
                case Data.TYPE_DICTIONARY:
                    pdxDictionary.addDictionary(key, dictionaryToPdx((Data.Dictionary) value, nmasRes));
                    break;
                case Data.TYPE_SEQUENCE:
                    pdxDictionary.addSequence(key, sequenceToPdx((Data.Sequence) value, nmasRes));
                    break;
                case Data.TYPE_UTF8:
                    pdxDictionary.addUTF8String(key, ((Data.String) value).value);
                    break;
                case Data.TYPE_ASCII:
                    pdxDictionary.addAsciiString(key, ((Data.String) value).value);
                    break;
                case Data.TYPE_INTEGER:
                    pdxDictionary.addInteger(key, ((Data.Integer) value).value);
                    break;
                case Data.TYPE_DOUBLE:
                    pdxDictionary.addDouble(key, ((Data.Double) value).value);
                    break;
                case Data.TYPE_BOOLEAN:
                    pdxDictionary.addBoolean(key, ((Data.Boolean) value).value);
                    break;
                case Data.TYPE_BYTES:
                    pdxDictionary.addByteString(key, ((Data.Bytes) value).value);
                    break;
                case Data.TYPE_NULL: // null values are skipped
                    break;
            }
        }
        return pdxDictionary;
    }

    /**
     * Reads elements by index from 0 to size() - 1, so the result keeps the PDX order; an empty
     * PDX sequence yields an empty Data.Sequence.
     */
    public static Data.Sequence sequenceFromPdx(Sequence pdxSequence) {
        Data.Sequence sequence = new Data.Sequence();
        for (int i = 0; i < pdxSequence.size(); ++i) {
            // The type code is read first so addFromPdx can pick the matching typed getter; the
            // Sequence overload is chosen because the first argument is a Data.Sequence.
            addFromPdx(sequence, pdxSequence, pdxSequence.getType(i), i);
        }
        return sequence;
    }

    /**
     * Visits keys in the order the PDX keys enumeration returns them and adds one Data entry for
     * each key whose type is supported.
     */
    public static Data.Dictionary dictionaryFromPdx(Dictionary pdxDict) {
        Data.Dictionary dict = new Data.Dictionary();
        Enumeration<?> en = pdxDict.keys();
        while (en.hasMoreElements()) {
            // The enumeration is untyped, so each key is cast; a key that is not a String would
            // throw ClassCastException here.
            String key = (String) en.nextElement();
            addFromPdx(dict, pdxDict, pdxDict.getType(key), key);
        }
        return dict;
    }

    /**
     * Maps one PDX dictionary entry to a Data value through the getter that matches type and puts
     * it under the same key. Unlike the outbound direction, a PDX null becomes an explicit
     * Data.Null entry rather than being dropped. Nested dictionaries and sequences recurse through
     * dictionaryFromPdx and sequenceFromPdx, which call back into these overloads.
     */
    private static void addFromPdx(Data.Dictionary dict, Dictionary pdxDict, short type, String key) {
        switch(type) {
            case Data.TYPE_ASCII:
                dict.put(key, new Data.String(pdxDict.getAsciiString(key)));
                break;
            case Data.TYPE_BOOLEAN:
                dict.put(key, new Data.Boolean(pdxDict.getBoolean(key)));
                break;
            case Data.TYPE_BYTES:
                dict.put(key, new Data.Bytes(pdxDict.getByteString(key)));
                break;
            case Data.TYPE_DICTIONARY:
                dict.put(key, dictionaryFromPdx(pdxDict.getDictionary(key)));
                break;
            case Data.TYPE_DOUBLE:
                dict.put(key, new Data.Double(pdxDict.getDouble(key)));
                break;
            case Data.TYPE_INTEGER:
                dict.put(key, new Data.Integer(pdxDict.getInteger(key)));
                break;
            case Data.TYPE_NULL:
                dict.put(key, new Data.Null());
                break;
            case Data.TYPE_SEQUENCE:
                dict.put(key, sequenceFromPdx(pdxDict.getSequence(key)));
                break;
            case Data.TYPE_UTF8:
                dict.put(key, new Data.String(pdxDict.getUTF8String(key)));
                break;
            // Any type code not listed is logged and the key is left out; conversion carries on
            // with the remaining keys instead of failing.
            default:
                Logger.warn(PdxConverter.class, "Data: Unsupported PDX type found in dictionary, skipping");
                break;
        }
    }

    /**
     * Sequence counterpart of the dictionary overload: it appends the converted value to the end
     * of seq, so positions in seq match PDX indices only while nothing is skipped. For example, if
     * index 1 of a three-element PDX sequence has an unsupported type, the element from index 2
     * lands at position 1.
     */
    private static void addFromPdx(Data.Sequence seq, Sequence pdxSeq, short type, int i) {
        switch(type) {
            case Data.TYPE_ASCII:
                seq.add(new Data.String(pdxSeq.getAsciiString(i)));
                break;
            case Data.TYPE_BOOLEAN:
                seq.add(new Data.Boolean(pdxSeq.getBoolean(i)));
                break;
            case Data.TYPE_BYTES:
                seq.add(new Data.Bytes(pdxSeq.getByteString(i)));
                break;
            case Data.TYPE_DICTIONARY:
                seq.add(dictionaryFromPdx(pdxSeq.getDictionary(i)));
                break;
            case Data.TYPE_DOUBLE:
                seq.add(new Data.Double(pdxSeq.getDouble(i)));
                break;
            case Data.TYPE_INTEGER:
                seq.add(new Data.Integer(pdxSeq.getInteger(i)));
                break;
            case Data.TYPE_NULL:
                seq.add(new Data.Null());
                break;
            case Data.TYPE_SEQUENCE:
                seq.add(sequenceFromPdx(pdxSeq.getSequence(i)));
                break;
            case Data.TYPE_UTF8:
                seq.add(new Data.String(pdxSeq.getUTF8String(i)));
                break;
            // Logs and drops the element; later elements are still appended in order.
            default:
                Logger.warn(PdxConverter.class, "PdxValue Unsupported PDX type found in sequence, skipping");
                break;
        }
    }

    // Client 2 api variant

    public static com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence sequenceToPdx(Data.Sequence sequence, com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource nmasRes) {
        // Same walk as the first sequenceToPdx, but containers come from the client2 resource, and
        // the recursive calls below resolve to the client2 overloads because nmasRes has the
        // client2 type.
        com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence pdxSequence = nmasRes.createPDXSequence();

        for (Data d : sequence.getValues()) {
            switch(d.getType()) {
                case Data.TYPE_DICTIONARY:
                    pdxSequence.addDictionary(dictionaryToPdx((Data.Dictionary) d, nmasRes));
                    break;
                case Data.TYPE_SEQUENCE:
                    pdxSequence.addSequence(sequenceToPdx((Data.Sequence) d, nmasRes));
                    break;
                case Data.TYPE_UTF8:
                    pdxSequence.addUTF8String(((Data.String) d).value);
                    break;
                case Data.TYPE_ASCII:
                    pdxSequence.addAsciiString(((Data.String) d).value);
                    break;
                case Data.TYPE_INTEGER:
                    pdxSequence.addInteger(((Data.Integer) d).value);
                    break;
                case Data.TYPE_DOUBLE:
                    pdxSequence.addDouble(((Data.Double) d).value);
                    break;
                case Data.TYPE_BOOLEAN:
                    pdxSequence.addBoolean(((Data.Boolean) d).value);
                    break;
                case Data.TYPE_BYTES:
                    pdxSequence.addByteString(((Data.Bytes) d).value);
                    break;
                case Data.TYPE_NULL: // null values are skipped
                    break;
            }
        }
        return pdxSequence;
    }

    /**
     * Client2 counterpart of dictionaryToPdx; keys whose value is Data.Null or an unlisted type
     * are omitted here too, so both variants send the same key set for the same input.
     */
    public static com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary dictionaryToPdx(Data.Dictionary dictionary, com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource nmasRes) {
        com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDictionary = nmasRes.createPDXDictionary();

        for (Map.Entry<String, Data> entry : dictionary.getEntries()) {
            String key = entry.getKey();
            Data value = entry.getValue();
            switch(value.getType()) {
                case Data.TYPE_DICTIONARY:
                    pdxDictionary.addDictionary(key, dictionaryToPdx((Data.Dictionary) value, nmasRes));
                    break;
                case Data.TYPE_SEQUENCE:
                    pdxDictionary.addSequence(key, sequenceToPdx((Data.Sequence) value, nmasRes));
                    break;
                case Data.TYPE_UTF8:
                    pdxDictionary.addUTF8String(key, ((Data.String) value).value);
                    break;
                case Data.TYPE_ASCII:
                    pdxDictionary.addAsciiString(key, ((Data.String) value).value);
                    break;
                case Data.TYPE_INTEGER:
                    pdxDictionary.addInteger(key, ((Data.Integer) value).value);
                    break;
                case Data.TYPE_DOUBLE:
                    pdxDictionary.addDouble(key, ((Data.Double) value).value);
                    break;
                case Data.TYPE_BOOLEAN:
                    pdxDictionary.addBoolean(key, ((Data.Boolean) value).value);
                    break;
                case Data.TYPE_BYTES:
                    pdxDictionary.addByteString(key, ((Data.Bytes) value).value);
                    break;
                case Data.TYPE_NULL: // null values are skipped
                    break;
            }
        }
        return pdxDictionary;
    }

    /**
     * Client2 inbound entry point; index order and empty-input handling are the same as in the
     * first sequenceFromPdx.
     */
    public static Data.Sequence sequenceFromPdx(com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence pdxSequence) {
        Data.Sequence sequence = new Data.Sequence();
        for (int i = 0; i < pdxSequence.size(); ++i) {
            // Resolves to the client2 addFromPdx overload, since pdxSequence has the client2
            // Sequence type.
            addFromPdx(sequence, pdxSequence, pdxSequence.getType(i), i);
        }
        return sequence;
    }

    /**
     * Client2 version of dictionaryFromPdx; keys are cast to String the same way, so the
     * enumeration must hold only strings.
     */
    public static Data.Dictionary dictionaryFromPdx(com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict) {
        Data.Dictionary dict = new Data.Dictionary();
        Enumeration<?> en = pdxDict.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            addFromPdx(dict, pdxDict, pdxDict.getType(key), key);
        }
        return dict;
    }

    /**
     * Mirrors the first dictionary addFromPdx for client2 objects, again turning PDX nulls into
     * Data.Null entries. A change to the type mapping has to be made in all four addFromPdx
     * overloads and in both pairs of toPdx methods to keep the two variants in step.
     */
    private static void addFromPdx(Data.Dictionary dict, com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict, short type, String key) {
        switch(type) {
            case Data.TYPE_ASCII:
                dict.put(key, new Data.String(pdxDict.getAsciiString(key)));
                break;
            case Data.TYPE_BOOLEAN:
                dict.put(key, new Data.Boolean(pdxDict.getBoolean(key)));
                break;
            case Data.TYPE_BYTES:
                dict.put(key, new Data.Bytes(pdxDict.getByteString(key)));
                break;
            case Data.TYPE_DICTIONARY:
                dict.put(key, dictionaryFromPdx(pdxDict.getDictionary(key)));
                break;
            case Data.TYPE_DOUBLE:
                dict.put(key, new Data.Double(pdxDict.getDouble(key)));
                break;
            case Data.TYPE_INTEGER:
                dict.put(key, new Data.Integer(pdxDict.getInteger(key)));
                break;
            case Data.TYPE_NULL:
                dict.put(key, new Data.Null());
                break;
            case Data.TYPE_SEQUENCE:
                dict.put(key, sequenceFromPdx(pdxDict.getSequence(key)));
                break;
            case Data.TYPE_UTF8:
                dict.put(key, new Data.String(pdxDict.getUTF8String(key)));
                break;
            // Unsupported codes are logged with the same message as in the first variant and the
            // key is skipped.
            default:
                Logger.warn(PdxConverter.class, "Data: Unsupported PDX type found in dictionary, skipping");
                break;
        }
    }

    /**
     * Client2 sequence counterpart; values are appended in index order, so a skipped element
     * shifts each later one down by one position.
     */
    private static void addFromPdx(Data.Sequence seq, com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence pdxSeq, short type, int i) {
        switch(type) {
            case Data.TYPE_ASCII:
                seq.add(new Data.String(pdxSeq.getAsciiString(i)));
                break;
            case Data.TYPE_BOOLEAN:
                seq.add(new Data.Boolean(pdxSeq.getBoolean(i)));
                break;
            case Data.TYPE_BYTES:
                seq.add(new Data.Bytes(pdxSeq.getByteString(i)));
                break;
            case Data.TYPE_DICTIONARY:
                seq.add(dictionaryFromPdx(pdxSeq.getDictionary(i)));
                break;
            case Data.TYPE_DOUBLE:
                seq.add(new Data.Double(pdxSeq.getDouble(i)));
                break;
            case Data.TYPE_INTEGER:
                seq.add(new Data.Integer(pdxSeq.getInteger(i)));
                break;
            case Data.TYPE_NULL:
                seq.add(new Data.Null());
                break;
            case Data.TYPE_SEQUENCE:
                seq.add(sequenceFromPdx(pdxSeq.getSequence(i)));
                break;
            case Data.TYPE_UTF8:
                seq.add(new Data.String(pdxSeq.getUTF8String(i)));
                break;
            // Logged and skipped; the loop in sequenceFromPdx moves on to i + 1.
            default:
                Logger.warn(PdxConverter.class, "PdxValue Unsupported PDX type found in sequence, skipping");
                break;
        }
    }
}
